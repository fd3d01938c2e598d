/*
 * Shared helpers built on a Context. They read the session's preference row from Room, parse and
 * build the fixed-width date and time strings by character position, round numbers, and answer
 * questions about the screen and the session. The display methods call getPreference on every use,
 * so each call does a Room lookup and follows the current preference. The date and time parsers
 * assume two-digit fields. Text that is too short makes substring throw, and fields that are not
 * numbers read as 0 through strToInt.
 */
package mic.app.gastosdecompras.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.database.entity.EntitySubscription;

/**
 * The app's shared helpers. Dates are stored as "yyyy/MM/dd" and times as "09:15 am" (12-hour
 * preference) or "14:30 hrs" (24-hour preference).
 */
public class Functions {

    private static final String TAG = "FUNCTIONS";
    /**
     * Preference time format 0 means the 24-hour clock; any other value gives the 12-hour clock.
     */
    private static final int TIME_FORMAT_24 = 0;
    private final Context context;

    public Functions(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        // The private preference file is named after the package; Utilities keeps the session keys
        // in it.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getstr(int resId) {
        return context.getString(resId);
    }

    public void toast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** The preference of the user in session, else the default one. */
    EntityPreference getPreference() {
        Room room = Room.Companion.database(context);
        ValidationGetPk validationGetPk = new ValidationGetPk(context);
        // An owner's row is looked up by user pk and a sub user's row by sub user pk. With no row,
        // a fresh EntityPreference gives its defaults.
        EntityPreference preference = validationGetPk.getOwner() == 1 ? room.DaoPreference().getByUser(validationGetPk.getPk())
                : room.DaoPreference().getBySubUser(validationGetPk.getPk());
        return preference != null ? preference : new EntityPreference();
    }

    // ---- Dates "yyyy/MM/dd"

    public String getDate() {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
    }

    public int getDayInteger(String date) {
        // The characters at 8-9 are the day, at 5-6 the month and at 0-3 the year.
        return strToInt(date.substring(8, 10));
    }

    public int getMonthInteger(String date) {
        return strToInt(date.substring(5, 7));
    }

    public int getYearInteger(String date) {
        return strToInt(date.substring(0, 4));
    }

