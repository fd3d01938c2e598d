/*
 * Robolectric tests that tie the clock and money formats of Functions and Currency to the stored
 * preference row. Each test launches the app for a Context and checks the default output. It then
 * rewrites preference row 0 through edit and checks again. The clock test keeps one Functions
 * instance across the edit, so its later checks require the 24-hour setting to be read at call
 * time.
 */
package mic.app.gastosdecompras;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

/** The rules of utils.Functions (times, date keys) and utils.Currency that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndMoneyRulesTest {

    @Test
    public void timesFollowThePreferredClock() {
        Context context = AppDriver.launch().get();
        Functions functions = new Functions(context);

        // 12-hour preference (the default): hour from Calendar.HOUR with AM_PM, or an hour of day
        assertEquals("03:30 pm", functions.getTime(3, 30, Calendar.PM));
        // With Calendar.HOUR an hour of 0 stands for twelve, so 0:05 AM prints 12:05 am and 0:00
        // PM prints noon.
        assertEquals("12:05 am", functions.getTime(0, 5, Calendar.AM));
        assertEquals("12:00 pm", functions.getTime(0, 0, Calendar.PM));
        // getAmPm turns an hour of day into the AM_PM value, so 12 and 23 still print 12:00 pm and
        // 11:59 pm.
        assertEquals("12:00 pm", functions.getTime(12, 0, functions.getAmPm(12)));
        assertEquals("11:59 pm", functions.getTime(23, 59, functions.getAmPm(23)));
        // A stored 24-hour string is shown on the 12-hour clock: 14 becomes 02 pm and 00 becomes
        // 12 am.
        assertEquals("02:30 pm", functions.getTimeToDisplay("14:30 hrs"));
        assertEquals("12:10 am", functions.getTimeToDisplay("00:10 hrs"));
        assertEquals("09:15 am", functions.lengthTime7("9:15 am"));
        assertEquals("09:15 am", functions.lengthTime7("09:15 am"));

        // Time format 0 selects the 24-hour clock with an hrs suffix; 12 am maps to 00 and 12 pm
        // stays 12.
        edit(context, p -> p.setTimeFormat(0));
        assertEquals("15:30 hrs", functions.getTime(3, 30, Calendar.PM));
        assertEquals("00:05 hrs", functions.getTime(0, 5, functions.getAmPm(0)));
        assertEquals("21:15 hrs", functions.getTimeToDisplay("09:15 pm"));
        assertEquals("00:10 hrs", functions.getTimeToDisplay("12:10 am"));
        assertEquals("12:40 hrs", functions.getTimeToDisplay("12:40 pm"));

        // date_idx sorts by date, then by the time of day whatever its clock
        assertEquals("202403052115", functions.getDateIdx("2024/03/05", "09:15 pm"));
        // The inputs mix both clocks, so noon must sort before 14:00 hrs only if every time
        // becomes 24-hour digits.
        List<String> sorted = Arrays.asList(
                functions.getDateIdx("2024/03/06", "12:30 am"),
                functions.getDateIdx("2024/03/05", "14:00 hrs"),
                functions.getDateIdx("2024/03/05", "09:15 am"),
                functions.getDateIdx("2024/02/28", "11:59 pm"),
                functions.getDateIdx("2024/03/05", "12:00 pm")).stream()
                .sorted(Comparator.naturalOrder()).collect(Collectors.toList());
        assertEquals(Arrays.asList("202402282359", "202403050915", "202403051200", "202403051400", "202403060030"), sorted);
    }

    @Test
    public void currencyFormatFollowsThePreference() {
        Context context = AppDriver.launch().get();
        // By default the symbol comes first, with comma thousands and two dot decimals, so .891
        // rounds to .89.
        assertEquals("$1,234,567.89", new Currency(context).format(1234567.891));
        edit(context, p -> {
            p.setSymbolSide(1);
            p.setDecimalFormat(1);
            p.setShowIsoCode(1);
        });
        assertEquals("1.234.567,89 $ USD", new Currency(context).format(1234567.891));
        // With no decimal places, 1234.9 rounds up to 1.235 rather than cutting to 1.234.
        edit(context, p -> p.setDecimalNumber(0));
        assertEquals("1.235 $ USD", new Currency(context).format(1234.9));
        edit(context, p -> {
            p.setDecimalNumber(3);
            p.setShowSymbol(0);
            p.setSymbolSide(0);
        });
        // Three places pad 7.5 to 7,500, and the comma stays the decimal mark; with the symbol
        // hidden only USD follows.
        assertEquals("7,500 USD", new Currency(context).format(7.5));
    }

    /**
     * Loads preference row 0, applies the caller's change and writes it back, so the change lasts
     * for the rest of the test.
     */
    private static void edit(Context context, Consumer<EntityPreference> change) {
        EntityPreference preference = Room.Companion.database(context).DaoPreference().getPk(0);
        change.accept(preference);
        Room.Companion.database(context).DaoPreference().update(preference);
    }
}
