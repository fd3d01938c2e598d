/*
 * Reads the session user's currency and the display preference once, when the object is built, and
 * then turns each amount into text in format. The constructor finds the user through the session's
 * fk_user and then finds that user's currency row. format builds a DecimalFormat pattern from the
 * preference's decimal places. It then places the symbol and the ISO code around the number as the
 * preference says.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCurrency;
import mic.app.gastosdecompras.database.entity.EntityPreference;
import mic.app.gastosdecompras.database.entity.EntityUser;

/**
 * Formats amounts with the user's currency and preference: symbol side (0 before, 1 after),
 * symbol and ISO code shown or not, decimal format (0 "1,234.56", 1 "1.234,56") and places.
 */
public class Currency {

    private final String symbol;
    private final String isoCode;
    private final EntityPreference preference;

    public Currency(Context context) {
        Functions functions = new Functions(context);
        preference = functions.getPreference();
        Room room = Room.Companion.database(context);
        EntityUser user = room.DaoUser().get(new Utilities(context).getFkUser());
        // With no user row, the currency with key 68 is looked up. With no currency row, the
        // symbol falls back to "$" and the ISO code to "".
        EntityCurrency currency = room.DaoCurrency().get(user != null ? user.getFkCurrency() : 68);
        symbol = currency != null ? currency.getSymbol() : "$";
        isoCode = currency != null ? currency.getIsoCode() : "";
    }

    public String format(double amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        if (preference.getDecimalFormat() == 1) {
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator('.');
        }
        StringBuilder pattern = new StringBuilder("#,##0");
        // Decimal places 2 give "#,##0.00"; 0 gives "#,##0" with no decimal separator at all.
        for (int i = 0; i < preference.getDecimalNumber(); i++) {
            pattern.append(i == 0 ? ".0" : "0");
        }
        DecimalFormat format = new DecimalFormat(pattern.toString(), symbols);
        // Half up, as Functions.roundDouble rounds the amounts typed
        format.setRoundingMode(RoundingMode.HALF_UP);
        String number = format.format(amount);
        String shownSymbol = preference.getShowSymbol() == 1 ? symbol : "";
        // The symbol is stuck to the number when it goes before and spaced when it goes after.
        // With format 1, 2 places and side 1, 1234.5 gives "1.234,50 $". trim drops the trailing
        // space when the symbol is hidden.
        String text = preference.getSymbolSide() == 0 ? shownSymbol + number : number + " " + shownSymbol;
        return preference.getShowIsoCode() == 1 ? text.trim() + " " + isoCode : text.trim();
    }
}
