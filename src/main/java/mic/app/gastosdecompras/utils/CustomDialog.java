/*
 * Builds and shows the app's dialogs over one Context: plain layout dialogs, a date picker,
 * category creation and picking, and delete confirmation. Each dialog hands its result to the
 * caller through OnDateSelected, OnCategorySelected or Services.OnFinished. Creating a category
 * checks the name against Room before inserting it. A confirmed movement delete goes through Room
 * or the server, depending on the subscription. The row then plays an animation, and the listener
 * is called only after a delay taken from resources.
 */
package mic.app.gastosdecompras.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.adapters.AdapterText;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.json.Services;
import mic.app.gastosdecompras.server.apiV2.ServerDatabase;

/**
 * Dialogs shared by the screens. Every build method shows the dialog before returning it.
 */
public class CustomDialog {

    private static final String TAG = "CUSTOM_DIALOG";
    private final Context context;

    public interface OnDateSelected {
        void onDate(String date);
    }

    public interface OnCategorySelected {
        void onCategory(int pk);
    }

    public CustomDialog(Context context) {
        this.context = context;
    }

    public Dialog buildDialog(int layout) {
        Log.i(TAG, "buildDialog()");
        Dialog dialog = new Dialog(context);
        // Android requires the window feature to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.show();
        // The window takes the screen's width, so titles and messages are not cut
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Gives the same dialog as buildDialog; list screens call this name.
     */
    public Dialog buildDialogList(int layout) {
        return buildDialog(layout);
    }

    /**
     * Shows the title on the first line and the message on the second; an empty message hides it.
     */
    public void createDialog(int titleRes, String message, int layout) {
        Log.i(TAG, "createDialog()");
        Dialog dialog = buildDialog(layout);
        ((TextView) dialog.findViewById(R.id.textLine1)).setText(titleRes);
        // The layout must contain textLine1, textLine2 and buttonOk, or findViewById returns null
        // here and the calls below fail.
        TextView textLine2 = dialog.findViewById(R.id.textLine2);
        if (TextUtils.isEmpty(message)) {
            textLine2.setVisibility(View.GONE);
        } else {
            textLine2.setText(message);
        }
        dialog.findViewById(R.id.buttonOk).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * month goes from 1 to 12. The picked date reaches the listener as "yyyy/MM/dd".
     */
    public void showDialogCalendar(TextView textView, int year, int month, int day, OnDateSelected listener) {
        Log.i(TAG, "showDialogCalendar()");
        Functions functions = new Functions(context);
        new DatePickerDialog(context, (picker, y, m, d) -> {
            // The picker's month is 0-based, so m 2 becomes "03" and d 5 becomes "05". The stored
            // "yyyy/MM/dd" string goes to the listener, and only the TextView gets the text
            // formatted for display.
            String date = y + "/" + functions.doubleDigit(m + 1) + "/" + functions.doubleDigit(d);
            textView.setText(functions.getDateToDisplay(date));
            listener.onDate(date);
        }, year, month - 1, day).show();
    }

    /**
     * Categories have no server request: with a subscription the new one is flagged to go up
     * with the next sync.
     */
    public void showDialogCategoryCreate(String sign) {
        Log.i(TAG, "showDialogCategoryCreate()");
        Dialog dialog = buildDialog(R.layout.dialog_category);
        EditText editCategory = dialog.findViewById(R.id.editCategory);
        dialog.findViewById(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            // The subscription and the name are read on each click, so a session change made while
            // the dialog is open is taken into account.
            int fkSubscription = new Utilities(context).getFkSubscription();
            String name = editCategory.getText().toString().trim();
            if (validateCategory(fkSubscription, name, sign)) {
                EntityCategory category = new EntityCategory(name, sign);
                category.setFkSubscription(fkSubscription);
                category.setLocalUpdate(fkSubscription != 0 ? 1 : 0);
                Room.Companion.database(context).DaoCategory().insert(category);
                showMessageSaved();
                dialog.dismiss();
            }
        });
    }

    /**
     * Checks the name in order: empty, then containing an apostrophe, then already present for the
     * same subscription and sign. The first check that fails shows its own toast and returns
     * false, so the dialog stays open.
     */
    private boolean validateCategory(int fkSubscription, String name, String sign) {
        Functions functions = new Functions(context);
        if (name.isEmpty()) {
            functions.toast(R.string.category_valid_name);
            return false;
        }
        if (name.contains("'")) {
            functions.toast(R.string.message_apostrophe_category);
            return false;
        }
        if (Room.Companion.database(context).DaoCategory().getByName(fkSubscription, name, sign) != null) {
            functions.toast(R.string.category_duplicate);
            return false;
        }
        return true;
    }

    /**
     * Lists the categories of the sign; a pick writes its name in textView and hands over its pk.
     */
    public void dialogListViewCategories(String sign, TextView textView, OnCategorySelected listener) {
        Log.i(TAG, "dialogListViewCategories()");
        int fkSubscription = new Utilities(context).getFkSubscription();
        // categories and names keep the same order, so a list position indexes both of them.
        List<EntityCategory> categories = Room.Companion.database(context).DaoCategory().getBySign(fkSubscription, sign);
        List<String> names = categories.stream().map(EntityCategory::getCategoryName).collect(Collectors.toList());
        Dialog dialog = buildDialogList(R.layout.menu);
        ListView listMenu = dialog.findViewById(R.id.listMenu);
        listMenu.setAdapter(new AdapterText(context, names));
        listMenu.setOnItemClickListener((parent, view, position, id) -> {
            textView.setText(names.get(position));
            // The pk comes from the entity at the same position, not from the name, so two
            // categories with the same name in different lists cannot be confused.
            listener.onCategory(categories.get(position).getPkCategory());
            dialog.dismiss();
        });
    }

    /**
     * Only the "movements" table is deleted from here. Without a subscription the row leaves Room at
     * once; with one the server deletes it, and on failure it is flagged to be deleted by the next
     * sync. Either way the row plays the delete animation and the listener gets true.
     */
    public void showDialogDelete(String table, int pk, View row, Services.OnFinished listener) {
        Log.i(TAG, "showDialogDelete()");
        Dialog dialog = buildDialog(R.layout.dialog_confirm);
        ((TextView) dialog.findViewById(R.id.textBody)).setText(R.string.question_delete_record);
        dialog.findViewById(R.id.buttonClose).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.buttonOk).setOnClickListener(v -> {
            // For any other table the dialog only closes, and the listener is never called.
            if (table.equals("movements")) {
                deleteMovement(pk, row, listener);
            }
            dialog.dismiss();
        });
    }

