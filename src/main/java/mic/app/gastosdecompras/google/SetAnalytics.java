// Stands in for the analytics service: does nothing but log the screen.
package mic.app.gastosdecompras.google;

import android.content.Context;
import android.util.Log;

public class SetAnalytics {

    private static final String TAG = "SET_ANALYTICS";

    public SetAnalytics(Context context) {
        Log.i(TAG, "SetAnalytics(): " + context.getClass().getSimpleName());
    }
}
