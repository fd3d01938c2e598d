/*
 * Holds a currency's pk, ISO code, symbol and a selected flag, all final and set in the
 * constructor, each read back through its getter.
 */
package mic.app.gastosdecompras.models;

public class ModelCurrencies {

    private final int pk;
    private final String isoCode;
    private final String symbol;
    private final boolean selected;

    public ModelCurrencies(int pk, String isoCode, String symbol, boolean selected) {
        this.pk = pk;
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.selected = selected;
    }

    public int getPk() {
        return pk;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isSelected() {
        return selected;
    }
}
