/*
 * Covers the register-then-buy path: ActivityRegisterUser checks the two passwords and, when they
 * pass, finishes and opens ActivityBilling. Whether the purchase pays is decided by the static
 * BillingAnswer.setPaid flag. Each outcome is then checked in three places: the StubServer's
 * users, the local Room user table, and the Utilities session. The helpers at the bottom walk
 * Home, then Settings, then Register, rebuilding each started activity from its recorded intent.
 */
package mic.app.gastosdecompras;

import static mic.app.gastosdecompras.AppDriver.dialog;
import static mic.app.gastosdecompras.AppDriver.tap;
import static mic.app.gastosdecompras.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mic.app.gastosdecompras.activities.ActivityBilling;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.activities.ActivityRegisterUser;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.google.BillingAnswer;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Utilities;

/** Registering an account and buying its subscription. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBuyTest {

    /**
     * One address shared by openBilling and the assertions, so the server, Room and session checks
     * all look for the same account.
     */
    private static final String EMAIL = "new@example.com";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // The paid flag is static and outlives a test; anUnpaidPurchaseStoresNothing never sets
        // it, so it relies on this reset to false.
        BillingAnswer.setPaid(false);
        server.stop();
    }

    @Test
    public void passwordsThatDifferOrAreShortAreRefused() {
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class).setup().get();
        fill(register, "password1", "password2");
        assertEquals(register.getString(R.string.password_not_match), text(dialog().findViewById(R.id.textLine1)));
        // "abc1234" has 7 characters and is refused for length, while openBilling's 8-character
        // "abcd1234" passes.
        fill(register, "abc1234", "abc1234");
        assertEquals(register.getString(R.string.message_password_length), text(dialog().findViewById(R.id.textLine1)));
        // Neither refusal may leave the form or start another screen.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void anUnpaidPurchaseStoresNothing() {
        ActivityBilling billing = openBilling("abcd1234");
        billing.findViewById(R.id.buttonBuy).performClick();
        AppDriver.idle();
        assertEquals(billing.getString(R.string.billing_not_paid), text(dialog().findViewById(R.id.textLine1)));
        // An unpaid purchase leaves no trace anywhere: no server user, no local user, no login and
        // no next screen.
        assertTrue(server.users.isEmpty());
        assertNull(Room.Companion.database(billing).DaoUser().getByEmail(EMAIL));
        assertFalse(new Utilities(billing).isLogged());
        assertNull(shadowOf(billing).getNextStartedActivity());
    }

    @Test
    public void aPaidPurchaseRegistersLogsInAndOpensHome() {
        ActivityBilling billing = openBilling("abcd1234");
        BillingAnswer.setPaid(true);
        billing.findViewById(R.id.buttonBuy).performClick();
        // Purchase, registration and login finish asynchronously; the billing screen finishing
        // marks the end of that chain.
        waitUntil(billing::isFinishing);
        Intent home = shadowOf(billing).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
        // The same 1 shows up as the server entry read here, the session's owner, and the local
        // user key read below.
        assertEquals(EMAIL, server.users.get(1).optString("email"));
        assertEquals("abcd1234", server.users.get(1).optString("password"));
        Utilities session = new Utilities(billing);
        assertTrue(session.isLogged());
        assertEquals(EMAIL, session.getEmail());
        assertEquals(1, session.getOwner());
        assertEquals(EMAIL, Room.Companion.database(billing).DaoUser().get(1).getEmail());
    }

    @Test
    public void aPaidPurchaseForAnEmailInUseShowsTheServersMessage() {
        // The address is taken on the server beforehand with another password, so the paid
        // purchase must be refused.
        AppDriver.register(EMAIL, "other123");
        ActivityBilling billing = openBilling("abcd1234");
        BillingAnswer.setPaid(true);
        billing.findViewById(R.id.buttonBuy).performClick();
        waitUntil(() -> dialog() != null);
        // The server's refusal text is shown verbatim in the dialog's second line, and the user
        // count stays at 1.
        assertEquals("The email is already in use", text(dialog().findViewById(R.id.textLine2)));
        assertEquals(1, server.users.size());
        assertFalse(new Utilities(billing).isLogged());
        assertFalse(billing.isFinishing());
    }

    /** Home, Settings, Register; the form filled with equal passwords; the billing screen it opens. */
    private static ActivityBilling openBilling(String password) {
        ActivityMain main = AppDriver.launch().get();
        // Entries are found by their visible label on the decor view, so a change to a label's
        // text breaks this lookup.
        tap(root(main), "Settings");
        tap(root(main), main.getString(R.string.settings_register));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityRegisterUser register = Robolectric.buildActivity(ActivityRegisterUser.class, intent).setup().get();
        ((EditText) register.findViewById(R.id.editEmail)).setText(EMAIL);
        fill(register, password, password);
        // Equal passwords of valid length make the form finish itself and start billing.
        assertTrue(register.isFinishing());
        Intent billing = shadowOf(register).getNextStartedActivity();
        assertEquals(ActivityBilling.class.getName(), billing.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityBilling.class, billing).setup().get();
    }

    /**
     * Sets both fields, submits, and idles so the resulting dialog or started activity can be read
     * by the caller.
     */
    private static void fill(ActivityRegisterUser register, String password, String confirm) {
        ((EditText) register.findViewById(R.id.editPassword)).setText(password);
        ((EditText) register.findViewById(R.id.editConfirmPassword)).setText(confirm);
        register.findViewById(R.id.buttonRegister).performClick();
        AppDriver.idle();
    }

    private static View root(ActivityMain main) {
        return main.getWindow().getDecorView();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
