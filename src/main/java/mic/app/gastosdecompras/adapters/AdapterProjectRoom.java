/*
 * Binds each EntityProject to a row_project row: its name, its initial balance formatted by
 * Currency, and a mark shown only when selected equals 1.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.utils.Currency;

/**
 * Project rows: name and initial balance; the selected project shows a mark.
 */
public class AdapterProjectRoom extends AdapterList<EntityProject> {

    private final Currency currency;

    public AdapterProjectRoom(Context context, List<EntityProject> list) {
        super(context, list, R.layout.row_project);
        currency = new Currency(context);
    }

    @Override
    protected void bind(View view, EntityProject project) {
        ((TextView) view.findViewById(R.id.textName)).setText(project.getProjectName());
        ((TextView) view.findViewById(R.id.textBalance)).setText(currency.format(project.getInitialBalance()));
        // INVISIBLE rather than GONE keeps the mark's space, so the row keeps the same layout
        // whether or not it is selected.
        view.findViewById(R.id.imageSelected).setVisibility(project.getSelected() == 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
