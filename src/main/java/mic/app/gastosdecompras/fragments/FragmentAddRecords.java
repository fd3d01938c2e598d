/*
 * A form for entering one money movement: amount, description, category, date and time, all tagged
 * with the sign given when the form is built. onAttach keeps the context and the balance listener.
 * onCreateView then runs init before binding the views, because the date and time seeding needs
 * the helpers init creates. A save reads and checks the inputs and builds an EntityMovement with
 * the date split into parts. Without a subscription it stores the movement locally; with one it
 * sends it to the server. Success refreshes the balance, plays the save animation and resets the
 * form; a server failure stores the movement locally with a flag and shows an error dialog.
 */
package mic.app.gastosdecompras.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Calendar;

import mic.app.gastosdecompras.OnUpdateBalanceListener;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.dialogs.time.RadialPickerLayout;
import mic.app.gastosdecompras.dialogs.time.TimePickerDialog;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.Utilities;
import mic.app.gastosdecompras.utils.ValidationGetPk;

public class FragmentAddRecords extends Fragment {

    private static final String TAG = "FRAGMENT_ADD_RECORDS";
    /**
     * Milliseconds used both as the rotation length and as the delay before the toast, so the two
     * end together.
     */
    private static final int SAVE_ANIMATION_DELAY = 250;

    /**
     * Set from Calendar.HOUR and AM_PM at start, and replaced by the picker's values in onTimeSet;
     * functions.getTime combines the three into the stored time string.
     */
    private int hour, minute, am_pm;
    /**
     * Mirror the date string and are handed to the calendar dialog so it opens on the current
     * choice.
     */
    private int year, month, day;

    private TextView spinnerCategory, textDate, textTime;
    private EditText editAmount, editDescription;
    private ImageView buttonSave;

    private Context context;
    private Activity activity;

    private OnUpdateBalanceListener listener;
    private Utilities utilities;
    private CustomDialog customDialog;
    private Functions functions;

    private Room room;
    /**
     * sign is passed unchanged to the category dialogs and into every movement; date is the string
     * actually stored.
     */
    private String sign, date;
    /**
     * fkCategory is 0 while no category is chosen, and save refuses that; fk_project is read once
     * in init.
     */
    private int fkCategory, fk_project;

    public FragmentAddRecords(String sign) {
        super(R.layout.fragment_add_records);
        this.sign = sign;
    }

    /**
     * The framework uses this constructor when it recreates the fragment, so sign stays null in
     * that case.
     */
    public FragmentAddRecords() {
        super(R.layout.fragment_add_records);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        new SetAnalytics(context);
    }

    private void init(){
        utilities = new Utilities(context);
        room = Room.Companion.database(context);
        // Read only here, so the project stays the same for the life of this view.
        fk_project = new DatabaseRepeatProcess(context).getSelectedProjectPk();
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
    }

    private void findViewById(View view){
        editAmount = view.findViewById(R.id.editAmount);
        editDescription = view.findViewById(R.id.editDescription);

        textTime = view.findViewById(R.id.textTime);
        textDate = view.findViewById(R.id.textDate);
        spinnerCategory = view.findViewById(R.id.spinnerCategory);
        buttonSave = view.findViewById(R.id.buttonOk);

        // Must run before onClicks, which puts the date string on textDate.
        setDate();
        setTime();

        onClicks(view);
    }

    private void setDate() {
        day = functions.getDayInteger(functions.getDate());
        month = functions.getMonthInteger(functions.getDate());
        year = functions.getYearInteger(functions.getDate());
        // Built from the same day, month and year the calendar dialog later receives, with month
        // and day passed through doubleDigit.
        date = year + "/" + functions.doubleDigit(month) + "/" + functions.doubleDigit(day);
    }

