/*
 * Binds each ModelCategory to a row_report row with the category, its counter, and its amount
 * formatted by Currency.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.utils.Currency;

/**
 * Report rows: category, number of movements and total, with the sign drawn after the total.
 */
public class AdapterReports extends AdapterList<ModelCategory> {

    private final Currency currency;

    public AdapterReports(Context context, List<ModelCategory> list) {
        super(context, list, R.layout.row_report);
        currency = new Currency(context);
    }

    @Override
    protected void bind(View view, ModelCategory item) {
        TextView textAmount = view.findViewById(R.id.textAmount);
        ((TextView) view.findViewById(R.id.textCategory)).setText(item.getCategory());
        ((TextView) view.findViewById(R.id.textCounter)).setText(String.valueOf(item.getCounter()));
        textAmount.setText(currency.format(item.getAmount()));
        // The four arguments are the start, top, end and bottom drawables, so the icon sits after
        // the amount; only "+" picks the income icon, and any other sign picks the expense one.
        textAmount.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                item.getSign().equals("+") ? R.drawable.small_income : R.drawable.small_expense, 0);
    }
}
