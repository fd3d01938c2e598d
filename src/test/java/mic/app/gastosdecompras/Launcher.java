/*
 * Boots the app the way the home-screen launcher does, then dumps what the first screen shows as
 * plain text and as a PNG under target. start() points the shared preference "server_url" at the
 * StubServer's port before ActivityMain is built, so the first screen comes up already aimed at
 * that server. Native graphics mode lets the decor view draw real pixels into the bitmap.
 * printTexts walks the same decor view that gets drawn.
 */
package mic.app.gastosdecompras;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.stubserver.StubServer;
import mic.app.gastosdecompras.utils.Functions;

/**
 * Not a test: the start command (mvn -B test -Dtest=Launcher). It does the Android launcher's part
 * under Robolectric: the stand-in server on a free port, the app's server setting pointed at it,
 * ActivityMain from the launcher intent; then it prints the first screen's texts and draws it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        int port = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // apply() updates the in-memory preferences at once, so the activity built next already
        // reads the new URL even though the disk write is asynchronous.
        new Functions(context).getSharedPreferences().edit().putString("server_url", "http://localhost:" + port + "/").apply();

        // The action, the category and an explicit class name match what a launcher tap delivers,
        // so ActivityMain takes its normal start path.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, ActivityMain.class.getName());
        // setup() drives the activity through create, start, resume and visible, so the window has
        // been laid out by the time it is read.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // Runs whatever the activity posted to the main looper; without it, texts set by posted
        // work would be missing from the dump and the picture.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // createBitmap rejects a zero width or height, so each side is clamped to at least 1 pixel
        // in case the view was never measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File picture = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + picture.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first and in layout order: a view that is not VISIBLE (INVISIBLE or GONE) is skipped
     * together with its whole subtree. Empty texts are not printed. Buttons and EditTexts are
     * TextViews, so their labels and contents are printed too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
