// Stands in for the ad service (AdMob banner): does nothing but log.
package mic.app.gastosdecompras.ads;

import android.app.Activity;
import android.util.Log;

/**
 * No fields are kept, so the methods can be called in any order and any number of times without
 * affecting one another.
 */
public class BannerManager {

    /**
     * Each log line pairs this tag with the method's name, which traces the calls a screen makes.
     */
    private static final String TAG = "BANNER_MANAGER";

    public BannerManager(Activity activity) {
        Log.i(TAG, "BannerManager()");
    }

    public void initializeAdMob() {
        Log.i(TAG, "initializeAdMob()");
    }

    public void setBanner(int adUnitRes) {
        Log.i(TAG, "setBanner()");
    }

    public void setResume() {
        Log.i(TAG, "setResume()");
    }

    public void setPause() {
        Log.i(TAG, "setPause()");
    }

    public void setDestroy() {
        Log.i(TAG, "setDestroy()");
    }
}
