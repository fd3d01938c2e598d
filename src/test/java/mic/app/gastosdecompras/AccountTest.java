/*
 * Exercises the account features end to end under Robolectric: each test gets a fresh StubServer
 * with one registered account, drives the app's screens through AppDriver taps, and lets the main
 * looper run until the server's answers arrive. The helpers chain into one path. logIn goes from
 * home through Settings into ActivityLogin and returns the synced home it opens, and newInstall
 * wipes the local Room tables and preferences so a second login reads everything back from the
 * server. Assertions check both sides: the server's maps of users, sub users, movements, projects
 * and backups, and the local Room rows and visible views.
 */
package mic.app.gastosdecompras;

import static mic.app.gastosdecompras.AppDriver.dialog;
import static mic.app.gastosdecompras.AppDriver.findText;
import static mic.app.gastosdecompras.AppDriver.idle;
import static mic.app.gastosdecompras.AppDriver.tap;
import static mic.app.gastosdecompras.AppDriver.tapRow;
import static mic.app.gastosdecompras.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.server.apiV2.ServerConnection;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

/** The account: log in and sync, backups, the account screen and sub users. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The account that setUp registers and that most tests log in with.
     */
    private static final String EMAIL = "owner@example.com";
    private static final String PASSWORD = "password1";
    /**
     * Created again for each test by setUp, so no server state is shared between tests.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // AppDriver.startServer writes the server's port into the app's server_url preference, so
        // every request the app makes goes to this server.
        server = AppDriver.startServer();
        // The account exists on the server before each test, so a test only has to log in.
        AppDriver.register(EMAIL, PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recordsAndProjectsAddedInTheAppReachASecondInstall() {
        // A login leaves no upload waiting, so only the expense below is answered late.
        ActivityMain main = logIn(EMAIL, PASSWORD);
        // The stand-in server answers under its own lock: held, the answer comes once the screen is left.
        synchronized (server) {
            addExpense(main, "12.5", "Lunch");
            // The screen that sent the upload is left while its answer is still held by the
            // server's lock.
            main.onBackPressed();
            // The main looper runs for a second inside the lock, so any work the app posted runs
            // before the answer exists.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the lock is released, flush waits until the held answer has come in and been taken
        // in.
        flush();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The success toast still appears after the screen that sent the upload has closed.
        assertEquals(main.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        // The server holds exactly the one uploaded movement, so the first value is the lunch.
        assertEquals("Lunch", server.movements.values().iterator().next().optString("detail"));
        tap(root(main), "Projects");
        tap(root(main), "New project");
        ((EditText) dialog().findViewById(R.id.editProjectName)).setText("Holidays");
        dialog().findViewById(R.id.buttonOk).performClick();
        // Saving a project is answered on another thread, so the check polls the server's projects
        // until one has the new name.
        waitUntil(() -> server.projects.values().stream().anyMatch(p -> p.optString("project_name").equals("Holidays")));

        newInstall();
        ActivityMain second = logIn(EMAIL, PASSWORD);
        tap(root(second), "Records");
        // The Records list only shows Lunch once the refresh has pulled it from the server into
        // the emptied local tables.
        pullToRefresh(second);
        assertNotNull(findText(root(second), "Lunch"));
        second.onBackPressed();
        idle();
        tap(root(second), "Projects");
        assertNotNull(findText(root(second), "Holidays"));
    }

    @Test
    public void anExpenseAddedWithTheServerDownWaitsForTheNextRefresh() throws Exception {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        int port = Integer.parseInt(prefs().getString("server_url", "").replaceAll("\\D", ""));
        // With the server down, the next save cannot reach it.
        server.stop();

        addExpense(main, "7", "Taxi");
        // The error dialog is the latest dialog only once its first text line exists.
        waitUntil(() -> dialog().findViewById(R.id.textLine1) != null);
        assertEquals(main.getString(R.string.server_error), text(dialog().findViewById(R.id.textLine1)));
        // The failed upload still leaves the movement in the local database, and this is the only
        // movement there.
        EntityMovement pending = Room.Companion.database(main).DaoMovement().getAll().get(0);
        // A local update flag of 1 marks the row as still waiting to be sent.
        assertEquals(1, pending.getLocalUpdate());
        dialog().dismiss();
        main.onBackPressed();
        idle();
        tap(root(main), "Records");
        // The record is listed from local data even though the server never received it.
        assertNotNull(findText(root(main), "Taxi"));

        // Restarting on the saved port lets the app reach the server again without any change to
        // its settings.
        server.start(port);
        // The refresh sends the waiting movement, and it waits until the spinner stops.
        pullToRefresh(main);
        assertEquals(1, server.movements.size());
        // Once the server has taken the movement, no row is left pending.
        assertTrue(Room.Companion.database(main).DaoMovement().getPending().isEmpty());
        JSONObject held = server.movements.values().iterator().next();
        assertEquals("Taxi", held.optString("detail"));
        // The typed "7" reaches the server as the number 7.0, compared with no tolerance.
        assertEquals(7.0, held.optDouble("amount"), 0);
        assertNotNull(findText(root(main), "Taxi"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersMessage() {
        // With no intent, ActivityLogin opens on its own, and the returned text is the server's
        // refusal message.
        assertEquals("Wrong password", refusedLogin(null, EMAIL, "password2"));
    }

    @Test
    public void theOwnersNewNameAndEmailStayAfterANewLogin() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        openAccount(main);
        ((EditText) main.findViewById(R.id.editName)).setText("Ann");
        ((EditText) main.findViewById(R.id.editEmail)).setText("ann@example.com");
        main.findViewById(R.id.buttonUpdate).performClick();
        // Key 1 in the server's users is the account registered in setUp. The check polls because
        // the update is answered on another thread.
        waitUntil(() -> server.users.get(1).optString("email").equals("ann@example.com"));
        assertEquals("Ann", server.users.get(1).optString("name"));

        newInstall();
        // Logging in with the new email proves the server matches on the changed address.
        ActivityMain again = logIn("ann@example.com", PASSWORD);
        openAccount(again);
        // After newInstall the local data is empty, so these fields can only have come back from
        // the server at login.
        assertEquals("Ann", text(again.findViewById(R.id.editName)));
        assertEquals("ann@example.com", text(again.findViewById(R.id.editEmail)));
    }

    @Test
    public void changingThePasswordNeedsTheOldOne() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        openAccount(main);
        main.findViewById(R.id.buttonChangePassword).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.editPassword)).setText("password2");
        dialog().findViewById(R.id.imageOk).performClick();
        waitUntil(() -> dialog().findViewById(R.id.textLine1) != null);
        // The second line of the error dialog holds the message the server sent back.
        assertEquals("Wrong password", text(dialog().findViewById(R.id.textLine2)));

        main.findViewById(R.id.buttonChangePassword).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.editPassword)).setText(PASSWORD);
        dialog().findViewById(R.id.imageOk).performClick();
        // Only the correct old password leads to the dialog with the two new-password fields.
        waitUntil(() -> dialog().findViewById(R.id.editPassword1) != null);
        ((EditText) dialog().findViewById(R.id.editPassword1)).setText("newpass99");
        ((EditText) dialog().findViewById(R.id.editPassword2)).setText("newpass99");
        dialog().findViewById(R.id.buttonOk).performClick();
        // The check polls the server's user record until it holds the new password.
        waitUntil(() -> server.users.get(1).optString("password").equals("newpass99"));

        newInstall();
        // logIn asserts that the login succeeds, so this proves the new password works on a fresh
        // install.
        logIn(EMAIL, "newpass99");
    }

    @Test
    public void aDisabledAccountIsLoggedOutAndRefused() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        openAccount(main);
        main.findViewById(R.id.buttonDeleteUserAccount).performClick();
        idle();
        // Confirming the account deletion makes the app finish the home screen.
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(main::isFinishing);
        // The local session is cleared along with the account.
        assertFalse(new Utilities(main).isLogged());
        Intent login = shadowOf(main).getNextStartedActivity();
        // The home screen hands over to ActivityLogin.
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // Logging in again through the intent that was handed over is refused, because the server
        // now marks the account as disabled.
        assertEquals("This account is disabled", refusedLogin(login, EMAIL, PASSWORD));
    }

    @Test
    public void aMonthlyBackupIsListedAndRestored() throws Exception {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        // The start after login uploads the first backup.
        waitUntil(() -> server.backups.size() == 1);
        addExpense(main, "12.5", "Lunch");
        waitUntil(() -> server.movements.size() == 1);
        // A second start in the same month adds no backup, as the count of 1 below confirms after
        // flush.
        AppDriver.launch();
        // The check waits for the start's sync dialog to close before flushing.
        waitUntil(() -> !dialog().isShowing());
        flush();
        assertEquals(1, server.backups.size());
        // A month later (the app keeps the month of its last backup); an upload that fails waits for the next start
        prefs().edit().putInt("year_month_backup", 2000).apply();
        int port = Integer.parseInt(prefs().getString("server_url", "").replaceAll("\\D", ""));
        // With the server down, this start's backup upload fails.
        server.stop();
        AppDriver.launch();
        waitUntil(() -> !dialog().isShowing());
        flush();
        server.start(port);
        // The next start, with the server back on the same port, sends the backup that failed.
        ActivityMain later = AppDriver.launch().get();
        waitUntil(() -> server.backups.size() == 2);

        Room room = Room.Companion.database(later);
        // The selected project and its name are kept so the restore can be checked against them
        // later.
        int pkProject = room.DaoProject().getSelected(new Utilities(later).getFkSubscription()).getPkProject();
        String name = room.DaoProject().get(pkProject).getProjectName();
        tap(root(later), "Projects");
        tapRow(later.findViewById(R.id.listProjects), 0);
        // Menu entry 1 of a project row opens the rename dialog.
        tapRow(dialog().findViewById(R.id.listMenu), 1);
        ((EditText) dialog().findViewById(R.id.editProjectName)).setText("Renamed");
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> server.projects.get(pkProject).optString("project_name").equals("Renamed"));
        later.onBackPressed();
        idle();
        tap(root(later), "Records");
        tapRow(later.findViewById(R.id.listRecords), 0);
        // Menu entry 1 of a record row is the delete, confirmed by the OK button that follows.
        tapRow(dialog().findViewById(R.id.listMenu), 1);
        dialog().findViewById(R.id.buttonOk).performClick();
        // The delete is done once the local movement table is empty.
        waitUntil(() -> room.DaoMovement().getAll().isEmpty());

        later.onBackPressed();
        idle();
        openAccount(later);
        // Three taps on the subscription text open nothing.
        for (int i = 0; i < 3; i++) {
            later.findViewById(R.id.textSubscriptionFinish).performClick();
        }
        // Any request started by those taps has answered before the check below.
        flush();
        assertNull(dialog().findViewById(R.id.listBackups));
        // The fourth tap fetches the backup list and shows it in a dialog.
        later.findViewById(R.id.textSubscriptionFinish).performClick();
        waitUntil(() -> dialog().findViewById(R.id.listBackups) != null);
        ListView backups = dialog().findViewById(R.id.listBackups);
        assertEquals(2, backups.getAdapter().getCount());
        // Row 1 is the backup that holds Lunch. The first backup was uploaded before the expense
        // existed, so only the second one can bring it back.
        tapRow(backups, 1);
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> !room.DaoMovement().getAll().isEmpty());
        // The restore undoes the rename and brings back the deleted record in the local data.
        assertEquals(name, room.DaoProject().get(pkProject).getProjectName());
        assertEquals("Lunch", room.DaoMovement().getAll().get(0).getDetail());

        // The restore lasts past the next start's sync, which hands it to the server
        AppDriver.launch();
        waitUntil(() -> !dialog().isShowing());
        flush();
        // After the next start's sync, the local data still shows the restored values rather than
        // the server's renamed project.
        assertEquals(name, room.DaoProject().get(pkProject).getProjectName());
        assertEquals("Lunch", room.DaoMovement().getAll().get(0).getDetail());
        // The sync sent the restored name and record up to the server.
        assertEquals(name, server.projects.get(pkProject).optString("project_name"));
        assertTrue(server.movements.values().stream().anyMatch(m -> m.optString("detail").equals("Lunch")));
    }

    @Test
    public void aResetWithAnAccountKeepsTheAppUsable() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        tap(root(main), "Settings");
        tap(root(main), "Reset all data");
        // Confirming the reset with an account logged in wipes the local data.
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> main.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));
        main.onBackPressed();
        idle();
        // The reset leaves a default project in place, so home can still show one.
        assertNotNull(findText(root(main), "Project 1"));

        ActivityMain next = AppDriver.launch().get();
        waitUntil(() -> !dialog().isShowing());
        // The restart after a reset does not report the subscription as finished.
        assertNotEquals("Subscription is finished!", ShadowToast.getTextOfLatestToast());
        assertNotNull(findText(root(next), "Project 1"));
        addExpense(next, "9", "Bread");
        // A new expense still uploads, so the session and the subscription both survived the
        // reset.
        waitUntil(() -> server.movements.values().stream().anyMatch(m -> m.optString("detail").equals("Bread")));
    }

    @Test
    public void theOwnerManagesSubUsersAndTheirPermissionsHold() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        addExpense(main, "3", "Coffee");
        // A record that the sub user later tries to delete.
        waitUntil(() -> server.movements.size() == 1);
        main.onBackPressed();
        idle();
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_sub_users));

        // An invalid email is refused with a toast before any request is sent.
        addSubUser(main, "not-an-email", "password9", false);
        assertEquals(main.getString(R.string.message_valid_email), ShadowToast.getTextOfLatestToast());
        // A 7-character password is refused, while the 9-character password9 is accepted below.
        addSubUser(main, "sub1@example.com", "pass123", false);
        assertEquals(main.getString(R.string.message_password_length), ShadowToast.getTextOfLatestToast());
        // The app does send this one, and the server refuses it because the email belongs to the
        // owner.
        addSubUser(main, EMAIL, "password9", false);
        waitUntil(() -> dialog().findViewById(R.id.textLine1) != null);
        assertEquals("The email is already in use", text(dialog().findViewById(R.id.textLine2)));
        ListView shown = main.findViewById(R.id.listViewSubusers);
        for (int i = 1; i <= 5; i++) {
            // The lambda below needs an effectively final copy of the loop counter.
            int count = i;
            // Only the fifth sub user gets the delete permission.
            addSubUser(main, "sub" + i + "@example.com", "password9", i == 5);
            waitUntil(() -> shown.getAdapter().getCount() == count);
        }
        // A sixth sub user never gets the form. addSubUser returns early, and the dialog shows the
        // limit message instead.
        addSubUser(main, "sub1@example.com", "password9", false);
        assertEquals(main.getString(R.string.exceed_max_subsers), text(dialog().findViewById(R.id.textLine1)));
        assertEquals(5, server.subUsers.size());
        // Server key 5 is the fifth sub user added, the only one with delete permission.
        assertEquals(1, server.subUsers.get(5).optInt("column_delete"));

        tapRow(shown, 0);
        // Menu entry 0 opens the permissions edit for the first sub user.
        tapRow(dialog().findViewById(R.id.listMenu), 0);
        ((CheckBox) dialog().findViewById(R.id.checkBoxUpdate)).setChecked(true);
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> server.subUsers.get(1).optInt("column_update") == 1);
        // The add permission set at creation and the unticked delete permission are both kept by
        // this update.
        assertEquals(1, server.subUsers.get(1).optInt("column_add"));
        assertEquals(0, server.subUsers.get(1).optInt("column_delete"));

        tapRow(shown, 0);
        // On an active sub user, menu entry 1 disables them after the OK that follows.
        tapRow(dialog().findViewById(R.id.listMenu), 1);
        dialog().findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> server.subUsers.get(1).optInt("deleted") == 1);
        main.onBackPressed();
        idle();
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_sub_users));
        ListView reopened = main.findViewById(R.id.listViewSubusers);
        // The reopened list marks a disabled sub user by adding "(disabled)" to the row.
        assertEquals("sub1@example.com (disabled)", row(reopened, 0));
        tapRow(reopened, 0);
        // On a disabled sub user, the same menu entry enables them again with no confirmation
        // step.
        tapRow(dialog().findViewById(R.id.listMenu), 1);
        waitUntil(() -> row(reopened, 0).equals("sub1@example.com"));
        assertEquals(0, server.subUsers.get(1).optInt("deleted"));

        newInstall();
        // Sub user 1 logs in with the password set when it was created, and it can see the owner's
        // record.
        ActivityMain sub = logIn("sub1@example.com", "password9");
        tap(root(sub), "Settings");
        // A sub user is not shown the sub-user management entry.
        assertEquals(View.GONE, sub.findViewById(R.id.textSubUsers).getVisibility());
        sub.onBackPressed();
        idle();
        tap(root(sub), "Records");
        tapRow(sub.findViewById(R.id.listRecords), 0);
        tapRow(dialog().findViewById(R.id.listMenu), 1);
        // Sub user 1 has the add and update permissions but not delete, so the delete is refused
        // locally.
        assertEquals(sub.getString(R.string.message_permission_denied), text(dialog().findViewById(R.id.textLine1)));
        // The owner's record is still on the server.
        assertEquals(1, server.movements.size());
    }

    @Test
    public void theUpdateDialogChangesTheEmailOfItsOwnSubUser() {
        ActivityMain main = logIn(EMAIL, PASSWORD);
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_sub_users));
        ListView list = main.findViewById(R.id.listViewSubusers);
        addSubUser(main, "sub1@example.com", "password9", false);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        addSubUser(main, "sub2@example.com", "password9", false);
        waitUntil(() -> list.getAdapter().getCount() == 2);

        // Row 1 is the second sub user.
        tapRow(list, 1);
        tapRow(dialog().findViewById(R.id.listMenu), 0);
        Dialog update = dialog();
        ((EditText) update.findViewById(R.id.editTextEmail)).setText("sub1@example.com");
        update.findViewById(R.id.buttonOk).performClick();
        // The duplicate email is caught without a request, so letting the looper run is enough
        // before checking the message.
        idle();
        assertEquals(main.getString(R.string.email_used), text(dialog().findViewById(R.id.textLine1)));
        ((EditText) update.findViewById(R.id.editTextEmail)).setText("sub3@example.com");
        update.findViewById(R.id.buttonOk).performClick();
        waitUntil(() -> server.subUsers.get(2).optString("email").equals("sub3@example.com"));
        // Changing the second sub user's email leaves the first one untouched on the server.
        assertEquals("sub1@example.com", server.subUsers.get(1).optString("email"));
        assertEquals("sub3@example.com", row(list, 1));

        // Pull to refresh, then upload: the answer stops the spinner
        pullToRefresh(main, R.id.buttonOk);
        // The refreshed list still shows the email changed through the dialog.
        assertEquals("sub3@example.com", row(list, 1));
    }

    /** Home, Settings, Log in; ActivityLogin with the account; the home it opens, synced. */
    private static ActivityMain logIn(String email, String password) {
        ActivityMain main = AppDriver.launch().get();
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_login));
        // The Log in entry only starts ActivityLogin, so the activity is built from the intent it
        // started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // A successful login is what makes ActivityLogin finish.
        waitUntil(login::isFinishing);
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
        assertTrue(new Utilities(login).isLogged());
        // The home screen is built from the intent ActivityLogin started, as the app would open
        // it.
        ActivityMain logged = Robolectric.buildActivity(ActivityMain.class, home).setup().get();
        // The login sync runs behind a dialog, and its closing marks the end of the sync.
        waitUntil(() -> !dialog().isShowing());
        return logged;
    }

    /** The requests run one at a time: once this one answers, the app has taken in the earlier ones. */
    private static void flush() {
        // A one-element array lets the callback set a flag that the lambda could not assign as a
        // plain local.
        boolean[] answered = new boolean[1];
        // The request's body and answer are ignored. Only the arrival of the answer matters, since
        // it comes after every earlier request.
        new ServerConnection(AppDriver.context()).post("backup/list", body -> body.put("email", ""), answer -> false,
                (success, changed, message) -> answered[0] = true);
        waitUntil(() -> answered[0]);
    }

    /** Another install of the app: no local data and no session, the same server. */
    private static void newInstall() {
        // Waits for any answer still on its way, so none lands in the tables after they are
        // cleared.
        flush();
        Room.Companion.database(AppDriver.context()).clearAllTables();
        String url = prefs().getString("server_url", "");
        // Everything but server_url is cleared, so the new install still reaches the same server.
        prefs().edit().clear().putString("server_url", url).apply();
    }

    /** ActivityLogin (from intent, else on its own) refusing the account: the server's message. */
    private static String refusedLogin(Intent intent, String email, String password) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // The error dialog has opened once its first text line exists.
        waitUntil(() -> dialog().findViewById(R.id.textLine1) != null);
        assertFalse(new Utilities(login).isLogged());
        // A refused login keeps the login screen open.
        assertFalse(login.isFinishing());
        return text(dialog().findViewById(R.id.textLine2));
    }

    /** From home: Settings, Account. */
    private static void openAccount(ActivityMain main) {
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_account));
    }

    /** FragmentSubUsers' new sub user dialog filled and confirmed (add permission, delete if asked). */
    private static void addSubUser(ActivityMain main, String email, String password, boolean delete) {
        tap(root(main), main.getString(R.string.label_new_subuser));
        // When the form does not open, as once the sub-user limit is reached, nothing is filled
        // and the caller checks the dialog that did open.
        if (dialog().findViewById(R.id.editTextEmail) == null) {
            return;
        }
        ((EditText) dialog().findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) dialog().findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) dialog().findViewById(R.id.checkBoxDelete)).setChecked(delete);
        dialog().findViewById(R.id.buttonOk).performClick();
        idle();
    }

    private static String row(ListView list, int position) {
        // Builds the row's view fresh from the adapter, with no recycled view. The row is read as
        // a single TextView.
        return text(list.getAdapter().getView(position, null, list));
    }

    private static void addExpense(ActivityMain main, String amount, String detail) {
        tap(root(main), "Add expense");
        ((EditText) main.findViewById(R.id.editAmount)).setText(amount);
        ((EditText) main.findViewById(R.id.editDescription)).setText(detail);
        // The category spinner opens a menu dialog, and row 0 picks its first category.
        main.findViewById(R.id.spinnerCategory).performClick();
        idle();
        tapRow(dialog().findViewById(R.id.listMenu), 0);
        main.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    /** What the pull gesture ends in: the layout's refresh listener; then the buttons of the dialogs it opens. */
    private static void pullToRefresh(Activity activity, int... buttons) {
        try {
            SwipeRefreshLayout layout = activity.findViewById(R.id.refreshLayout);
            // SwipeRefreshLayout exposes its refresh listener only through the private field
            // mListener.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The spinner is turned on first, as the gesture would do, so the wait below only ends
            // when the app's answer turns it off.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
            for (int button : buttons) {
                // Each dialog the refresh opens appears only after the looper runs, and the latest
                // one gets the button click.
                idle();
                dialog().findViewById(button).performClick();
            }
            waitUntil(() -> !layout.isRefreshing());
        } catch (ReflectiveOperationException e) {
            // A missing field turns into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    private static View root(Activity activity) {
        // The decor view covers the whole window, including the fragments and their views, so
        // findText can search all of it.
        return activity.getWindow().getDecorView();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static android.content.SharedPreferences prefs() {
        // The same shared preferences the app reads, so edits here change its session and its
        // server setting.
        return new Functions(AppDriver.context()).getSharedPreferences();
    }
}
