/*
 * Typed getters and setters over the package's private SharedPreferences, one key for each session
 * field. The getters supply defaults: owner 1 and 0 or "" for the rest, so a fresh install reads
 * as the owner of local user 0, not logged in. Setters write with apply, so later reads in the
 * same process see the value at once while the write to disk happens in the background.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session. An owner has owner 1 and pk_user = fk_user = his key; a sub user has owner 0,
 * pk_sub_user and fk_user = his owner's key. Without a login every key is 0: the local data
 * belongs to user 0 and subscription 0.
 */
public class Utilities {

    private final SharedPreferences preferences;

    public Utilities(Context context) {
        preferences = new Functions(context).getSharedPreferences();
    }

    public int getPkUser() {
        return preferences.getInt("pk_user", 0);
    }

    public int getFkUser() {
        return preferences.getInt("fk_user", 0);
    }

    public int getPkSubUser() {
        return preferences.getInt("pk_sub_user", 0);
    }

    public int getFkSubscription() {
        return preferences.getInt("fk_subscription", 0);
    }

    public int getOwner() {
        // Defaults to 1, so without a login the session counts as an owner.
        return preferences.getInt("owner", 1);
    }

    public String getEmail() {
        return preferences.getString("email", "");
    }

    public int getFinish() {
        return preferences.getInt("finish", 0);
    }

    public boolean isLogged() {
        // fk_user alone never counts as a login; pk_user or pk_sub_user must be above 0.
        return getPkUser() > 0 || getPkSubUser() > 0;
    }

    public void setPkUser(int pkUser) {
        preferences.edit().putInt("pk_user", pkUser).apply();
    }

    public void setFkUser(int fkUser) {
        preferences.edit().putInt("fk_user", fkUser).apply();
    }

    public void setPkSubUser(int pkSubUser) {
        preferences.edit().putInt("pk_sub_user", pkSubUser).apply();
    }

    public void setSubscription(int fkSubscription) {
        // Writes the key "fk_subscription", the one getFkSubscription reads.
        preferences.edit().putInt("fk_subscription", fkSubscription).apply();
    }

    public void setOwner(int owner) {
        preferences.edit().putInt("owner", owner).apply();
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }

    public void setFinish(int finish) {
        preferences.edit().putInt("finish", finish).apply();
    }
}
