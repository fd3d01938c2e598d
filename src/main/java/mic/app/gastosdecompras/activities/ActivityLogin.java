package mic.app.gastosdecompras.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.server.apiV2.RequestUser;
import mic.app.gastosdecompras.utils.CustomDialog;

/**
 * Logs an owner or a sub user in on the server, then opens home.
 */
public class ActivityLogin extends AppCompatActivity {

    private static final String TAG = "ACTIVITY_LOGIN";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText editEmail = findViewById(R.id.editEmail);
        EditText editPassword = findViewById(R.id.editPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(view -> onLoginClick(editEmail, editPassword, view));
        findViewById(R.id.textRegister).setOnClickListener(this::onRegisterClick);
    }

    /**
     * Logs the account in (the session and the account's data in Room come from RequestUser), then
     * opens home and finishes the activity; a refusal shows the server's message. ActivityBilling shares it.
     */
    static void logIn(Activity activity, String email, String password) {
        Log.i(TAG, "logIn()");
        Dialog dialog = new CustomDialog(activity).buildDialog(R.layout.dialog_loading);
        new RequestUser(activity).requestLogin(email, password,
                (success, changed, message) -> onLoggedIn(activity, dialog, success, message));
    }

    private static void onLoggedIn(Activity activity, Dialog dialog, boolean success, String message) {
        dialog.dismiss();
        if (success) {
            activity.startActivity(new Intent(activity, ActivityMain.class));
            activity.finish();
        } else {
            new CustomDialog(activity).createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }

    private void onLoginClick(EditText editEmail, EditText editPassword, View view) {
        logIn(this, editEmail.getText().toString().trim(), editPassword.getText().toString());
    }

    private void onRegisterClick(View view) {
        startActivity(new Intent(this, ActivityRegisterUser.class));
    }
}
