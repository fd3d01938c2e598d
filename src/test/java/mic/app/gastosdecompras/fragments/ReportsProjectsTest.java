/*
 * Robolectric tests for the per-category reports, the pie chart in ActivityGraph and the project
 * list. launchWithRecords gives Project 1 an initial balance of 50 and inserts four movements
 * straight through the DAO. It can set the report_sign preference, then opens Reports. The tests
 * read list rows and totals, the XLS export, the graph intent, the drawn chart and the detail
 * dialog's edit and delete. The project test shows that the selected project drives the home,
 * records and reports screens.
 */
package mic.app.gastosdecompras.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static mic.app.gastosdecompras.AppDriver.click;
import static mic.app.gastosdecompras.AppDriver.pickMenu;
import static mic.app.gastosdecompras.AppDriver.tapRow;
import static mic.app.gastosdecompras.AppDriver.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdecompras.AppDriver;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityGraph;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.dialogs.time.RadialPickerLayout;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.files.FileManager;
import mic.app.gastosdecompras.utils.Functions;

/** Reports (FragmentReports, ActivityGraph) and projects (FragmentProjects), without an account. */
@RunWith(RobolectricTestRunner.class)
public class ReportsProjectsTest {

    /**
     * Set by each test at launch; screen(), room() and movement() dereference it.
     */
    private ActivityMain activity;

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

    private void home() {
        screen().findViewById(R.id.imageGoBack).performClick();
        AppDriver.idle();
    }

