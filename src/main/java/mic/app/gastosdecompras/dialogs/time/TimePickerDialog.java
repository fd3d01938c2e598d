package mic.app.gastosdecompras.dialogs.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;

/**
 * Asks for a time; OK hands the hour of day (0-23) and the minute to the listener.
 */
public class TimePickerDialog extends DialogFragment {

    private static final String TAG = "TIME_PICKER_DIALOG";
    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second);
    }

    /**
     * In 24-hour mode hour is an hour of day, or one folded below 12 with amPm 1 for pm (14:30 comes
     * as 2 and 1, or as 14); in 12-hour mode it is 1-12 with amPm 1 for pm (12 and 0 is midnight).
     */
    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hour, int minute,
                                               boolean is24HourMode, int amPm) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hourOfDay = is24HourMode ? (amPm != 0 && hour < 12 ? hour + 12 : hour) : hour % 12 + (amPm != 0 ? 12 : 0);
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i(TAG, "onCreateDialog()");
        RadialPickerLayout layout = new RadialPickerLayout(getActivity());
        layout.setTime(hourOfDay, minute, is24HourMode);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        listener.onTimeSet(layout, layout.getHours(), layout.getMinutes(), 0))
                .create();
    }
}