    private void setTime(){
        // Current time as a 12-hour clock hour plus the AM/PM marker.
        final Calendar c = Calendar.getInstance();
        // Calendar.HOUR runs 0 to 11, so at noon hour is 0 and AM_PM holds PM.
        hour = c.get(Calendar.HOUR);
        minute = c.get(Calendar.MINUTE);
        am_pm = c.get(Calendar.AM_PM);

        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour,minute, am_pm)));
    }







    private void onClicks(View view){

        textTime.setOnClickListener(v -> showDialogTime());

        textDate.setText(functions.getDateToDisplay(date));
        // The callback updates the string and the three ints together, so the next opening starts
        // on the day last picked.
        textDate.setOnClickListener(v -> customDialog.showDialogCalendar(textDate, year, month, day, newDate -> {
            Log.i(TAG, "newDate: " + newDate);
            date = newDate;
            day = functions.getDayInteger(newDate);
            month = functions.getMonthInteger(newDate);
            year = functions.getYearInteger(newDate);
        }));

        view.findViewById(R.id.imageAddCategory).setOnClickListener(v ->
                customDialog.showDialogCategoryCreate(sign));


        // The dialog reports the chosen key, which save later requires to be non-zero.
        spinnerCategory.setOnClickListener(v -> customDialog.dialogListViewCategories(sign, spinnerCategory,
                fkCategory -> this.fkCategory = fkCategory));

        buttonSave.setOnClickListener(v -> save());
    }

    private void save() {
        Log.i (TAG, "save()");

        // The amount text is rounded before it is parsed, while the length check in validations
        // counts the raw field.
        String amountText = functions.roundString(editAmount.getText().toString());
        double amount = functions.strToDouble(amountText);

        if (fkCategory == 0){
            Toast.makeText(context, "Category not found", Toast.LENGTH_SHORT).show();
        } else {

            String description = editDescription.getText().toString();

            if (validations(amount, fkCategory, description)) {

                String time = functions.getTime(hour, minute, am_pm);
                insertMovement(amount, sign, description, date, time, fkCategory);
            }
        }
    }

    /**
     * The checks run in order and only the first failure is shown; an amount of 0 with an
     * apostrophe in the description shows only message_attention_01.
     */
    private boolean validations(double amount, int categoryFK, String description) {
        Log.i(TAG, "validations()");

        if (amount == 0) {
            functions.toast(R.string.message_attention_01);
            return false;

        } else if (categoryFK == 0) {
            functions.toast(R.string.message_attention_02);
            return false;

        } else if (description.contains("'")) {
            functions.toast(R.string.message_attention_19);
            return false;

        } else if (description.length() > 200) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_description) + " 200",
                    R.layout.dialog_attention);

            return false;

        } else if (editAmount.length() > 20) {
            customDialog.createDialog(R.string.characters_exceeded, getString(R.string.add_amount) + " 20",
                    R.layout.dialog_attention);

            return false;

        } else {
            return true;
        }
    }

    private void insertMovement(double amount, String sign, String description, String date, String time, int category){
        Log.i(TAG, "insertMovement()");

        // With a subscription the movement is sent to the server,
        // else it is inserted in the local database.
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        int fkUser;
        int pkUser;

        // For an owner, the own pk goes into pkUser and fkUser is 0; otherwise pkUser takes getFk
        // and fkUser takes the own pk.
        if (validationGetPk.getOwner() == 1) {
            pkUser = validationGetPk.getPk();
            fkUser = 0;
        } else {
            pkUser = validationGetPk.getFk();
            fkUser = validationGetPk.getPk();
        }

        // The parts are taken from the date argument, not the fields, so they always match the
        // stored date string.
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        String datetime = functions.getDateIdx(date, time);

        int week = functions.getWeekNumber(date);
        int biweek = functions.getBiWeekInteger(date);

        EntityMovement entity = new EntityMovement(amount, sign, description, datetime, date, time,
                day, week, biweek, month, year,
                fk_project, category, pkUser, fkUser, null);

        insertServer(entity);
    }

    private void insertServer(EntityMovement movement) {

        // No subscription: the local insert finishes before the balance refresh and animation,
        // which assumes listener was set in onAttach.
        if (utilities.getFkSubscription() == 0) {
            room.DaoMovement().insert(movement);
            listener.updateBalance();
            startAnimationSave();

        } else {
            requestMovement(movement);
        }
    }

    private void requestMovement(EntityMovement movement) {

        // The answer may come after the user has left the screen and onDetach has cleared listener,
        // so the host is kept for it here.
        OnUpdateBalanceListener host = listener;
        new ServerDatabase(context).movement().requestInsert(movement, (success, isNetworkAvailable, error) -> {

            if (success) {
                host.updateBalance();
                startAnimationSave();

            } else {
                // The flag marks the locally kept copy of a movement the server did not accept.
                movement.setLocalUpdate(1);
                room.DaoMovement().insert(movement);

                // The form is cleared even on failure, since the movement is now stored locally.
                resetViews();

                String errorMessage = context.getString(R.string.message_server_save_error) + " " + error;
                customDialog.createDialog(R.string.server_error, errorMessage, R.layout.dialog_attention);
            }
        });
    }

    private void showDialogTime(){
        TimePickerDialog dialog = TimePickerDialog.newInstance(
                this::onTimeSet,
                hour, minute,
                functions.is24HoursMode(), am_pm);

        // The picker is shown through the activity's platform fragment manager.
        dialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast means the host must be an Activity.
        activity = (Activity) context;
        this.context = context;

        try {
            // If the host does not implement the interface, the error is only logged and listener
            // stays null.
            listener = (OnUpdateBalanceListener) context;
        } catch (ClassCastException ex) {
            Log.e(TAG, "Can not implement FragmentAddRecords listener");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so a later save does not call a detached host.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_records, container, false);

        init();
        findViewById(view);

        return view;
    }

    private void startAnimationSave() {
        // The toast and the reset come when the rotation ends.
        YoYo.with(Techniques.RotateIn).duration(SAVE_ANIMATION_DELAY).playOn(buttonSave);
        // Posted to the main looper so the follow-up runs on the UI thread after the rotation.
        new Handler(Looper.getMainLooper()).postDelayed(this::handleSaveAnimationEnd, SAVE_ANIMATION_DELAY);

    }

    private void handleSaveAnimationEnd() {
        functions.toast(R.string.message_toast_01);

        // Skips the reset when no context is set, since resetViews reads a string through it.
        if (context != null) {
            resetViews();
        }
    }

    /**
     * Date and time are kept, while amount, description and category are cleared, so the next
     * entry must pick a category again.
     */
    private void resetViews(){
        editAmount.setText("");
        editDescription.setText("");
        spinnerCategory.setText(context.getString(R.string.spinner_category));
        fkCategory = 0;

        editAmount.requestFocus();
    }

    private void onTimeSet(RadialPickerLayout view, int hourOfDay, int minuteOfHour, int second) {
        hour = hourOfDay;
        minute = minuteOfHour;
        // The marker is worked out from the picked hour so that getTime gets a consistent pair.
        am_pm = functions.getAmPm(hourOfDay);
        Log.i(TAG, "time: " + functions.getTime(hour,minute, am_pm));

        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour,minute, am_pm)));
    }

}