    private static View window(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static String row(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /**
     * Runs the main-looper work due in the next 300 ms, for results that appear after a short
     * delay, such as a deleted row leaving its list.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void movement(EntityProject project, double amount, String sign, String category, int day) {
        // The date is built as 2024/05/0 plus the day, so day must be 1 to 9. Each movement is
        // stamped at noon, and its category must exist under that name and sign.
        String date = "2024/05/0" + day;
        int fkCategory = room().DaoCategory().getByName(0, category, sign).getPkCategory();
        room().DaoMovement().insert(new EntityMovement(amount, sign, category, "2024050" + day + "1200", date, "12:00 pm",
                day, 18, 9, 5, 2024, project.getPkProject(), fkCategory, 0, 0, null));
    }

    /** Project 1 with initial balance 50: income 100 Salary, expenses 30 and 20 Food, 15 Transport. */
    private void launchWithRecords(String reportSign) {
        activity = AppDriver.launch().get();
        EntityProject project = room().DaoProject().get("Project 1", 0);
        project.setInitialBalance(50);
        room().DaoProject().update(project);
        movement(project, 100, "+", "Salary", 1);
        movement(project, 30, "-", "Food", 2);
        movement(project, 20, "-", "Food", 3);
        movement(project, 15, "-", "Transport", 4);
        // Null leaves report_sign as stored, and the report then opens on Expenses; "+-" shows
        // both kinds.
        if (reportSign != null) {
            new Functions(activity).getSharedPreferences().edit().putString("report_sign", reportSign).commit();
        }
        AppDriver.tap(screen(), "Reports");
    }

    private ListView reports() {
        return screen().findViewById(R.id.listReports);
    }

    @Test
    public void reportTotalsFilterShareAndGraph() throws Exception {
        launchWithRecords("+-");
        assertEquals(3, reports().getAdapter().getCount());
        // The Salary row holds only its 100, while the income total below adds the initial 50:
        // 150. Expenses are 30 + 20 + 15 = 65, and the balance is 150 - 65 = 85.
        assertEquals("Salary", row(reports(), 0, R.id.textCategory));
        assertEquals("$100.00", row(reports(), 0, R.id.textAmount));
        assertEquals("Food", row(reports(), 1, R.id.textCategory));
        assertEquals("2", row(reports(), 1, R.id.textCounter));
        assertEquals("$50.00", row(reports(), 1, R.id.textAmount));
        assertEquals("Transport", row(reports(), 2, R.id.textCategory));
        assertEquals("1", row(reports(), 2, R.id.textCounter));
        assertEquals("$15.00", row(reports(), 2, R.id.textAmount));
        assertEquals("$150.00", text(screen(), R.id.textIncome));
        assertEquals("$65.00", text(screen(), R.id.textExpense));
        assertEquals("$85.00", text(screen(), R.id.textBalance));

        click(screen(), R.id.buttonShare);
        // report.xls holds a title row, then one row per category with its position, "name
        // (count)" and amount in columns 0 to 2; Transport is third.
        Sheet sheet = Workbook.getWorkbook(new File(new FileManager(activity).getFolderDocuments(), "report.xls")).getSheet(0);
        assertEquals(4, sheet.getRows());
        assertEquals("Reports", sheet.getCell(0, 0).getContents());
        assertEquals("Food (2)", sheet.getCell(1, 2).getContents());
        assertEquals("50", sheet.getCell(2, 2).getContents());
        assertEquals("3", sheet.getCell(0, 3).getContents());
        assertEquals("Transport (1)", sheet.getCell(1, 3).getContents());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        click(screen(), R.id.spinnerFilter);
        pickMenu("Expenses");
        assertEquals(2, reports().getAdapter().getCount());
        assertEquals("Food", row(reports(), 0, R.id.textCategory));
        assertEquals("Transport", row(reports(), 1, R.id.textCategory));
        // Under the expense filter the balance field shows the expense sum, 65.
        assertEquals("$65.00", text(screen(), R.id.textBalance));

        click(screen(), R.id.buttonGraph);
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityGraph.class.getName(), graph.getComponent().getClassName());
        // The graph intent carries the sign of the filter chosen at that moment.
        assertEquals("-", graph.getStringExtra("sign"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w640dp-h360dp-land")
    public void graphDrawsPieAndLegend() throws Exception {
        launchWithRecords("+-");
        // Transport 15.75: the shares and slices use the exact amounts
        movement(room().DaoProject().get("Project 1", 0), 0.75, "-", "Transport", 5);
        click(screen(), R.id.buttonGraph);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The graph activity is built from the captured intent, and native graphics mode makes it
        // draw real pixels into the bitmap.
        View graph = Robolectric.buildActivity(ActivityGraph.class, intent).setup().get().getWindow().getDecorView();
        AppDriver.idle();
        Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = new ArrayList<>();
        List<Float> sweeps = new ArrayList<>();
        // The Canvas subclass records each text and arc sweep and still draws them, so the bitmap
        // stays complete for the pixel scan.
        graph.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }

            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                sweeps.add(sweep);
                super.drawArc(oval, start, sweep, useCenter, paint);
            }
        });
        assertTrue(texts.containsAll(List.of("60.33%", "30.17%", "9.50%")));
        assertTrue(sweeps.stream().anyMatch(sweep -> Math.abs(sweep - 15.75 / 165.75 * 360) < 0.01));
        // The PNG is only written for inspection; no assertion reads it back.
        try (FileOutputStream out = new FileOutputStream("target/graph.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each category's colour fills a slice on the left half and a legend box on the right half.
        Map<Integer, Integer> left = new HashMap<>();
        Map<Integer, Integer> right = new HashMap<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int c = bitmap.getPixel(x, y);
                // Only coloured pixels count, those whose red, green and blue differ, tallied per
                // colour for each half of the bitmap.
                if (Color.red(c) != Color.green(c) || Color.green(c) != Color.blue(c)) {
                    (x < bitmap.getWidth() / 2 ? left : right).merge(c, 1, Integer::sum);
                }
            }
        }
        // Exactly three colours must cover more than 500 pixels on the left and more than 50 on
        // the right, one per category.
        assertEquals(3, left.keySet().stream().filter(c -> left.get(c) > 500 && right.getOrDefault(c, 0) > 50).count());
    }

