/*
 * Drives the home screen: it shows the selected project's name and current balance, and opens each
 * of the other main screens. Each menu entry records its screen number under current_fragment in
 * shared preferences. It then swaps the fragment in the activity's container through
 * replaceFragment, which also asks the activity to set the toolbar title. The balance is
 * recomputed from the database when the view is created and whenever updateBalance is called. All
 * of this uses the context saved in onAttach.
 */
package mic.app.gastosdecompras.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.activities.ActivityMain;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

public class FragmentHome extends Fragment {

    private static final String TAG = "FRAGMENT_HOME";

    /**
     * Set in onAttach, which runs before onViewCreated, so it is ready for the click handlers and
     * updateBalance.
     */
    private Context context;
    private TextView textProjectName;
    private TextView textBalance;

    public interface OnUpdateTitleListener {
        void setToolbar(int titleResId, boolean isHome);
    }

    public FragmentHome() {
        super(R.layout.fragment_home);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated()");
        textProjectName = view.findViewById(R.id.textProjectName);
        textBalance = view.findViewById(R.id.textBalance);
        // One FragmentAddRecords class serves both income and expense entries; only the "+" or "-"
        // argument, the screen number and the title differ.
        view.findViewById(R.id.textAddIncome).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_ADD_INCOME, new FragmentAddRecords("+"), R.string.home_add_income));
        view.findViewById(R.id.textAddExpense).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_ADD_EXPENSES, new FragmentAddRecords("-"), R.string.home_add_expense));
        view.findViewById(R.id.textRecords).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_LIST, new FragmentListRecords(), R.string.home_records));
        view.findViewById(R.id.textReports).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_REPORTS, new FragmentReports(), R.string.title_reports));
        view.findViewById(R.id.textProjects).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_PROJECTS, new FragmentProjects(), R.string.home_projects));
        view.findViewById(R.id.textSettings).setOnClickListener(v ->
                open(ActivityMain.FRAGMENT_SETTINGS, new FragmentSettings(), R.string.home_settings));
        // updateBalance writes to the two text views found above, so it runs only after they are
        // set.
        updateBalance();
    }

    /**
     * Starts from the selected project's initial balance and applies every movement of that
     * project. For example, an initial balance of 100 with movements +50 and -30 gives 100 + 50 -
     * 30 = 120.
     */
    public void updateBalance() {
        Log.i(TAG, "updateBalance()");
        Room room = Room.Companion.database(context);
        int pkProject = new DatabaseRepeatProcess(context).getSelectedProjectPk();
        EntityProject project = room.DaoProject().get(pkProject);
        double balance = project.getInitialBalance();
        for (EntityMovement movement : room.DaoMovement().getList(pkProject)) {
            // Only an exact "+" adds; "-", an empty sign or null all subtract.
            balance += "+".equals(movement.getSign()) ? movement.getAmount() : -movement.getAmount();
        }
        textProjectName.setText(project.getProjectName());
        textBalance.setText(new Currency(context).format(balance));
    }

    private void open(int number, Fragment fragment, int titleResId) {
        Log.i(TAG, "open(): " + number);
        // Saves which screen is open before switching. Screens opened directly through
        // replaceFragment, as FragmentSettings does, leave this value unchanged.
        new Functions(context).getSharedPreferences().edit().putInt("current_fragment", number).apply();
        replaceFragment(this, fragment, titleResId);
    }

    /**
     * Shows the fragment in the activity's fragmentContainer and sets its title; FragmentSettings
     * opens its screens through here too.
     */
    static void replaceFragment(Fragment host, Fragment fragment, int titleResId) {
        // The host activity must implement OnUpdateTitleListener, or the cast after the commit
        // throws ClassCastException. isHome is false for every screen opened this way.
        FragmentTransaction transaction = host.requireActivity().getSupportFragmentManager().beginTransaction();
        // Allows the fragment manager to reorder and optimize the operations of this transaction.
        transaction.setReorderingAllowed(true);
        // Custom animations apply only to operations added after this call, so it has to come
        // before replace.
        transaction.setCustomAnimations(R.anim.left_in, R.anim.left_out);
        transaction.replace(R.id.fragmentContainer, fragment);
        // Commits even after the activity saved its state, so a late click does not throw; such a
        // change can be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
        ((OnUpdateTitleListener) host.requireActivity()).setToolbar(titleResId, false);
    }
}
