package mic.app.gastosdecompras.server.apiV2;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import mic.app.gastosdecompras.utils.Utilities;

/**
 * The account requests made before a session exists: registration, login and the app lock's password
 * mail.
 */
public class RequestUser {

    private static final String TAG = "REQUEST_USER";
    private final Context context;
    private final ServerConnection connection;

    public RequestUser(Context context) {
        this.context = context;
        this.connection = new ServerConnection(context);
    }

    /** Has the server mail the app lock's password to email. */
    public void requestSendPassword(String email, String password, ServerDatabase.OnResult onResult) {
        Log.i(TAG, "requestSendPassword()");
        connection.post("user/send_password", body -> body.put("email", email).put("password", password),
                answer -> false, onResult);
    }

    /** Creates the account with a running subscription and its preference; refused for an email in use. */
    public void requestRegister(String email, String password, int fkCurrency, String isPro,
                                ServerDatabase.OnResult onResult) {
        Log.i(TAG, "requestRegister()");
        connection.post("user/register",
                body -> body.put("email", email).put("password", password).put("fk_currency", fkCurrency).put("is_pro", isPro),
                answer -> false, onResult);
    }

    /** Logs an owner or a sub user in: writes the account's data into Room, then sets the session. */
    public void requestLogin(String email, String password, ServerDatabase.OnResult onResult) {
        Log.i(TAG, "requestLogin()");
        connection.post("user/login", body -> body.put("email", email).put("password", password),
                this::readLogin, onResult);
    }

    private boolean readLogin(JSONObject answer) throws JSONException {
        int owner = answer.getInt("owner");
        int fkSubscription = answer.getInt("fk_subscription");
        ServerDatabase serverDatabase = new ServerDatabase(context);
        boolean changed = serverDatabase.store(answer);
        changed |= serverDatabase.removeMissing(answer, fkSubscription);

        Utilities utilities = new Utilities(context);
        utilities.setOwner(owner);
        utilities.setPkUser(owner == 1 ? answer.getInt("pk_user") : 0);
        utilities.setFkUser(answer.getInt("pk_user"));
        utilities.setPkSubUser(answer.getInt("pk_sub_user"));
        utilities.setSubscription(fkSubscription);
        utilities.setEmail(answer.getString("email"));
        utilities.setFinish(answer.getInt("finish"));
        return changed;
    }
}