    public int getWeekNumber(String date) {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, hence the minus 1. WEEK_OF_YEAR follows the default
        // locale's first day of the week, so the same date can give different weeks on different
        // devices.
        calendar.set(getYearInteger(date), getMonthInteger(date) - 1, getDayInteger(date));
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /** The fortnight of the year, 1 to 24: days 1 to 15 are the first of their month. */
    public int getBiWeekInteger(String date) {
        // Month 3, day 16 gives (3 - 1) * 2 + 2 = 6.
        return (getMonthInteger(date) - 1) * 2 + (getDayInteger(date) <= 15 ? 1 : 2);
    }

    public String doubleDigit(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    public String getDateToDisplay(String date) {
        if (date == null || date.length() < 10) {
            return date;
        }
        String day = date.substring(8, 10);
        String month = date.substring(5, 7);
        String year = date.substring(0, 4);
        // Format 0 keeps the stored "yyyy/MM/dd", 2 puts the month first, and any other value puts
        // the day first.
        switch (getPreference().getDateFormat()) {
            case 0:
                return date;
            case 2:
                return month + "/" + day + "/" + year;
            default:
                return day + "/" + month + "/" + year;
        }
    }

    /** A key that sorts by date and time: "yyyyMMddHHmm". */
    public String getDateIdx(String date, String time) {
        // With time "02:05 pm", the date's eight digits are followed by "1405", so a plain string
        // sort orders movements by time of day as well.
        return date.replace("/", "") + doubleDigit(getHourOfDay(time)) + doubleDigit(getMinutes(time));
    }

    /** Works out the movement's sort key and date parts again from its date and time. */
    public void setDateParts(EntityMovement movement) {
        String date = movement.getDate();
        movement.setDateIdx(getDateIdx(date, movement.getHour()));
        movement.setDay(getDayInteger(date));
        movement.setWeek(getWeekNumber(date));
        movement.setFortnight(getBiWeekInteger(date));
        movement.setMonth(getMonthInteger(date));
        movement.setYear(getYearInteger(date));
    }

    // ---- Times "09:15 am" or "14:30 hrs"

    /** hour is 0-11 with amPm 1 for pm, or already 0-23 with the matching amPm. */
    public String getTime(int hour, int minute, int amPm) {
        // hour % 12 lets either form work. Hour 2 with amPm 1 and hour 14 with amPm 1 both give
        // 14, and hour 0 with amPm 0 gives 0.
        int hourOfDay = hour % 12 + (amPm != 0 ? 12 : 0);
        if (is24HoursMode()) {
            return doubleDigit(hourOfDay) + ":" + doubleDigit(minute) + " hrs";
        }
        // Hour of day 0 shows as "12 am" and hour 12 as "12 pm".
        int hour12 = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
        return doubleDigit(hour12) + ":" + doubleDigit(minute) + (hourOfDay < 12 ? " am" : " pm");
    }

    public int getAmPm(int hourOfDay) {
        return hourOfDay >= 12 ? 1 : 0;
    }

    public int getHours(String time) {
        // The hour must fill characters 0-1 and the minutes characters 3-4; lengthTime7 pads a
        // one-digit hour first.
        return strToInt(time.substring(0, 2));
    }

    public int getMinutes(String time) {
        return strToInt(time.substring(3, 5));
    }

    /**
     * "12:30 am" gives 0 and "12:30 pm" gives 12. A "hrs" time keeps its hour as written, so
     * "14:30 hrs" gives 14.
     */
    private int getHourOfDay(String time) {
        int hours = getHours(time);
        if (time.endsWith("pm")) {
            return hours % 12 + 12;
        }
        return time.endsWith("am") ? hours % 12 : hours;
    }

    /** Pads a one-digit hour, e.g. "9:15 am" becomes "09:15 am". */
    public String lengthTime7(String time) {
        return time.length() == 7 ? "0" + time : time;
    }

    public boolean is24HoursMode() {
        return getPreference().getTimeFormat() == TIME_FORMAT_24;
    }

    public String getTimeToDisplay(String time) {
        if (time == null || time.length() < 5) {
            return time;
        }
        int hourOfDay = getHourOfDay(time);
        // Turns a stored time into the current format: under the 24-hour preference, "02:05 pm"
        // becomes "14:05 hrs".
        return getTime(hourOfDay, getMinutes(time), getAmPm(hourOfDay));
    }

    // ---- Numbers

    public double strToDouble(String text) {
        try {
            // A null, blank or non-numeric text gives 0 instead of throwing.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public int strToInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /** The amount typed, rounded to two decimals; text that is no number gives "0". */
    public String roundString(String text) {
        return roundDouble(strToDouble(text));
    }

    public String roundDouble(double number) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds half
        // up to "2.68". toPlainString never uses an exponent and keeps two places, so 0 gives
        // "0.00".
        return BigDecimal.valueOf(number).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public String percentDouble(double number) {
        // 12.3 gives "12.30%"; Locale.US keeps the point as the decimal separator.
        return String.format(Locale.US, "%.2f%%", number);
    }

    // ---- Screen and session

    public void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token, so the keyboard is left as it is.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public boolean isTabletLandscape() {
        // True only when the tablet resource flag is set and the device is in landscape at the
        // same time.
        return context.getResources().getBoolean(R.bool.isTablet)
                && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public String getCurrentProject() {
        // The selected project key comes from DatabaseRepeatProcess. A key with no project row
        // gives "".
        int pk = new DatabaseRepeatProcess(context).getSelectedProjectPk();
        EntityProject project = Room.Companion.database(context).DaoProject().get(pk);
        return project != null ? project.getProjectName() : "";
    }

    private EntitySubscription getSubscription() {
        // Both checks below read the subscription by the session's fk_subscription, and a missing
        // row makes both false.
        return Room.Companion.database(context).DaoSubscription().get(new Utilities(context).getFkSubscription());
    }

    /** The session's subscription is of a paid plan type. */
    public boolean hasPlan() {
        EntitySubscription subscription = getSubscription();
        return subscription != null && subscription.getType() > 0;
    }

    /** The session's subscription still runs. */
    public boolean isSubscriptionPaid() {
        EntitySubscription subscription = getSubscription();
        return subscription != null && subscription.getFinish() == 0;
    }
}
