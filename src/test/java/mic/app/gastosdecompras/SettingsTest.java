/*
 * Checks FragmentSettings from the user's side. Each test launches ActivityMain through AppDriver
 * and opens Settings by tapping its label on the decor view. Which entries appear depends on the
 * ids kept in Utilities (user, fk user, subscription, owner, sub user) and on Room rows, so the
 * first test relaunches after each change to them. Screens started elsewhere are checked through
 * the intents Robolectric records, and ActivityPassword is then rebuilt from its intent to
 * exercise the lock.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdecompras.activities.ActivityLogin;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityPassword;
import mic.app.gastosdecompras.activities.ActivityRegisterUser;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubUser;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.dropbox.ActivityDropboxLogin;
import mic.app.gastosdecompras.fragments.FragmentSubUsers;
import mic.app.gastosdecompras.fragments.FragmentUser;
import mic.app.gastosdecompras.utils.Utilities;

/** FragmentSettings: the screens only it opens, the app lock (ActivityPassword) and the reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Walks three session states in order: no one logged in, an owner, then a sub user of that
     * owner.
     */
    @Test
    public void settingsOpensTheAccountScreensByLoginState() {
        ActivityMain activity = AppDriver.launch().get();
        View screen = openSettings(activity);
        assertNull(AppDriver.findText(screen, "Account"));
        assertNull(AppDriver.findText(screen, "Sub users"));
        // Each assertStarts consumes the recorded intent, so every check reads only the activity
        // its own tap started.
        assertStarts(activity, screen, "Log in", ActivityLogin.class);
        assertStarts(activity, screen, "Register", ActivityRegisterUser.class);
        assertStarts(activity, screen, "Link Dropbox", ActivityDropboxLogin.class);

        // An owner with his (ended, so no sync starts) subscription
        Room room = Room.Companion.database(activity);
        EntityUser user = new EntityUser();
        user.setPkUser(5);
        user.setName("Ana");
        room.DaoUser().insert(user);
        EntitySubscription subscription = new EntitySubscription();
        subscription.setPkSubscription(8);
        subscription.setFkUser(5);
        subscription.setFinish(1);
        room.DaoSubscription().insert(subscription);
        // These ids tie the session to user 5 and subscription 8 just inserted; the menu only
        // reflects them after the relaunch below.
        Utilities utilities = new Utilities(activity);
        utilities.setPkUser(5);
        utilities.setFkUser(5);
        utilities.setSubscription(8);
        activity = AppDriver.launch().get();
        screen = openSettings(activity);
        assertNull(AppDriver.findText(screen, "Log in"));
        assertNull(AppDriver.findText(screen, "Register"));
        AppDriver.tap(screen, "Account");
        // Account opens FragmentUser inside ActivityMain rather than a new activity; the name
        // field is filled from Room user 5.
        assertEquals("Account", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentUser);
        assertEquals("Ana", ((EditText) activity.findViewById(R.id.editName)).getText().toString());
        // Back pops the fragment, and idling lets that transaction finish before Settings is
        // opened again.
        activity.onBackPressed();
        AppDriver.idle();
        screen = openSettings(activity);
        AppDriver.tap(screen, "Sub users");
        assertEquals("Sub users", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FragmentSubUsers);

        // A sub user of that owner sees the account but not the sub users
        EntitySubUser subUser = new EntitySubUser();
        // Sub user 3 belongs to subscription 8; fk user stays 5 while owner and pk user are
        // cleared to 0 below.
        subUser.setPkSubUser(3);
        subUser.setFkSubscription(8);
        room.DaoSubUser().insert(subUser);
        utilities.setOwner(0);
        utilities.setPkUser(0);
        utilities.setPkSubUser(3);
        activity = AppDriver.launch().get();
        screen = openSettings(activity);
        assertNotNull(AppDriver.findText(screen, "Account"));
        assertNull(AppDriver.findText(screen, "Sub users"));
        assertNull(AppDriver.findText(screen, "Log in"));
    }

    @Test
    public void appLockAsksThePasswordAtTheNextStart() {
        ActivityMain activity = AppDriver.launch().get();
        AppDriver.tap(openSettings(activity), "App lock");
        Dialog dialog = AppDriver.dialog();
        ((CheckBox) dialog.findViewById(R.id.checkEnabled)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.editPassword1)).setText("2468");
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText("2469");
        dialog.findViewById(R.id.buttonOk).performClick();
        // The mismatch message is read from AppDriver.dialog(), while the lock form is checked
        // through the reference kept above, which must still be showing.
        assertEquals(activity.getString(R.string.password_not_match),
                ((TextView) AppDriver.dialog().findViewById(R.id.textLine1)).getText().toString());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText("2468");
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());

        // With the lock saved, the next launch finishes main immediately and starts
        // ActivityPassword.
        activity = AppDriver.launch().get();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityPassword.class.getName(), intent.getComponent().getClassName());
        ActivityPassword password = Robolectric.buildActivity(ActivityPassword.class, intent).setup().get();
        ((EditText) password.findViewById(R.id.editPassword)).setText("2469");
        password.findViewById(R.id.buttonOk).performClick();
        assertEquals(password.getString(R.string.message_toast_07), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(password).getNextStartedActivity());
        ((EditText) password.findViewById(R.id.editPassword)).setText("2468");
        password.findViewById(R.id.buttonOk).performClick();
        assertTrue(password.isFinishing());
        intent = shadowOf(password).getNextStartedActivity();
        // getBooleanExtra defaults to true here, so a false result proves the extra was actually
        // sent as false.
        assertFalse(intent.getBooleanExtra("password_back", true));
        activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        AppDriver.idle();
        assertFalse(activity.isFinishing());
        // Main, built from the lock's intent, stays open and reaches home, whose balance text
        // appears.
        assertNotNull(AppDriver.findText(activity.getWindow().getDecorView(), "$5,000.00"));
    }

    @Test
    public void resetDeletesEverythingAndTheScreensOpenOnTheDefaults() {
        ActivityMain activity = AppDriver.launch().get();
        Room room = Room.Companion.database(activity);
        // Adds data the reset must remove: project "Trip" (300), made the selected one, with one
        // 80 expense under the first "-" category.
        room.DaoProject().insert(new EntityProject("Trip", 300.0, 0, 0));
        EntityProject trip = room.DaoProject().get("Trip", 0);
        room.DaoProject().select(trip.getPkProject());
        int category = room.DaoCategory().getBySign(0, "-").get(0).getPkCategory();
        room.DaoMovement().insert(new EntityMovement(80.0, "-", "Bus", "202403010915", "2024/03/01", "09:15 am",
                1, 9, 5, 3, 2024, trip.getPkProject(), category, 0, 0, null));

        AppDriver.tap(openSettings(activity), "Reset all data");
        AppDriver.dialog().findViewById(R.id.buttonOk).performClick();
        // The reset completes asynchronously; its final toast marks the moment the tables can be
        // read.
        AppDriver.waitUntil(() -> activity.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(room.DaoMovement().getAll().isEmpty());
        assertNull(room.DaoProject().get("Trip", 0));
        // 3 projects and 8 categories are the same counts a fresh install writes (3 "+" and 5 "-"
        // categories in StartTest).
        assertEquals(3, room.DaoProject().getAll().size());
        assertEquals(8, room.DaoCategory().getAll().size());
        assertNotNull(room.DaoUser().get(0));
        assertEquals(0, room.DaoSubscription().getByUser(0).getPkSubscription());
        assertEquals(Integer.valueOf(0), room.DaoPreference().getPk(0).getFkUser());

        // The decor view stays the same object across fragment changes, so one reference serves
        // every tap below.
        View screen = activity.getWindow().getDecorView();
        activity.onBackPressed();
        AppDriver.idle();
        assertNotNull(AppDriver.findText(screen, "$5,000.00"));
        AppDriver.tap(screen, "Records");
        // Records and Reports both show the default "Project 1" as the selected project and empty
        // lists, so nothing of Trip's expense survives.
        assertEquals("Project 1", ((TextView) activity.findViewById(R.id.textProjectName)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listRecords)).getAdapter().getCount());
        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.tap(screen, "Reports");
        assertEquals("Project 1", ((TextView) activity.findViewById(R.id.textProjectName)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(R.id.listReports)).getAdapter().getCount());
        activity.onBackPressed();
        AppDriver.idle();
        AppDriver.tap(screen, "Projects");
        ListView projects = activity.findViewById(R.id.listProjects);
        assertEquals(3, projects.getAdapter().getCount());
        assertNotNull(AppDriver.findText(projects, "Project 3"));
    }

    private static View openSettings(ActivityMain activity) {
        View screen = activity.getWindow().getDecorView();
        AppDriver.tap(screen, "Settings");
        return screen;
    }

    /**
     * Taps an entry and requires that the very next recorded start is the given activity class.
     */
    private static void assertStarts(ActivityMain activity, View screen, String entry, Class<?> started) {
        AppDriver.tap(screen, entry);
        assertEquals(started.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
