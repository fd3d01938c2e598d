/*
 * Hosts the app's main screen. On create it first sends the user to ActivityPassword when a
 * password is stored, unless the intent carries password_back=false. Otherwise startup runs
 * process(), either directly or from the callback of a one-time cursor-to-Room migration when the
 * "migrationCursorToRoom" flag is false. process() seeds default rows, places the fragments and
 * starts ads and billing. The billing result leads to checkSubscription, then possibly a server
 * sync, then possibly a monthly backup upload. The preference key "current_fragment" and the
 * isTabletLandscape field are shared by back handling, toolbar updates and orientation changes to
 * decide which containers hold which screens.
 */
package mic.app.gastosdecompras.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.ads.BannerManager;
import mic.app.gastosdecompras.ads.InterstitialManager;
import mic.app.gastosdecompras.database.MigrateCursorToRoom;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntitySubscription;
import mic.app.gastosdecompras.database.entity.EntityUser;
import mic.app.gastosdecompras.fragments.FragmentAddRecords;
import mic.app.gastosdecompras.fragments.FragmentHome;
import mic.app.gastosdecompras.fragments.FragmentListRecords;
import mic.app.gastosdecompras.fragments.FragmentProjects;
import mic.app.gastosdecompras.fragments.FragmentReports;
import mic.app.gastosdecompras.fragments.FragmentSettings;
import mic.app.gastosdecompras.google.Billing;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.json.BackupsServer;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.SetUserPreference;
import mic.app.gastosdecompras.utils.Utilities;

public class ActivityMain extends FragmentActivity implements FragmentHome.OnUpdateTitleListener, OnUpdateBalanceListener
{
    private static final String TAG = "ACTIVITY_MAIN";
    /**
     * Value of a subscription's finish field that means it is still active; checkSubscription
     * compares against it.
     */
    private static final int HAS_SUBSCRIPTION = 0;
    /**
     * Screen ids stored under "current_fragment"; updateFragmentScreenTablet maps each id back to
     * a fragment when the tablet layout is rebuilt.
     */
    private static final int FRAGMENT_HOME = 0;
    public static final int FRAGMENT_ADD_INCOME = 1;
    public static final int FRAGMENT_ADD_EXPENSES = 2;
    public static final int FRAGMENT_LIST = 3;
    public static final int FRAGMENT_REPORTS = 4;
    public static final int FRAGMENT_PROJECTS = 5;
    public static final int FRAGMENT_SETTINGS = 6;

    private Functions functions;
    private SharedPreferences preferences;
    private Utilities utilities;
    private Room room;
    private boolean isTabletLandscape;
    /**
     * Stays empty until the user confirms the subscription-ended dialog; the stored date under
     * "click_date_subscription" keeps that dialog from showing again.
     */
    private String dateClickSubscription = "";
    /**
     * Set by the first back press and cleared 2000 ms later, so exiting needs two presses inside
     * that window.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Last fragment placed by setFragments; onConfigurationChanged removes it before inflating the
     * layout again.
     */
    private Fragment fragment;
    /**
     * Assigned only in tablet landscape, where the home fragment sits in frameMenu; updateBalance
     * dereferences it.
     */
    private FragmentHome fragmentHome;

    private TextView textTitle;
    private ImageView imageGoBack;
    private BannerManager bannerManager;
    private InterstitialManager interstitialManager;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        functions = new Functions(this);
        // A non-empty stored password locks the app. The extra defaults to true, so only
        // ActivityPassword's intent with password_back=false lets startup continue.
        if (!functions.getSharedPreferences().getString("password", "").isEmpty() && getIntent().getBooleanExtra("password_back", true))
        {
            startActivity(new Intent(this, ActivityPassword.class));
            finish();
            return;
        }
        findViewById();

