/*
 * Robolectric tests that drive the main activity through AppDriver to add incomes and expenses
 * with the entry form. They then check the saved EntityMovement rows through the Room DAOs, and
 * the records list with its filter, total, XLS export, edit, delete and permission checks. Every
 * helper reads the activity field through screen() or room(), so each test must launch first. add
 * chains the steps of a form entry, opening the entry, filling fields, picking category, date and
 * time, saving and going home, so later helpers start from the home screen.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mic.app.gastosdecompras.AppDriver.click;
import static mic.app.gastosdecompras.AppDriver.pickMenu;
import static mic.app.gastosdecompras.AppDriver.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdecompras.AppDriver;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.FileManager;
import mic.app.gastosdecompras.utils.Functions;

/** Adding incomes and expenses (FragmentAddRecords) and the records list (FragmentListRecords), without an account. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * Set by each test at launch; every helper dereferences it.
     */
    private ActivityMain activity;

    /**
     * Runs both before and after each test, so FileProvider roots are dropped on either side of
     * tests that export a file.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        AppDriver.forgetFileProviderRoots();
    }

    private View screen() {
        return activity.getWindow().getDecorView();
    }

    private Room room() {
        return Room.Companion.database(activity);
    }

    /**
     * The sign tells a category's kind, '+' for incomes and '-' for expenses, matching the sign of
     * the movements saved under it.
     */
    private EntityCategory category(String name, String sign) {
        return room().DaoCategory().getByName(0, name, sign);
    }

    private void home() {
        // Goes back through the header's back image; idle lets the home screen settle before the
        // next tap.
        screen().findViewById(R.id.imageGoBack).performClick();
        AppDriver.idle();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Reads the first text line of the dialog now shown, where the app puts messages such as the
     * export warning.
     */
    private static String dialogText() {
        return text(AppDriver.dialog().getWindow().getDecorView(), R.id.textLine1);
    }

    private void pickDate(View field, int year, int month, int day) {
        field.performClick();
        AppDriver.idle();
        DatePickerDialog dialog = (DatePickerDialog) AppDriver.dialog();
        // The helper takes a 1-based month, while DatePickerDialog counts from 0, so May passed as
        // 5 becomes 4.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private AlertDialog timeDialog(View field) {
        field.performClick();
        AppDriver.idle();
        // The time field opens a framework fragment tagged dialog_fragment_time. Its AlertDialog
        // is returned unconfirmed, so a caller can read the picker before pressing OK.
        return (AlertDialog) ((TimePickerDialog) activity.getFragmentManager()
                .findFragmentByTag("dialog_fragment_time")).getDialog();
    }

    private void pickTime(View field, int hourOfDay, int minute) {
        AlertDialog dialog = timeDialog(field);
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        // Takes the hour of day, 0 to 23; 15:30 is then shown as 03:30 pm under the default
        // 12-hour clock.
        picker.setHour(hourOfDay);
        picker.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    /**
     * Depth-first search that tests the root before its children and returns the first match, or
     * null when no view has the type.
     */
    private static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void save() {
        click(screen(), R.id.buttonOk);
        // Runs the main-looper work due in the next 300 ms, so delayed results of the save, such
        // as the toast and the cleared form, exist before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** From the home screen: opens the entry, fills every field, saves and comes back home. */
    private void add(String entry, String amount, String detail, String category, int year, int month, int day, int hourOfDay, int minute) {
        AppDriver.tap(screen(), entry);
        type(screen(), R.id.editAmount, amount);
        type(screen(), R.id.editDescription, detail);
        click(screen(), R.id.spinnerCategory);
        pickMenu(category);
        pickDate(screen().findViewById(R.id.textDate), year, month, day);
        pickTime(screen().findViewById(R.id.textTime), hourOfDay, minute);

        save();
        home();
    }

    private void addThree() {
        // Two expenses on 2 May and one income on 1 May. Newest first this gives Taxi at 20:45,
        // Lunch at 12:15, then Tip; the net total is 20 - 30 - 45.5 = -55.5.
        add("Add expense", "30", "Lunch", "Food", 2024, 5, 2, 12, 15);
        add("Add income", "20", "Tip", "Salary", 2024, 5, 1, 18, 0);
        add("Add expense", "45.5", "Taxi", "Transport", 2024, 5, 2, 20, 45);
    }

    private ListView records() {
        return screen().findViewById(R.id.listRecords);
    }

    private String row(int position, int id) {
        ListView list = records();
        // Builds a fresh row view from the adapter, so rows can be read without the list having
        // been laid out.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    @Test
    public void addsIncomeAndExpenseIntoSelectedProject() {
        activity = AppDriver.launch().get();
        int project2 = room().DaoProject().get("Project 2", 0).getPkProject();
        // Selecting Project 2 before opening the form checks that the movement lands in the
        // selected project, not the first one.
        new DatabaseRepeatProcess(activity).selectedProject(project2);

        AppDriver.tap(screen(), "Add income");
        type(screen(), R.id.editAmount, "120.5");
        type(screen(), R.id.editDescription, "Pay");
        click(screen(), R.id.spinnerCategory);
        pickMenu("Salary");
        assertEquals("Salary", text(screen(), R.id.spinnerCategory));
        pickDate(screen().findViewById(R.id.textDate), 2024, 3, 7);
        // The form shows dd/MM/yyyy, while the record below stores yyyy/MM/dd.
        assertEquals("07/03/2024", text(screen(), R.id.textDate));
        pickTime(screen().findViewById(R.id.textTime), 15, 30);
        assertEquals("03:30 pm", text(screen(), R.id.textTime));
        save();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen(), R.id.editAmount));
        EntityMovement income = room().DaoMovement().getList(project2).get(0);
        assertEquals(120.5, income.getAmount(), 0);
        assertEquals("+", income.getSign());
        assertEquals("Pay", income.getDetail());
        assertEquals(category("Salary", "+").getPkCategory(), income.getFkCategory());
        assertEquals("2024/03/07", income.getDate());
        assertEquals("03:30 pm", income.getHour());
        // The date index uses the 24-hour hour, 1530, even though the hour is kept as 03:30 pm.
        assertEquals("202403071530", income.getDateIdx());
        assertEquals(7, income.getDay());
        assertEquals(3, income.getMonth());
        assertEquals(2024, income.getYear());
        // Counting fortnights from 1 for the first half of January, 7 March falls in the first
        // half of the third month: 2*2+1 = 5.
        assertEquals(5, income.getFortnight());

        // An expense under a category created on the spot; the list offers expense categories only.
        home();
        AppDriver.tap(screen(), "Add expense");
        // A category added from the expense form takes the expense sign, as the lookup with '-'
        // shows.
        click(screen(), R.id.imageAddCategory);
        View dialog = AppDriver.dialog().getWindow().getDecorView();
        type(dialog, R.id.editCategory, "Gifts");
        click(dialog, R.id.buttonOk);
        assertEquals("-", category("Gifts", "-").getSign());
        type(screen(), R.id.editAmount, "40");
        click(screen(), R.id.spinnerCategory);
        // Salary is an income category, so the expense picker must not offer it.
        assertNull(AppDriver.findText(AppDriver.dialog().getWindow().getDecorView(), "Salary"));
        pickMenu("Gifts");
        save();
        List<EntityMovement> list = room().DaoMovement().getList(project2, "-");
        assertEquals(1, list.size());
        assertEquals(40, list.get(0).getAmount(), 0);
        assertEquals(category("Gifts", "-").getPkCategory(), list.get(0).getFkCategory());
        assertEquals(2, room().DaoMovement().getAll().size());
    }

    @Test
    public void refusesZeroAmountMissingCategoryAndApostrophe() {
        activity = AppDriver.launch().get();
        AppDriver.tap(screen(), "Add expense");
        // With an amount but no category the save is refused first; zero amount and apostrophes
        // are tested next, and nothing reaches the database.
        type(screen(), R.id.editAmount, "10");
        save();
        assertEquals("Category not found", ShadowToast.getTextOfLatestToast());
        click(screen(), R.id.spinnerCategory);
        pickMenu("Food");
        type(screen(), R.id.editAmount, "0");
        save();
        assertEquals("Enter a valid amount", ShadowToast.getTextOfLatestToast());
        type(screen(), R.id.editAmount, "10");
        type(screen(), R.id.editDescription, "Bob's");
        save();
        assertEquals("The description cannot contain apostrophes (')", ShadowToast.getTextOfLatestToast());
        assertTrue(room().DaoMovement().getAll().isEmpty());

        // After a save the form asks for a category again, and means it.
        type(screen(), R.id.editDescription, "Bread");
        // Once a save succeeds, the spinner goes back to its prompt text, and the prompt does not
        // count as a category, so the next save is refused.
        save();
        assertEquals(1, room().DaoMovement().getAll().size());
        assertEquals("Choose a category", text(screen(), R.id.spinnerCategory));
        type(screen(), R.id.editAmount, "5");
        save();
        assertEquals("Category not found", ShadowToast.getTextOfLatestToast());
        assertEquals(1, room().DaoMovement().getAll().size());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletHomeBalanceFollowsASave() {
        activity = AppDriver.launch().get();
        View menu = screen().findViewById(R.id.frameMenu);
        // The default project starts at 5,000, the base for the balances checked in other tests.
        assertEquals("$5,000.00", text(menu, R.id.textBalance));
        AppDriver.tap(menu, "Add income");
        type(screen().findViewById(R.id.fragmentContainer), R.id.editAmount, "100");
        click(screen(), R.id.spinnerCategory);
        pickMenu("Sales");
        save();
        assertEquals("$5,100.00", text(menu, R.id.textBalance));
    }

    @Test
    public void listsNewestFirstWithTotalFilterAndShare() throws Exception {
        activity = AppDriver.launch().get();
        addThree();
        AppDriver.tap(screen(), "Records");
        AppDriver.idle();
        assertEquals(3, records().getAdapter().getCount());
        assertEquals("Taxi", row(0, R.id.textDetail));
        assertEquals("Lunch", row(1, R.id.textDetail));
        assertEquals("Tip", row(2, R.id.textDetail));
        assertEquals("Transport", row(0, R.id.textCategory));
        assertEquals("08:45 pm", row(0, R.id.textTime));
        assertEquals("02/05/2024", row(0, R.id.textDate));
        TextView total = screen().findViewById(R.id.textTotal);
        // -55.50 is 20 - 30 - 45.50, and a negative total is painted red_400.
        assertEquals("$-55.50", total.getText().toString());
        int red = activity.getColor(R.color.red_400);
        assertEquals(red, total.getCurrentTextColor());

        click(screen(), R.id.spinnerFilter);
        pickMenu("Expenses");
        assertEquals("Expenses", text(screen(), R.id.spinnerFilter));
        assertEquals(2, records().getAdapter().getCount());
        assertEquals("Lunch", row(1, R.id.textDetail));
        // Under the expense filter only 30 + 45.50 count; under incomes the total is 20 and is not
        // red.
        assertEquals("$-75.50", total.getText().toString());
        click(screen(), R.id.spinnerFilter);
        pickMenu("Incomes");
        assertEquals("$20.00", total.getText().toString());
        assertNotEquals(red, total.getCurrentTextColor());

        click(screen(), R.id.spinnerFilter);
        pickMenu("All");
        click(screen(), R.id.buttonShare);
        // Sharing writes records.xls in the documents folder. It holds a header row and one row
        // per record in list order, with date, category, detail, sign and amount in columns 0, 2,
        // 3, 4 and 5; amounts have no forced decimals, so 20 not 20.00.
        File file = new File(new FileManager(activity).getFolderDocuments(), "records.xls");
        Sheet sheet = Workbook.getWorkbook(file).getSheet(0);
        assertEquals(4, sheet.getRows());
        assertEquals("Category", sheet.getCell(2, 0).getContents());
        assertEquals("2024/05/02", sheet.getCell(0, 1).getContents());
        assertEquals("Taxi", sheet.getCell(3, 1).getContents());
        assertEquals("Food", sheet.getCell(2, 2).getContents());
        assertEquals("+", sheet.getCell(4, 3).getContents());
        assertEquals("20", sheet.getCell(5, 3).getContents());
        // The export ends by starting a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
    }

    @Test
    public void editedRecordStaysAndDeletedOneIsGone() {
        activity = AppDriver.launch().get();
        EntityPreference preference = room().DaoPreference().getByUser(0);
        // The 24-hour clock is set before any record is added, so times read back as hrs.
        preference.setTimeFormat(0);
        room().DaoPreference().update(preference);
        addThree();
        AppDriver.tap(screen(), "Records");
        // Row 1 is Lunch, the 12:15 expense of 2 May.
        shadowOf(records()).performItemClick(1);
        AppDriver.idle();
        pickMenu("Update");
        View dialog = AppDriver.dialog().getWindow().getDecorView();
        assertEquals("Food", text(dialog, R.id.spinnerCategory));
        type(dialog, R.id.editAmount, "35");
        // Moving Lunch to 3 May makes its index 202405031215, above Taxi's 202405022045, so it
        // becomes row 0 after the edit.
        pickDate(dialog.findViewById(R.id.textDate), 2024, 5, 3);
        click(dialog, R.id.spinnerCategory);
        pickMenu("Home");
        AlertDialog time = timeDialog(dialog.findViewById(R.id.textTime));
        // The picker opens at the record's stored hour; confirming it unchanged keeps 12:15.
        assertEquals(12, find(time.getWindow().getDecorView(), TimePicker.class).getHour());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        click(dialog, R.id.buttonOk);

        home();
        AppDriver.tap(screen(), "Records");
        AppDriver.idle();
        assertEquals("Lunch", row(0, R.id.textDetail));
        assertEquals("Home", row(0, R.id.textCategory));
        assertEquals("03/05/2024", row(0, R.id.textDate));
        assertEquals("$35.00", row(0, R.id.textAmount));
        assertEquals("12:15 hrs", row(0, R.id.textTime));
        // -60.50 is 20 - 35 - 45.50.
        assertEquals("$-60.50", text(screen(), R.id.textTotal));
        EntityMovement lunch = room().DaoMovement().getList(new DatabaseRepeatProcess(activity).getSelectedProjectPk()).get(0);
        assertEquals("202405031215", lunch.getDateIdx());
        assertEquals(3, lunch.getDay());

        // The only income, deleted under the incomes filter, leaves an empty list and its notice.
        click(screen(), R.id.spinnerFilter);
        pickMenu("Incomes");
        shadowOf(records()).performItemClick(0);
        AppDriver.idle();
        pickMenu("Delete");
        click(AppDriver.dialog().getWindow().getDecorView(), R.id.buttonOk);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        // Deleting the only income under the incomes filter leaves the list empty, so the
        // no-records layout shows and the total is 0.
        assertEquals(View.VISIBLE, screen().findViewById(R.id.layoutNoRecords).getVisibility());
        assertEquals("$0.00", text(screen(), R.id.textTotal));
        click(screen(), R.id.spinnerFilter);
        pickMenu("All");
        assertEquals(2, records().getAdapter().getCount());
        assertEquals(2, room().DaoMovement().getAll().size());
        assertEquals("$-80.50", text(screen(), R.id.textTotal));
        home();
        // The home balance is the starting 5,000 minus the 80.50 left in expenses.
        assertEquals("$4,919.50", text(screen(), R.id.textBalance));
    }

    @Test
    public void emptyShareWarnsAndSubUserWithoutDeleteRightCannotDelete() {
        activity = AppDriver.launch().get();
        AppDriver.tap(screen(), "Records");
        // With no records, sharing shows a warning and starts no chooser.
        click(screen(), R.id.buttonShare);
        assertEquals("There is nothing to export", dialogText());
        assertNull(shadowOf(activity).getNextStartedActivity());

        home();
        add("Add expense", "12", "Bus", "Transport", 2024, 6, 1, 8, 0);
        // Sub-user 7 may update but not delete. Setting owner 0 and pk_sub_user 7 in shared
        // preferences makes the app act as that sub-user, so the delete is refused and the record
        // stays.
        EntitySubUser subUser = new EntitySubUser();
        subUser.setPkSubUser(7);
        subUser.setColumnUpdate(1);
        subUser.setColumnDelete(0);
        room().DaoSubUser().insert(subUser);
        new Functions(activity).getSharedPreferences().edit().putInt("owner", 0).putInt("pk_sub_user", 7).commit();
        AppDriver.tap(screen(), "Records");
        shadowOf(records()).performItemClick(0);
        AppDriver.idle();
        pickMenu("Delete");
        assertEquals("Permission denied", dialogText());
        assertEquals(1, room().DaoMovement().getAll().size());
    }
}
