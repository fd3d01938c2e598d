/*
 * Checks the Dropbox link screen when the SDK sign-in comes back without a token: the sign-in
 * starts once, the error is shown, the link flag drops to 0, and recreating the screen neither
 * restarts the sign-in nor loses the message.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.dropbox.ActivityDropboxLogin;
import mic.app.gastosdecompras.utils.Functions;

/** Settings, Link Dropbox: the SDK's sign-in starts once and, without a token, the screen reports the error. */
@RunWith(RobolectricTestRunner.class)
public class DropboxLoginTest {

    @Test
    public void aSignInWithoutATokenShowsTheErrorAndUnlinks() {
        SharedPreferences preferences = new Functions(AppDriver.context()).getSharedPreferences();
        // Marks Dropbox as linked before the app starts.
        preferences.edit().putInt("dropbox", 1).apply();
        ActivityMain main = AppDriver.launch().get();
        AppDriver.tap(main.getWindow().getDecorView(), "Settings");
        AppDriver.tap(main.getWindow().getDecorView(), main.getString(R.string.settings_dropbox));
        Intent intent = shadowOf(main).getNextStartedActivity();

        ActivityController<ActivityDropboxLogin> controller = Robolectric.buildActivity(ActivityDropboxLogin.class, intent).setup();
        ActivityDropboxLogin dropbox = controller.get();
        // Building the screen starts the SDK's AuthActivity at once.
        Intent auth = shadowOf(dropbox).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        // The flag is unchanged until the sign-in's answer is read.
        assertEquals(1, preferences.getInt("dropbox", -1));

        // Pausing and resuming acts as the return from AuthActivity, which is when the answer is
        // read and found to have no token.
        controller.pause().resume();
        assertEquals(dropbox.getString(R.string.message_authentication_error),
                ((TextView) dropbox.findViewById(R.id.textMessage)).getText().toString());
        assertEquals(0, preferences.getInt("dropbox", -1));

        // A rotation neither starts the sign-in again nor skips reading its answer
        ActivityDropboxLogin rotated = controller.recreate().get();
        // No new activity is started by the recreated screen.
        assertNull(shadowOf(rotated).getNextStartedActivity());
        assertEquals(dropbox.getString(R.string.message_authentication_error),
                ((TextView) rotated.findViewById(R.id.textMessage)).getText().toString());
    }
}
