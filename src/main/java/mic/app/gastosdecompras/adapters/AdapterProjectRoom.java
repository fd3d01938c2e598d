package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.entity.EntityProject;
import mic.app.gastosdecompras.utils.Currency;

/**
 * Project rows: name and initial balance; the selected project shows a mark.
 */
public class AdapterProjectRoom extends BaseAdapter {

    private final Context context;
    private final List<EntityProject> list;
    private final Currency currency;

    public AdapterProjectRoom(Context context, List<EntityProject> list) {
        this.context = context;
        this.list = list;
        currency = new Currency(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public EntityProject getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_project, parent, false);
        EntityProject project = list.get(position);
        ((TextView) view.findViewById(R.id.textName)).setText(project.getProjectName());
        ((TextView) view.findViewById(R.id.textBalance)).setText(currency.format(project.getInitialBalance()));
        view.findViewById(R.id.imageSelected).setVisibility(project.getSelected() == 1 ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