    @Test
    public void detailEditAndDeleteChangeTheTotals() {
        launchWithRecords(null);
        // With no stored report_sign the report opens on Expenses, so row 0 is Food with its two
        // records totalling 50.
        assertEquals("Expenses", text(screen(), R.id.spinnerFilter));
        tapRow(reports(), 0);
        Dialog detail = AppDriver.dialog();
        ListView list = window(detail).findViewById(R.id.listDetail);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("50.0", text(window(detail), R.id.textTotal));

        // The newest Food record, 20, edited to 25 without touching its category.
        tapRow(list, 0);
        pickMenu("Update");
        View edit = window(AppDriver.dialog());
        assertEquals("Food", text(edit, R.id.spinnerCategory));
        ((EditText) edit.findViewById(R.id.editAmount)).setText("25");
        click(edit, R.id.textDate);
        DatePickerDialog calendar = (DatePickerDialog) AppDriver.dialog();
        // Month 4 is May for the framework picker, so the date becomes 9 May.
        calendar.updateDate(2024, 4, 9);
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        click(edit, R.id.textTime);
        AlertDialog time = (AlertDialog) ((TimePickerDialog) activity.getFragmentManager().findFragmentByTag("dialog_fragment_time")).getDialog();
        // The radial picker opens at the record's stored hour, 12, so the time is kept.
        assertEquals(12, ((RadialPickerLayout) ((ViewGroup) time.findViewById(android.R.id.custom)).getChildAt(0)).getHours());
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        click(edit, R.id.buttonOk);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        // The open detail follows the edit and, below, the delete
        assertEquals("55.0", text(window(detail), R.id.textTotal));
        // Index 2 is the third inserted movement, the 20 Food record, so the edit changed that row
        // in place.
        EntityMovement edited = room().DaoMovement().getAll().get(2);
        assertEquals(25, edited.getAmount(), 0);
        assertEquals("2024/05/09", edited.getDate());
        assertEquals("12:00 pm", edited.getHour());
        assertEquals("202405091200", edited.getDateIdx());
        assertEquals(9, edited.getDay());

        // Row 1 is now the 30 record; deleting it leaves 25 in Food and two expenses in Project 1.
        tapRow(list, 1);
        pickMenu("Delete");
        click(window(AppDriver.dialog()), R.id.buttonOk);
        later();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("25.0", text(window(detail), R.id.textTotal));
        assertEquals(2, room().DaoMovement().getList(room().DaoProject().get("Project 1", 0).getPkProject(), "-").size());

        click(window(detail), R.id.buttonOk);
        assertEquals("1", row(reports(), 0, R.id.textCounter));
        assertEquals("$25.00", row(reports(), 0, R.id.textAmount));
        // Closing the detail refreshes the report: Food 25 plus Transport 15 gives an expense
        // balance of 40.
        assertEquals("$40.00", text(screen(), R.id.textBalance));

        // Moved to Transport, Food's last record leaves its open detail, which closes.
        tapRow(reports(), 0);
        detail = AppDriver.dialog();
        tapRow(window(detail).findViewById(R.id.listDetail), 0);
        pickMenu("Update");
        edit = window(AppDriver.dialog());
        // Moving Food's last record to Transport empties Food, so its open detail closes and
        // Transport heads the list with two records.
        click(edit, R.id.spinnerCategory);
        pickMenu("Transport");
        click(edit, R.id.buttonOk);
        assertFalse(detail.isShowing());
        assertEquals("Transport", row(reports(), 0, R.id.textCategory));
        assertEquals("2", row(reports(), 0, R.id.textCounter));
    }

