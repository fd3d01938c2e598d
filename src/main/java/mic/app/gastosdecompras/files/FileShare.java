/*
 * Builds an .xls workbook with the jxl library from either a list of movements or a report, then
 * offers it through the system share sheet. Both public methods only collect cells, each a Label
 * for text or a Number for numbers, placed by column and row. They pass the cells to
 * writeAndShare, which puts them on one sheet in a file in the documents folder. Only when that
 * write succeeds does it build a share Intent with a FileProvider URI and start a chooser.
 */
package mic.app.gastosdecompras.files;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.models.ModelExport;

/**
 * Writes records or a report to an .xls file in the documents folder and offers to share it.
 */
public class FileShare {

    private static final String TAG = "FILE_SHARE";
    private final Context context;

    public FileShare(Context context) {
        this.context = context;
    }

    /**
     * One row per movement under a header row: date, time, category, detail, sign and amount.
     */
    public void setFileExcelFromList(List<EntityMovement> list) {
        Log.i(TAG, "setFileExcelFromList()");
        // The database is used only to turn each movement's fk_category into its category name.
        Room room = Room.Companion.database(context);
        List<WritableCell> cells = new ArrayList<>();
        String[] columns = context.getResources().getStringArray(R.array.export_columns_list);
        // Row 0 gets one header cell per entry in the string array, so the array's order has to
        // follow data columns 0 to 5 below.
        for (int c = 0; c < columns.length; c++) {
            cells.add(new Label(c, 0, columns[c]));
        }
        for (int i = 0; i < list.size(); i++) {
            EntityMovement movement = list.get(i);
            // Data starts on row 1 under the header: the third movement, i = 2, lands on row 3.
            int row = i + 1;
            cells.add(new Label(0, row, movement.getDate()));
            cells.add(new Label(1, row, movement.getHour()));
            // This runs one category query per movement, so a list of 500 movements makes 500
            // lookups.
            cells.add(new Label(2, row, room.DaoCategory().get(movement.getFkCategory()).getCategoryName()));
            cells.add(new Label(3, row, movement.getDetail()));
            cells.add(new Label(4, row, movement.getSign()));
            // The amount goes in as a Number cell so the sheet treats it as numeric. The sign sits
            // in its own text column, not in the value.
            cells.add(new Number(5, row, movement.getAmount()));
        }
        writeAndShare("records.xls", context.getString(R.string.app_name), cells);
    }

    /**
     * The title on the first row, then one row per export: number, category and amount. rows holds
     * the same data formatted as text and is not written.
     */
    public void setFileExcelFromReport(String title, List<String[]> rows, List<ModelExport> exports) {
        Log.i(TAG, "setFileExcelFromReport()");
        List<WritableCell> cells = new ArrayList<>();
        // The title takes column 0 of row 0 and also names the sheet in writeAndShare. Exports
        // then fill rows 1 and up.
        cells.add(new Label(0, 0, title));
        for (int i = 0; i < exports.size(); i++) {
            ModelExport export = exports.get(i);
            int row = i + 1;
            cells.add(new Number(0, row, export.getNumber()));
            cells.add(new Label(1, row, export.getCategory()));
            cells.add(new Number(2, row, export.getAmount()));
        }
        writeAndShare("report.xls", title, cells);
    }

    /**
     * The file name is fixed per kind of export, so each export replaces the previous file of the
     * same name.
     */
    private void writeAndShare(String fileName, String sheetTitle, List<WritableCell> cells) {
        Log.i(TAG, "writeAndShare()");
        File file = new File(new FileManager(context).getFolderDocuments(), fileName);
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet(sheetTitle, 0);
            for (WritableCell cell : cells) {
                sheet.addCell(cell);
            }
            // write must come before close. An exception from creating, filling, writing or
            // closing is logged and ends the method, so nothing is shared.
            workbook.write();
            workbook.close();
        } catch (IOException | WriteException e) {
            Log.e(TAG, "writeAndShare(): " + e.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.ms-excel");
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file));
        // Lets the app picked in the chooser read the content URI handed to it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_file));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. An Activity context starts it in its own task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
