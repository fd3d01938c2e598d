package mic.app.gastosdecompras.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.models.ModelFileBackup;

/**
 * Backup rows: name and date. type is accepted for the callers; every row is drawn the same way.
 */
public class AdapterFileBackup extends AdapterList<ModelFileBackup> {

    public AdapterFileBackup(Context context, List<ModelFileBackup> list, int type) {
        super(context, list, R.layout.row_file_backup);
    }

    @Override
    protected void bind(View view, ModelFileBackup item) {
        ((TextView) view.findViewById(R.id.textName)).setText(item.getName());
        ((TextView) view.findViewById(R.id.textDate)).setText(item.getDate());
    }
}
