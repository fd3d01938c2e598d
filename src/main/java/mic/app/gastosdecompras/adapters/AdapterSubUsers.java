/*
 * Binds each ModelSubuser's text to the email view of a row_subuser row.
 */
package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelSubuser;

/**
 * Sub user rows: the email, with a suffix when the sub user is disabled.
 */
public class AdapterSubUsers extends AdapterList<ModelSubuser> {

    public AdapterSubUsers(Context context, List<ModelSubuser> list) {
        super(context, list, R.layout.row_subuser);
    }

    @Override
    protected void bind(View view, ModelSubuser item) {
        // For a deleted sub user the row shows the text, a space, then the subuser_disabled
        // string; otherwise the text is shown as is.
        String text = item.getDeleted() ? item.getText() + " " + context.getString(R.string.subuser_disabled) : item.getText();
        ((TextView) view.findViewById(R.id.textEmail)).setText(text);
    }
}
