/*
 * Shows each string of the list as the text of a row_text row, with inflation and view reuse left
 * to AdapterList.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;

/**
 * One text per row.
 */
public class AdapterText extends AdapterList<String> {

    public AdapterText(Context context, List<String> list) {
        super(context, list, R.layout.row_text);
    }

    @Override
    protected void bind(View view, String item) {
        ((TextView) view.findViewById(R.id.textRow)).setText(item);
    }
}
