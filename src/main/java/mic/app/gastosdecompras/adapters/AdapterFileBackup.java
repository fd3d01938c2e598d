package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelFileBackup;

/**
 * Backup rows: name and date. type is accepted for the callers; every row is drawn the same way.
 */
public class AdapterFileBackup extends BaseAdapter {

    private final Context context;
    private final List<ModelFileBackup> list;

    public AdapterFileBackup(Context context, List<ModelFileBackup> list, int type) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelFileBackup getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_file_backup, parent, false);
        ModelFileBackup item = list.get(position);
        ((TextView) view.findViewById(R.id.textName)).setText(item.getName());
        ((TextView) view.findViewById(R.id.textDate)).setText(item.getDate());
        return view;
    }
}
