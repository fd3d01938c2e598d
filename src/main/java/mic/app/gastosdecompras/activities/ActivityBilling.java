/*
 * Reads the account's details from the launching intent's extras, shows the email, and starts a
 * new Billing on each press of the buy button. Billing answers through onBillingResult, which
 * branches three ways: no subscription shows a not-paid dialog, a paid one with the subscription
 * extra true registers the account through RequestUser, and a paid one without it opens
 * ActivityMain and finishes. After a successful registration, ActivityLogin.logIn takes the same
 * email and password and opens home itself.
 */
package mic.app.gastosdecompras.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.google.Billing;
import mic.app.gastosdecompras.server.apiV2.RequestUser;
import mic.app.gastosdecompras.utils.CustomDialog;

/**
 * Buys the subscription for the account ActivityRegisterUser collected. Once paid, the account is
 * registered on the server and logged in; unpaid, nothing is stored.
 */
public class ActivityBilling extends AppCompatActivity {

    private static final String TAG = "ACTIVITY_BILLING";

    /**
     * When false, a paid purchase skips registration and goes straight to ActivityMain.
     */
    private boolean subscription;
    private String email;
    private String password;
    private int fkCurrency;
    private String isPro;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        // The launching intent must carry extras, because getExtras() is read without a check; the
        // keys below are the ones the caller puts.
        Bundle extras = getIntent().getExtras();
        subscription = extras.getBoolean("subscription");
        email = extras.getString("email");
        password = extras.getString("password");
        fkCurrency = extras.getInt("fk_currency");
        isPro = extras.getString("is_pro");

        TextView textEmail = findViewById(R.id.textEmail);
        textEmail.setText(email);
        findViewById(R.id.buttonBuy).setOnClickListener(this::onBuyClick);
    }

    private void onBuyClick(View view) {
        new Billing(this, this::onBillingResult);
    }

    private void onBillingResult(boolean hasSubscription) {
        Log.i(TAG, "onBillingResult(): " + hasSubscription);
        if (!hasSubscription) {
            new CustomDialog(this).createDialog(R.string.billing_not_paid, "", R.layout.dialog_attention);
        } else if (subscription) {
            new RequestUser(this).requestRegister(email, password, fkCurrency, isPro, this::onRegistered);
        } else {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        }
    }

    /**
     * Only success picks the branch: true logs in with the stored email and password, false shows
     * the server's message.
     */
    private void onRegistered(boolean success, boolean changed, String message) {
        if (success) {
            ActivityLogin.logIn(this, email, password);
        } else {
            new CustomDialog(this).createDialog(R.string.server_error, message, R.layout.dialog_attention);
        }
    }
}
