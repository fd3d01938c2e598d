// Stands in for the store's billing: there is no store here, so it always answers unpaid.
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.util.Log;

public class Billing {

    private static final String TAG = "BILLING";

    /** What the stand-in answers; only tests set it. */
    static boolean paid = false;

    public interface OnBillingListener {
        void onResult(boolean hasSubscription);
    }

    /** Answers at once whether a subscription is paid. */
    public Billing(Activity activity, OnBillingListener listener) {
        Log.i(TAG, "Billing(): " + activity.getClass().getSimpleName() + " paid " + paid);
        listener.onResult(paid);
    }
}
