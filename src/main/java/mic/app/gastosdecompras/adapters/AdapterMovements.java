package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

/**
 * Lists movements; the category names are looked up in the given categories list.
 * type is accepted for the callers; every row is drawn the same way.
 */
public class AdapterMovements extends BaseAdapter {

    private final Context context;
    private final List<EntityMovement> list;
    private final List<EntityCategory> categories;
    private final Functions functions;
    private final Currency currency;

    public AdapterMovements(Context context, List<EntityMovement> list, int type, List<EntityCategory> categories) {
        this.context = context;
        this.list = list;
        this.categories = categories;
        functions = new Functions(context);
        currency = new Currency(context);
    }

    /**
     * The live list: changes to it show after notifyDataSetChanged().
     */
    public List<EntityMovement> getList() {
        return list;
    }

    public EntityCategory getCategory(int pk) {
        for (EntityCategory category : categories) {
            if (category.getPkCategory() == pk) return category;
        }
        return null;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EntityMovement getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_movement, parent, false);
        EntityMovement movement = list.get(position);
        EntityCategory category = getCategory(movement.getFkCategory());
        TextView textAmount = view.findViewById(R.id.textAmount);
        ((TextView) view.findViewById(R.id.textCategory)).setText(category != null ? category.getCategoryName() : "");
        ((TextView) view.findViewById(R.id.textDetail)).setText(movement.getDetail());
        ((TextView) view.findViewById(R.id.textDate)).setText(functions.getDateToDisplay(movement.getDate()));
        ((TextView) view.findViewById(R.id.textTime)).setText(functions.getTimeToDisplay(movement.getHour()));
        textAmount.setText(currency.format(movement.getAmount()));
        textAmount.setTextColor(context.getColor(movement.getSign().equals("-")
                ? R.color.red_400 : android.R.color.holo_green_dark));
        return view;
    }
}
