/*
 * Checks the main screen: the balance of the selected project in its formats, each of the six home
 * entries opening its fragment with Back and the title arrow both returning home, the Back press
 * that must be doubled to exit, and the tablet layouts where FragmentHome stays in frameMenu
 * beside the open screen. Each test starts the app through AppDriver.launch and reads the
 * fragments in the two containers, with rows written straight into Room where data is needed.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.fragments.FragmentAddRecords;
import mic.app.gastosdecompras.fragments.FragmentHome;
import mic.app.gastosdecompras.fragments.FragmentListRecords;
import mic.app.gastosdecompras.fragments.FragmentProjects;
import mic.app.gastosdecompras.fragments.FragmentReports;
import mic.app.gastosdecompras.fragments.FragmentSettings;
import mic.app.gastosdecompras.utils.Utilities;

/** The home screen's balance, its six entries, Back, and the tablet layout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * ENTRIES and SCREENS run in parallel: entry i opens SCREENS[i], and both add entries open
     * FragmentAddRecords.
     */
    private static final String[] ENTRIES = {"Add income", "Add expense", "Records", "Reports", "Projects", "Settings"};
    private static final Class<?>[] SCREENS = {FragmentAddRecords.class, FragmentAddRecords.class, FragmentListRecords.class,
            FragmentReports.class, FragmentProjects.class, FragmentSettings.class};

    @Test
    public void homeShowsTheSelectedProjectsBalance() {
        ActivityMain activity = AppDriver.launch().get();
        Room room = Room.Companion.database(activity);
        // With no account logged in, the data is read under subscription 0.
        int project1 = room.DaoProject().getSelected(0).getPkProject();
        int category = room.DaoCategory().getBySign(0, "+").get(0).getPkCategory();
        room.DaoMovement().insert(movement(1250.75, "+", project1, category));
        room.DaoMovement().insert(movement(100.5, "-", project1, category));
        // This row is in another project, so the balance leaves it out.
        room.DaoMovement().insert(movement(70, "+", project1 + 1, category));
        EntityMovement deleted = movement(999, "+", project1, category);
        deleted.setLocalDeleted(1);
        // This row is flagged as locally deleted, so the balance leaves it out too.
        room.DaoMovement().insert(deleted);

        // The rows were written to Room directly, so home only shows them after it is opened
        // again.
        AppDriver.tap(activity.getWindow().getDecorView(), "Records");
        activity.onBackPressed();
        AppDriver.idle();
        // The empty balance is 5,000 (see the tablet test), so 5,000 + 1,250.75 − 100.5 =
        // 6,150.25. The 70 and the 999 are not counted.
        assertEquals("$6,150.25", text(activity, R.id.textBalance));

        EntityPreference preference = room.DaoPreference().getPk(0);
        preference.setSymbolSide(1);
        preference.setDecimalFormat(1);
        preference.setDecimalNumber(0);
        // The preference is changed to put the symbol after the amount, use another decimal format
        // and show no decimals.
        room.DaoPreference().update(preference);
        activity = AppDriver.launch().get();
        // With no decimals, 6,150.25 shows as 6.150, with a dot as the grouping mark and the
        // symbol at the end.
        assertEquals("6.150 $", text(activity, R.id.textBalance));
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturnsHome() {
        ActivityMain activity = AppDriver.launch().get();
        View screen = activity.getWindow().getDecorView();
        ImageView imageGoBack = activity.findViewById(R.id.imageGoBack);
        for (int i = 0; i < ENTRIES.length; i++) {
            AppDriver.tap(screen, ENTRIES[i]);
            assertEquals(ENTRIES[i], text(activity, R.id.textTitle));
            assertEquals(SCREENS[i], inContainer(activity, R.id.fragmentContainer).getClass());
            assertEquals(R.drawable.image_go_back, shadowOf(imageGoBack.getDrawable()).getCreatedFromResId());
            // Even entries return with the Back key and odd entries with the title bar arrow, so
            // both paths are covered.
            if (i % 2 == 0) {
                activity.onBackPressed();
            } else {
                imageGoBack.performClick();
            }
            AppDriver.idle();
            assertEquals("Expenses", text(activity, R.id.textTitle));
            assertTrue(inContainer(activity, R.id.fragmentContainer) instanceof FragmentHome);
            // At home the arrow's place shows the app icon again.
            assertEquals(R.drawable.icon_shopping_expenses, shadowOf(imageGoBack.getDrawable()).getCreatedFromResId());
            assertFalse(activity.isFinishing());
        }

        // The first Back at home only warns with a toast.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.message_toast_10), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After 2.1 seconds the earlier press no longer counts, so the next press warns again
        // without exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press right after the first one exits.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletLandscapeKeepsTheMenuBesideTheScreen() {
        ActivityMain activity = AppDriver.launch().get();
        // On a wide landscape screen the menu is in frameMenu, and the screen area starts empty.
        assertTrue(inContainer(activity, R.id.frameMenu) instanceof FragmentHome);
        assertNull(inContainer(activity, R.id.fragmentContainer));
        View menu = activity.findViewById(R.id.frameMenu);
        for (int i = 0; i < ENTRIES.length; i++) {
            AppDriver.tap(menu, ENTRIES[i]);
            assertEquals(ENTRIES[i], text(activity, R.id.textTitle));
            assertEquals(SCREENS[i], inContainer(activity, R.id.fragmentContainer).getClass());
            assertTrue(inContainer(activity, R.id.frameMenu) instanceof FragmentHome);
            // The menu's balance stays on screen next to each opened screen.
            assertNotNull(AppDriver.findText(menu, "$5,000.00"));
        }
        // The title bar's arrow closes the screen beside the menu and brings no second menu
        activity.findViewById(R.id.imageGoBack).performClick();
        AppDriver.idle();
        assertNull(inContainer(activity, R.id.fragmentContainer));
        assertTrue(inContainer(activity, R.id.frameMenu) instanceof FragmentHome);
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.textTitle));
        // A record added beside the menu updates the menu's balance
        AppDriver.tap(menu, "Add income");
        View screen = activity.findViewById(R.id.fragmentContainer);
        ((EditText) screen.findViewById(R.id.editAmount)).setText("250");
        screen.findViewById(R.id.spinnerCategory).performClick();
        AppDriver.idle();
        // Picks the first category from the menu dialog that the spinner opened.
        shadowOf((ListView) AppDriver.dialog().findViewById(R.id.listMenu)).performItemClick(0);
        screen.findViewById(R.id.buttonOk).performClick();
        AppDriver.idle();
        // Saving the income updates the balance in the menu without reopening it: 5,000 + 250 =
        // 5,250.
        assertNotNull(AppDriver.findText(menu, "$5,250.00"));
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.message_toast_10), ShadowToast.getTextOfLatestToast());
        // The press right after the warning closes the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletFirstStartOfANewAccountShowsOneMenu() {
        // The account's subscription has no projects yet: the start adds its defaults
        Room room = Room.Companion.database(AppDriver.launch().get());
        // A user and a subscription written straight into Room, with the session pointed at them,
        // stand in for a new account.
        EntityUser user = new EntityUser();
        user.setPkUser(5);
        room.DaoUser().insert(user);
        EntitySubscription subscription = new EntitySubscription();
        subscription.setPkSubscription(8);
        subscription.setFkUser(5);
        subscription.setFinish(1);
        room.DaoSubscription().insert(subscription);
        Utilities utilities = new Utilities(AppDriver.context());
        utilities.setPkUser(5);
        utilities.setFkUser(5);
        utilities.setSubscription(8);

        ActivityMain activity = AppDriver.launch().get();
        // The start created three projects for subscription 8.
        assertEquals(3, room.DaoProject().getBySubscription(8).size());
        assertTrue(inContainer(activity, R.id.frameMenu) instanceof FragmentHome);
        assertNull(inContainer(activity, R.id.fragmentContainer));
    }

    @Test
    @Config(qualifiers = "sw600dp-port")
    public void turningATabletToLandscapeKeepsTheScreenAndTheTitleBar() {
        ActivityController<ActivityMain> controller = AppDriver.launch();
        ActivityMain activity = controller.get();
        AppDriver.tap(activity.getWindow().getDecorView(), "Reports");
        // Turning the device adds the landscape qualifier, and the configuration change rebuilds
        // the activity's layout.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppDriver.idle();
        assertTrue(inContainer(activity, R.id.frameMenu) instanceof FragmentHome);
        // The open screen survives the change and now sits beside the menu.
        assertTrue(inContainer(activity, R.id.fragmentContainer) instanceof FragmentReports);

        AppDriver.tap(activity.findViewById(R.id.frameMenu), "Projects");
        assertTrue(inContainer(activity, R.id.fragmentContainer) instanceof FragmentProjects);
        assertEquals("Projects", text(activity, R.id.textTitle));
        ImageView imageGoBack = activity.findViewById(R.id.imageGoBack);
        // Beside the menu, the title bar still shows the back arrow for the open screen.
        assertEquals(R.drawable.image_go_back, shadowOf(imageGoBack.getDrawable()).getCreatedFromResId());
    }

    private static EntityMovement movement(double amount, String sign, int project, int category) {
        // Apart from amount, sign and project, every field is the same in each row. Deletion is
        // flagged afterwards where a test needs it.
        return new EntityMovement(amount, sign, "", "202403010915", "2024/03/01", "09:15 am", 1, 9, 5, 3, 2024,
                project, category, 0, 0, null);
    }

    private static Fragment inContainer(ActivityMain activity, int id) {
        // Returns null when nothing is shown in that container, which the tests use to check that
        // a side is empty.
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private static String text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
