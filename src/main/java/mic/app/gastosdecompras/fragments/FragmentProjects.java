/*
 * Lists the current subscription's projects stored in Room and lets the user select, add, edit or
 * delete them through dialogs. Tapping a row opens a three-item menu, and the position clicked in
 * that menu is passed to doActions as the action. Saves go to the server when the user is logged
 * in, and deletes go to the server when the subscription key is non-zero. If the server call
 * fails, the row is written to Room with a local flag set instead. onResume reloads the user keys,
 * then the permissions, then the list, and the host activity is told to refresh its balance after
 * a project is selected or deleted.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterProjectRoom;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentProjects extends Fragment {
    private static final String TAG = "FRAGMENT_PROJECTS";
    /**
     * These values must match the order of the items built in listPopup(), because doActions()
     * receives the clicked menu position as its action: 0 is select, 1 is update and 2 is delete.
     */
    private static final int ACTION_SELECT = 0;
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_DELETE = 2;
    /**
     * Permission flags start true and only setPermissions narrows them, for a non-owner with a
     * stored sub-user row, so an owner keeps every right.
     */
    private boolean canAdd = true;
    private boolean canUpdate = true;
    private boolean canDelete = true;
    /**
     * User key, owner flag and subscription key are filled by userPk. pk finds the sub-user row
     * for permissions, and fk_subscription scopes the duplicate-name check.
     */
    private int pk;
    private int owner;
    private int fk_subscription;
    /**
     * Rows currently shown, in adapter order, so a clicked row position indexes straight into it;
     * it is reassigned on every reload.
     */
    private List<EntityProject> list;
    /**
     * Bound by showDialogUpdate each time the edit dialog opens and read later by save and
     * validations, so those only work after that dialog has been built.
     */
    private EditText editProjectName;
    private EditText editInitialBalance;
    private ListView listProjects;
    private SwipeRefreshLayout refreshLayout;
    private DatabaseRepeatProcess databaseRepeatProcess;
    private CustomDialog customDialog;
    private OnUpdateBalanceListener listener;
    private Room room;
    private Utilities utilities;
    private Functions functions;
    private Context context;

    public FragmentProjects() {
        super(R.layout.fragment_projects);
    }

    /**
     * When reloadList is true, the list is also reloaded from Room.
     */
    private void closeRefresh(boolean reloadList) {
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (reloadList) updateAdapter();
    }

    /**
     * action is the clicked position in the popup menu, and a position outside 0..2 matches no
     * case and does nothing. view is the tapped row, kept so a delete can animate it.
     */
    private void doActions(int action, View view, EntityProject project) {
        Log.i(TAG, "doActions()");
        switch (action) {
            case ACTION_SELECT:
                // Marks this project as the selected one, then rebuilds the list so the selection
                // shows and tells the host to recompute its balance.
                databaseRepeatProcess.selectedProject(project.getPkProject());
                setListAdapter();
                listenerUpdate();
                break;
            case ACTION_UPDATE:
                if (canUpdate) {
                    showDialogUpdate(project);
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_UPDATE", R.layout.dialog_attention);
                }
                break;
            case ACTION_DELETE:
                if (canDelete) {
                    showDialogDelete(project.getPkProject(), view);
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_DELETE", R.layout.dialog_attention);
                }
                break;
        }
    }

    /**
     * Binds the inflated view's list, refresh layout and new-project text, reads the user keys and
     * loads the first list before wiring the listeners.
     */
    private void findViewById(View view) {
        TextView textNewProject = view.findViewById(R.id.textNewProject);
        listProjects = view.findViewById(R.id.listProjects);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        userPk();
        setListAdapter();

        // list.get(position) relies on list being the exact list handed to the adapter, which
        // setListAdapter keeps true by assigning both together.
        listProjects.setOnItemClickListener((parent, row, position, id) -> popupMenu(row, list.get(position)));
        refreshLayout.setOnRefreshListener(() -> {
            // Only a logged-in user syncs with the server; otherwise the spinner is stopped and
            // the list is not reloaded.
            if (new Utilities(context).isLogged()) {
                processRefresh();
            } else {
                closeRefresh(false);
            }
        });
        textNewProject.setOnClickListener(v -> {
            if (canAdd) {
                // A null project makes showDialogUpdate build a new EntityProject whose pk is 0,
                // which save then treats as an insert.
                showDialogUpdate(null);
            } else {
                customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_ADD", R.layout.dialog_attention);
            }
        });
    }

    /**
     * Creates the helpers the other methods use; it must run before findViewById, whose first list
     * load goes through room and utilities.
     */
    private void init() {
        databaseRepeatProcess = new DatabaseRepeatProcess(context);
        customDialog = new CustomDialog(context);
        room = Room.Companion.database(context);
        functions = new Functions(context);
        utilities = new Utilities(context);
        listPopup();
    }

    private void listenerUpdate() {
        if (listener != null) listener.updateBalance();
    }

    /**
     * Builds a fresh menu list and dialog on each tap; the tapped row and project are captured so
     * the chosen action works on that item.
     */
    private void popupMenu(View view, EntityProject project) {
        Log.i(TAG, "popupMenu()");
        List<ModelImageText> list = listPopup();
        final Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listView = dialog.findViewById(R.id.listMenu);
        listView.setAdapter(new AdapterImageText(context, list));
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            doActions(position, view, project);
            dialog.dismiss();
        });
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        ServerDatabase server = new ServerDatabase(context);
        // On success the list is reloaded from Room; on failure the server message is shown and
        // the list is left as it was.
        server.sync().requestSyncChanges((success, changed, message) -> {
            if (!success) {
                customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
            closeRefresh(success);
        });
    }

    /**
     * The item arrives already marked deleted. On server failure it is also flagged localDeleted
     * and written to Room, so it drops out of the list. On success only the row animation runs,
     * and that reloads the list when it ends.
     */
    private void requestDelete(EntityProject item, Dialog dialog, View view) {
        ServerDatabase server = new ServerDatabase(context);
        server.project().requestDelete(item, (success, changed, message) -> {
            if (!success) {
                item.setLocalDeleted(1);
                String text = context.getString(R.string.message_server_save_error) + " " + message;
                customDialog.createDialog(R.string.server_error, text, R.layout.dialog_attention);
                room.DaoProject().update(item);
                updateAdapter();
            } else {
                startAnimationDelete(view);
            }
            dialog.dismiss();
        });
    }

    /**
     * On server failure the new project is still stored in Room with localUpdate = 1 and the error
     * is shown; in both cases the edit dialog closes and the list reloads.
     */
    private void requestInsert(EntityProject item, Dialog dialog) {
        Log.i(TAG, "requestInsert: ");
        ServerDatabase server = new ServerDatabase(context);
        server.project().requestInsert(item, (success, changed, message) -> {
            if (!success) {
                item.setLocalUpdate(1);
                room.DaoProject().insert(item);
                String text = context.getString(R.string.message_server_save_error) + " " + message;
                customDialog.createDialog(R.string.server_error, text, R.layout.dialog_attention);
            }
            dialog.dismiss();
            updateAdapter();
        });
    }

    /**
     * Works like requestInsert but for an existing row: on failure the local row is overwritten
     * with localUpdate = 1.
     */
    private void requestUpdate(EntityProject item, Dialog dialog) {
        Log.i(TAG, "requestUpdate: ");
        ServerDatabase server = new ServerDatabase(context);
        server.project().requestUpdate(item, (success, changed, message) -> {
            if (!success) {
                item.setLocalUpdate(1);
                room.DaoProject().update(item);
                String text = context.getString(R.string.message_server_save_error) + " " + message;
                customDialog.createDialog(R.string.server_error, text, R.layout.dialog_attention);
            }
            dialog.dismiss();
            updateAdapter();
        });
    }

    /**
     * item already holds the typed name and balance from the dialog's OK handler. Here the
     * subscription key is stamped on it, the input is checked, and pk 0 chooses insert over
     * update. Logged-in users go through the server and others write straight to Room. When
     * validation fails the dialog stays open for a correction.
     */
    private void save(EntityProject item, Dialog dialog) {
        Log.i(TAG, "save()");
        String name = editProjectName.getText().toString().trim();
        // The rounded and parsed balance is used only for the checks in validations; the balance
        // stored on item was set by the caller from the raw text.
        String balance = functions.roundString(editInitialBalance.getText().toString());
        double balanceDouble = functions.strToDouble(balance);
        item.setFkSubscription(utilities.getFkSubscription());
        if (validations(name, balanceDouble, item.getPkProject())) {
            if (item.getPkProject() == 0) {
                if (utilities.isLogged()) {
                    requestInsert(item, dialog);
                } else {
                    room.DaoProject().insert(item);
                    updateAdapter();
                    dialog.dismiss();
                }
            } else {
                if (utilities.isLogged()) {
                    requestUpdate(item, dialog);
                } else {
                    room.DaoProject().update(item);
                    updateAdapter();
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * Keeps rows not marked deleted whose subscription key equals the user's. For example, with
     * rows for subscriptions 3 and 4 and a user key of 3, only the 3s show. The result goes to a
     * new adapter each time.
     */
    private void setListAdapter() {
        Log.i(TAG, "setListAdapter");
        list = room.DaoProject().getAll().stream()
                .filter(project -> project.getDeleted() == 0 && project.getFkSubscription() == utilities.getFkSubscription())
                .collect(Collectors.toList());
        listProjects.setAdapter(new AdapterProjectRoom(context, list));
    }

    /**
     * Only a non-owner (owner 0) is restricted, from the add, update and delete columns of its
     * sub-user row, where 1 means allowed. With no row the flags keep their current values, and pk
     * must already be set by userPk.
     */
    private void setPermissions() {
        Log.i(TAG, "setPermissions()");
        if (owner == 0) {
            EntitySubUser subUser = room.DaoSubUser().get(pk);
            if (subUser != null) {
                canAdd = subUser.getColumnAdd() == 1;
                canUpdate = subUser.getColumnUpdate() == 1;
                canDelete = subUser.getColumnDelete() == 1;
            }
        }
    }

    /**
     * pk here is the project key and hides the user-key field of the same name.
     */
    private void showDialogDelete(int pk, View row) {
        Log.i(TAG, "showDialogDelete()");
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonCancel = dialog.findViewById(R.id.buttonClose);
        TextView textBody = dialog.findViewById(R.id.textBody);
        textBody.setText(R.string.message_question_05);
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
        buttonOk.setOnClickListener(view -> {
            // The project is read again from Room at confirm time rather than reusing the tapped
            // object, so its current selected flag is the one checked.
            EntityProject item = room.DaoProject().get(pk);
            // The selected project cannot be deleted
            if (item != null && item.getSelected() != 1) {
                item.setDeleted(1);
                // A non-zero subscription key sends the delete to the server; otherwise the
                // deletion stays local and the row animates at once.
                if (utilities.getFkSubscription() != 0) {
                    requestDelete(item, dialog, row);
                } else {
                    room.DaoProject().update(item);
                    startAnimationDelete(row);
                    dialog.dismiss();
                }
            } else {
                customDialog.createDialog(R.string.message_delete_project, "", R.layout.dialog_attention);
                dialog.dismiss();
            }
        });
    }

    /**
     * A null item opens the dialog for a new project with an empty name, zero balance and the
     * default title; otherwise the fields and title are filled for editing. Both the add button
     * and the update action call it.
     */
    private void showDialogUpdate(EntityProject item) {
        Log.i(TAG, "showDialogUpdate()");
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_project);
        TextView textTitle = dialog.findViewById(R.id.titleDialog);
        editProjectName = dialog.findViewById(R.id.editProjectName);
        editProjectName.requestFocus();
        editInitialBalance = dialog.findViewById(R.id.editInitialBalance);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);

        double balance;
        String name;
        if (item == null) {
            item = new EntityProject();
            name = "";
            balance = 0;
        } else {
            name = item.getProjectName();
            balance = item.getInitialBalance();
            textTitle.setText(R.string.update);
        }
        editProjectName.setText(name);
        editInitialBalance.setText(functions.roundDouble(balance));
        // item is reassigned above, so a final copy is needed for the lambda to capture it.
        final EntityProject project = item;
        buttonOk.setOnClickListener(v -> {
            project.setProjectName(editProjectName.getText().toString().trim());
            // Empty text, or text that is not a number such as a lone dot, stores 0.0.
            project.setInitialBalance(functions.strToDouble(editInitialBalance.getText().toString()));
            save(project, dialog);
        });
        buttonClose.setOnClickListener(v -> {
            setListAdapter();
            dialog.dismiss();
        });
    }

    /**
     * Plays the delete animation on the row. After the animation_delete_delay resource, used as
     * milliseconds by postDelayed, it shows the deleted message, reloads the list and notifies the
     * host. Posting to the main looper keeps that work on the UI thread.
     */
    private void startAnimationDelete(View view) {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.delete);
        view.startAnimation(animation);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
                    customDialog.showMessageDeleted();
                    updateAdapter();
                    listenerUpdate();
                },
                context.getResources().getInteger(R.integer.animation_delete_delay));
    }

    /**
     * Reloads from Room; setListAdapter then rebuilds list with the subscription filter and sets
     * it on the list view, so the list shown is the filtered one.
     */
    private void updateAdapter() {
        Log.i(TAG, "updateAdapter()");
        list = room.DaoProject().getAll()
                .stream().filter(project -> project.getDeleted() == 0)
                .collect(Collectors.toList());
        setListAdapter();
    }

    /**
     * Refreshes the three user keys; it is called when the view is built and on every resume, so
     * later checks see current values.
     */
    private void userPk() {
        Log.i(TAG, "userPk()");
        ValidationGetPk validation = new ValidationGetPk(context);
        pk = validation.getPk();
        owner = validation.getOwner();
        fk_subscription = validation.getPk_subscription();
    }

    /**
     * Validates that the data is ok before submission
     */
    private boolean validations(String name, double balance, int pk_project_validation) {
        Log.i(TAG, "validations()");
        // Checks run in order and stop at the first failure, each showing its own toast or dialog.
        if (name.isEmpty()) {
            functions.toast(R.string.project_valid_name);
            return false;
        }

        // Apostrophes are not allowed in project names
        if (name.contains("'")) {
            functions.toast(R.string.message_apostrophe_project);
            return false;
        }

        if (name.length() > 50) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.project_name) + " 50", R.layout.dialog_attention);
            return false;
        }

        // This measures the raw typed text, not the rounded value, so 21 typed characters are
        // refused even if the number would round to fewer.
        if (editInitialBalance.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_initial_balance) + " 20", R.layout.dialog_attention);
            return false;
        }

        // Zero is allowed; only a negative balance is refused.
        if (balance < 0) {
            functions.toast(R.string.message_attention_01);
            return false;
        }

        // A match on name and subscription is a duplicate only if it is a different project. For
        // example, editing project 5 without renaming it finds project 5 and passes, while a new
        // project (pk 0) named like project 7 finds 7 and is refused.
        EntityProject projectValidation = room.DaoProject().getValidate(name, fk_subscription);
        if (projectValidation != null && projectValidation.getPkProject() != pk_project_validation) {
            functions.toast(R.string.project_duplicate);
            return false;
        }

        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

        // If the host does not implement OnUpdateBalanceListener, the failure is logged and
        // reported, listener stays null and listenerUpdate does nothing.
        try {
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Can not implement FragmentProjects listener: " + e);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_projects, container, false);
        // init must run before findViewById because the list load there uses room and utilities
        // created in init.
        init();
        findViewById(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clearing the reference makes later calls to listenerUpdate skip the detached host.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
        // Order matters: setPermissions reads pk and owner set by userPk, and the list is then
        // reloaded each time the fragment resumes.
        userPk();
        setPermissions();
        updateAdapter();
    }

    /**
     * Labels come from string resources, so context must already be attached when this runs.
     */
    private List<ModelImageText> listPopup() {
        List<ModelImageText> items = new ArrayList<>();
        items.add(new ModelImageText(context.getString(R.string.select), R.drawable.menu_select));
        items.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        items.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));
        return items;

    }
}
