/*
 * Drives the lock screen's password recovery against a fresh StubServer. With "password" and
 * "email" preset in shared preferences, ActivityMain starts ActivityPassword instead of home, and
 * the test rebuilds that activity from the recorded intent. The recovery dialog is then submitted
 * three times: once with no address typed, once with a foreign address, and once with the stored
 * one. Only the last submission may reach the server, and the mail list proves it did exactly
 * once.
 */
package mic.app.gastosdecompras;

import static mic.app.gastosdecompras.AppDriver.dialog;
import static mic.app.gastosdecompras.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityPassword;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Functions;

/** The app lock's "recover": the server mails the lock's password to the account's address, when typed. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    /**
     * A new server for each test, started through AppDriver and stopped in tearDown, so mails
     * never carry over between tests.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recoverMailsTheLockPasswordToTheAccountsAddressOnly() {
        // Both keys must exist before launch: the password turns the lock on, and the email is the
        // only address recovery will accept.
        new Functions(AppDriver.context()).getSharedPreferences().edit().putString("password", "4321")
                .putString("email", "me@example.com").apply();
        ActivityMain main = AppDriver.launch().get();
        // Robolectric only records started activities, so the lock screen is built by hand from
        // that intent.
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPassword.class.getName(), lock.getComponent().getClassName());
        ActivityPassword password = Robolectric.buildActivity(ActivityPassword.class, lock).setup().get();

        password.findViewById(R.id.textRecover).performClick();
        AppDriver.idle();
        // A first OK before any address is typed must leave the dialog open (checked just below)
        // and send nothing.
        dialog().findViewById(R.id.buttonOk).performClick();
        AppDriver.idle();
        assertTrue(dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.editEmail)).setText("other@example.com");
        dialog().findViewById(R.id.buttonOk).performClick();
        AppDriver.idle();
        assertEquals(password.getString(R.string.message_valid_email), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.editEmail)).setText("me@example.com");
        dialog().findViewById(R.id.buttonOk).performClick();
        // The server answers after the click returns, so the test polls for the final toast rather
        // than idling once.
        waitUntil(() -> password.getString(R.string.message_toast_15).equals(ShadowToast.getTextOfLatestToast()));

        // Exactly one mail proves that the two refused attempts sent nothing; the body must carry
        // the lock's "4321".
        assertEquals(1, server.mails.size());
        assertEquals("me@example.com", server.mails.get(0).to);
        assertTrue(server.mails.get(0).body.contains("4321"));
    }
}
