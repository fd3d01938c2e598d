package mic.app.gastosdecompras.server.apiV2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;

/**
 * Posts the app's requests to its server, one at a time on a background thread: a JSON object with
 * the session's keys plus the request's own values. The answer is read on that thread and the result
 * is called back on the main thread. The server's address is the "server_url" setting, by default the
 * string resource server_url.
 */
public class ServerConnection {

    private static final String TAG = "SERVER_CONNECTION";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Adds the request's own values to the body, which already holds the session's keys. */
    public interface Fill {
        void fill(JSONObject body) throws Exception;
    }

    /** Takes in a successful answer and tells whether local data changed. */
    public interface Read {
        boolean read(JSONObject answer) throws Exception;
    }

    private final Context context;

    public ServerConnection(Context context) {
        this.context = context;
    }

    public void post(String route, Fill fill, Read read, ServerDatabase.OnResult onResult) {
        Log.i(TAG, "post(): " + route);
        EXECUTOR.execute(() -> run(route, fill, read, onResult));
    }

    /** Reads a stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private void run(String route, Fill fill, Read read, ServerDatabase.OnResult onResult) {
        try {
            Utilities utilities = new Utilities(context);
            JSONObject body = new JSONObject()
                    .put("owner", utilities.getOwner())
                    .put("pk_user", utilities.getPkUser())
                    .put("pk_sub_user", utilities.getPkSubUser())
                    .put("fk_subscription", utilities.getFkSubscription());
            fill.fill(body);
            boolean changed = read.read(send(route, body));
            MAIN.post(() -> onResult.onResult(true, changed, ""));
        } catch (Exception e) {
            Log.e(TAG, "run(): " + route + ": " + e);
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            MAIN.post(() -> onResult.onResult(false, false, message));
        }
    }

    /** The server's answer; a refusal throws with the server's message. */
    private JSONObject send(String route, JSONObject body) throws Exception {
        String address = new Functions(context).getSharedPreferences()
                .getString("server_url", context.getString(R.string.server_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(address + route).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            if (code >= 400) {
                throw new IOException(answer.optString("message"));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