    private void deleteMovement(int pk, View row, Services.OnFinished listener) {
        Log.i(TAG, "deleteMovement()");
        Room room = Room.Companion.database(context);
        // The row is read before the branch, because the server request and the failure flag both
        // need the entity.
        EntityMovement movement = room.DaoMovement().get(pk);
        if (new Utilities(context).getFkSubscription() == 0) {
            room.DaoMovement().delete(movement);
            startAnimationDelete(row, listener);
        } else {
            // On failure the row is kept with localDeleted 1 instead of being removed. An error
            // dialog then shows the server's message after the generic text. On success this
            // method does not change the Room row.
            new ServerDatabase(context).movement().requestDelete(movement, (success, changed, message) -> {
                if (!success) {
                    movement.setLocalDeleted(1);
                    room.DaoMovement().update(movement);
                    String text = context.getString(R.string.message_server_save_error) + " " + message;
                    createDialog(R.string.server_error, text, R.layout.dialog_attention);
                }
                startAnimationDelete(row, listener);
            });
        }
    }

    /**
     * The animation starts at once. The toast and the listener run on the main looper only after
     * animation_delete_delay, so callers reload their lists after the row has played its
     * animation.
     */
    private void startAnimationDelete(View row, Services.OnFinished listener) {
        row.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showMessageDeleted();
            listener.onFinish(true);
        }, context.getResources().getInteger(R.integer.animation_delete_delay));
    }

    public void showMessageSaved() {
        Toast.makeText(context, R.string.message_saved, Toast.LENGTH_SHORT).show();
    }

    public void showMessageDeleted() {
        Toast.makeText(context, R.string.message_deleted, Toast.LENGTH_SHORT).show();
    }
}
