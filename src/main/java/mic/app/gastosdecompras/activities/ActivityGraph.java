/*
 * Fills the whole screen with a ChartView built from the intent's "sign" extra, and on back plays
 * the right-slide animations.
 */
package mic.app.gastosdecompras.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.graphics.ChartView;

public class ActivityGraph extends AppCompatActivity {

    private static final String TAG = "ACTIVITY_GRAPH";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");
        setContentView(new ChartView(this, getIntent().getStringExtra("sign")));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed(), which finishes the activity, so this pair of
        // animations is used for the exit.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }
}
