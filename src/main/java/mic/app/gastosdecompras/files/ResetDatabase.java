/*
 * Deletes every row the user DAO holds, behind a progress dialog. Construction already shows the
 * dialog and makes it non-cancelable, and only the finish step dismisses it, so
 * executeOnBackground must follow. The delete runs on a single-thread executor. Completion is
 * posted back to the main looper, which dismisses the dialog, shows a toast and builds a
 * SetUserPreference whose callback ignores its result.
 */
package mic.app.gastosdecompras.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.utils.Functions;
import mic.app.gastosdecompras.utils.SetUserPreference;

public class ResetDatabase {

    private final Context context;
    private final ProgressDialog dlg;
    private final Functions functions;
    private final Room room;



    public ResetDatabase(Context context) {
        this.context = context;
        this.functions = new Functions(context);
        this.room = Room.Companion.database(context);
        this.dlg = ProgressDialog.show(context,
                functions.getstr(R.string.dialog_progress),
                functions.getstr(R.string.message_progress_05));
        dlg.setCancelable(false);
    }


    public void executeOnBackground(){
        // Each call makes its own executor; the delete runs off the main thread, and the executor's
        // thread ends once it has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The method reference keeps this instance alive until the background work and the posted
        // finish step have run.
        executor.execute(this::doResetInBackground);
        executor.shutdown();
    }


    private void reset(){
        // Only the user table is cleared through this DAO.
        room.DaoUser().deleteAll();
    }

    private void doResetInBackground() {
        reset();
        // The dialog and toast must be touched from the main thread, so the finish step is posted
        // to the main looper rather than run here.
        new Handler(Looper.getMainLooper()).post(this::doFinishReset);
    }

    private void doFinishReset() {
        dlg.dismiss();
        functions.toast(R.string.message_toast_04);
        // SetUserPreference starts once the reset is done; handleResetResult discards whatever it
        // reports.
        new SetUserPreference(context, ResetDatabase::handleResetResult);
    }


    private static void handleResetResult(Boolean result) {

    }
}
