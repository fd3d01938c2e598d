/*
 * Collects an email and a password typed twice, and after the passwords pass validation it opens
 * ActivityBilling with the account data as extras and closes itself. An email handed in through
 * the launching intent is shown in a locked field. The currency id is taken from the user the
 * database DAO returns for 0, falling back to 1. Both the back arrow and the hardware back key
 * leave through onBackPressed(View), which adds a fade and slide-out animation.
 */
package mic.app.gastosdecompras.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;

public class ActivityRegisterUser extends AppCompatActivity {

    private static final String TAG = "ACTIVITY_REGISTER_USER";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user);


        //closes this activity
        ImageView imageGoBack = findViewById(R.id.imageGoBack);
        imageGoBack.setOnClickListener(v -> {
            onBackPressed(v);
        });


        EditText editEmail = findViewById(R.id.editEmail);
        EditText editPassword = findViewById(R.id.editPassword);
        EditText editConfirmPassword = findViewById(R.id.editConfirmPassword);
        Button buttonRegister = findViewById(R.id.buttonRegister);


        //An email passed in the extras is shown and can't be edited
        Bundle params = getIntent().getExtras();
        // Any extras bundle locks the field, even one without an "email" key; getString then gives
        // null.
        if (params != null) {
            String email = params.getString("email");
            editEmail.setText(email);
            editEmail.setEnabled(false);
        }

        buttonRegister.setOnClickListener(v -> {
            save(editEmail, editPassword, editConfirmPassword,v);
        });


    }


    /**
     * Closes this activity
     *
     * @param view is the view of this activity
     */
    public void onBackPressed(View view) {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in,R.anim.bottom_out);
    }


    /**
     * Validates the passwords and opens the billing screen with the account data
     */
    private void save(
            EditText editEmail,
            EditText editPassword,
            EditText editConfirmPassword,
            View v) {

        // fkCurrency stays 1 when the DAO returns no user, and isPro stays "1" unless hasPlan()
        // reports true.
        int fkCurrency = 1;
        String isPro = "1";

        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();
        String confirmPassword = editConfirmPassword.getText().toString();
        // On failure, validation shows its own dialog, so a false result here only leaves the
        // screen open with the fields as typed.
        boolean isValid = validation(password, confirmPassword);

        Room room = Room.Companion.database(this);
        if (isValid) {
            Functions functions = new Functions(ActivityRegisterUser.this);
            if(functions.hasPlan()){
                isPro = "0";
            }

            // Copies the currency of the user the DAO returns for 0 so the billing screen receives
            // it; a null result keeps the default of 1.
            EntityUser user = room.DaoUser().get(0);
            if(user != null){
                fkCurrency = user.getFkCurrency();
            }
            startActivityBilling(email, password, fkCurrency, isPro);
            // Finished right after billing is started, so backing out of billing does not land
            // here again.
            finish();
        }
    }

    private void startActivityBilling(String email, String password, int fkCurrency, String isPro ) {
        // "subscription" is always true; ActivityBilling has to read the other values under these
        // same key names.
        Intent intent = new Intent(ActivityRegisterUser.this, ActivityBilling.class);
        intent.putExtra("subscription", true);
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        intent.putExtra("fk_currency", fkCurrency);
        intent.putExtra("is_pro", isPro);

        startActivity(intent);
    }


    /**
     * Checks the password fields
     *
     * @param password        The user password
     * @param confirmPassword The password confirmation
     * @return true is all data is validated
     */
    private boolean validation(String password, String confirmPassword) {

        Log.i(TAG, "validation()");
        CustomDialog customDialog = new CustomDialog(this);


        // The checks stop at the first failure and show one dialog: empty first, then mismatch,
        // then length. For "abc" and "abc" the first two pass and the length check fails; for ""
        // and "x" the empty check wins.
        if (password.equals("")) {
            customDialog.createDialog(R.string.valid_password, "", R.layout.dialog_attention);
            return false;
        }

        if (!confirmPassword.equals(password)) {
            customDialog.createDialog(R.string.password_not_match, "", R.layout.dialog_attention);
            return false;
        }


        if (password.length() < 8) {
            customDialog.createDialog(R.string.message_password_length, "", R.layout.dialog_attention);
            return false;
        }


        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Sends the hardware back key through onBackPressed(View) so it gets the same animation as
        // the arrow; false is returned for every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View view = getWindow().getDecorView().findViewById(android.R.id.content);
            onBackPressed(view);
        }

        return false;
    }
}
