/*
 * Shows the movements of the currently selected project from the local Room database in a list,
 * with a total of incomes minus expenses, and lets the user filter them by sign, edit or delete a
 * row from a popup menu, share the list, and pull to sync with the server. onAttach keeps the
 * context and balance listener, then onCreateView runs init to build helpers and load the selected
 * project before findViewById wires the views, loads data and attaches listeners. The fields list,
 * sign, date and time are shared state: the filter rewrites sign and reloads list, and the edit
 * dialog seeds date and time and then writes them back in save. Every edit or delete ends by
 * refreshing the list or total and calling the listener so the host can update its balance.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterMovements;
import mic.app.gastosdecompras.adapters.AdapterText;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.dialogs.time.RadialPickerLayout;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.FileShare;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentListRecords extends Fragment {

    private static final String TAG = "FRAGMENT_LIST";
    /**
     * Set in onAttach only when the host context implements OnUpdateBalanceListener; the update
     * and delete callbacks call it without a null check, so they rely on that cast having
     * succeeded.
     */
    private OnUpdateBalanceListener listener;
    private Activity activity;
    private Context context;
    private CustomDialog customDialog;
    private Functions functions;
    private Utilities utilities;
    private AdapterMovements adapterMovements;
    private Currency currency;
    private Room room;
    /**
     * Rows currently shown, already narrowed by sign; updateTotal sums this list, and exportList
     * shares it.
     */
    private List<EntityMovement> list;
    private List<EntityCategory> listCategory;
    private EntityProject projectSelect;
    /**
     * pk and owner come from ValidationGetPk; owner 0 makes setPermissions read the sub-user row
     * keyed by pk.
     */
    private int pk;
    private int owner;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout layoutNoRecords;
    private ListView listView;
    private TextView textTotal, spinnerFilter, spinnerCategory;
    /**
     * These edit-dialog views are reassigned each time showDialogUpdate runs, so save and
     * validations always read the dialog opened most recently.
     */
    private EditText editAmount, editDescription;
    private TextView textDate, textTime;
    /**
     * Both permissions default to true and stay true unless setPermissions finds a sub-user row
     * that clears them.
     */
    private boolean canUpdate = true;
    private boolean canDelete = true;
    /**
     * Filter value: "+-" means no sign filter, "+" incomes only, "-" expenses only;
     * loadListMovements, updateTotal and updateSpinnerFilter all branch on it.
     */
    private String sign = "+-";
    /**
     * Working date and time of the record being edited, seeded from the movement in
     * showDialogUpdate and replaced by the pickers.
     */
    private String date, time;
    /**
     * The action constants are the row positions of the popup menu built in popupMenu, update
     * first and delete second.
     */
    private static final int ACTION_UPDATE = 0;
    private static final int ACTION_DELETE = 1;

    public FragmentListRecords() {
        super(R.layout.fragment_list);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");
        // The cast assumes the fragment is attached to an Activity; activity is later used for
        // colors, the keyboard and the fragment manager of the time picker.
        activity = (Activity) context;
        this.context = context;
        try {
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Can not implement FragmentList listener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // init must run before the project name is read, because it is what loads projectSelect
        // from the database.
        init();
        TextView textViewProjectName = view.findViewById(R.id.textProjectName);
        textViewProjectName.setText(projectSelect.getProjectName());
        // Loads the data and sets listeners; this has to follow init, since loading needs room,
        // utilities and projectSelect.
        findViewById(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "onViewCreated()");
        view.requestLayout();
    }

    private void init() {

        customDialog = new CustomDialog(context);
        utilities = new Utilities(context);
        room = Room.Companion.database(context);
        functions = new Functions(context);
        currency = new Currency(context);
        // The project key comes from DatabaseRepeatProcess, and the other methods assume this
        // lookup returned a project, since they read projectSelect without a null check.
        projectSelect = room.DaoProject().get(
                new DatabaseRepeatProcess(context).getSelectedProjectPk());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    private void findViewById(View view) {

        listView = view.findViewById(R.id.listRecords);
        layoutNoRecords = view.findViewById(R.id.layoutNoRecords);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        textTotal = view.findViewById(R.id.textTotal);
        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        // Data is loaded before the filter label is set and listeners are attached, so the first
        // frame already shows rows and the total.
        informationInitial();
        updateSpinnerFilter();
        onClick(view);
    }

    private void onClick(View view) {

        spinnerFilter.setOnClickListener(v -> openFilterDialog());
        listView.setOnItemClickListener((parent, row, position, id) -> openPopupMenu(parent, row, position, id));
        view.findViewById(R.id.buttonShare).setOnClickListener(v -> exportList());
        refreshLayout.setOnRefreshListener(() -> refreshRecords());
    }

    private void openFilterDialog() {
        showDialogFilter();
    }

    private void exportList() {
        Log.i(TAG, "exportList()");
        // With an empty list, an attention dialog is shown instead and nothing is handed to
        // FileShare.
        if (!list.isEmpty()) {
            // share file
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromList(list);
        } else {
            customDialog.createDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
    }

    private void refreshRecords() {
        // Without a login there is nothing to sync, so the spinner is stopped and the list is left
        // as it is.
        if (!new Utilities(context).isLogged()) {
            closeRefresh(false);
            return;
        }
        processRefresh();
    }

    // Runs the action picked in the record menu
    private void doActions(int where, View view, EntityMovement movement, int position) {

        // where is the row picked in the popup menu: 0 opens the edit dialog and 1 asks to delete;
        // each branch shows a permission-denied dialog instead when the matching flag is false.
        switch (where) {
            case ACTION_UPDATE: // Update
                if (canUpdate) {
                    showDialogUpdate(movement);
                } else {
                    customDialog.createDialog(R.string.message_permission_denied,
                            "PERMISSION_UPDATE", R.layout.dialog_attention);
                }
                break;
            case ACTION_DELETE: // Delete
                if (canDelete) {
                    // The delete dialog gets the table name and the movement key; its callback
                    // removes the row locally and refreshes the total and the balance.
                    customDialog.showDialogDelete("movements", movement.getPkMovement(), view,
                            isDeleted -> handleRecordDeleted(movement, position, isDeleted));
                } else {
                    customDialog.createDialog(R.string.message_permission_denied,
                            "PERMISSION_DELETE", R.layout.dialog_attention);
                }
                break;
        }
    }

    private void setCategoryFromChoice(EntityMovement movement, int choice) {
        // The chosen value is used as the key for the category lookup, and only that category's
        // own key is copied into the movement; nothing is saved until save runs.
        EntityCategory category = room.DaoCategory().get(choice);
        movement.setFkCategory(category.getPkCategory());
    }

    private void handleRecordDeleted(EntityMovement movement, int position, boolean success) {
        Log.i(TAG, "We deleted a record!");
        // The row is removed from the list in place, by key and position, without reloading from
        // the database, and then the total is recomputed from the narrowed list.
        updateAdapterDelete(movement.getPkMovement(), position);
        updateTotal();
        listener.updateBalance();
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        ServerDatabase serverDatabase = new ServerDatabase(context);
        // The callback reports whether the sync ran; handleRefreshResult decides whether to
        // reload.
        serverDatabase.sync().requestSyncChanges((hasRun, requireRefresh, message) -> {
            handleRefreshResult(hasRun, requireRefresh, message);
        });
    }

    private void setDateValue(String value) {
        date = value;
    }

    private void openCalendarDialog(int year, int month, int day, View view) {
        // The picker writes the chosen date into textDate for display and passes the stored value
        // back, which becomes the date that save writes.
        customDialog.showDialogCalendar(textDate, year, month, day,
                value -> {
                    setDateValue(value);
                });
    }

    private void openPopupMenu(AdapterView<?> parent, View view, int position, long id) {
        // The row is taken from the current adapter, so position matches what the user sees under
        // the active filter.
        EntityMovement movement = adapterMovements.getItem(position);
        popupMenu(view, movement, position);
    }

    private void applyTimeSelection(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Converts the picked hour and minute into the stored time string, with an am/pm part from
        // getAmPm, and shows its display form; the seconds argument is ignored.
        time = functions.getTime(hourOfDay, minute, functions.getAmPm(hourOfDay));

        textTime.setText(functions.getTimeToDisplay(time));
    }

    private static boolean isIncomeMovement(EntityMovement movement) {
        return movement.getSign().equals("+");
    }

    private static boolean isExpenseMovement(EntityMovement movement) {
        return movement.getSign().equals("-");
    }

    private static boolean isDifferentPk(int pkMovement, EntityMovement movement) {
        return movement.getPkMovement() != pkMovement;
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void handleSaveClick(Dialog dialog, EntityMovement movement, String sign, View v) {
        // Only an empty amount field is caught here; every other check happens in validations,
        // called from save.
        if (editAmount.length() > 0) {
            save(dialog, movement, sign);
        } else {
            Toast.makeText(context, R.string.empty_fields, Toast.LENGTH_SHORT).show();
        }
    }

    private void showCategoryList(String sign, EntityMovement movement, View v) {
        // List categories to update the selected record
        customDialog.dialogListViewCategories(sign, spinnerCategory, choice -> {
            setCategoryFromChoice(movement, choice);
        });
    }

    private void handleRefreshResult(boolean hasRun, boolean requireRefresh, String message) {
        // On a failed sync the server message is shown, and closeRefresh(false) then stops the
        // spinner without reloading, so the list keeps its previous rows.
        if (!hasRun) {
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
        closeRefresh(hasRun);
    }

    private void handleUpdateResult(EntityMovement movement, Dialog dialog, boolean hasRun,
                                    boolean requireRefresh, String message) {
        // A successful server update shows the saved message and writes nothing locally here; on
        // failure the edited movement is written to Room with localUpdate set to 1, so the change
        // is kept on the device.
        if (hasRun) {
            customDialog.showMessageSaved();
        } else {
            // Keep the change locally, flagged as pending upload
            message = context.getString(R.string.message_server_save_error) + " " + message;
            customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            movement.setLocalUpdate(1);
            room.DaoMovement().update(movement);
        }

        // Both outcomes reload the list from Room, close the dialog and tell the host to refresh
        // its balance.
        updateAdapter();
        dialog.dismiss();
        listener.updateBalance();
        functions.hideKeyboard(activity);
    }

    private void applyFilter(Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the order of getListFilters: 0 all, 1 incomes, 2 expenses; any other
        // position is also treated as expenses.
        if (position == 0) {
            sign = "+-";
        } else if (position == 1) {
            sign = "+";
        } else {
            sign = "-";
        }
        // The list is reloaded for the new sign before the total is recomputed, because
        // updateTotal sums the list field.
        setCursorAdapter();
        updateTotal();
        updateSpinnerFilter();
        dialog.dismiss();
    }

    private static boolean isIncomeEntry(EntityMovement movement) {
        return movement.getSign().equals("+");
    }

    private static boolean isExpenseEntry(EntityMovement movement) {
        return movement.getSign().equals("-");
    }

    private void closeRefresh(boolean reloadList) {
        Log.i(TAG, "closeRefresh()");
        // Called from both refresh paths, so the spinner is always stopped; the list is reloaded
        // only after a sync that ran.
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (reloadList) {
            setCursorAdapter();
            updateTotal();
        }
    }

    private void update(EntityMovement movement, Dialog dialog) {
        // When logged in the change goes to the server first; otherwise Room is updated directly
        // and the UI is refreshed here, with no server call.
        if (utilities.isLogged()) {
            requestUpdate(movement, dialog);
        } else {
            dialog.dismiss();
            room.DaoMovement().update(movement);
            functions.hideKeyboard(activity);
            listener.updateBalance();
            updateAdapter();
        }
    }

    private void requestUpdate(EntityMovement movement, Dialog dialog) {
        ServerDatabase serverDatabase = new ServerDatabase(context);
        serverDatabase.movement().requestUpdate(movement, (hasRun, requireRefresh, message) -> {
            handleUpdateResult(movement, dialog, hasRun, requireRefresh, message);
        });
    }

    /**
     * Validation runs before any movement field is written, except the category, which the
     * category dialog may already have set. Date and time come from the fields seeded in
     * showDialogUpdate, so they are written back unchanged unless a picker changed them; the sort
     * key and the date parts are worked out again from them.
     */
    private void save(Dialog dialog, EntityMovement movement, String sign) {
        // Save
        Log.i(TAG, "save()");
        String detail = editDescription.getText().toString().trim();
        // The amount text is rounded by roundString before it is parsed, so the saved value is the
        // rounded one.
        String amount = functions.roundString(editAmount.getText().toString());
        double dAmount = functions.strToDouble(amount);
        int pkCategory = movement.getFkCategory();
        // check data
        if (!validations(dAmount, pkCategory, detail))
            return;
        // Update
        movement.setAmount(dAmount);
        movement.setDetail(detail);
        movement.setDate(date);
        movement.setHour(time);
        functions.setDateParts(movement);
        // sign is the movement's original sign captured in showDialogUpdate, so editing never
        // turns an income into an expense or the reverse.
        movement.setSign(sign);
        update(movement, dialog);
    }

    private boolean validations(double amount, int pkCategory, String detail) {
        // Checks run in a fixed order and only the first failing one is reported: apostrophe in
        // the detail, no category, zero amount, detail longer than 200 characters, amount text
        // longer than 20 characters.
        if (detail.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return false;
        }
        if (pkCategory == 0) {
            // Is not category
            customDialog.createDialog(R.string.message_attention_02,
                    "", R.layout.dialog_attention);
            return false;
        }
        // An amount that rounds to 0 is refused here, for example an amount of 0 or 0.00.
        if (amount == 0) {
            // Amount is 0 or empty
            customDialog.createDialog(R.string.message_attention_01,
                    "", R.layout.dialog_attention);
            return false;
        }
        if (detail.length() > 200) {
            String message = getString(R.string.add_description) + " 200";
            customDialog.createDialog(R.string.characters_exceeded, message, R.layout.dialog_attention);
            return false;
        }
        // This measures the raw text in the field, not the rounded amount, so 21 typed characters
        // fail even if rounding would shorten them.
        if (editAmount.length() > 20) {
            String message = getString(R.string.add_amount) + " 20";
            customDialog.createDialog(R.string.characters_exceeded, message, R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    private List<String> getListFilters() {
        Log.i(TAG, "getListFilters()");
        // List types to filter
        List<String> list = new ArrayList<>();
        list.add(functions.getstr(R.string.all));
        list.add(functions.getstr(R.string.incomes));
        list.add(functions.getstr(R.string.expenses));
        return list;
    }

    private void showDialogFilter() {
        Log.i(TAG, "showDialogFilter()");
        // Each pick goes through applyFilter, which also closes the dialog.
        Dialog dialog = customDialog.buildDialog(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        List<String> list = getListFilters();
        listMenu.setAdapter(new AdapterText(context, list));
        listMenu.setOnItemClickListener(
                (parent, view, position, id) -> {
                    applyFilter(dialog, parent, view, position, id);
        });
    }

    private void showDialogUpdate(EntityMovement movement) {
        // Show Dialog
        Log.i(TAG, "showDialogUpdate()");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_record);
        TextView textViewTitle = dialog.findViewById(R.id.titleDialog);
        spinnerCategory = dialog.findViewById(R.id.spinnerCategory);
        editAmount = dialog.findViewById(R.id.editAmount);
        editDescription = dialog.findViewById(R.id.editDescription);
        textDate = dialog.findViewById(R.id.textDate);
        textTime = dialog.findViewById(R.id.textTime);
        ImageButton buttonSave = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        // The working date and time fields are reset from this movement, so a value picked in an
        // earlier, cancelled dialog is not carried over.
        date = movement.getDate();
        // The day, month and year are captured once for the calendar's starting date; picking a
        // new date does not change where the calendar opens next time.
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String sign = movement.getSign();
        // The category is looked up through the adapter's category list; its name only labels the
        // category field.
        EntityCategory category = adapterMovements.getCategory(movement.getFkCategory());
        double doubleAmount = movement.getAmount();
        String detail = movement.getDetail();
        // The hour is normalised by lengthTime7 before it is stored, and showDialogTime parses
        // this value by fixed positions.
        time = functions.lengthTime7(movement.getHour());
        textViewTitle.setText(sign.equals("+") ? R.string.update_income : R.string.update_expense);
        editAmount.setText(functions.roundDouble(doubleAmount));
        editDescription.setText(detail);
        editAmount.requestFocus();
        textDate.setText(functions.getDateToDisplay(date));
        textTime.setText(functions.getTimeToDisplay(time));
        spinnerCategory.setText(category.getCategoryName());
        spinnerCategory.setOnClickListener(v -> {
            showCategoryList(sign, movement, v);
        });
        textDate.setOnClickListener(v -> {
            openCalendarDialog(year, month, day, v);
        });
        textTime.setOnClickListener(v -> {
            showDialogTime();
        });
        buttonClose.setOnClickListener(v -> {
            dismissDialog(dialog, v);
        });
        buttonSave.setOnClickListener(v -> {
            handleSaveClick(dialog, movement, sign, v);
        });
    }

    private void showDialogTime() {
        // Show dialog to get time
        Log.i(TAG, "showDialogTime: " + time);
        // Hours and minutes are parsed from the working time, so the picker opens at the currently
        // chosen time.
        int hours = functions.getHours(time);
        int minutes = functions.getMinutes(time);

        boolean is24HoursMode = functions.is24HoursMode();
        int pm = 0;
        if (time.contains("hrs")) {
            if (hours > 12) {
                pm = hours - 12;
            }
        } else if (!time.startsWith("am", 6)) {
            pm = 1;
        }

        // The picker is shown through the activity's fragment manager; the picked time goes to
        // applyTimeSelection.
        TimePickerDialog.newInstance((view, hourOfDay, minute, seconds) -> {
            applyTimeSelection(view, hourOfDay, minute, seconds);
        }, hours, minutes, is24HoursMode, pm).show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void popupMenu(View view, EntityMovement movement, int position) {
        Log.i(TAG, "popupMenu()");
        // The row order here is the contract with ACTION_UPDATE and ACTION_DELETE used in
        // doActions.
        Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(context.getString(R.string.update), R.drawable.menu_edit));
        list.add(new ModelImageText(context.getString(R.string.delete), R.drawable.menu_delete));
        listMenu.setAdapter(new AdapterImageText(context, list));
        // The menu row position is passed as the action, and the menu closes after any choice,
        // including a refused one.
        listMenu.setOnItemClickListener((parent, menuRow, action, id) -> {
            doActions(action, view, movement, position);
            dialog.dismiss();
        });
    }

    private void updateSpinnerFilter() {
        // Maps the sign back to the label shown on the filter control; any value other than "+" or
        // "-" shows "all".
        spinnerFilter.setText(sign.equals("+") ? R.string.incomes :
                sign.equals("-") ? R.string.expenses : R.string.all);
    }

    private void setPermissions() {
        Log.i(TAG, "setPermission()");
        // Only owner 0 is limited; for any other owner value, or a missing sub-user row, both
        // permissions stay true.
        if (owner == 0) {
            EntitySubUser subUser = room.DaoSubUser().get(pk);
            if (subUser != null) {
                canUpdate = subUser.getColumnUpdate() == 1;
                canDelete = subUser.getColumnDelete() == 1;
            }
        }
    }

    private void informationInitial() {
        // Get information
        getPKUser();
        // The user key has to be read before permissions, and the list has to be loaded before the
        // total is summed.
        setPermissions();
        setCursorAdapter();
        updateTotal();
    }

    private void setCursorAdapter() {
        Log.i(TAG, "setCursorAdapter()");
        loadListMovements();
        // A new adapter is built on every reload instead of refreshing the old one; the constant 1
        // is passed as given.
        adapterMovements = new AdapterMovements(context,
                list, 1, listCategory);
        listView.setAdapter(adapterMovements);
        layoutVisibility();
    }

    private void layoutVisibility() {
        Log.i(TAG, "layoutVisibility()");
        // The empty-state layout is shown only when the current, filtered list has no rows.
        if (list.isEmpty()) {
            layoutNoRecords.setVisibility(View.VISIBLE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
        }
    }

    private void loadListMovements() {
        Log.i(TAG, "loadListMovements() ");
        // The "+-" value means no sign filter and uses the project-only query; otherwise the query
        // also filters by sign.
        if (sign.equals("+-")) {
            list = room.DaoMovement().getList(projectSelect.getPkProject());
        } else {
            list = room.DaoMovement().getList(projectSelect.getPkProject(), sign);
        }
        // Categories are reloaded with every list so that the adapter can resolve the category of
        // each row.
        listCategory = room.DaoCategory().getBySubscription(utilities.getFkSubscription());
    }

    private void getPKUser() {
        Log.i(TAG, "getPKUser()");
        ValidationGetPk validation = new ValidationGetPk(context);
        pk = validation.getPk();
        owner = validation.getOwner();
    }

    private void updateAdapter() {
        Log.i(TAG, "updateAdapter()");
        loadListMovements();
        // Same as setCursorAdapter but also recomputes the total, for use after an edit.
        adapterMovements = new AdapterMovements(context, list, 1, listCategory);
        listView.setAdapter(adapterMovements);
        layoutVisibility();
        updateTotal();
    }

    private void updateAdapterDelete(int pk, int position) {
        // The fragment's list drops every row with the deleted key, while the adapter's own list
        // drops only the row at position.
        list = list.stream()
                .filter(movement -> isDifferentPk(pk, movement))
                .collect(Collectors.toList());

        adapterMovements.getList().remove(position);
        adapterMovements.notifyDataSetChanged();
        layoutVisibility();
    }

    private void updateTotal() {
        Log.i(TAG, "updateTotal()");
        double expense = 0;
        double income = 0;
        // With a single-sign filter only that side is summed and the other stays 0, so the total
        // is the plain sum for incomes and its negative for expenses.
        if (sign.equals("+")) { // Filter by income
            income = list.stream()
                    .filter(FragmentListRecords::isIncomeMovement)
                    .mapToDouble(EntityMovement::getAmount)
                    .sum();
        } else if (sign.equals("-")) { // Filter by expense
            expense = list.stream()
                    .filter(FragmentListRecords::isExpenseMovement)
                    .mapToDouble(EntityMovement::getAmount)
                    .sum();
        } else {
            // With no filter both sides are summed: for example incomes 100 and 50 and an expense
            // of 200 give 150 - 200 = -50.
            income = list.stream()
                    .filter(FragmentListRecords::isIncomeEntry)
                    .mapToDouble(EntityMovement::getAmount)
                    .sum();
            expense = list.stream()
                    .filter(FragmentListRecords::isExpenseEntry)
                    .mapToDouble(EntityMovement::getAmount)
                    .sum();
        }

        double total = income - expense;
        // A negative total is drawn in red and zero or more in grey, then formatted by Currency.
        textTotal.setTextColor(activity.getColor(total < 0 ? R.color.red_400 : R.color.grey_900));
        textTotal.setText(currency.format(total));
    }

}
