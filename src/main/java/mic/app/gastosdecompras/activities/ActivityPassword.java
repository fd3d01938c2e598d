/*
 * Lock screen that ActivityMain opens when a password is stored in preferences. A typed value that
 * exactly matches the stored password reopens ActivityMain with password_back=false, so that
 * activity skips the lock check, and then this screen finishes. Recovery asks for an email
 * address, accepts it only when it matches the logged-in account's address, and sends the stored
 * password there through RequestUser while a loading dialog is shown. Back needs two presses
 * within 2000 ms to exit.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.server.apiV2.RequestUser;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class ActivityPassword extends AppCompatActivity
{
    private static final String TAG = "ACTIVITY_PASSWORD";
    private CustomDialog customDialog;
    private Functions functions;

    private SharedPreferences preferences;
    /**
     * Set by the first back press and cleared by a delayed task after 2000 ms.
     */
    private boolean doubleBackToExitPressedOnce = false;

    //OVERRIDE METHODS
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        initActivity();
        findViewById();
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed()
    {
        // The first press only shows a toast; a second one within 2000 ms performs the normal back
        // action.
        if(doubleBackToExitPressedOnce)
        {
            super.onBackPressed();
        }
        else
        {
            doubleBackToExitPressedOnce = true;
            functions.toast(R.string.message_toast_10);
            new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
    }

    //PRIVATE METHODS
    private void findViewById()
    {
        EditText editPassword = findViewById(R.id.editPassword);
        View buttonOk = findViewById(R.id.buttonOk);
        // The listener reads the field's text at click time, not when it is bound.
        buttonOk.setOnClickListener(view -> onPasswordOkClick(editPassword, view));
        findViewById(R.id.buttonClose).setOnClickListener(view -> onCloseClick(view));
        findViewById(R.id.textRecover).setOnClickListener(view -> onRecoverClick(view));
    }

    private void initActivity()
    {
        // Runs before findViewById in onCreate, so preferences and customDialog are ready before
        // any click handler can use them.
        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        preferences = functions.getSharedPreferences();
    }

    private void showDialogRecoverPassword()
    {
        Log.i(TAG, "showDialogRecoverPassword()");
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_password);

        final EditText editEmail = dialog.findViewById(R.id.editEmail);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        buttonOk.setOnClickListener(view -> onRecoverSendClick(editEmail, dialog, view));
        buttonClose.setOnClickListener(view -> onRecoverCloseClick(dialog, view));
    }

    private void showDialogLoading(String email, String password)
    {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_loading);
        dialog.show();

        TextView textView = dialog.findViewById(R.id.textLine2);
        textView.setText(R.string.message_progress_06);

        // The loading dialog stays up until the request callback dismisses it in onPasswordSent.
        new RequestUser(this).requestSendPassword(email, password,
                (success, changed, message) -> onPasswordSent(dialog, success, changed, message));
    }

    private void onPasswordSent(Dialog dialog, boolean success, boolean changed, String message)

    {
        // Dismissed first on both outcomes. The changed flag is not read: success shows a toast,
        // and failure shows the server's message in an error dialog.
        dialog.dismiss();
        if (success)
        {
            Toast.makeText(ActivityPassword.this, R.string.message_toast_15, Toast.LENGTH_SHORT).show();
        }
        else
        {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }

    private void onPasswordOkClick(EditText editPassword, View view)
    {
        String textPassword = editPassword.getText().toString();
        String password = preferences.getString("password", "");

        //CHECK PASSWORD
        if (textPassword.equals(password))
        {
            Intent intent = new Intent(ActivityPassword.this, ActivityMain.class);
            intent.putExtra("password_back", false);
            startActivity(intent);
            finish();
        }
        else
        {
            Toast.makeText(ActivityPassword.this, R.string.message_toast_07, Toast.LENGTH_SHORT).show();
        }
    }

    private void onCloseClick(View view)
    {
        finish();
    }

    private void onRecoverClick(View view)
    {
        showDialogRecoverPassword();
    }

    private static void onRecoverCloseClick(Dialog dialog, View view)
    {
        dialog.dismiss();
    }

    private void onRecoverSendClick(EditText editEmail, Dialog dialog, View view)
    {
        String password = preferences.getString("password", "");
        String email = editEmail.getText().toString();
        // An empty address is ignored with no message, and the dialog stays open.
        if (email.length() == 0)
        {
            return;
        }
        // The password goes only to the account's own address
        String accountEmail = new Utilities(this).getEmail();
        // Matching ignores case. For a typed address that differs from the account address, a
        // toast is shown and nothing is sent.
        if (!email.equalsIgnoreCase(accountEmail))
        {
            functions.toast(R.string.message_valid_email);
            return;
        }
        dialog.dismiss();
        // Sends to the stored account address rather than the typed text, along with the password
        // from preferences.
        showDialogLoading(accountEmail, password);
    }
}
