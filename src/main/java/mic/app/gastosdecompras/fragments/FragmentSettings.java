/*
 * Runs the settings screen: it links to the account, login, registration, sub users and Dropbox
 * screens, and handles the app password and the database reset itself. onViewCreated wires the
 * clicks once, and onResume sets which account entries are visible from the login state each time
 * the screen returns. The password dialog stores its result under "password" in shared
 * preferences, and an empty string leaves the enable box unchecked. Reset asks for confirmation
 * and then starts ResetDatabase.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.activities.ActivityRegisterUser;
import mic.app.gastosdecompras.dropbox.ActivityDropboxLogin;
import mic.app.gastosdecompras.files.ResetDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class FragmentSettings extends Fragment {

    private static final String TAG = "FRAGMENT_SETTINGS";

    /**
     * Saved in onAttach. preferences and customDialog are created from it in onViewCreated and
     * used by every dialog.
     */
    private Context context;
    private SharedPreferences preferences;
    private CustomDialog customDialog;

    public FragmentSettings() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated()");
        preferences = new Functions(context).getSharedPreferences();
        customDialog = new CustomDialog(context);
        // Account and sub users open inside the activity's fragment container, while login,
        // registration and Dropbox start separate activities.
        view.findViewById(R.id.textAccount).setOnClickListener(v ->
                FragmentHome.replaceFragment(this, new FragmentUser(), R.string.settings_account));
        view.findViewById(R.id.textLogin).setOnClickListener(v -> startActivity(new Intent(context, ActivityLogin.class)));
        view.findViewById(R.id.textRegister).setOnClickListener(v -> startActivity(new Intent(context, ActivityRegisterUser.class)));
        view.findViewById(R.id.textSubUsers).setOnClickListener(v ->
                FragmentHome.replaceFragment(this, new FragmentSubUsers(), R.string.settings_sub_users));
        view.findViewById(R.id.textPassword).setOnClickListener(v -> showDialogPassword());
        view.findViewById(R.id.textDropbox).setOnClickListener(v -> startActivity(new Intent(context, ActivityDropboxLogin.class)));
        view.findViewById(R.id.textReset).setOnClickListener(v -> showDialogReset());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session can change while ActivityLogin is open, so the account entries are set here.
        Utilities utilities = new Utilities(context);
        boolean logged = utilities.isLogged();
        // onResume runs after onViewCreated, so requireView returns the view whose entries were
        // wired there.
        View view = requireView();
        setVisible(view, R.id.textAccount, logged);
        setVisible(view, R.id.textLogin, !logged);
        setVisible(view, R.id.textRegister, !logged);
        // Sub users appear only when the user is logged in and getOwner() returns 1. Logged-out
        // users and any other owner value hide the entry.
        setVisible(view, R.id.textSubUsers, logged && utilities.getOwner() == 1);
    }

    /**
     * GONE rather than INVISIBLE, so hidden entries take no space in the layout.
     */
    private static void setVisible(View view, int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * OK validates and saves. Close dismisses the dialog and leaves the stored password as it was.
     */
    private void showDialogPassword() {
        Log.i(TAG, "showDialogPassword()");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password);
        CheckBox checkEnabled = dialog.findViewById(R.id.checkEnabled);
        EditText editPassword1 = dialog.findViewById(R.id.editPassword1);
        EditText editPassword2 = dialog.findViewById(R.id.editPassword2);
        // The box starts checked whenever the saved value is not empty.
        checkEnabled.setChecked(!preferences.getString("password", "").isEmpty());
        dialog.findViewById(R.id.buttonOk).setOnClickListener(v ->
                runPasswordOkClick(dialog, checkEnabled, editPassword1, editPassword2));
        dialog.findViewById(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Unchecked clears the password by saving "". Checked requires a non-empty first field equal
     * to the second. For example, "1234" and "1243" show the mismatch dialog and keep this dialog
     * open, while "1234" twice saves "1234" and closes it.
     */
    private void runPasswordOkClick(Dialog dialog, CheckBox checkEnabled, EditText editPassword1, EditText editPassword2) {
        Log.i(TAG, "runPasswordOkClick()");
        String password = "";
        if (checkEnabled.isChecked()) {
            password = editPassword1.getText().toString();
            // An empty password is refused here; saving "" would show the box unchecked the next
            // time the dialog opens.
            if (password.isEmpty()) {
                customDialog.createDialog(R.string.valid_password, "", R.layout.dialog_attention);
                return;
            }
            if (!password.equals(editPassword2.getText().toString())) {
                customDialog.createDialog(R.string.password_not_match, "", R.layout.dialog_attention);
                return;
            }
        }
        // Reached only when the box is unchecked or both checks passed; apply writes the
        // preference asynchronously.
        preferences.edit().putString("password", password).apply();
        dialog.dismiss();
    }

    private void showDialogReset() {
        Log.i(TAG, "showDialogReset()");
        // Reuses dialog_confirm and sets its body text to the reset question.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        TextView textBody = dialog.findViewById(R.id.textBody);
        textBody.setText(R.string.settings_reset_question);
        dialog.findViewById(R.id.buttonOk).setOnClickListener(v -> runResetConfirm(dialog));
        dialog.findViewById(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Closes the dialog first, then starts ResetDatabase through executeOnBackground and returns
     * without waiting for a result or refreshing the screen.
     */
    private void runResetConfirm(Dialog dialog) {
        Log.i(TAG, "runResetConfirm()");
        dialog.dismiss();
        new ResetDatabase(context).executeOnBackground();
    }
}
