/*
 * Base for the list adapters: count, item and id come straight from the held list, and getView
 * reuses the recycled row or inflates the layout, then hands the row to the subclass's bind.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * The adapters' common part: one row layout per item, filled by bind().
 */
public abstract class AdapterList<T> extends BaseAdapter {

    protected final Context context;
    protected final List<T> list;
    private final int layout;

    AdapterList(Context context, List<T> list, int layout) {
        this.context = context;
        this.list = list;
        this.layout = layout;
    }

    /** Shows the item in its row. */
    protected abstract void bind(View view, T item);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // bind runs on recycled rows too, because a reused view still shows the item it last held.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        bind(view, list.get(position));
        return view;
    }
}
