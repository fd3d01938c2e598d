package mic.app.gastosdecompras;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.server.apiV2.RequestUser;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Functions;

/**
 * What the tests do as the host and as the user: start the app, wait for the server's answers,
 * find and tap what the screen shows.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stand-in server on a free port, with the app's server setting pointed at it. */
    public static StubServer startServer() throws IOException {
        StubServer server = new StubServer();
        int port = server.start(0);
        new Functions(context()).getSharedPreferences().edit().putString("server_url", "http://localhost:" + port + "/").apply();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the requests answer from another thread. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    /** ActivityMain as the launcher starts it. */
    public static ActivityController<ActivityMain> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context(), ActivityMain.class.getName());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        idle();
        return controller;
    }

    /** An account with a running subscription, made through the server's registration call. */
    public static void register(String email, String password) {
        boolean[] done = new boolean[1];
        new RequestUser(context()).requestRegister(email, password, 68, "1", (success, changed, message) -> done[0] = success);
        waitUntil(() -> done[0]);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first visible view under root showing exactly text. */
    public static TextView findText(View root, String text) {
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text, then lets the screen settle. */
    public static void tap(View root, String text) {
        TextView view = findText(root, text);
        if (view == null) {
            fail("no view shows " + text);
        }
        view.performClick();
        idle();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void tapRow(ListView list, int position) {
        idle();
        shadowOf(list).performItemClick(position);
        idle();
    }

    /** Taps the row showing text in the list of that id under root. */
    public static void pick(View root, int listId, String text) {
        ListView list = root.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (findText(list.getAdapter().getView(i, null, list), text) != null) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the entry showing text in the menu dialog on top. */
    public static void pickMenu(String text) {
        pick(dialog().getWindow().getDecorView(), R.id.listMenu, text);
    }

    /** FileProvider keeps each test's (temporary) documents folder in a static cache: forget it. */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
