/*
 * Binds each EntityMovement to a row_movement row. The category name comes from a search of the
 * categories list by the movement's category key, the date and time are formatted by Functions,
 * and the amount is formatted by Currency and coloured by its sign.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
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
public class AdapterMovements extends AdapterList<EntityMovement> {

    private final List<EntityCategory> categories;
    private final Functions functions;
    private final Currency currency;

    public AdapterMovements(Context context, List<EntityMovement> list, int type, List<EntityCategory> categories) {
        super(context, list, R.layout.row_movement);
        this.categories = categories;
        // Both helpers are built once per adapter and reused for every row it binds.
        functions = new Functions(context);
        currency = new Currency(context);
    }

    /**
     * The live list: changes to it show after notifyDataSetChanged().
     */
    public List<EntityMovement> getList() {
        return list;
    }

    /**
     * Scans the whole list for each row and returns null when no category has that key, which bind
     * shows as an empty category name.
     */
    public EntityCategory getCategory(int pk) {
        for (EntityCategory category : categories) {
            if (category.getPkCategory() == pk) return category;
        }
        return null;
    }

    @Override
    protected void bind(View view, EntityMovement movement) {
        EntityCategory category = getCategory(movement.getFkCategory());
        TextView textAmount = view.findViewById(R.id.textAmount);
        ((TextView) view.findViewById(R.id.textCategory)).setText(category != null ? category.getCategoryName() : "");
        ((TextView) view.findViewById(R.id.textDetail)).setText(movement.getDetail());
        ((TextView) view.findViewById(R.id.textDate)).setText(functions.getDateToDisplay(movement.getDate()));
        ((TextView) view.findViewById(R.id.textTime)).setText(functions.getTimeToDisplay(movement.getHour()));
        textAmount.setText(currency.format(movement.getAmount()));
        // Only "-" draws red; "+" or any other sign draws green.
        textAmount.setTextColor(context.getColor(movement.getSign().equals("-")
                ? R.color.red_400 : android.R.color.holo_green_dark));
    }
}