    @Test
    public void newProjectSelectedUsedEverywhereAndDeleted() {
        activity = AppDriver.launch().get();
        // A Project 1 movement that the records and reports screens must not show once Trip is
        // selected.
        movement(room().DaoProject().get("Project 1", 0), 10, "-", "Food", 1);
        AppDriver.tap(screen(), "Projects");
        click(screen(), R.id.textNewProject);
        View dialog = window(AppDriver.dialog());
        ((EditText) dialog.findViewById(R.id.editProjectName)).setText("Trip");
        ((EditText) dialog.findViewById(R.id.editInitialBalance)).setText("200");
        click(dialog, R.id.buttonOk);
        ListView projects = screen().findViewById(R.id.listProjects);
        // Three projects exist at launch, so Trip is the fourth row.
        assertEquals(4, projects.getAdapter().getCount());
        assertEquals("Trip", row(projects, 3, R.id.textName));
        assertEquals("$200.00", row(projects, 3, R.id.textBalance));

        tapRow(projects, 3);
        pickMenu("Update");
        dialog = window(AppDriver.dialog());
        ((EditText) dialog.findViewById(R.id.editProjectName)).setText("Project 1");
        // A name already used by another project is refused, and closing the dialog keeps the old
        // name.
        click(dialog, R.id.buttonOk);
        assertEquals("A project with this name already exists", ShadowToast.getTextOfLatestToast());
        click(dialog, R.id.buttonClose);
        assertEquals("Trip", row(projects, 3, R.id.textName));

        tapRow(projects, 3);
        ListView menu = window(AppDriver.dialog()).findViewById(R.id.listMenu);
        assertEquals("Select", row(menu, 0, R.id.textRow));
        assertEquals("Update", row(menu, 1, R.id.textRow));
        assertEquals("Delete", row(menu, 2, R.id.textRow));
        pickMenu("Select");
        View tripRow = projects.getAdapter().getView(3, null, projects);
        // Select moves the marker to Trip's row and clears it from the others.
        assertEquals(View.VISIBLE, tripRow.findViewById(R.id.imageSelected).getVisibility());
        assertEquals(View.INVISIBLE, projects.getAdapter().getView(0, null, projects).findViewById(R.id.imageSelected).getVisibility());
        home();
        assertEquals("Trip", text(screen(), R.id.textProjectName));
        assertEquals("$200.00", text(screen(), R.id.textBalance));
        AppDriver.tap(screen(), "Records");
        assertEquals("Trip", text(screen(), R.id.textProjectName));
        assertEquals(0, ((ListView) screen().findViewById(R.id.listRecords)).getAdapter().getCount());
        home();
        AppDriver.tap(screen(), "Reports");
        assertEquals("Trip", text(screen(), R.id.textProjectName));
        assertEquals(0, reports().getAdapter().getCount());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.layoutNoRecords).getVisibility());
        // A project with no records hides the graph button and shows the no-records notice.
        assertEquals(View.GONE, screen().findViewById(R.id.buttonGraph).getVisibility());
        home();

        AppDriver.tap(screen(), "Projects");
        projects = screen().findViewById(R.id.listProjects);
        tapRow(projects, 3);
        pickMenu("Delete");
        click(window(AppDriver.dialog()), R.id.buttonOk);
        // The selected project cannot be deleted; Project 3 at row 2 can.
        assertEquals("The selected project cannot be deleted", text(window(AppDriver.dialog()), R.id.textLine1));
        tapRow(projects, 2);
        pickMenu("Delete");
        // The row leaves the list only once its animation has run (idle() would play it through).
        window(AppDriver.dialog()).findViewById(R.id.buttonOk).performClick();
        assertEquals(4, projects.getAdapter().getCount());
        later();
        assertEquals(3, projects.getAdapter().getCount());
        assertNull(AppDriver.findText(projects, "Project 3"));
        // The deleted project is kept with its deleted flag set to 1, only dropped from the list.
        assertEquals(1, room().DaoProject().get("Project 3", 0).getDeleted());

        // A balance that is not a number, such as a lone dot, counts as none.
        click(screen(), R.id.textNewProject);
        dialog = window(AppDriver.dialog());
        ((EditText) dialog.findViewById(R.id.editProjectName)).setText("Car");
        ((EditText) dialog.findViewById(R.id.editInitialBalance)).setText(".");
        click(dialog, R.id.buttonOk);
        // Car fills row 3, left free by Project 3.
        assertEquals("Car", row(projects, 3, R.id.textName));
        assertEquals("$0.00", row(projects, 3, R.id.textBalance));
    }
}
