/*
 * Binds each ModelImageText to a row_image_text row, setting its icon from a drawable resource id
 * and its text; AdapterList inflates and reuses the rows.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelImageText;

/**
 * Menu rows: an icon and a text.
 */
public class AdapterImageText extends AdapterList<ModelImageText> {

    public AdapterImageText(Context context, List<ModelImageText> list) {
        super(context, list, R.layout.row_image_text);
    }

    /**
     * getImage() must return a drawable resource id, since setImageResource takes one.
     */
    @Override
    protected void bind(View view, ModelImageText item) {
        ((ImageView) view.findViewById(R.id.imageRow)).setImageResource(item.getImage());
        ((TextView) view.findViewById(R.id.textRow)).setText(item.getText());
    }
}
