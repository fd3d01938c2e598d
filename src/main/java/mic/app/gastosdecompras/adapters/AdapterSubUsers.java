package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelSubuser;

/**
 * Sub user rows: the email, with a suffix when the sub user is disabled.
 */
public class AdapterSubUsers extends BaseAdapter {

    private final Context context;
    private final List<ModelSubuser> list;

    public AdapterSubUsers(Context context, List<ModelSubuser> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelSubuser getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_subuser, parent, false);
        ModelSubuser item = list.get(position);
        String text = item.getDeleted() ? item.getText() + " " + context.getString(R.string.subuser_disabled) : item.getText();
        ((TextView) view.findViewById(R.id.textEmail)).setText(text);
        return view;
    }
}
