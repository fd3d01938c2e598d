/*
 * Lists the sub users of the current subscription from the local Room database and lets the user
 * add, edit, delete or restore them, sending each change to the server through ServerDatabase.
 * init reads the subscription and user keys, and updateAdapter then builds list models from local
 * rows. Tapping a row opens a two-item menu whose row index selects the update or delete dialog
 * through doActions. The add and update dialogs share the c_add, c_update and c_delete fields;
 * their checkboxes keep these at 0 or 1, and they are copied into the entity on save. Server
 * callbacks either change the in-memory list and notify the adapter, or show the server's message
 * in an attention dialog. Pull to refresh asks whether to upload or download, then runs a change
 * sync and rebuilds the list only when the sync succeeds.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterSubUsers;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.models.ModelSubuser;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

public class FragmentSubUsers extends Fragment {
    private final static String TAG = "FRAGMENT_SUBUSERS";
    /**
     * pk holds the key of the sub user being edited, so validationUpdate can leave that row out of
     * its duplicate check. c_add, c_update and c_delete are the 0/1 values written to a sub user's
     * add, update and delete columns. fk_user and fk_subscription are read once in init.
     */
    private int pk, c_add, c_delete, c_update, fk_user, fk_subscription;
    private ListView listViewSubUsers;
    private EditText editEmail, editPassword;
    /**
     * The same list object is handed to every new adapter. Changes made in place are followed by
     * notifyDataSetChanged so the ListView redraws.
     */
    private final List <ModelSubuser> listSubUsers = new ArrayList<>();
    private CustomDialog customDialog;
    private AdapterSubUsers adapterSubusers;
    private SwipeRefreshLayout refreshLayout;
    private Room room;
    private Context context;
    private Utilities utilities;
    /**
     * These values match the row order of the menu built in popupMenu, where Update is row 0 and
     * Delete is row 1. The clicked row index is passed straight in as the action.
     */
    private static final int ACTION_UPDATE = 0;
    private static final int ACTION_DELETE = 1;

    public FragmentSubUsers() {
        // The layout id given to the Fragment constructor is only a default. Because onCreateView
        // is overridden and inflates the layout itself, the view returned there is the one used.
        super(R.layout.fragment_subusers);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subusers, container, false);
        this.listViewSubUsers = view.findViewById(R.id.listViewSubusers);
        this.refreshLayout = view.findViewById(R.id.refreshLayout);
        // init must run after listViewSubUsers is found, since its final step, updateAdapter, sets
        // the adapter on that ListView.
        this.init();
        view.findViewById(R.id.textNewSubuser).setOnClickListener(v -> this.showDialogAddSubUser());
        this.refreshLayout.setOnRefreshListener(() -> {
            // If no one is logged in, the spinner is stopped without reloading, because
            // closeRefresh(false) skips updateAdapter.
            if (utilities.isLogged()) {
                this.processRefresh();
            } else {
                this.closeRefresh(false);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void async(final boolean refresh) {
        Log.i(TAG, "async()");
        // Runs a change sync. A failure shows the server's message. With refresh set, the spinner
        // is closed and the sync status becomes reloadList, so the list is rebuilt from local rows
        // only after a successful sync.
        new ServerDatabase(context).sync().requestSyncChanges((status, statusCode, message) -> {
            if (!status) {
                customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
            if (refresh) {
                this.closeRefresh(status);
            }
        });
    }

    /**
     * reloadList is the sync status: the list is rebuilt only when the sync succeeded.
     */
    private void closeRefresh(final boolean reloadList) {
        Log.i(TAG, "closeRefresh()");
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.cancelLongPress();
        if (reloadList) this.updateAdapter();
    }

    private void doActions(final int action, final int position){
        // Example: tapping the second menu row gives action 1, which equals ACTION_DELETE and
        // opens the delete or restore path. Any other value does nothing.
        if (action == ACTION_UPDATE) {
            showDialogUpdate(position);
        } else if (action == ACTION_DELETE) {
            showDialogDelete(position);
        }
    }

    private boolean exceedMaxSubUser(){
        // Counts every local sub user row, not only those of the current subscription. With 5 rows
        // the result is true and the add dialog is not opened.
        final List<EntitySubUser> listSubUsers = this.room.DaoSubUser().getAll();
        return listSubUsers.size() >= 5;
    }

    private EntitySubUser getEntitySubUser(final String email, final String password, final int fkCurrency){
        // The entity takes the permission fields as they are at the moment of the call. save calls
        // this only after the add dialog's checkboxes have set them.
        final EntitySubUser subUser = new EntitySubUser();
        subUser.setEmail(email);
        subUser.setPassword(password);
        subUser.setColumnAdd(this.c_add);
        subUser.setColumnUpdate(this.c_update);
        subUser.setColumnDelete(this.c_delete);
        subUser.setFkSubscription(this.fk_subscription);
        subUser.setFkCurrency(fkCurrency);
        return subUser;
    }

    private void init(){
        this.utilities = new Utilities(this.context);
        this.room = Room.Companion.database(this.context);
        this.customDialog = new CustomDialog(this.context);

        // These keys stay fixed for the life of the fragment. updateAdapter filters rows by
        // fk_subscription, and save looks up the owning user by fk_user.
        this.fk_subscription = utilities.getFkSubscription();
        this.fk_user = utilities.getPkUser();

        this.updateAdapter();
    }

    private void onAdapterItemSelected(final int position) {
        this.popupMenu(position);
    }

    private void popupMenu(final int position){
        ModelImageText model;
        Log.i(TAG, "popupMenu()");

        // The menu's row order must stay in step with ACTION_UPDATE and ACTION_DELETE, because
        // handlePopupItemClick passes the row index as the action.
        final Dialog dialog = this.customDialog.buildDialogList(R.layout.menu);

        final ListView popmenu = dialog.findViewById(R.id.listMenu);

        final ArrayList<ModelImageText> list = new ArrayList<>();

        model = new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit);
        list.add(model);

        model = new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete);
        list.add(model);

        final AdapterImageText adapter = new AdapterImageText(this.context, list);

        popmenu.setAdapter(adapter);
        popmenu.setOnItemClickListener((parent, view, which, id) -> handlePopupItemClick(position, dialog, parent, view, which, id));
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        this.showDialogUpload();
    }

    private void requestDeleteSubUser(final ModelSubuser subuser, final EntitySubUser entitySubUser, final Dialog cDialog) {
        ServerDatabase server = new ServerDatabase(this.context);
        // On success the model is removed from the shown list while the local row stays, already
        // marked deleted by confirmDeleteSubUser. The confirm dialog is dismissed whether the
        // request succeeds or fails.
        server.subUser().requestDisable(entitySubUser, (status, statusCode, message) -> {
            if (status) {
                this.listSubUsers.remove(subuser);
                this.adapterSubusers.notifyDataSetChanged();
            } else {
                this.customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
            cDialog.dismiss();
        });
    }

    private void requestSubUser(EntitySubUser entitySubUser, EntityPreference entityPreference, Dialog dialog) {
        ServerDatabase server = new ServerDatabase(this.context);

        // The add dialog stays open on failure, so the entered email and password can be retried.
        // On success the whole list is rebuilt from local rows rather than a single model being
        // added.
        server.subUser().requestInsert(entitySubUser, entityPreference, (status, statusCode, message) -> {
            if (status) {
                dialog.dismiss();
                this.updateAdapter();
            } else {
                this.customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
        });
    }

    private void requestUpdateSubUser(final EntitySubUser entity, final int position, final ModelSubuser subuser, final Dialog dialog){
        ServerDatabase server = new ServerDatabase(this.context);

        server.subUser().requestUpdate(entity, (status, statusCode, message) -> {
            if (status) {
                // On success the edited model replaces the entry at position. The model's text was
                // already set to the new email in saveUpdate.
                this.listSubUsers.set(position, subuser);
                this.adapterSubusers.notifyDataSetChanged();
                dialog.dismiss();
            } else {
                this.customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
        });
    }

    private void save(final EditText editEmail, final EditText editPassword, final Dialog dialog){
        Log.i(TAG, "save()");
        int pkSubuser;
        // Both inputs are trimmed, so an email typed with surrounding spaces is checked and saved
        // without them.
        final String email = editEmail.getText().toString().trim();
        final String password = editPassword.getText().toString().trim();

        // A pk of 0 is passed to validationAdd's lookup by key and email, since a new sub user has
        // no key yet.
        if (validationAdd(email, password, 0)) {
            final EntityUser entityUser = this.room.DaoUser().get(this.fk_user);

            // If the owning user row is missing, nothing happens and the dialog stays open with no
            // message. Otherwise the new sub user takes the owner's currency.
            if (entityUser != null) {
                final int fk_currency = entityUser.getFkCurrency();
                final EntitySubUser entitySubUser = this.getEntitySubUser(email, password, fk_currency);
                // The preference is linked to the next key after the largest stored sub user key.
                // For example, with a max of 7 the preference gets fkSubUser 8 and fkUser null,
                // which marks it as belonging to a sub user and not to the main user.
                pkSubuser = this.room.DaoSubUser().max();
                pkSubuser++; //Add 1 to max sub user.

                final EntityPreference entityPreference = new EntityPreference();
                entityPreference.setFkSubUser(pkSubuser);
                entityPreference.setFkUser(null);

                this.requestSubUser(entitySubUser, entityPreference, dialog);
            }
        }
    }

    private void saveUpdate(final ModelSubuser subuser, final int position, final Dialog cDialog, final String email) {
        // pk is the edited sub user's; validationUpdate reads it.
        pk = subuser.getPk();
        if (validationUpdate(email)) {
            subuser.setText(email);

            // The entity is read fresh from Room by pk, and its email and the three flags from the
            // dialog are copied onto it. If the row is gone, the model's text has already been
            // changed but no request is sent.
            final EntitySubUser entity = this.room.DaoSubUser().get(this.pk);

            if (entity != null) {
                entity.setEmail(email);
                entity.setColumnAdd(c_add);
                entity.setColumnDelete(c_delete);
                entity.setColumnUpdate(c_update);

                this.requestUpdateSubUser(entity, position, subuser, cDialog);
            }
        }
    }

    private void showDialogAddSubUser() {
        // The limit is checked before the dialog is built, so a sixth sub user can never be
        // started from here.
        if (this.exceedMaxSubUser()) {
            this.customDialog.createDialog(R.string.exceed_max_subsers, "", R.layout.dialog_attention);
        } else {

            final Dialog dialog = this.customDialog.buildDialog(R.layout.dialog_subuser);

            editEmail = dialog.findViewById(R.id.editTextEmail);
            editPassword = dialog.findViewById(R.id.editPassword);

            final CheckBox checkBoxAdd = dialog.findViewById(R.id.checkBoxAdd);
            final CheckBox checkBoxUpdate = dialog.findViewById(R.id.checkBoxUpdate);
            final CheckBox checkBoxDelete = dialog.findViewById(R.id.checkBoxDelete);

            final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
            final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

            // The flags are reset on each opening because the update dialog may have left another
            // row's values in them. Setting the add box to checked before its listener is attached
            // keeps c_add at 1 with no callback.
            this.c_add = 1;
            this.c_update = 0;
            this.c_delete = 0;

            checkBoxAdd.setChecked(true);
            checkBoxAdd.setOnCheckedChangeListener((buttonView, isChecked) -> setAddColumnForNew(isChecked));
            checkBoxUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> setUpdateColumnForNew(isChecked));
            checkBoxDelete.setOnCheckedChangeListener((buttonView, isChecked) -> setDeleteColumnForNew(isChecked));

            buttonOk.setOnClickListener(view -> saveNewSubUser(dialog, view));

            buttonClose.setOnClickListener(view -> closeAddDialog(dialog, view));

        }
    }

    private void showDialogDelete(final int position) {
        // The model's deleted flag decides the path: a row already marked deleted is restored at
        // once without asking, and any other row goes through a confirm dialog.
        final ModelSubuser modelSubuser = listSubUsers.get(position);
         final EntitySubUser entity = this.room.DaoSubUser().get(modelSubuser.getPk());

        if (modelSubuser.getDeleted()) {
            if (entity != null) {
                // The local row is cleared first and then sent to the server. The model is flipped
                // back to not deleted only when the server accepts, so after a failure the local
                // row and the shown flag differ.
                entity.setDeleted(0);
                this.room.DaoSubUser().update(entity);
                new ServerDatabase(this.context).subUser().requestUpdate(entity, (status, statusCode, message) -> {
                    if (status) {
                        modelSubuser.setDeleted(!modelSubuser.getDeleted());
                        listSubUsers.set(position, modelSubuser);
                        adapterSubusers.notifyDataSetChanged();
                    } else {
                        customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
                    }
                });

            }
        } else {

            // OK marks the row deleted and disables it on the server. Close only redraws and
            // dismisses.
            final Dialog dialog = this.customDialog.buildDialog(R.layout.dialog_confirm);

            final TextView textBody = dialog.findViewById(R.id.textBody);
            final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
            final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

            textBody.setText(R.string.message_question_01);

            buttonOk.setOnClickListener(view -> confirmDeleteSubUser(modelSubuser, entity, dialog, view));

            buttonClose.setOnClickListener(view -> cancelDelete(modelSubuser, dialog, view));

            dialog.show();
        }
    }

    private void showDialogUpdate(final int position){
        final ModelSubuser listSubuser = listSubUsers.get(position);
        final Dialog dialog = this.customDialog.buildDialog(R.layout.dialog_subuser);

        final EditText editPassword = dialog.findViewById(R.id.editPassword);
        final TextView textViewPassword = dialog.findViewById(R.id.textPassword);
        final TextView textTitle = dialog.findViewById(R.id.textTitle);
        final EditText editTextEmail = dialog.findViewById(R.id.editTextEmail);

        final CheckBox checkBoxAdd = dialog.findViewById(R.id.checkBoxAdd);
        final CheckBox checkBoxUpdate = dialog.findViewById(R.id.checkBoxUpdate);
        final CheckBox checkBoxDelete = dialog.findViewById(R.id.checkBoxDelete);

        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        textTitle.setText(R.string.update_subuser);

        final ModelSubuser subuser = listSubUsers.get(position);

        // Only the email and the three flags can be edited here, so the password label and field
        // are hidden.
        editPassword.setVisibility(View.GONE);
        textViewPassword.setVisibility(View.GONE);
        // The listeners are set before the boxes are filled; the flags are set from the row below,
        // since a box that keeps its state does not call its listener.
        checkBoxAdd.setOnCheckedChangeListener((buttonView, isChecked) -> setAddColumnForUpdate(isChecked));
        checkBoxUpdate.setOnCheckedChangeListener((buttonView, isChecked) -> setUpdateColumnForUpdate(isChecked));
        checkBoxDelete.setOnCheckedChangeListener((buttonView, isChecked) -> setDeleteColumnForUpdate(isChecked));

        buttonClose.setOnClickListener(view -> closeUpdateDialog(dialog, view));

        //Todo: refactor to accept suberuser directly

        final EntitySubUser entitySubUser = this.room.DaoSubUser().get(subuser.getPk());

        if (entitySubUser != null) {
            final String email = entitySubUser.getEmail();
            final int c_add = entitySubUser.getColumnAdd();
            final int c_update = entitySubUser.getColumnUpdate();
            final int c_delete = entitySubUser.getColumnDelete();

            this.c_add = c_add;
            this.c_update = c_update;
            this.c_delete = c_delete;
            editTextEmail.setText(email);
            // Each setChecked fires its listener only if the box's state changes; the values that
            // reach the listener match those already set above.
            checkBoxAdd.setChecked(c_add == 1);
            checkBoxUpdate.setChecked(c_update == 1);
            checkBoxDelete.setChecked(c_delete == 1);
        }

        // The email is read from the field when OK is clicked, not when the dialog opens, so later
        // edits are included. It is passed on untrimmed.
        buttonOk.setOnClickListener(view -> saveUpdatedSubUser(listSubuser, position, dialog, editTextEmail.getText().toString()));
    }

    private void showDialogUpload(){
        Log.i(TAG, "showDialogUpload()");
        final Dialog dialog = this.customDialog.buildDialog(R.layout.dialog_confirm);

        final TextView textBody = dialog.findViewById(R.id.textBody);
        final ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        final ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        // This dialog is the only step between pull to refresh and the sync. OK goes to
        // uploadChanges, and Close goes to downloadAndRefresh.
        textBody.setText(R.string.upload_or_delete);

        buttonOk.setOnClickListener(view -> uploadChanges(dialog, view));

        buttonClose.setOnClickListener(view -> downloadAndRefresh(dialog, view));
        dialog.show();
    }

    private void updateAdapter(){
        Log.i(TAG, "updateAdapter()");

        // The list is rebuilt from local rows of the current subscription only, each model with
        // its row's deleted flag, and a new adapter and click listener are set each time.
        this.listSubUsers.clear();
        ModelSubuser modelSubuser;

        final List<EntitySubUser> entitySubUsers = this.room.DaoSubUser().getBySubscription(this.fk_subscription);

        for (final EntitySubUser item: entitySubUsers) {
            // A stored deleted value of 1 becomes true. Any other value becomes false.
            modelSubuser = new ModelSubuser(item.getPkSubUser(), item.getEmail(), item.getDeleted() == 1);
            this.listSubUsers.add(modelSubuser);
        }

        this.adapterSubusers = new AdapterSubUsers(context, listSubUsers);
        this.listViewSubUsers.setAdapter(this.adapterSubusers);
        this.listViewSubUsers.setOnItemClickListener(this::onAdapterItemClick);
    }

    private boolean isInvalidEmail(String email){
        return !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean validationAdd(final String email, final String password, final int pk){
        final Functions functions = new Functions(this.context);
        if (email.isEmpty()){
            functions.toast(R.string.message_valid_email);
            return false;
        }
        if(isInvalidEmail(email)){
            functions.toast(R.string.message_valid_email);
            return false;
        } else if (password.isEmpty()){
            functions.toast(R.string.message_attention_08);
            return false;
        } else if (password.length() < 8){
            functions.toast(R.string.message_password_length);
            return false;
        }
        // Two duplicate lookups follow. The first uses the pk argument and the email parameter,
        // and the second reads the email field of the add dialog directly.
        final EntitySubUser entitySubUser = this.room.DaoSubUser().get(pk, email);

        if(entitySubUser != null){
            this.customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            return false;
        }

        final EntitySubUser subUser = this.room.DaoSubUser().getByEmail(this.editEmail.getText().toString());

        if (subUser != null) {
            this.customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    private boolean validationUpdate(final String email) {

        // An email of 151 characters is rejected here, and "150" is passed as the dialog's message
        // text.
        if (email.length() > 150) {
            this.customDialog.createDialog(R.string.characters_exceeded, "150", R.layout.dialog_attention);
            return false;
        }

        // A duplicate is looked for only when some sub user already has this email. getAnotherUser
        // then excludes the row with key pk, so keeping one's own email passes. If no other sub
        // user has it, the main users are checked for the same email.
        final EntitySubUser entitySubUser = this.room.DaoSubUser().getByEmail(email);
        if(entitySubUser != null){
            final EntitySubUser entityAnotherUser = this.room.DaoSubUser().getAnotherUser(pk, email);

            if (entityAnotherUser != null) {
                this.customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
                return false;
            } else {
                final EntityUser entityUser = this.room.DaoUser().getByEmail(email);
                if (entityUser != null) {
                    this.customDialog.createDialog(R.string.email_used, "", R.layout.dialog_attention);
                    return false;
                }
            }
        }
        return true;
    }

    private void handlePopupItemClick(int position, Dialog dialog, AdapterView<?> parent, View view, int which, long id) {
        // which is the clicked menu row, used as the action. The menu dialog closes after the
        // action's dialog is opened.
        doActions(which, position);
        dialog.dismiss();
    }

    private void saveNewSubUser(final Dialog dialog, final View view) {
        // This reads the editEmail and editPassword fields, which hold the fields of the add
        // dialog opened most recently.
        save(editEmail, editPassword, dialog);
    }

    private void setAddColumnForNew(boolean checked) {
        // The checkbox listeners of the add dialog map checked to 1 and unchecked to 0 in the
        // shared fields.
        c_add = checked ? 1 : 0;
    }

    private void setUpdateColumnForNew(boolean checked) {
        c_update = checked ? 1 : 0;
    }

    private void setDeleteColumnForNew(boolean checked) {
        c_delete = checked ? 1 : 0;
    }

    private void onAdapterItemClick(AdapterView<?> parent, View view, int position, long id) {
        onAdapterItemSelected(position);
    }

    private static void closeAddDialog(final Dialog dialog, final View view) {
        dialog.dismiss();
    }

    private void confirmDeleteSubUser(
            final ModelSubuser subuser,
            final EntitySubUser entitySubUser,
            final Dialog cDialog,
            final View view
    ) {
        // The model's flag is flipped before the entity is checked, so when the row is missing the
        // model is already marked deleted and only a toast appears. Otherwise the local row is
        // marked deleted before the server is asked to disable it.
        subuser.setDeleted(!subuser.getDeleted());
        if (entitySubUser != null) {
            entitySubUser.setDeleted(1);
            this.room.DaoSubUser().update(entitySubUser);
            this.requestDeleteSubUser(subuser, entitySubUser, cDialog);
        } else {
            Toast.makeText(this.context, "Sub user not found", Toast.LENGTH_SHORT).show();
        }
    }

    private void cancelDelete(
            final ModelSubuser subuser,
            final Dialog cDialog,
            final View view
    ) {
        // Redraws the list before closing.
        this.adapterSubusers.notifyDataSetChanged();

        cDialog.dismiss();
    }

    private void saveUpdatedSubUser(
            final ModelSubuser modelSubuser,
            final int position,
            final Dialog cDialog,
            final String email
    ) {
        // Passes the unchanged email text to saveUpdate, which runs validationUpdate before
        // anything is stored or sent.
        saveUpdate(modelSubuser, position, cDialog, email);
    }

    private void setAddColumnForUpdate(boolean checked) {
        // Same 0/1 mapping as the add dialog. These write the same fields, so values loaded by
        // showDialogUpdate are overwritten by any box that changes.
        c_add = checked ? 1 : 0;
    }

    private void setUpdateColumnForUpdate(boolean checked) {
        c_update = checked ? 1 : 0;
    }

    private void setDeleteColumnForUpdate(boolean checked) {
        c_delete = checked ? 1 : 0;
    }

    private static void closeUpdateDialog(final Dialog dialog, final View view) {
        dialog.dismiss();
    }

    private void uploadChanges(Dialog dialog, View view) {
        // The confirm dialog is closed before the sync starts. The refresh spinner keeps turning
        // until async's callback closes it.
        dialog.dismiss();
        // A second sync runs whatever the upload's outcome; its answer stops the spinner.
        new ServerDatabase(this.context).sync().requestSyncChanges((status, statusCode, message) -> {
            if (!status) {
                this.customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
            this.async(true);
        });
    }

    private void downloadAndRefresh(Dialog dialog, View view) {
        // A single sync is started and the dialog is closed at once. The callback closes the
        // spinner and reloads the list only on success.
        this.async(true);
        dialog.dismiss();
    }
}
