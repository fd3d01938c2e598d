/*
 * Shows the signed-in account's name, email and subscription end date, and lets the account edit
 * its profile, change its password, delete itself or restore a server backup. On creation it loads
 * pk, fk_subscription and owner from ValidationGetPk and fills the fields from the local Room
 * database, reading the user table when owner is 1 and the sub-user table otherwise. The password
 * and backup actions run through chains of CustomDialog dialogs, where each dialog's callback
 * opens the next one. Server work goes through ServerDatabase or BackupsServer, whose callbacks
 * report failures in an attention dialog. A successful deletion clears the stored ids and
 * preferences, finishes the host activity and opens ActivityLogin.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.adapters.AdapterFileBackup;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.BackupsServer;
import mic.app.gastosdecompras.models.ModelFileBackup;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

/**
 * Every click handler and server callback is a private method reached through a method reference
 * or lambda, so they all read and write the same instance fields below, above all owner, pk and
 * editPassword.
 */
public class FragmentUser extends Fragment {

    // tags
    private static final String TAG = "FRAGMENT_USER";

    // fields data
    private EditText editName;
    /**
     * Filled by dataSetText and read back by updateNameEmail, so whatever the user types here is
     * what gets saved.
     */
    private EditText editEmail;
    /**
     * Shared between two dialogs: verifyPassword points it at the verify dialog's field, and
     * showDialogPassword later repoints it at the new-password field, so each reader sees the most
     * recently built dialog.
     */
    private EditText editPassword;
    private TextView textSubscription;
    private TextView dateSubscriptionFinish;

    // vars
    private int counter;
    /**
     * Id of the row to read in either the user or the sub-user table, depending on owner; getPk
     * sets it and userPk sets it again after logout.
     */
    private int pk;
    /**
     * Primary key passed to DaoSubscription().get; it is set only in getPk.
     */
    private int fk_subscription;
    /**
     * 1 selects the master-user branch in every switch below; any other value takes the sub-user
     * branch.
     */
    private int owner;

    // objects
    private Room room;
    /**
     * Holds the user, fk-user, sub-user and subscription ids that logOut resets to zero.
     */
    private Utilities utilities;
    private BackupsServer backupsServer;
    private CustomDialog customDialog;
    /**
     * Set first in onAttach from the attaching context and set again in init from getActivity and
     * getContext.
     */
    private Activity activity;
    private Context context;

    /**
     * Passes the layout id to the Fragment constructor, but onCreateView below inflates the same
     * layout itself.
     */
    public FragmentUser() {
        super(R.layout.fragment_user);
    }