        // process() runs on both paths, directly or once the migration callback fires, so it must
        // not be called from anywhere else during onCreate.
        boolean migrated = functions.getSharedPreferences().getBoolean("migrationCursorToRoom", false);
        if (!migrated) {

            migration();
        } else {
            process();
        }
    }

    /**
     * Also called after setContentView in onConfigurationChanged, because inflating the layout
     * again replaces these views and their click listener.
     */
    private void findViewById()
    {
        textTitle = findViewById(R.id.textTitle);
        imageGoBack = findViewById(R.id.imageGoBack);
        imageGoBack.setOnClickListener(view -> restoreFragmentHome());
    }

    private void migration()
    {
        Log.i(TAG, "migration: ");
        new MigrateCursorToRoom(this, done -> onMigrationDone(done));
    }

    /**
     * Continues startup whatever the migration reported; the done flag is not inspected.
     */
    private void onMigrationDone(Boolean done)
    {
        process();
    }

    private void process()
    {
        utilities = new Utilities(this);
        room = Room.Companion.database(this);
        preferences = functions.getSharedPreferences();

        // With no users, a user with key 0 is created, plus preference and subscription rows keyed
        // to user 0 when they don't already exist.
        List<EntityUser> users = room.DaoUser().getAll();
        if (users.isEmpty())
        {
            EntityUser user = new EntityUser();
            user.setPkUser(0);
            // Read before the user insert, so a subscription row already stored under key 0 is
            // kept rather than duplicated.
            EntitySubscription entitySubscription = room.DaoSubscription().get(0);
            room.DaoUser().insert(user);

            EntityPreference entityPreference = room.DaoPreference().getPk(0);
            if (entityPreference == null)
            {
                entityPreference = new EntityPreference();
                entityPreference.setFkUser(0);
                room.DaoPreference().insert(entityPreference);
            }

            if (entitySubscription == null)
            {
                entitySubscription = new EntitySubscription();
                entitySubscription.setFkUser(0);
                room.DaoSubscription().insert(entitySubscription);
            }
        }
        else
        {
            // Re-points the existing preference row to fkUser 0, matching the key used when
            // seeding.
            EntityPreference entityPreference = room.DaoPreference().getUser();
            if (entityPreference != null)
            {
                entityPreference.setFkUser(0);
                room.DaoPreference().update(entityPreference);
            }
        }

        // Must run before setFragments, which chooses the single-container or menu-plus-detail
        // layout from this flag.
        setTabletLandscape();
        // When the callback reports an update, setFragments runs again so the screens are rebuilt
        // with the new preferences.
        new SetUserPreference(this, updated -> onUserPreferenceSet(updated));
        setFragments();
        startBilling();

        //CHECK SUBSCRIPTION
        if (utilities.getFinish() == 1 && utilities.isLogged())
        {
            // Only for a logged-in user whose subscription finish flag is 1.
            showDialogFinishSubscription();
        }
    }

    private void onUserPreferenceSet(Boolean updated)
    {
        if (updated)
        {
            setFragments();
        }
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume()");
        new SetAnalytics(this);

        // Rebuilt on every resume so later reads go through a fresh instance; bannerManager is
        // still null if startup stopped at the password redirect or is waiting on the migration.
        utilities = new Utilities(this);
        if (bannerManager != null)
        {
            bannerManager.setResume();
        }
    }

    @Override
    public void onPause()
    {
        Log.i(TAG, "onPause()");
        if (bannerManager != null)
        {
            bannerManager.setPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy()");
        if (bannerManager != null)
        {
            bannerManager.setDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // In tablet landscape, or on the home screen, back means exit after a second press. For
        // example, a press at 0 ms shows the toast, another at 1500 ms exits, but one at 2500 ms
        // only shows the toast again. Any other screen returns home.
        if (isTabletLandscape || preferences.getInt("current_fragment", FRAGMENT_HOME) == FRAGMENT_HOME)
        {
            if(doubleBackToExitPressedOnce)
            {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            functions.toast(R.string.message_toast_10);
            new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
        }
        else
        {
            restoreFragmentHome();
        }
    }

    /**
     * On a phone a new FragmentHome replaces the container. In tablet landscape only the detail
     * fragment is removed, because the menu copy of home stays in frameMenu.
     */
    private void restoreFragmentHome()
    {
        Log.i(TAG, "restoreFragment()");
        FragmentHome newFragment = new FragmentHome();

        //AVOID THE IllegalStateException
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setReorderingAllowed(true);
        transaction.setCustomAnimations(R.anim.right_in, R.anim.right_out, R.anim.right_out, R.anim.left_out);
        if (isTabletLandscape)
        {
            // The menu stays in frameMenu: the screen beside it closes
            transaction.remove(fragmentManager.findFragmentById(R.id.fragmentContainer));
        }
        else
        {
            transaction.replace(R.id.fragmentContainer, newFragment);
        }
        transaction.commitAllowingStateLoss();

        // Passing isHome=true also writes FRAGMENT_HOME to "current_fragment" and disables the
        // back icon.
        setToolbarTitle(R.string.app_name, true);
        // Each return home can show an interstitial when the "fragment_interstitial" preference is
        // set and the ad manager exists.
        if (preferences.getBoolean("fragment_interstitial", false))
        {
            if (interstitialManager != null)
            {
                interstitialManager.showInterstitial();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged()");
        // The old fragment is removed before the layout is inflated again, so it is not left
        // attached to a container that no longer exists.
        if (fragment != null)
        {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .remove(fragment)
                    .commitAllowingStateLoss();
        }
        setContentView(R.layout.activity_main);
        findViewById();

        // Landscape sets the flag only on a device whose isTablet resource is true; portrait
        // always clears it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (getResources().getBoolean(R.bool.isTablet))
            {
                isTabletLandscape = true;
            }
        }
        else
        {
            isTabletLandscape = false;
        }
        setFragments();
    }

    /**
     * Callback from FragmentHome.OnUpdateTitleListener; it delegates so fragments and this
     * activity share one toolbar path.
     */
    @Override
    public void setToolbar(int titleResId, boolean isHome)
    {
        setToolbarTitle(titleResId, isHome);
    }

    public void setToolbarTitle(int titleResId, boolean isHome)
    {
        // With isHome the current screen is recorded as home and the icon becomes a non-clickable
        // app image; otherwise the icon becomes a clickable back arrow wired to
        // restoreFragmentHome.
        textTitle.setText(titleResId);
        if (isHome)
        {
            preferences.edit().putInt("current_fragment", FRAGMENT_HOME).apply();
            imageGoBack.setClickable(false);
            imageGoBack.setImageResource(R.drawable.icon_shopping_expenses);
        }
        else
        {
            imageGoBack.setClickable(true);
            imageGoBack.setImageResource(R.drawable.image_go_back);
        }
    }

    private void startBilling()
    {
        // Ad managers are created here, so onResume, onPause and onDestroy skip them until startup
        // has reached this point.
        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_main);

        interstitialManager = new InterstitialManager(this);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial);

        // The billing result arrives asynchronously and goes to onBillingChecked, then
        // checkSubscription.
        new Billing(this, hasSubscription -> onBillingChecked(hasSubscription));
    }

    private void setTabletLandscape()
    {
        // Requires both the isTablet resource and the current orientation being landscape.
        isTabletLandscape = getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void showDialogFinishSubscription()
    {
        dateClickSubscription = preferences.getString("click_date_subscription", "");
        // The dialog appears only while no confirmation date is stored; confirming stores today's
        // date, so it is shown once.
        if (dateClickSubscription.equals(""))
        {
            final Dialog dialog = new CustomDialog(this).buildDialog(R.layout.dialog_attention);

            ImageButton buttonOk = dialog.findViewById(R.id.buttonOk);
            TextView textView = dialog.findViewById(R.id.textLine1);

            textView.setText(R.string.subscription_ended_message);
            buttonOk.setOnClickListener(view -> onSubscriptionDialogOk(dialog, view));
        }
    }

    private void onSubscriptionDialogOk(Dialog dialog, View view)
    {
        dateClickSubscription = functions.getDate();
        preferences.edit().putString("click_date_subscription", dateClickSubscription).apply();
        dialog.dismiss();
    }

    private void showDialogSync()
    {
        Log.i(TAG, "showDialogSync()");
        // Nothing happens for a user who is not logged in. The loading dialog is dismissed in
        // onSyncFinished.
        if (utilities.isLogged())
        {
            final Dialog dialog = new CustomDialog(this).buildDialog(R.layout.dialog_loading);
            new ServerDatabase(this).sync().requestSyncChanges(
                    (success, synced, message) -> onSyncFinished(dialog, success, synced, message));
        }
    }

    private void onSyncFinished(Dialog dialog, boolean success, boolean synced, String message)
    {
        // The success, synced and message values are not read, so the balance refresh, Utilities
        // rebuild and backup attempt follow every sync.
        updateBalance();
        utilities = new Utilities(this);

        createNewBackupServer();

        dialog.dismiss();
    }

    @Override
    public void updateBalance()
    {
        Log.i(TAG, "ActivityMain -> update()");
        // Only tablet landscape shows home beside the detail screen, so only there is its balance
        // refreshed in place. The check uses functions.isTabletLandscape rather than the field.
        if (functions.isTabletLandscape())
        {
            fragmentHome.updateBalance();
        }
    }

    private void createNewBackupServer()
    {
        //CHECK SUBSCRIPTION
        EntitySubscription entitySubscription = room.DaoSubscription().get(utilities.getFkSubscription());
        // No backup without a stored subscription or when its finish flag is 1.
        if (entitySubscription == null || entitySubscription.getFinish() == 1)
        {
            return;
        }

        //PREPARE BACKUP
        String dateBackup = functions.getDate();

        boolean first_backup = preferences.getBoolean("first_backup", true);
        Log.i(TAG, "first_backup " + first_backup);
        // The first upload runs unconditionally. Later ones run at most once per calendar month.
        if (first_backup)
        {
            new BackupsServer(this).uploadBackup(utilities.getEmail(), uploaded -> onFirstBackupUploaded(dateBackup, uploaded));
        }
        else
        {
            int lastMonthBackup = preferences.getInt("last_month_backup", 0);
            int yearMonthBackup = preferences.getInt("year_month_backup", 0);

            // A newer year always uploads. Example: stored year Y-1 with month 12, now year Y
            // month 1, takes this branch. Within the same year only a later month uploads: stored
            // month 3, now month 5, goes to the next branch. The same month does nothing.
            if (yearMonthBackup < functions.getYearInteger(dateBackup))
            {
                new BackupsServer(this).uploadBackup(utilities.getEmail(), uploaded -> onBackupUploaded(dateBackup, uploaded));
            }
            else if (lastMonthBackup < functions.getMonthInteger(dateBackup) && yearMonthBackup == functions.getYearInteger(dateBackup))
            {
                new BackupsServer(this).uploadBackup(utilities.getEmail(), uploaded -> onBackupUploaded(dateBackup, uploaded));
            }
        }
    }

    private void onBackupUploaded(String date, Boolean uploaded)
    {
        // The month and year are saved only after a successful upload, so a failed one is retried
        // after the next sync.
        if (!uploaded)
        {
            return;
        }
        preferences.edit().putInt("last_month_backup", functions.getMonthInteger(date)).apply();
        preferences.edit().putInt("year_month_backup", functions.getYearInteger(date)).apply();
    }

    private void onFirstBackupUploaded(String date, Boolean uploaded)
    {
        if (!uploaded)
        {
            return;
        }
        preferences.edit().putInt("last_month_backup", functions.getMonthInteger(date)).apply();
        preferences.edit().putInt("year_month_backup", functions.getYearInteger(date)).apply();

        // first_backup is cleared only on success, so a failed first upload is attempted again as
        // a first upload.
        preferences.edit().putBoolean("first_backup", false).apply();
    }

    private void setFragments()
    {
        Log.i(TAG, "setFragments()");
        Fragment newFragment;

        //AVOID THE IllegalStateException
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setReorderingAllowed(true);
        // Tablet landscape puts home in frameMenu and restores the last detail screen; a phone
        // resets "current_fragment" to home and shows home in the single container.
        if (isTabletLandscape)
        {
            fragmentHome = new FragmentHome();
            fragment = fragmentHome;
            transaction.replace(R.id.frameMenu, fragmentHome, "FRAGMENT_MENU");

            // The detail screen goes into fragmentContainer through its own transaction, separate
            // from the menu transaction.
            updateFragmentScreenTablet();
        }
        else
        {
            preferences.edit().putInt("current_fragment", FRAGMENT_HOME).apply();
            newFragment = new FragmentHome();
            fragment = newFragment;
            transaction.replace(R.id.fragmentContainer, newFragment);
        }

        //AVOID THE IllegalStateException
        transaction.commitAllowingStateLoss();
        // Runs after updateFragmentScreenTablet has read "current_fragment", because this call
        // resets that key to FRAGMENT_HOME.
        setToolbarTitle(R.string.app_name, true);
    }

    //UPDATE LAST FRAGMENT WHEN THE TABLET CHANGE ORIENTATION
    private void updateFragmentScreenTablet()
    {
        Log.i(TAG, "updateLastFragment()");

        Fragment lastFragment;
        // A missing key gives -1, which falls to default; the null fragment then leaves the detail
        // container untouched, as home does.
        switch (preferences.getInt("current_fragment", -1))
        {
            case FRAGMENT_HOME:
                return;
            case FRAGMENT_ADD_INCOME:
                // "+" selects income entry and "-" selects expense entry, matching the two ADD
                // constants.
                lastFragment = new FragmentAddRecords("+");
                break;
            case FRAGMENT_ADD_EXPENSES:
                lastFragment = new FragmentAddRecords("-");
                break;
            case FRAGMENT_LIST:
                lastFragment = new FragmentListRecords();
                break;
            case FRAGMENT_REPORTS:
                lastFragment = new FragmentReports();
                break;
            case FRAGMENT_PROJECTS:
                lastFragment = new FragmentProjects();
                break;
            case FRAGMENT_SETTINGS:
                lastFragment = new FragmentSettings();
                break;
            default:
                lastFragment = null;
                break;
        }
        if (lastFragment != null)
        {
            //AVOID THE IllegalStateException
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setReorderingAllowed(true);
            transaction.replace(R.id.fragmentContainer, lastFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    private void checkSubscription(boolean hasSubscription)
    {
        Log.i(TAG, "checkSubscription(): " + hasSubscription);
        // A positive billing result syncs at once. Otherwise the local subscription row decides:
        // finish equal to HAS_SUBSCRIPTION syncs, any other value does nothing, and a missing row
        // shows a toast.
        if (hasSubscription)
        {
            showDialogSync();
        }
        else
        {
            EntitySubscription entitySubscription = room.DaoSubscription().getByUser(utilities.getFkUser());
            if (entitySubscription != null)
            {
                int finish = entitySubscription.getFinish();
                if (finish == HAS_SUBSCRIPTION)
                {
                    showDialogSync();
                }
            }
            else
            {
                Toast.makeText(this, "Subscription is finished!", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "Subscription is finished!");
            }
        }
    }

    private void onBillingChecked(boolean hasSubscription)
    {
        Log.i(TAG, "startBilling(): " + hasSubscription);
        checkSubscription(hasSubscription);
    }
}
