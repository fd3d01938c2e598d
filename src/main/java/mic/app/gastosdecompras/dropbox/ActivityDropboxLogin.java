/*
 * Starts Dropbox OAuth2 authorization on the first creation, then reads the resulting token on a
 * later resume and records the outcome in shared preferences. A success stores the token, sets
 * "dropbox" to 1 and "dropbox_continue" to true, and closes the screen unless
 * "dropbox_show_message" is set. A failure sets those flags to 0 and false and shows an error
 * text. The isFirstOpen field keeps the resume that directly follows the first onCreate from
 * reading a token that cannot exist yet.
 */
package mic.app.gastosdecompras.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Functions;

@SuppressLint("StaticFieldLeak")
public class ActivityDropboxLogin extends AppCompatActivity {

    private static final String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    /**
     * Set on each onCreate and returned by getInstance, so it refers to the most recently created
     * screen.
     */
    private static Activity activityLogin;

    private SharedPreferences preferences;
    private TextView textMessage;


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);

        Log.i(TAG,"Request Dropbox permission.");
        activityLogin = this;

        Functions functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        textMessage = findViewById(R.id.textMessage);

        ImageButton imageButton = findViewById(R.id.buttonClose);
        imageButton.setOnClickListener(v ->{
            finishLogin(v);
        });

        // Authorization happens outside this screen, once; the token is read when it resumes.
        if (savedInstanceState == null) {
            Auth.startOAuth2Authentication(ActivityDropboxLogin.this, "YOUR_DROPBOX_APP_KEY");
        } else {
            // A recreated screen is already past the authorization launch, so its first resume
            // reads the token straight away.
            isFirstOpen = false;
        }
    }

    public static Activity getInstance(){
        return activityLogin;
    }

    private void finishLogin(View view) {
        finish();
    }

    /**
     * Gets the token from dropbox to do a request
     */
    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();

        // The token is written before the null check, so a failed attempt also overwrites whatever
        // value was stored before.
        preferences.edit().putString(ACCESS_TOKEN,accessToken).apply();
        Log.i(TAG, "getAccessToken(): "+ (accessToken != null));
        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue",true).apply();
            textMessage.setText(R.string.message_drive_01);
            // The flag defaults to false, so a success closes the screen; when it is true the
            // screen stays open with the success text until the close button is used.
            boolean isShowMessage =  preferences.getBoolean("dropbox_show_message",false);
            if(!isShowMessage) {
               finish();
            }
        }else{
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue",false).apply();
            textMessage.setText(R.string.message_authentication_error);
        }
    }


    @Override
    public final void onResume() {
        super.onResume();
        // The first resume of the first creation comes straight after onCreate, before
        // authorization returns, so it is skipped.
        if(isFirstOpen){
            isFirstOpen = false;
        }else {
            getAccessToken();
        }
    }

    /**
     * True on each new instance; cleared either by the skipped first resume or by onCreate on a
     * recreated screen.
     */
    private boolean isFirstOpen = true;
}
