/*
 * Checks through ConnectivityManager whether the device has an active network that is connected
 * right now; having no active network counts as offline.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

    private final Context context;

    public NetworkState(Context context) {
        this.context = context;
    }

    /** Whether the active network is connected. */
    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
