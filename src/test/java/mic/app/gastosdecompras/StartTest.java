/*
 * Exercises what ActivityMain does when it starts: writing the defaults, moving a DatabaseV2 file
 * into Room, and reacting to the subscription state. Every test reads the same Room instance from
 * AppDriver's context, and rows() turns all table counts into one string, so a second launch can
 * be shown to add nothing. Only the sync test starts a StubServer, which is why tearDown checks
 * for null. The subscription test depends on the order of its steps, because each relaunch builds
 * on the session and rows set before it.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.files.DatabaseV2;
import mic.app.gastosdecompras.server.apiV2.RequestUser;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

/** The first start, the migration, the subscription checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Room room;
    /**
     * Stays null unless a test starts a server.
     */
    private StubServer server;

    @Before
    public void setUp() {
        room = Room.Companion.database(AppDriver.context());
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void freshInstallWritesTheDefaultsOnceAndStartsOnHome() {
        View screen = AppDriver.launch().get().getWindow().getDecorView();

        assertEquals("Expenses", ((TextView) screen.findViewById(R.id.textTitle)).getText().toString());
        assertNotNull(AppDriver.findText(screen, "Project 1"));
        assertNotNull(AppDriver.findText(screen, "$5,000.00"));
        // 73 currencies are written on first start; key 68 is the USD row.
        assertEquals(73, room.DaoCurrency().getAll().size());
        assertEquals("USD", room.DaoCurrency().get(68).getIsoCode());
        List<EntityUser> users = room.DaoUser().getAll();
        assertEquals(1, users.size());
        assertEquals(0, users.get(0).getPkUser());
        assertEquals(0, room.DaoSubscription().getByUser(0).getPkSubscription());
        assertEquals(Integer.valueOf(0), room.DaoPreference().getPk(0).getFkUser());
        List<EntityProject> projects = room.DaoProject().getBySubscription(0);
        assertEquals(3, projects.size());
        // Exactly one of the three default projects is marked selected.
        assertEquals(1, projects.stream().filter(p -> p.getSelected() == 1).count());
        assertEquals(3, room.DaoCategory().getBySign(0, "+").size());
        assertEquals(5, room.DaoCategory().getBySign(0, "-").size());
        // The migration flag is set even when there was no old database to move.
        assertTrue(new Functions(AppDriver.context()).getSharedPreferences().getBoolean("migrationCursorToRoom", false));

        // Comparing snapshots before and after a second launch shows the defaults are written only
        // once.
        String rows = rows();
        AppDriver.launch();
        assertEquals(rows, rows());
    }

    @Test
    public void oldDatabaseMovesIntoRoomWithItsLinks() {
        DatabaseV2 old = new DatabaseV2(AppDriver.context());
        // The completion callback is ignored; the rows are read back only through Room after
        // launch.
        old.insertUser(0, "ana@mail.com", "Ana", "", "", "ES", "Madrid", " ", 24, true, finished -> { });
        old.insertPreferences(0, 0, 1, 0, 1, 0, 2, 1, 1);
        old.insertProject(4, "House", 0, 1000.0, " ", 0);
        old.insertCategory(7, "Pay", "+", 0, " ", 0);
        old.insertCategory(9, "Rent", "-", 0, " ", 0);
        old.insertMovement(500.0, "+", "March pay", "2024/03/01", "09:15 am", 7, 4, 0, 0);
        old.insertMovement(120.25, "-", "March rent", "2024/03/02", "14:30 hrs", 9, 4, 0, 0);
        old.insertMovement(30.0, "-", "Key", "2024/03/02", "09:05 pm", 9, 4, 0, 0);
        old.insertSubUser(2, "sub@mail.com", "password9", "Sub", 0, 1, 0, 0, 0, " ", 24);
        old.insertPreferences(5, 0, 2, 1, 0, 1, 0, 2, 1, 1, " ");
        // The old database is closed before the app's start reads it.
        old.close();

        View screen = AppDriver.launch().get().getWindow().getDecorView();

        List<EntityUser> users = room.DaoUser().getAll();
        assertEquals(1, users.size());
        assertEquals("ana@mail.com", users.get(0).getEmail());
        assertEquals(24, users.get(0).getFkCurrency());
        List<EntityProject> projects = room.DaoProject().getAll();
        assertEquals(1, projects.size());
        assertEquals("House", projects.get(0).getProjectName());
        assertEquals(1000.0, projects.get(0).getInitialBalance(), 0);
        assertEquals(2, room.DaoCategory().getAll().size());
        assertEquals("Pay", room.DaoCategory().get(7).getCategoryName());
        assertEquals("Rent", room.DaoCategory().get(9).getCategoryName());
        // The list comes back newest first: "Key" on "2024/03/02" at "09:05 pm" gets the index
        // "202403022105", with the pm hour turned into 21.
        List<EntityMovement> movements = room.DaoMovement().getList(4);
        assertEquals(3, room.DaoMovement().getAll().size());
        assertEquals(3, movements.size());
        assertEquals("Key", movements.get(0).getDetail());
        assertEquals(9, movements.get(0).getFkCategory());
        assertEquals("202403022105", movements.get(0).getDateIdx());
        // The "hrs" form of the hour is kept exactly as stored.
        assertEquals("14:30 hrs", movements.get(1).getHour());
        assertEquals(9, movements.get(1).getFkCategory());
        assertEquals(7, movements.get(2).getFkCategory());
        assertEquals(500.0, movements.get(2).getAmount(), 0);
        // The sub user's preference belongs to the sub user alone, and goes out as such
        EntityPreference subPreference = room.DaoPreference().getBySubUser(2);
        assertNull(subPreference.getFkUser());
        assertFalse(subPreference.json(false).has("fk_user"));
        // 1000 + 500 - 120.25 - 30 in the user's currency (EUR), the symbol after the amount
        assertNotNull(AppDriver.findText(screen, "House"));
        assertNotNull(AppDriver.findText(screen, "1,349.75 \u20ac"));

        // After a migration as well, a further launch leaves every table count unchanged.
        String rows = rows();
        AppDriver.launch();
        assertEquals(rows, rows());
    }

    @Test
    public void subscriptionChecksAtStart() {
        // Nobody logged in: the local subscription of user 0 runs, and "finish" alone shows nothing
        AppDriver.launch();
        Utilities utilities = new Utilities(AppDriver.context());
        // Only the session flag is set; with no logged-in user this must not produce a toast or a
        // dialog.
        utilities.setFinish(1);
        AppDriver.launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.dialog());

        // A logged-in owner whose subscription ended and is not stored here
        EntityUser user = new EntityUser();
        user.setPkUser(5);
        room.DaoUser().insert(user);
        utilities.setPkUser(5);
        utilities.setFkUser(5);
        AppDriver.launch();
        assertEquals("Subscription is finished!", ShadowToast.getTextOfLatestToast());
        Dialog dialog = AppDriver.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(AppDriver.context().getString(R.string.subscription_ended_message),
                ((TextView) dialog.findViewById(R.id.textLine1)).getText().toString());
        // The message has the screen's width, not a cut narrow column
        assertEquals(AppDriver.context().getResources().getDisplayMetrics().widthPixels, dialog.getWindow().getDecorView().getWidth());
        // OK closes the dialog and stores today's Functions.getDate() under
        // "click_date_subscription".
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(new Functions(AppDriver.context()).getDate(),
                new Functions(AppDriver.context()).getSharedPreferences().getString("click_date_subscription", ""));

        // Its subscription stored and ended: no toast, and the dialog was already acknowledged
        EntitySubscription subscription = new EntitySubscription();
        subscription.setPkSubscription(5);
        subscription.setFkUser(5);
        subscription.setFinish(1);
        room.DaoSubscription().insert(subscription);
        // Clearing earlier toasts means a null result proves this launch showed none.
        ShadowToast.reset();
        AppDriver.launch();
        assertNull(ShadowToast.getTextOfLatestToast());
        // AppDriver.dialog() still returns the earlier dialog, so this launch opened no new one.
        assertEquals(dialog, AppDriver.dialog());
    }

    @Test
    public void runningSubscriptionSyncsAndBacksUpAtStart() throws Exception {
        server = AppDriver.startServer();
        AppDriver.launch();
        AppDriver.register("ana@mail.com", "secret");
        // A one-element array lets the login callback set a flag that the lambda could not assign
        // as a local.
        boolean[] logged = new boolean[1];
        new RequestUser(AppDriver.context()).requestLogin("ana@mail.com", "secret", (ok, changed, message) -> logged[0] = ok);
        AppDriver.waitUntil(() -> logged[0]);

        ActivityMain activity = AppDriver.launch().get();
        Dialog loading = AppDriver.dialog();
        assertNotNull(loading.findViewById(R.id.textLine2));
        // Waits until both the loading dialog has closed and the server has recorded exactly one
        // backup.
        AppDriver.waitUntil(() -> !loading.isShowing() && server.backups.size() == 1);
        int fkSubscription = new Utilities(activity).getFkSubscription();
        // The start's own defaults for the new account reached the server
        assertEquals(3, server.projects.values().stream().filter(p -> p.optInt("fk_subscription") == fkSubscription).count());
        assertEquals("ana@mail.com", server.backups.get(0).email);
    }

    /** The row counts of every table. */
    private String rows() {
        // The table order is fixed, so any change in any table changes the string; after a fresh
        // install it begins "[73, 1,".
        List<Integer> counts = new ArrayList<>();
        counts.add(room.DaoCurrency().getAll().size());
        counts.add(room.DaoUser().getAll().size());
        counts.add(room.DaoSubscription().getAll().size());
        counts.add(room.DaoPreference().getAll().size());
        counts.add(room.DaoSubUser().getAll().size());
        counts.add(room.DaoProject().getAll().size());
        counts.add(room.DaoCategory().getAll().size());
        counts.add(room.DaoMovement().getAll().size());
        return counts.toString();
    }
}
