package mic.app.gastosdecompras.dialogs.time;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * Holds the time picker shown by TimePickerDialog.
 */
public class RadialPickerLayout extends FrameLayout {

    private final TimePicker timePicker;

    public RadialPickerLayout(Context context) {
        super(context);
        timePicker = new TimePicker(context);
        addView(timePicker);
    }

    /**
     * hourOfDay goes from 0 to 23.
     */
    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        timePicker.setIs24HourView(is24HourMode);
        timePicker.setHour(hourOfDay);
        timePicker.setMinute(minute);
    }

    /**
     * The picked hour of day, 0 to 23.
     */
    public int getHours() {
        return timePicker.getHour();
    }

    public int getMinutes() {
        return timePicker.getMinute();
    }
}
