package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelImageText;

/**
 * Menu rows: an icon and a text.
 */
public class AdapterImageText extends BaseAdapter {

    private final Context context;
    private final List<ModelImageText> list;

    public AdapterImageText(Context context, List<ModelImageText> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ModelImageText getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_image_text, parent, false);
        ModelImageText item = list.get(position);
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(item.getImage());
        ((TextView) view.findViewById(R.id.textRow)).setText(item.getText());
        return view;
    }
}
