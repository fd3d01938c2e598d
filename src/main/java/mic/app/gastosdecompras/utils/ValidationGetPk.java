package mic.app.gastosdecompras.utils;

import android.content.Context;

/**
 * The keys of whoever is in session: getPk is the owner's pk_user or the sub user's pk_sub_user.
 */
public class ValidationGetPk {

    private final Utilities utilities;

    public ValidationGetPk(Context context) {
        utilities = new Utilities(context);
    }

    public int getOwner() {
        return utilities.getOwner();
    }

    public int getPk() {
        return getOwner() == 1 ? utilities.getPkUser() : utilities.getPkSubUser();
    }

    public int getFk() {
        return utilities.getFkUser();
    }

    public int getPk_subscription() {
        return utilities.getFkSubscription();
    }
}
