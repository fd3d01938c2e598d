package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.utils.Currency;

/**
 * Report rows: category, number of movements and total, with the sign drawn after the total.
 */
public class AdapterReports extends BaseAdapter {

    private final Context context;
    private final List<ModelCategory> list;
    private final Currency currency;

    public AdapterReports(Context context, List<ModelCategory> list) {
        this.context = context;
        this.list = list;
        currency = new Currency(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelCategory getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_report, parent, false);
        ModelCategory item = list.get(position);
        TextView textAmount = view.findViewById(R.id.textAmount);
        ((TextView) view.findViewById(R.id.textCategory)).setText(item.getCategory());
        ((TextView) view.findViewById(R.id.textCounter)).setText(String.valueOf(item.getCounter()));
        textAmount.setText(currency.format(item.getAmount()));
        textAmount.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                item.getSign().equals("+") ? R.drawable.small_income : R.drawable.small_expense, 0);
        return view;
    }
}
