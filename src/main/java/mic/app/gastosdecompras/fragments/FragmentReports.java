/*
 * Shows a per-category summary of the selected project's movements, filtered by a sign kept in
 * preferences as "+", "-" or "+-", with totals, a detail dialog per category, and edit and delete
 * actions. onAttach stores the context and listener, then onCreateView runs init and findViewById,
 * which wires the views and calls setListAdapter, updateSpinnerFilter and onClick. setListAdapter
 * reloads listMovements and listCategories from Room and rebuilds listCategoriesModel, whose
 * indexes match the list rows. A row tap opens the detail dialog, a movement tap opens the update
 * or delete menu, and each action writes to Room and then calls updateAdapterDialog to refresh the
 * dialog and the summary. onResume reloads the user pk and the permissions that gate both actions,
 * and pull-to-refresh syncs with the server when the user is logged in.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityGraph;
import mic.app.gastosdecompras.adapters.AdapterImageText;
import mic.app.gastosdecompras.adapters.AdapterMovements;
import mic.app.gastosdecompras.adapters.AdapterReports;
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
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.models.ModelExport;
import mic.app.gastosdecompras.models.ModelImageText;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentReports extends Fragment {

    /**
     * Row indexes of the popup menu built in popupMenu; doActions compares the clicked row index
     * to these, so the order of the menu items must stay update first, delete second.
     */
    private final static int ACTION_UPDATE = 0;
    private final static int ACTION_DELETE = 1;
    private static final String TAG = "FRAGMENT_REPORTS";
    private ListView listReports, listViewDetail;
    private LinearLayout layoutNoRecords;
    private TextView textIncome, textExpense, textBalance, spinnerFilter, spinnerCategory, textDate, textTime, textTotalDialog;
    private ImageButton buttonGraph, buttonShare;
    private SwipeRefreshLayout refreshLayout;
    private EditText editAmount, editDescription;
    private Room room;
    private Functions functions;
    private Currency currency;
    private CustomDialog customDialog;
    private OnUpdateBalanceListener listener;
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private AdapterMovements adapterList;
    /**
     * pk and owner are filled by userPk on each resume, pk_project by init, and fkCategory holds
     * the category chosen in the edit dialog until save reads it.
     */
    private int pk, owner, pk_project, fkCategory;
    /**
     * Snapshot of every movement of the project, reloaded by getListReport; both the summary and
     * the detail dialog filter it.
     */
    private List<EntityMovement> listMovements;
    private List<EntityCategory> listCategories;
    /**
     * One summary row per category that has at least one matching movement; the row position in
     * the list view is the index into this list.
     */
    private List<ModelCategory> listCategoriesModel;
    /**
     * sign is the active filter; date and time hold the edit dialog's current values and are
     * overwritten by the pickers before save reads them.
     */
    private String sign, date, time;
    private Dialog dlgDetail;
    /**
     * Both start true and change only in setPermissions, so owners and sub-users without a stored
     * record keep both actions.
     */
    private boolean canUpdate = true, canDelete = true;
    /**
     * Reused export buffers; exportList clears both before filling them, so repeated shares do not
     * accumulate rows.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();

    /**
     * The layout id is also inflated explicitly in onCreateView, which returns its own view.
     */
    public FragmentReports() {
        super(R.layout.fragment_reports);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is cast directly to Activity with no catch, while the listener cast below is
        // guarded.
        activity = (Activity) context;
        this.context = context;
        try {
            // If the host does not implement the interface, the error is only logged and listener
            // stays null.
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "Can not implement FragmentProjects listener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports, container, false);
        // init must run first because findViewById reads room, pk_project and sign through
        // setListAdapter.
        init();
        findViewById(view);
        return view;
    }

    private void init() {
        room = Room.Companion.database(context);
        DatabaseRepeatProcess processRepeat = new DatabaseRepeatProcess(context);
        pk_project = processRepeat.getSelectedProjectPk();
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        currency = new Currency(context);
        customDialog = new CustomDialog(context);
        // With no stored choice the report opens on expenses only.
        sign = preferences.getString("report_sign", "-");
    }

    private void findViewById(View view) {
        TextView textProjectName = view.findViewById(R.id.textProjectName);
        EntityProject projectEntity = room.DaoProject().get(pk_project);
        // Throws NullPointerException if the selected project pk has no row in the database.
        String projectName = Objects.requireNonNull(projectEntity).getProjectName();
        textProjectName.setText(projectName);
        listReports = view.findViewById(R.id.listReports);
        layoutNoRecords = view.findViewById(R.id.layoutNoRecords);
        textIncome = view.findViewById(R.id.textIncome);
        textExpense = view.findViewById(R.id.textExpense);
        textBalance = view.findViewById(R.id.textBalance);
        buttonGraph = view.findViewById(R.id.buttonGraph);
        buttonShare = view.findViewById(R.id.buttonShare);
        spinnerFilter = view.findViewById(R.id.spinnerFilter);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        // Called last because getListReport and updateBalance write to the views assigned above.
        setListAdapter();
        updateSpinnerFilter();
        onClick();
    }

    private void getListReport() {
        Log.i(TAG, "getListReport()");
        // Read again on every call, so edits, deletes and syncs show up after the next
        // setListAdapter.
        listMovements = room.DaoMovement().getList(pk_project);
        listCategories = room.DaoCategory().getAll();
        listCategoriesModel = getListModelCategories();
        // The empty state, without graph or share, shows when no category has a movement.
        if (listCategoriesModel.isEmpty()) {
            layoutNoRecords.setVisibility(View.VISIBLE);
            buttonGraph.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
            buttonGraph.setVisibility(View.VISIBLE);
            buttonShare.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps categories not flagged deleted and, unless the filter is "+-", only those whose sign
     * equals it, then sums each category's movements. Example with filter "-": Food (-) with
     * movements 10 and 5.5 gives a row with total 15.5 and counter 2, while Salary (+) is dropped
     * by the sign filter.
     */
    private List<ModelCategory> getListModelCategories() {
        List<ModelCategory> listModel = new ArrayList<>();
        List<EntityCategory> listCategorized = listCategories.stream()
                .filter(FragmentReports::isActiveCategory)
                .collect(Collectors.toList());
        if (!sign.equals("+-")) {
            listCategorized = listCategorized.stream()
                    .filter(this::hasCurrentSign)
                    .collect(Collectors.toList());
        }
        for (EntityCategory e : listCategorized) {
            String category = e.getCategoryName();
            // A movement counts only when its sign and category pk match the category and it is
            // not locally deleted.
            List<EntityMovement> listByPk = listMovements.stream()
                    .filter(movement -> matchesCategoryMovement(e, movement))
                    .collect(Collectors.toList());
            double total = listByPk.stream().mapToDouble(EntityMovement::getAmount).sum();
            int counter = listByPk.size();
            // This local sign shadows the filter field and is the category's own sign stored in
            // the row.
            String sign = e.getSign();
            int pk = e.getPkCategory();
            // Categories with no matching movement produce no row, which is what leaves the list
            // empty and triggers the empty state.
            if (counter > 0)
                listModel.add(new ModelCategory(category, total, counter, sign, pk));
        }
        return listModel;
    }

    /**
     * Builds a new adapter over freshly read data each time; the filter change, refresh, detail
     * close and edit paths all go through it.
     */
    private void setListAdapter() {
        Log.i(TAG, "setListAdapter() " + sign);
        getListReport();
        AdapterReports adapterReports = new AdapterReports(context, listCategoriesModel);
        listReports.setAdapter(adapterReports);
        updateBalance();
    }

    private void onClick() {
        listReports.setOnItemClickListener((parent, view, position, id) -> showDialogDetail(position));
        buttonGraph.setOnClickListener(v -> startActivityGraph());
        buttonShare.setOnClickListener(v -> exportList());
        spinnerFilter.setOnClickListener(v -> showDialogFilter());
        refreshLayout.setOnRefreshListener(this::onRefreshRequested);
    }

    private double getInitialBalance() {
        EntityProject projectEntity = room.DaoProject().get(pk_project);
        return Objects.requireNonNull(projectEntity).getInitialBalance();
    }

    /**
     * Sums the summary rows by sign, so with filter "+" totalExpense is zero because only income
     * rows exist. Example with initial balance 100, income 50, expense 30: "+" shows 150, "-"
     * shows 30, and "+-" shows income 150, expense 30 and balance 120.
     */
    private void updateBalance() {
        Log.i(TAG, "updateBalance()");
        double balance = 0, initialBalance = getInitialBalance();
        double totalIncome = listCategoriesModel.stream()
                .filter(FragmentReports::isIncomeCategory)
                .mapToDouble(ModelCategory::getAmount)
                .sum();
        double totalExpense = listCategoriesModel.stream()
                .filter(FragmentReports::isExpenseCategory)
                .mapToDouble(ModelCategory::getAmount)
                .sum();
        if (sign.equals("+")) {
            textIncome.setVisibility(View.GONE);
            textExpense.setVisibility(View.GONE);
            // The initial balance is added to income only; the expense view shows the bare expense
            // total.
            balance = totalIncome + initialBalance;
            textBalance.setText(currency.format(balance));
            setBalanceSign(R.drawable.small_income);
        } else if (sign.equals("-")) {
            textIncome.setVisibility(View.GONE);
            textExpense.setVisibility(View.GONE);
            balance = totalExpense;
            textBalance.setText(currency.format(balance));
            setBalanceSign(R.drawable.small_expense);
        } else {
            textIncome.setVisibility(View.VISIBLE);
            textExpense.setVisibility(View.VISIBLE);
            balance = (totalIncome + initialBalance) - totalExpense;
            textIncome.setText(currency.format(totalIncome + initialBalance));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format(balance));
            setBalanceSign(R.drawable.small_result);
        }
    }

    private void setBalanceSign(int drawable) {
        // Places the drawable at the end side of the text, with the other sides left empty.
        textBalance.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawable, 0);
    }

    private static boolean isIncomeCategory(ModelCategory e) {
        return e.getSign().equals("+");
    }

    private static boolean isExpenseCategory(ModelCategory e) {
        return e.getSign().equals("-");
    }

    private void updateSpinnerFilter() {
        // Any stored value other than "+" or "-" is labelled as all, matching the "+-" branch of
        // updateBalance.
        String text = sign.equals("+") ? getString(R.string.incomes) :
                sign.equals("-") ? getString(R.string.expenses) : getString(R.string.all);
        spinnerFilter.setText(text);
    }

    /**
     * Only toggles the empty-state layout; the graph and share buttons keep whatever getListReport
     * last set.
     */
    private void layoutVisibility() {
        Log.i(TAG, "layoutVisibility()");
        if (listCategoriesModel.isEmpty()) {
            layoutNoRecords.setVisibility(View.VISIBLE);
        } else {
            layoutNoRecords.setVisibility(View.GONE);
        }
    }

    /**
     * The row position indexes listCategoriesModel, which is the same list AdapterReports was
     * built on; the category entity is then looked up by pk to get its sign. If no entity matches,
     * nothing is filled or wired.
     */
    private void showDialogDetail(int position) {
        Log.i(TAG, "showDialogDetail()");
        dlgDetail = customDialog.buildDialog(R.layout.dialog_list_detail);
        listViewDetail = dlgDetail.findViewById(R.id.listDetail);
        ImageButton buttonOk = dlgDetail.findViewById(R.id.buttonOk);
        textTotalDialog = dlgDetail.findViewById(R.id.textTotal);
        // Selected category from the model list
        ModelCategory modelCategory = listCategoriesModel.get(position);
        // Get the entity category associated with the model
        List<EntityCategory> filteredCategories = listCategories.stream()
                .filter(e -> e.getPkCategory() == modelCategory.getFkCategory())
                .collect(Collectors.toList());

        if (filteredCategories.size() > 0) {
            EntityCategory category = filteredCategories.get(0);
            String sign = category.getSign();
            int pk = category.getPkCategory();
            // Keeps movements matching both the category pk and the category's sign; this filter
            // does not test the local delete flag.
            List<EntityMovement> list = listMovements.stream()
                    .filter(e -> matchesCategoryAndSign(pk, sign, e))
                    .collect(Collectors.toList());
            adapterList = new AdapterMovements(context, list, 1, listCategories);
            listViewDetail.setAdapter(adapterList);
            // The detail list's row index is passed on so save can replace that entry in the
            // adapter list.
            listViewDetail.setOnItemClickListener((parent, view, position1, id)
                    -> popupMenu(adapterList.getItem(position1), position1, pk, view));
            String total = getTotalDialogDetail(pk);
            Log.i(TAG, "total: " + total);
            textTotalDialog.setText(total);
            // Closing the detail reloads the summary so any edits or deletes made inside it are
            // reflected.
            buttonOk.setOnClickListener(v -> {
                dlgDetail.dismiss();
                setListAdapter();
            });
        }
    }

    /**
     * Sums the amounts of the summary rows for this category pk and returns the plain
     * String.valueOf of the double, not the currency format, so a total of 15.5 is shown as
     * "15.5".
     */
    private String getTotalDialogDetail(int fkCategory) {
        Log.i(TAG, "getTotalDialogDetail: " + listCategoriesModel.stream()
                .filter(e -> isSameCategory(fkCategory, e)).count());
        Log.i(TAG, "total2: " + listCategoriesModel.get(0).getAmount());
        return String.valueOf(listCategoriesModel.stream()
                .filter(e -> matchesFkCategory(fkCategory, e))
                .mapToDouble(ModelCategory::getAmount)
                .sum());
    }

    /**
     * The order sets the meaning of the clicked position in onFilterItemClick: 0 is incomes "+", 1
     * is expenses "-", 2 is all "+-".
     */
    private List<String> getListFilters() {
        List<String> list = new ArrayList<>();
        list.add(functions.getstr(R.string.incomes));
        list.add(functions.getstr(R.string.expenses));
        list.add(functions.getstr(R.string.all));
        return list;
    }

    /**
     * The dialog is dismissed by onFilterItemClick once a choice is made.
     */
    private void showDialogFilter() {
        Log.i(TAG, "showDialogFilter()");
        Dialog dialog = customDialog.buildDialog(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        List<String> list = getListFilters();
        AdapterText adapter = new AdapterText(context, list);
        listMenu.setAdapter(adapter);
        listMenu.setOnItemClickListener((parent, view, position, id)
                -> onFilterItemClick(dialog, parent, view, position, id));
    }

    /**
     * fkCategory is the category the detail dialog was opened for, also when an edited movement
     * has moved to another category.
     */
    private void updateAdapterDialog(int fkCategory) {
        Log.i(TAG, "updateAdapter()");
        // The movements and the summary are read again, so the open detail follows edits and deletes.
        setListAdapter();
        // Only movements in this category and the current project are kept and, unless the filter
        // is all ("+-"), only those whose sign equals it.
        List<EntityMovement> listFiltered = listMovements.stream()
                .filter(e -> isMovementInFilter(fkCategory, e))
                .collect(Collectors.toList());
        // If listFiltered is empty, close the window
        if (listFiltered.isEmpty()) {
            dlgDetail.dismiss();
            setListAdapter();
        }
        // With movements left, the detail adapter and its total are rebuilt from the freshly read
        // data.
        if (!listFiltered.isEmpty()) {
            adapterList = new AdapterMovements(context, listFiltered, 1, listCategories);
            listViewDetail.setAdapter(adapterList);
            textTotalDialog.setText(getTotalDialogDetail(fkCategory));
            updateBalance();
        } else if (dlgDetail != null) {
            dlgDetail.dismiss();
            setListAdapter();
        }
        // Runs on every path so the empty-state layout matches the reloaded summary.
        layoutVisibility();
    }

    /**
     * Copies the movement into the dialog and into the shared date, time and fkCategory fields,
     * which the category, date and time pickers overwrite and save later reads. Because these
     * fields are shared, only one edit dialog is expected to be open at a time.
     */
    private void showDialogUpdate(EntityMovement movement, int position) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_record);
        TextView titleDialog = dialog.findViewById(R.id.titleDialog);
        spinnerCategory = dialog.findViewById(R.id.spinnerCategory);
        editAmount = dialog.findViewById(R.id.editAmount);
        editDescription = dialog.findViewById(R.id.editDescription);
        textDate = dialog.findViewById(R.id.textDate);
        textTime = dialog.findViewById(R.id.textTime);
        ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
        ImageButton buttonClose = dialog.findViewById(R.id.buttonClose);
        String sign = movement.getSign();
        // A category unknown to the adapter leaves the chooser label blank, while fkCategory still
        // holds the movement's own pk.
        EntityCategory category = adapterList.getCategory(movement.getFkCategory());
        String categoryName = category != null ? category.getCategoryName() : "";
        double amount = movement.getAmount();
        String desc = movement.getDetail();
        date = movement.getDate();
        time = movement.getHour();
        fkCategory = movement.getFkCategory();
        // Day, month and year are parsed once from the stored date and used only to open the
        // calendar on that date.
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        titleDialog.setText(R.string.update);
        editAmount.setText(functions.roundDouble(amount));
        editDescription.setText(desc);
        textDate.setText(functions.getDateToDisplay(date));
        textTime.setText(functions.getTimeToDisplay(time));
        spinnerCategory.setText(categoryName);
        // The chooser is given the movement's sign, so its category list is tied to that sign.
        spinnerCategory.setOnClickListener(v -> onCategoryClick(sign, v));
        textDate.setOnClickListener(v -> onDateClick(year, month, day, v));
        textTime.setOnClickListener(this::onTimeClick);
        buttonOk.setOnClickListener(v -> onSaveClick(dialog, movement, position, sign, v));
        buttonClose.setOnClickListener(v -> dialog.dismiss());
    }

    // ---- OnClick Spinner Category
    private void onCategoryClick(String sign, View view) {
        // The chosen category pk is written through setFkCategory and the label is set on
        // spinnerCategory.
        customDialog.dialogListViewCategories(sign, spinnerCategory, this::setFkCategory);
    }

    // ---- OnClick Date send the values for year, month and day
    private void onDateClick(int year, int month, int day, View view) {
        customDialog.showDialogCalendar(textDate, year, month, day, this::onDateSelected);
    }

    /**
     * Keeps the date in its stored form for save; the calendar dialog updates textDate itself.
     */
    private void onDateSelected(String date) {
        this.date = date;
    }

    // ---- OnClick Time
    private void onTimeClick(View view) {
        showDialogTime();
    }

    // ---- Mostrar dialogo
    private void showDialogTime() {
        // Reads the hour from characters 0–1 and the minute from 3–4 of the stored time. A "hrs"
        // suffix marks 24-hour text: "15:30 hrs" gives hour 3 with amPm 1. Otherwise the marker at
        // index 6 decides, so "09:15 am" gives amPm 0.
        int hour = functions.strToInt(time.substring(0, 2));
        int minute = functions.strToInt(time.substring(3, 5));
        int amPm = 0;
        if (time.contains("hrs")) {
            if (hour > 12) {
                hour -= 12;
                amPm = 1;
            }
        } else if (time.startsWith("am", 6)) {
            amPm = 0;
        } else amPm = 1;
        // The picker is shown through the activity's framework fragment manager, not this
        // fragment's child manager.
        TimePickerDialog.newInstance(this::handleTimeSet,
                        hour,
                        minute,
                        functions.is24HoursMode(),
                        amPm)
                .show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    // ---- Pick an time and save it in the variable time
    private void handleTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute, int second) {
        // Rebuilds the stored time from the picked hour and minute; the seconds argument is
        // ignored.
        time = functions.getTime(hour, minute, functions.getAmPm(hour));
        textTime.setText(functions.getTimeToDisplay(time));
    }

    // ---- OnClick Save
    private void onSaveClick(Dialog dialog, EntityMovement movement, int position, String sign, View view) {
        save(dialog, movement, position, sign);
    }

    /**
     * The shared fields are written to the entity and persisted only when validations passes;
     * otherwise the dialog stays open with the message shown.
     */
    private void save(Dialog dialog, EntityMovement movement, int position, String sign) {
        Log.i(TAG, "save()");
        String description = editDescription.getText().toString();
        String amount = functions.roundString(editAmount.getText().toString());
        double amountDouble = functions.strToDouble(amount);
        // fkCategory starts as the movement's own category and changes only through the category
        // chooser.
        if (validations(amountDouble, fkCategory, description)) {
            // The open detail shows the category the movement had, also when it moves to another.
            int pkCategory = movement.getFkCategory();
            movement.setAmount(amountDouble);
            movement.setDetail(description);
            movement.setDate(date);
            movement.setHour(time);
            // Called after the new date is set, so the movement's date parts follow the edited
            // date.
            functions.setDateParts(movement);
            movement.setFkCategory(fkCategory);
            room.DaoMovement().update(movement);
            // position is the index in the detail list, so the edited entity replaces the row that
            // was tapped.
            adapterList.getList().set(position, movement);
            adapterList.notifyDataSetChanged();
            listViewDetail.setAdapter(adapterList);
            // Reloads the summary and may dismiss the detail dialog when the original category has
            // no movements left after the edit.
            updateAdapterDialog(pkCategory);
            dialog.dismiss();
            String total = getTotalDialogDetail(pkCategory);
            textTotalDialog.setText(total);
            customDialog.showMessageSaved();
            // Lets the host refresh its own balance after the database change.
            listener.updateBalance();
            functions.hideKeyboard(activity);
        }
    }

    /**
     * Checks run in order and only the first failure is shown. The 20-character limit counts the
     * raw typed amount text, while the zero check uses the parsed and rounded value.
     */
    private boolean validations(double amount, int category, String detail) {
        Log.i(TAG, "validations()");
        if (detail.contains("'")) {
            customDialog.createDialog(R.string.message_attention_19, "",
                    R.layout.dialog_attention);
            return false;
        } else if (amount == 0) {
            customDialog.createDialog(R.string.message_attention_01, "",
                    R.layout.dialog_attention);
            return false;
        } else if (category == 0) {
            customDialog.createDialog(R.string.message_attention_02, "",
                    R.layout.dialog_attention);
            return false;
        } else if (detail.length() > 200) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_description) + " 200",
                    R.layout.dialog_attention);
            return false;
        } else if (editAmount.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_amount) + " 20",
                    R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    /**
     * Rows are numbered from 1 in summary order. The CSV gets the currency-formatted amount while
     * ModelExport keeps the raw double. For example, Food with 2 movements totalling 15.5 becomes
     * "1", "Food (2)" and the formatted 15.5.
     */
    private void exportList() {
        listExport.clear();
        listCSV.clear();

        for (int i = 0; i < listCategoriesModel.size(); i++) {
            ModelCategory e = listCategoriesModel.get(i);
            String category = e.getCategory() + " (" + e.getCounter() + ")";
            double amount = e.getAmount();
            ModelExport modelExport = new ModelExport(i + 1, category, amount);
            listExport.add(modelExport);
            listCSV.add(convertToArray(String.valueOf(i + 1), category, currency.format(amount)));
        }

        FileShare fileShare = new FileShare(context);
        fileShare.setFileExcelFromReport(functions.getstr(R.string.title_reports), listCSV, listExport);
    }

    /**
     * Packs one CSV row as number, category label and formatted amount, in that order.
     */
    private String[] convertToArray(String first, String second, String third) {
        String[] output = new String[3];
        output[0] = first;
        output[1] = second;
        output[2] = third;
        return output;
    }

    /**
     * The graph activity receives the current filter sign so it can apply the same filter.
     */
    private void startActivityGraph() {
        Intent intent = new Intent(context, ActivityGraph.class);
        intent.putExtra("sign", sign);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Called on each resume before setPermissions, which depends on pk and owner.
     */
    private void userPk() {
        Log.i(TAG, "userPk()");
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        pk = validationGetPk.getPk();
        owner = validationGetPk.getOwner();
    }

    private void setFkCategory(int id) {
        fkCategory = id;
    }

    /**
     * The clicked menu row index is passed as the action option, so it must line up with
     * ACTION_UPDATE and ACTION_DELETE.
     */
    private void popupMenu(EntityMovement movement,
                           int position, int fkCategory, View view) {
        Log.i(TAG, "popupMenu()");
        Dialog dialog = customDialog.buildDialogList(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        List<ModelImageText> listMenuItems = new ArrayList<>();
        listMenuItems.add(new ModelImageText(context.getString(R.string.update),
                R.drawable.menu_edit));
        listMenuItems.add(new ModelImageText(context.getString(R.string.delete),
                R.drawable.menu_delete));

        AdapterImageText adapter = new AdapterImageText(context, listMenuItems);
        listMenu.setAdapter(adapter);
        listMenu.setOnItemClickListener((parent, menuRow, action, id) -> {
            doActions(action, position, movement, fkCategory, view);

            dialog.dismiss();
        });
    }

    private static boolean isSameCategory(int fkCategory, ModelCategory e) {
        return e.getFkCategory() == fkCategory;
    }

    /**
     * Delete runs through the shared confirmation dialog for the "movements" table, and its
     * callback refreshes the detail for the category the dialog was opened with.
     */
    private void doActions(int option, int position, EntityMovement movement,
                           int fkCategory, View view) {
        switch (option) {
            case ACTION_UPDATE:
                if (canUpdate) {
                    showDialogUpdate(movement, position);
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_UPDATE",
                            R.layout.dialog_attention);
                }
                break;
            case ACTION_DELETE:
                if (canDelete) {
                    customDialog.showDialogDelete("movements",
                            movement.getPkMovement(), view, status -> onActionsDone(fkCategory, status));
                } else {
                    customDialog.createDialog(R.string.message_permission_denied, "PERMISSION_DELETE",
                            R.layout.dialog_attention);
                }
                break;
        }
    }

    /**
     * Only when owner is 0 are the sub-user's stored flags read, with 1 meaning allowed; owners,
     * and sub-users with no record, keep the current values.
     */
    private void setPermissions() {
        if (owner == 0) {
            EntitySubUser subUser = room.DaoSubUser().get(pk);
            if (subUser != null) {
                canUpdate = subUser.getColumnUpdate() == 1;
                canDelete = subUser.getColumnDelete() == 1;

            }
        }
    }

    // ---- On refresh
    private void onRefreshRequested() {
        // When the user is not logged in, the spinner is stopped without reloading.
        if (new Utilities(context).isLogged()) {
            processRefresh();
        } else {
            closeRefresh(false);
        }
    }

    private void processRefresh() {
        Log.i(TAG, "processRefresh()");
        ServerDatabase serverDatabase = new ServerDatabase(context);
        // On failure the server message is shown and the list is left as is; on success
        // closeRefresh reloads the summary.
        serverDatabase.sync().requestSyncChanges((success, changes, message) -> {
            if (!success) {
                customDialog.createDialog(R.string.server_error, message, R.layout.dialog_attention);
            }
            closeRefresh(success);
        });
    }

    /**
     * setRefreshing(false) runs on every path so the spinner never stays visible after a request
     * ends.
     */
    private void closeRefresh(boolean updateList) {
        Log.i(TAG, "closeRefresh()");
        refreshLayout.setRefreshing(false);
        refreshLayout.cancelLongPress();
        if (updateList) {
            setListAdapter();
            updateBalance();
        }
    }

    // ---- Actions
    private void onActionsDone(int fkCategory, boolean success) {
        updateAdapterDialog(fkCategory);
        listener.updateBalance();
    }

    private void onFilterItemClick(Dialog dialog, AdapterView<?> parent, View view, int position, long id) {
        // The choice is saved to preferences so the next init starts with it; for example,
        // position 2 stores "+-".
        sign = position == 0 ? "+" : position == 1 ? "-" : "+-";
        preferences.edit().putString("report_sign", sign).apply();
        setListAdapter();
        updateBalance();
        updateSpinnerFilter();
        dialog.dismiss();
    }

    private boolean hasCurrentSign(EntityCategory e) {
        return e.getSign().equals(sign);
    }

    /**
     * A category counts as active only when its deleted flag is 0.
     */
    private static boolean isActiveCategory(EntityCategory e) {
        return e.getDeleted() == 0;
    }

    /**
     * Besides category and sign, the movement must belong to the current project, and "+-" lets
     * either sign through.
     */
    private boolean isMovementInFilter(int pkCategory, EntityMovement e) {
        return e.getFkCategory() == pkCategory
                && e.getFkProject() == pk_project
                && (sign.equals("+-") || e.getSign().equals(sign));
    }

    // only compare if the item is the sign and concept wanted
    private static boolean matchesCategoryMovement(EntityCategory category, EntityMovement movement) {
        return movement.getSign().equals(category.getSign())
                && movement.getFkCategory() == category.getPkCategory()
                && movement.getLocalDeleted() == 0;
    }

    // only compare if the item is the category wanted
    private static boolean matchesFkCategory(int fkCategory, ModelCategory e) {
        return e.getFkCategory() == fkCategory;
    }

    // only compare if the item is the sign and concept wanted
    private static boolean matchesCategoryAndSign(int pkCategory, String sign, EntityMovement e) {
        return e.getFkCategory() == pkCategory
                && e.getSign().equals(sign);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Permissions are read again on every resume, so changes made elsewhere apply when the
        // fragment returns to the foreground.
        super.onResume();
        new SetAnalytics(context);
        userPk();
        setPermissions();
    }
}
