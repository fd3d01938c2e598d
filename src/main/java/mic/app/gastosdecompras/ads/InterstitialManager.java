// Stands in for the ad service (AdMob interstitial): does nothing but log.
package mic.app.gastosdecompras.ads;

import android.app.Activity;
import android.util.Log;

public class InterstitialManager {

    private static final String TAG = "INTERSTITIAL_MANAGER";

    public InterstitialManager(Activity activity) {
        Log.i(TAG, "InterstitialManager()");
    }

    public void requestNewInterstitial(int adUnitRes) {
        Log.i(TAG, "requestNewInterstitial()");
    }

    public void showInterstitial() {
        Log.i(TAG, "showInterstitial()");
    }
}