    /**
     * Keeps the attaching context so that init, which runs later in onCreateView, can open the
     * database with it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    /**
     * Order matters: init builds room and customDialog, findViewById binds the widgets, and getPk
     * loads owner and the ids, all before dataSetText reads them to fill the screen.
     */
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View view = inflater.inflate(R.layout.fragment_user, container, false);
        init();
        findViewById(view);
        getPk();
        dataSetText();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new SetAnalytics is built on every resume, not only the first time the fragment is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // register google analytics
        new SetAnalytics(context);
    }

    /**
     * Opens the database using the context stored by onAttach, then overwrites activity and
     * context with the values the fragment reports now.
     */
    private void init() {
        room = Room.Companion.database(this.context);
        utilities = new Utilities(this.context);
        activity = getActivity();
        context = getContext();
        customDialog = new CustomDialog(this.context);
        backupsServer = new BackupsServer(this.context);
    }

    /**
     * Loads all three ids together, so later code never sees a fresh pk next to a stale owner or
     * subscription key.
     */
    private void getPk() {
        Log.i(TAG, "getPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        pk = validationGetPk.getPk();
        fk_subscription = validationGetPk.getPk_subscription();
        owner = validationGetPk.getOwner();
    }

    /**
     * Only name, email and the two subscription texts are kept as fields; the four clickable views
     * are used once here to attach handlers and are then dropped.
     */
    private void findViewById(View view) {
        editName = view.findViewById(R.id.editName);
        editEmail = view.findViewById(R.id.editEmail);
        dateSubscriptionFinish = view.findViewById(R.id.dateSubscriptionFinish);
        TextView buttonChangePwd = view.findViewById(R.id.buttonChangePassword);
        Button buttonUpdate = view.findViewById(R.id.buttonUpdate);
        textSubscription = view.findViewById(R.id.textSubscriptionFinish);
        View buttonDeleteUser = view.findViewById(R.id.buttonDeleteUserAccount);

        buttonChangePwd.setOnClickListener(this::runVerifyPasswordClick);
        buttonUpdate.setOnClickListener(this::runUpdateNameEmailClick);
        // Tapping the subscription text is how the backup list is reached, through the tap counter
        // in clicksListBackups.
        textSubscription.setOnClickListener(this::runBackupsClick);
        buttonDeleteUser.setOnClickListener(this::runDeleteAccountClick);
    }

    /**
     * If no row exists for pk, name and email stay as empty strings and the edit fields are
     * cleared instead of keeping stale text.
     */
    private void dataSetText() {
        Log.i(TAG, "dataSetText()");
        String name = "";
        String email = "";
        Functions functions = new Functions(context);
        EntityUser entityUser;
        EntitySubUser entitySubUser;

        switch (owner) {
            case 1:
                entityUser = room.DaoUser().get(pk);
                if (entityUser != null) {
                    name = entityUser.getName();
                    email = entityUser.getEmail();
                }
                break;

            default:
                entitySubUser = room.DaoSubUser().get(pk);
                if (entitySubUser != null) {
                    name = entitySubUser.getName();
                    email = entitySubUser.getEmail();
                }
                break;
        }

        // set text
        editName.setText(name);
        editEmail.setText(email);

        // When no subscription row exists, both subscription labels keep whatever text the layout
        // gives them.
        EntitySubscription entitySubscription = room.DaoSubscription().get(fk_subscription);
        if (entitySubscription != null) {
            String date = entitySubscription.getSubscriptionFinish();

            if (date != null) {
                String subscrFinish = functions.getDateToDisplay(date);
                dateSubscriptionFinish.setText(subscrFinish);
            }

            // The choice between the ended and finishing labels comes from
            // Functions.isSubscriptionPaid, not from the date read from the row above.
            if (!functions.isSubscriptionPaid()) {
                textSubscription.setText(getText(R.string.subscription_ended));
            } else {
                textSubscription.setText(getText(R.string.subscription_finish));
            }
        }

    }

    // the backups list opens only after several clicks
    private void clicksListBackups() {
        // counter starts at 0 and is never reset here. Taps one to three raise it to 1, 2 and 3;
        // the fourth tap finds 3 < 3 false and loads the list, and every later tap loads it again.
        if (counter < 3) {
            counter++;
        } else {
            backupsServer.getListBackups(this::runBackupsLoaded);
        }
    }

    /**
     * Second step of a password change: the typed current password goes to the server in
     * runVerifyPasswordOk, and only a positive answer opens the new-password dialog.
     */
    private void verifyPassword() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_verify_password);
        editPassword = dialog.findViewById(R.id.editPassword);

        View imgOk = dialog.findViewById(R.id.imageOk);
        imgOk.setOnClickListener(v -> runVerifyPasswordOk(dialog, v));

        View imgClose = dialog.findViewById(R.id.imageClose);
        imgClose.setOnClickListener(v -> runDismissVerifyPasswordDialog(dialog, v));

    }

    private static void runDismissVerifyPasswordDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * A master user is saved to the local table first and then sent to the server. A sub user is
     * only changed in memory and sent to the server; no local update call is made for it here.
     */
    private void updateNameEmail() {
        Log.i(TAG, "updateNameEmail()");

        // get user data
        String name = editName.getText().toString();
        String email = editEmail.getText().toString();

        // Stops before any database access, so nothing is written when a field is empty or too
        // long.
        if (!validations(email, name)) return;

        EntityUser entityUser;
        EntitySubUser entitySubUser;

        switch (owner) {
            case 1: // master
                entityUser = room.DaoUser().get(pk);
                if (entityUser != null) {
                    // update local users
                    entityUser.setName(name);
                    entityUser.setEmail(email);
                    room.DaoUser().update(entityUser);
                    // update user server database
                    requestUpdateUser(entityUser);
                }
                break;

            default: // sub user
                entitySubUser = room.DaoSubUser().get(pk);
                if (entitySubUser != null) {
                    entitySubUser.setName(name);
                    entitySubUser.setEmail(email);
                    // update the sub user on the server
                    requestUpdateSubUser(entitySubUser);
                }
                break;
        }
    }

    /**
     * The isFinishing check skips building the dialog when the host activity is already closing,
     * which can happen because this method is reached from a server callback.
     */
    private void showDialogPassword() {
        Log.i(TAG, "showDialogPassword()");
        // show the change password dialog if the activity is still running
        if (!activity.isFinishing()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_password);

            CheckBox checkEnabled = dialog.findViewById(R.id.checkEnabled);
            editPassword = dialog.findViewById(R.id.editPassword1);
            EditText editPasswordConfirm = dialog.findViewById(R.id.editPassword2);

            // hide the checkbox
            checkEnabled.setVisibility(View.GONE);

            ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
            ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

            // set listeners
            buttonOk.setOnClickListener(v -> runPasswordOkClick(editPasswordConfirm, dialog, v));
            buttonClose.setOnClickListener(v -> runDismissPasswordDialog(dialog, v));
        }
    }

    private static void runDismissPasswordDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * editPassword was repointed to this dialog's first field in showDialogPassword, so it holds
     * the new password, not the one typed during verification.
     */
    private void runPasswordOkClick(EditText editPasswordConfirm, Dialog dialog, View view) {
        // get the typed passwords
        String confirmPassword = editPasswordConfirm.getText().toString();
        String password = editPassword.getText().toString();

        // validate the two passwords
        if (validationsPassword(password, confirmPassword)) {
            // if the passwords are valid updates the password
            updatePassword(dialog, password);
        }
    }

    /**
     * idBackup is captured by the OK listener and only reaches the server after the user confirms.
     */
    private void showDialogRestoreBackup(String idBackup) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);

        TextView textMessage = dialog.findViewById(R.id.textBody);
        View buttonOk = dialog.findViewById(R.id.buttonOk);
        View buttonClose = dialog.findViewById(R.id.buttonClose);

        textMessage.setText(R.string.message_question_04);
        buttonOk.setOnClickListener(v -> runRestoreBackupConfirm(dialog, idBackup, v));
        buttonClose.setOnClickListener(v -> runDismissRestoreDialog(dialog, v));
    }

    /**
     * The confirmation dialog closes before the loading dialog is built, so the two are never open
     * together.
     */
    private void runRestoreBackupConfirm(Dialog dialog, String idBackup, View view) {
        dialog.dismiss();
        showDialogRestoring(idBackup);
    }

    private static void runDismissRestoreDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    // region confirm delete user

    private void showDialogDeleteUserAccount() {
        Log.i(TAG, "showDialogDeleteUserAccount: ");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);

        TextView textMessage = dialog.findViewById(R.id.textBody);
        View buttonOk = dialog.findViewById(R.id.buttonOk);
        View buttonClose = dialog.findViewById(R.id.buttonClose);

        textMessage.setText(R.string.question_delete_user_account);
        buttonOk.setOnClickListener(v -> runConfirmDeleteUserAccount(dialog, v));
        buttonClose.setOnClickListener(v -> runDismissDeleteAccountDialog(dialog, v));
    }

    private static void runDismissDeleteAccountDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The delete request is only issued here; the dialog closes right away, and logout happens
     * later in the result callback.
     */
    private void runConfirmDeleteUserAccount(Dialog dialog, View view) {
        deleteUserAccount();
        dialog.dismiss();
    }

    /**
     * A master account is disabled with no entity argument, while a sub user needs its local row,
     * so a missing row ends with a toast and no server call.
     */
    private void deleteUserAccount() {
        Log.i(TAG, "deleteUserAccount: ");
        switch (owner) {
            case 1: // master
                // Disable user on the server
                new ServerDatabase(context).user().requestDisable(this::runDeleteUserResult);
                break;

            default:
                EntitySubUser entitySubUser = room.DaoSubUser().get(pk);
                if (entitySubUser != null) {
                    // Disable sub user from server
                    new ServerDatabase(context)
                            .subUser()
                            .requestDisable(entitySubUser, this::runDeleteSubUserResult);
                } else {
                    Toast.makeText(context, "sub user not found", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    // endregion

    // region restore backup

    private void showDialogRestoring(String idBackup) {
        // The loading dialog stays until recoverBackup calls back; its callback closes it whether
        // the result is true or false.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_loading);
        backupsServer.recoverBackup(idBackup, result -> runDismissRestoringDialog(dialog, result));
    }

    private static void runDismissRestoringDialog(Dialog dialog, Boolean result) {
        dialog.dismiss();
    }

    private void runBackupsClick(View view) {
        clicksListBackups();
    }

    /**
     * The adapter and the click listener share the same list, which is what lets a clicked row's
     * position pick the right backup.
     */
    private void showDialogBackup(List<ModelFileBackup> list) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups);

        // set objects
        ListView listView = dialog.findViewById(R.id.listBackups);
        AdapterFileBackup adapterBackup = new AdapterFileBackup(context, list, 4);
        listView.setAdapter(adapterBackup);

        // hide the button to delete all backups
        View buttonDeleteAll = dialog.findViewById(R.id.buttonDeleteAll);
        // This dialog only supports restoring, so the bulk-delete control from the shared layout
        // is hidden.
        buttonDeleteAll.setVisibility(View.GONE);

        // set listeners
        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> runDismissBackupDialog(dialog, v));
        listView.setOnItemClickListener(
                (parent, v, position, id) -> runBackupItemClick(list, parent, v, position, id));
    }

    private void runUpdateNameEmailClick(View view) {
        updateNameEmail();
    }

    private void runVerifyPasswordClick(View view) {
        // Verify password
        verifyPassword();
    }

    private static void runDismissBackupDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * position indexes the same list that was given to the adapter, so item position is the
     * backup shown in that row.
     */
    private void runBackupItemClick(List<ModelFileBackup> list, AdapterView parent, View view, int position, long id) {
        ModelFileBackup modelFileBackup = list.get(position);

        // The id selected here is what the confirm dialog, and later recoverBackup, act on.
        String idBackup = modelFileBackup.getIdBackup();
        showDialogRestoreBackup(idBackup);
    }

    private void runDeleteAccountClick(View view) {
        showDialogDeleteUserAccount();
    }

    // endregion


    private void runVerifyPasswordOk(Dialog dialog, View view) {
        // Reads the verify dialog's field, which verifyPassword assigned just before this listener
        // could fire.
        String password = editPassword.getText().toString();
        new ServerDatabase(context)
                .user()
                .verifyPassword(password,
                        (result, complete, message) -> runVerifyPasswordResult(dialog, result, complete, message));
    }

    /**
     * The verify dialog closes on both outcomes; on success the new-password dialog opens first,
     * so the user moves straight from one to the other.
     */
    private void runVerifyPasswordResult(Dialog dialog, boolean result, boolean complete, String message) {
        if (result) {
            showDialogPassword();
        } else {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
        dialog.dismiss();
    }

    /**
     * Only failures are shown; on success the dialog just closes with no confirmation message.
     */
    private void runUpdatePasswordSubUserResult(Dialog dialog, boolean result, boolean complete, String message) {
        if (!result) {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
        dialog.dismiss();
    }

    private void runUpdatePasswordUserResult(Dialog dialog, boolean result, boolean complete, String message) {
        if (!result) {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
        dialog.dismiss();
    }

    /**
     * The local row is looked up only to check that the account exists; the request sends just the
     * new password, and no server call is made when the row is missing.
     */
    private void updatePassword(Dialog dialog, String password) {
        Log.i(TAG, "updatePassword()");

        switch (owner) {
            case 1: // master
                EntityUser entityUser = room.DaoUser().get(pk);
                if (entityUser != null) {
                    new ServerDatabase(context)
                            .user()
                            .requestChangePassword(password,
                                    (result, complete, message) -> runUpdatePasswordUserResult(dialog, result, complete, message));
                }
                break;

            default: // sub user
                EntitySubUser entitySubUser = room.DaoSubUser().get(pk);
                if (entitySubUser != null) {
                    new ServerDatabase(context)
                            .subUser()
                            .requestChangePassword(
                                    password,
                                    (result, complete, message) -> runUpdatePasswordSubUserResult(dialog, result, complete, message)
                            );
                }
                break;
        }

        // Runs right after a request is issued, whichever branch ran, so the password dialog
        // closes even when no local row was found.
        dialog.dismiss();
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty email, empty name, email
     * over 150, name over 150. For example, a 151-character name with a valid email gets the
     * characters-exceeded dialog with "150". Note that the email comes first in the parameter
     * list.
     */
    private boolean validations(String email, String name) {
        Log.i(TAG, "validations()");
        if (email.isEmpty()) {
            customDialog.createDialog(
                    R.string.empty_fields,
                    getString(R.string.add_email),
                    R.layout.dialog_attention
            );
            return false;

        } else if (name.isEmpty()) {
            customDialog.createDialog(
                    R.string.empty_fields,
                    getString(R.string.user_name),
                    R.layout.dialog_attention
            );
            return false;

        } else if (email.length() > 150) {
            customDialog.createDialog(
                    R.string.characters_exceeded,
                    "150",
                    R.layout.dialog_attention
            );
            return false;

        } else if (name.length() > 150) {
            customDialog.createDialog(
                    R.string.characters_exceeded,
                    "150",
                    R.layout.dialog_attention
            );
            return false;
        }
        return true;
    }

    private boolean validationsPassword(String password, String password_confirm) {
        Log.i(TAG, "validationsPassword()");
        // Equality is checked first, so two different inputs are reported as a mismatch even when
        // one is empty. Two empty strings pass this check and are caught by the empty check next.
        if (!password.equals(password_confirm)) {

            customDialog.createDialog(
                    R.string.password_not_match,
                    "",
                    R.layout.dialog_attention
            );
            return false;

        } else if (password.isEmpty()) {

            customDialog.createDialog(
                    R.string.empty_fields,
                    getString(R.string.add_password),
                    R.layout.dialog_attention
            );
            return false;

        } else if (password.length() < 8) {

            customDialog.createDialog(
                    R.string.message_password_length,
                    "",
                    R.layout.dialog_attention
            );
            return false;

        } else if (password.length() > 100) {

            customDialog.createDialog(
                    R.string.characters_exceeded,
                    "100",
                    R.layout.dialog_attention
            );
            return false;
        }
        return true;
    }

    /**
     * The result comes back through runUpdateUserResult; the local row was already saved by
     * updateNameEmail before this call.
     */
    private void requestUpdateUser(EntityUser entityUser) {
        new ServerDatabase(context)
                .user()
                .requestUpdate(entityUser, this::runUpdateUserResult);
    }

    private void requestUpdateSubUser(EntitySubUser entitySubUser) {
        new ServerDatabase(context)
                .subUser()
                .requestUpdate(
                        entitySubUser,
                        this::runUpdateSubUserResult
                );
    }

    private void runUpdateSubUserResult(boolean result, boolean complete, String message) {
        if (result) {
            Toast.makeText(context, "Saved Updated", Toast.LENGTH_SHORT).show();
        } else {
            // The server's message is appended after the localized save-error prefix and a space,
            // so the user sees both.
            message = context.getString(R.string.message_server_save_error) + " " + message;
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }

    private void runUpdateUserResult(boolean result, boolean complete, String message) {
        if (result) {
            Toast.makeText(context, "Saved", Toast.LENGTH_SHORT).show();
        } else {
            message = context.getString(R.string.message_server_save_error) + " " + message;
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }

    /**
     * On success the local master row is removed if it still exists, and then logOut clears the
     * session. On failure nothing local changes and the server message is shown.
     */
    private void runDeleteUserResult(boolean result, boolean complete, String message) {
        if (result) {
            EntityUser entityUser = room.DaoUser().get(pk);
            if (entityUser != null) {
                // delete user on local database
                room.DaoUser().delete(entityUser);
            }
            // logout
            logOut();
        } else {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }

    /**
     * Clears the session in two places, the Utilities setters and the shared preferences keys,
     * then reloads pk and owner through userPk so the fields match the cleared state before the
     * activity closes.
     */
    private void logOut() {
        Log.i(TAG, "logOut()");
        utilities.setPkUser(0);
        utilities.setFkUser(0);
        utilities.setPkSubUser(0);
        utilities.setSubscription(0);
        // shared preferences
        SharedPreferences preferences = (new Functions(context)).getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("pk_user", 0);
        editor.putInt("fk_user", 0);
        editor.putInt("pk_sub_user", 0);
        editor.putString("email", "");
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        userPk();

        // finish
        Activity activity = (Activity) context;
        // The context from onAttach is cast back to an Activity, so that host activity is finished
        // and ActivityLogin is started in its place.
        activity.finish();
        // start activity sign in
        Intent intent = new Intent(activity, ActivityLogin.class);
        startActivity(intent);
    }

    /**
     * Unlike getPk, this leaves fk_subscription unchanged.
     */
    private void userPk() {
        Log.i(TAG, "userPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
    }

    /**
     * Hands the received list to showDialogBackup; the boolean flag is not read here.
     */
    private void runBackupsLoaded(Boolean result, List<ModelFileBackup> data) {
        showDialogBackup(data);
    }

    /**
     * A sub user's deletion goes straight to logout; unlike the master branch, no local row is
     * removed here.
     */
    private void runDeleteSubUserResult(boolean result, boolean complete, String message) {
        if (result) {
            logOut();
        } else {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }
}
