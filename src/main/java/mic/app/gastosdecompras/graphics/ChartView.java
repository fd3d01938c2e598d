/*
 * Draws a donut chart of spending per category for the selected project, with a legend beside it,
 * and lets the user pan, pinch-zoom and swipe to restyle it. The constructor reads movements and
 * categories from the Room database once, groups them into ModelCategory rows, and gives each row
 * a color from a fixed palette. Each onDraw pass stores the canvas in a field and applies zoom and
 * pan in updateScreenMetrics, which also fixes the drawing area. drawTitle and drawChartPie then
 * paint onto that shared canvas, and the canvas state is restored. Touch handling updates the
 * translation and scale fields read by the next draw, and swipes at scale 1 pick new colors or
 * swap the background.
 */
package mic.app.gastosdecompras.graphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.database.DatabaseRepeatProcess;
import mic.app.gastosdecompras.database.Room;
import mic.app.gastosdecompras.database.entity.EntityCategory;
import mic.app.gastosdecompras.database.entity.EntityMovement;
import mic.app.gastosdecompras.google.SetAnalytics;
import mic.app.gastosdecompras.models.ModelCategory;
import mic.app.gastosdecompras.utils.Currency;
import mic.app.gastosdecompras.utils.Functions;

/**
 * The context passed in must be an Activity, because the constructor casts it to read the display
 * metrics.
 */
@SuppressLint("ViewConstructor")
public class ChartView extends View {
    /**
     * Set at the start of every onDraw; the drawing helpers write to this field, so they only work
     * during a draw pass.
     */
    private Canvas canvas;
    /**
     * Swipe thresholds checked on ACTION_UP: more than 100 pixels on either axis and more than 150
     * milliseconds.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_DURATION = 150;
    /**
     * Selectors passed to getElementWider to choose which column to measure.
     */
    private static final int CATEGORY = 0;
    private static final int AMOUNT = 1;
    private final Paint paintText = new Paint();
    private final Paint paintTitle = new Paint();
    private final int textSize;
    private final int viewTop = 0;
    private int textSizeTitle;
    private int colorTitle;
    private int colorText;
    private int background;
    /**
     * Stroke width of the outline drawn between slices, raised for wider screens.
     */
    private int lineChartPie;
    /**
     * Recomputed on every draw from the width of a formatted zero amount.
     */
    private int marginLeft;
    private int marginTop;
    private int marginBottom;
    /**
     * Refreshed from getBottom on every draw; top and bottom below are the vertical limits of the
     * pie derived from it.
     */
    private int viewBottom;
    private int top;
    private int bottom;
    private float textScaleX;
    /**
     * Translation kept from the end of the last gesture, so a new drag continues from where the
     * previous one stopped.
     */
    private float previousTranslateX;
    /**
     * Row count fixed in the constructor; it sizes the color list and bounds every loop over the
     * rows.
     */
    private final int totalElements;
    /**
     * Cycles 0 to 4 on horizontal swipes.
     */
    private int chartColor = 0;
    /**
     * Toggles between 0 and 1 on vertical swipes and selects the color pair in changeBackground.
     */
    private int chartBackground = 0;
    /**
     * Kept between 1 and 5 by ScaleListener; 1 means not zoomed, which also enables swipe
     * detection.
     */
    private float scaleFactor = 1.f;
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;
    private int mode;
    /**
     * Finger position minus the previous translation, so translateX = x - startX equals the old
     * translation plus the finger's movement.
     */
    private float startX = 0, startY = 0;
    private float translateX, translateY;
    private float previousTranslateY;
    private boolean dragged = false;
    /**
     * Start as the display size and are replaced by the real view size in onSizeChanged.
     */
    private int viewWidth, viewHeight;
    private long startTime;
    private float downX, downY;
    private final ScaleGestureDetector gestureDetector;
    private final Functions functions;
    private final Currency currency;
    /**
     * One row per category that has at least one undeleted movement, in the order of the category
     * list.
     */
    private final List<ModelCategory> listModelCategory;
    /**
     * Parallel to listModelCategory: entry i colors the slice and legend box of row i.
     */
    private List<Integer> chartColors;
    private final String titleGraph;
    private final Room room;

    /**
     * Loads data and picks default styling; reportSign selects which category signs are charted.
     */
    public ChartView(Context context, String reportSign) {
        super(context);

        this.textSize = this.getResources().getDimensionPixelSize(R.dimen.text_size_2);
        this.background = Color.WHITE;
        this.colorText = this.getResources().getColor(R.color.grey_900);
        this.colorTitle = this.getResources().getColor(R.color.grey_900);
        this.textSizeTitle = this.getResources().getDimensionPixelSize(R.dimen.text_size_7);
        this.textScaleX = 0.5f;
        this.lineChartPie = 1;
        // Default margins in pixels, partly overridden below by the screen-width buckets.
        this.marginLeft = 70;
        this.marginTop = 70;
        this.marginBottom = 30;

        room = Room.Companion.database(context);
        int projectPk = new DatabaseRepeatProcess(context).getSelectedProjectPk();
        functions = new Functions(context);
        currency = new Currency(context);
        titleGraph = functions.getCurrentProject();

        /* Create list of data */
        listModelCategory = getListReport(projectPk, reportSign);
        // Must be set before getListColors runs, because that method sizes its result from
        // totalElements.
        totalElements = listModelCategory.size();

        /* Create chart colors */
        chartColors = getListColors();

        gestureDetector = new ScaleGestureDetector(context, new ScaleListener());

        new SetAnalytics(context);

        // Screen size is the initial value for viewWidth and viewHeight until the view is laid
        // out.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        this.viewWidth = displayMetrics.widthPixels;
        this.viewHeight = displayMetrics.heightPixels;

        // Buckets by screen width in pixels; for example, a width of 1080 falls in 800–1100,
        // giving text scale 0.8, top margin 130 and slice outline 2. A width of 0 matches no
        // branch and keeps the defaults.
        if (viewWidth > 0 && viewWidth <= 480) {
            this.textScaleX = 0.6f;
            this.marginBottom = 15;
            this.marginTop = 60;
        } else if (viewWidth > 480 && viewWidth <= 800) {
            this.textScaleX = 0.7f;
            this.marginTop = 90;
        } else if (viewWidth > 800 && viewWidth <= 1100) {
            this.textScaleX = 0.8f;
            this.marginTop = 130;
            this.lineChartPie = 2;
        } else if (viewWidth > 1100 && viewWidth <= 1800) {
            this.textScaleX = 0.8f;
            this.marginTop = 160;
            this.lineChartPie = 3;
        } else if (viewWidth > 1800) {
            this.textScaleX = 1f;
            this.marginTop = 200;
            this.textSizeTitle = 90;
            this.lineChartPie = 5;
        }
    }

    /**
     * Case 0 gives black text on a white background and case 1 gives white text on black, since
     * setColors takes the text color first.
     */
    private void changeBackground() {
        switch (this.chartBackground) {
            case 0: //Black
                setColors(Color.BLACK, Color.WHITE);
                break;
            case 1: //White
                setColors(Color.WHITE, Color.BLACK);
                break;
        }

        this.invalidate();
    }

    /**
     * A category counts while its deleted flag is 0.
     */
    public static boolean isNotDeleted(EntityCategory c) {
        return c.getDeleted() == 0;
    }

    /**
     * A movement belongs to a category when its foreign key matches the category key and its local
     * deleted flag is 0.
     */
    public static boolean isMovementOfCategory(EntityCategory category, EntityMovement mov) {
        return mov.getFkCategory() == category.getPkCategory() && mov.getLocalDeleted() == 0;
    }

    /**
     * Paints the pie, then the legend of color box, name, amount and percentage for each row,
     * folding rows that no longer fit into a final others line.
     */
    private void drawChartPie() {
        Paint paint = new Paint();
        Paint paintStroke = new Paint();
        Paint paintBg = new Paint();
        // Height of the drawing area, used as the pie's side, so the rect from top to bottom is a
        // square starting at marginLeft.
        int width = (this.viewBottom - this.marginBottom - this.marginTop);
        // Hole radius is a quarter of the side; for a side of 800 that is 400 - 200 = 200, which
        // turns the pie into a ring.
        int circleRadius = width / 2 - width / 4;
        int padding = 16;
        int x = this.marginLeft;
        RectF rect = new RectF(x, top, x + width, bottom);
        double total = getTotal();

        paintStroke.setStrokeWidth(this.lineChartPie);
        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(this.background);

        paintBg.setAntiAlias(true);
        paintBg.setColor(this.background);

        // Start angle accumulates the sweeps of earlier slices. With amounts 30 and 10 (total 40),
        // slice 0 covers 0 to 270 degrees and slice 1 starts at 270 with a sweep of 90.
        float position = 0;
        for (int i = 0; i < this.totalElements; i++) {
            if (i > 0)
                position += this.getGrade(i - 1, total);
            float sweep = this.getGrade(i, total);

            paint.setColor(this.chartColors.get(i));
            this.canvas.drawArc(rect, position, sweep, true, paint);
            // The outline in the background color draws a visible gap between neighbouring slices.
            this.canvas.drawArc(rect, position, sweep, true, paintStroke);
        }
        this.canvas.drawCircle(rect.centerX(), rect.centerY(), circleRadius, paintBg);

        // Column widths come from the widest name and amount, padded by getElementWider and then
        // scaled by 1.5 and 1.3.
        String labelText = this.getElementWider(CATEGORY);
        String labelAmount = this.getElementWider(AMOUNT);
        int textHeight = this.getTextHeight();
        int labelHeight = textHeight + 10;
        int labelWidth = (int) (this.getTextWidth(labelText) * 1.5);
        int labelRowWidth = (int) (this.getTextWidth(labelAmount) * 1.3);
        int rowHeight = textHeight + padding;

        // Legend columns start 25 pixels right of the pie; the amount and percentage columns are
        // right-aligned at their x positions.
        int xColorStarts = x + width + 25;
        int xColorEnds = xColorStarts + labelHeight; // right edge of the color box
        int xText = xColorStarts + rowHeight;
        int xAmount = xText + labelWidth;
        int xPercentage = xAmount + labelRowWidth;

        int yColorTop = this.marginTop; // top of the color box
        int yColorBottom = yColorTop + labelHeight; // bottom of the color box
        // Baseline sits three quarters down the first color box; for labelHeight 40 it is 30 below
        // marginTop.
        int yText = labelHeight / 4 * 3 + this.marginTop; // text baseline
        boolean othersInc = false;
        double amountOthers = 0, percentageOthers = 0;

        for (int i = 0; i < this.totalElements; i++) {
            ModelCategory category = listModelCategory.get(i);
            double amount = category.getAmount();
            String label = category.getCategory();
            double percentage = amount / total * 100;
            String textAmount = this.currency.format(category.getAmount());
            // Rows are drawn while their baseline is above the bottom margin; later rows only add
            // their amount and percentage to the others totals.
            if (yText < this.viewBottom - this.marginBottom) {
                paint.setColor(this.chartColors.get(i));
                this.canvas.drawRect(xColorStarts, yColorTop, xColorEnds, yColorBottom, paint);

                this.drawText(label, xText, yText, this.colorText, Paint.Align.LEFT);
                this.drawText(textAmount, xAmount, yText, this.colorText, Paint.Align.RIGHT);
                this.drawText(functions.percentDouble(percentage), xPercentage, yText, this.colorText, Paint.Align.RIGHT);
                yText += rowHeight;
                yColorTop += rowHeight;
                yColorBottom += rowHeight;
            } else {
                amountOthers += category.getAmount();
                percentageOthers += percentage;
                othersInc = true;
            }
        }
        // The others line has no color box and is printed at the baseline after the last drawn
        // row.
        if (othersInc) {
            this.drawText(functions.getstr(R.string.others), xText, yText, this.colorText, Paint.Align.LEFT);
            String textAmount = this.currency.format(amountOthers);
            this.drawText(textAmount, xAmount, yText, this.colorText, Paint.Align.RIGHT);
            this.drawText(functions.percentDouble(percentageOthers), xPercentage, yText, this.colorText, Paint.Align.RIGHT);
        }
    }

    /**
     * Every paint property is set again on each call because paintText is also used for measuring
     * by getTextWidth and getTextHeight.
     */
    private void drawText(String str, int x, int y, int color, Paint.Align align) {
        this.paintText.setAntiAlias(true);
        this.paintText.setTextAlign(align);
        this.paintText.setTextSize(this.textSize);
        this.paintText.setTextScaleX(this.textScaleX);
        this.paintText.setStrokeWidth(0);
        this.paintText.setColor(color);
        this.canvas.drawText(str, x, y, this.paintText);
    }

    /**
     * Centers the project name at the top, with its baseline at its own height, places the icon at
     * the top left at the same height, and centers the app name below in smaller text.
     */
    private void drawTitle() {
        Rect bounds = new Rect();
        this.paintTitle.setFakeBoldText(true);
        this.paintTitle.setTextSize(this.textSizeTitle);
        this.paintTitle.setColor(this.colorTitle);
        this.paintTitle.setTextScaleX(0.6f);
        this.paintTitle.getTextBounds(titleGraph, 0, titleGraph.length(), bounds);
        int height = bounds.height();
        int width = bounds.width();
        int x = (viewWidth / 2) - (width / 2);
        this.canvas.drawText(titleGraph, x, height, this.paintTitle);

        Drawable icon = getResources().getDrawable(R.drawable.icon_shopping_expenses);
        icon.setBounds(5, 5, height, height);
        icon.draw(canvas);

        String text = functions.getstr(R.string.app_name);
        int textSize = this.textSizeTitle / 3;
        this.paintTitle.setTextSize(textSize);
        this.paintTitle.setTextScaleX(1.2f);
        this.paintTitle.getTextBounds(text, 0, text.length(), bounds);
        int height2 = bounds.height();
        int width2 = bounds.width();
        int x2 = (viewWidth / 2) - (width2 / 2);
        // Subtitle baseline is the title height plus one and a half subtitle heights; for heights
        // 60 and 20 it is 60 + 20 + 10 = 90.
        int y2 = (height + height2) + (height2 / 2);
        this.canvas.drawText(text, x2, y2, this.paintTitle);
    }

    private double getAmount(int index) {
        return this.listModelCategory.get(index).getAmount();
    }

    /**
     * Measures the chosen field for every row with the current paintText and returns the widest
     * text; on a tie indexOf takes the first row. Texts of 20 characters or fewer get five zeros
     * appended, widening the column.
     */
    private String getElementWider(int field) {
        ArrayList<Integer> listTextWidth = new ArrayList<>();
        String result = "";
        for (int i = 0; i < this.listModelCategory.size(); i++) {
            ModelCategory category = this.listModelCategory.get(i);
            if (field == CATEGORY)
                listTextWidth.add(this.getTextWidth(category.getCategory()));
            else if (field == AMOUNT)
                listTextWidth.add(this.getTextWidth(this.currency.format(category.getAmount())));
        }

        Integer max = Collections.max(listTextWidth);
        int index = listTextWidth.indexOf(max);
        if (index > -1) {
            ModelCategory category = this.listModelCategory.get(index);
            if (field == CATEGORY)
                result = category.getCategory();
            else if (field == AMOUNT)
                result = this.currency.format(category.getAmount());

            if (result.length() <= 20)
                result = result.concat("00000");
        }
        return result;
    }

    /**
     * Converts a row's share of the total to degrees; 25 of 100 gives 90.
     */
    private float getGrade(int i, double total) {
        return (float) (this.getAmount(i) / total * 360);
    }

    /**
     * Builds the per-row colors from a fixed palette, taking consecutive entries from a random
     * start index.
     */
    private List<Integer> getListColors() {
        ArrayList<Integer> listOfColors = new ArrayList<>();
        listOfColors.add(Color.argb(255, 193, 37, 82));
        listOfColors.add(Color.argb(255, 255, 102, 0));
        listOfColors.add(Color.argb(255, 245, 199, 0));
        listOfColors.add(Color.argb(255, 106, 150, 31));
        listOfColors.add(Color.argb(255, 179, 100, 53));
        listOfColors.add(Color.argb(255, 192, 255, 140));
        listOfColors.add(Color.argb(255, 255, 247, 140));
        listOfColors.add(Color.argb(255, 255, 208, 140));
        listOfColors.add(Color.argb(255, 140, 234, 255));
        listOfColors.add(Color.argb(255, 255, 140, 157));
        listOfColors.add(Color.argb(255, 64, 89, 128));
        listOfColors.add(Color.argb(255, 149, 165, 124));
        listOfColors.add(Color.argb(255, 217, 184, 162));
        listOfColors.add(Color.argb(255, 191, 134, 134));
        listOfColors.add(Color.argb(255, 179, 48, 80));
        listOfColors.add(Color.argb(255, 217, 80, 138));
        listOfColors.add(Color.argb(255, 254, 149, 7));
        listOfColors.add(Color.argb(255, 254, 247, 120));
        listOfColors.add(Color.argb(255, 106, 167, 134));
        listOfColors.add(Color.argb(255, 53, 194, 209));
        listOfColors.add(Color.argb(255, 207, 248, 246));
        listOfColors.add(Color.argb(255, 148, 212, 212));
        listOfColors.add(Color.argb(255, 136, 180, 187));
        listOfColors.add(Color.argb(255, 118, 174, 175));
        listOfColors.add(Color.argb(255, 42, 109, 130));
        listOfColors.add(Color.argb(255, 255, 0, 0));
        listOfColors.add(Color.argb(255, 168, 13, 13));
        listOfColors.add(Color.argb(255, 173, 55, 16));
        listOfColors.add(Color.argb(255, 201, 80, 0));
        listOfColors.add(Color.argb(255, 255, 102, 0));
        listOfColors.add(Color.argb(255, 219, 151, 48));
        listOfColors.add(Color.argb(255, 247, 247, 81));
        listOfColors.add(Color.argb(255, 222, 222, 100));
        listOfColors.add(Color.argb(255, 247, 247, 183));
        listOfColors.add(Color.argb(255, 238, 252, 237));
        listOfColors.add(Color.argb(255, 144, 130, 120));
        listOfColors.add(Color.argb(255, 122, 64, 118));
        listOfColors.add(Color.argb(255, 95, 58, 116));
        listOfColors.add(Color.argb(255, 28, 68, 97));
        listOfColors.add(Color.argb(255, 19, 96, 138));
        listOfColors.add(Color.argb(255, 0, 125, 182));
        listOfColors.add(Color.argb(255, 0, 147, 221));
        listOfColors.add(Color.argb(255, 118, 175, 201));
        listOfColors.add(Color.argb(255, 159, 200, 218));
        listOfColors.add(Color.argb(255, 115, 190, 142));
        listOfColors.add(Color.argb(255, 74, 168, 94));
        listOfColors.add(Color.argb(255, 0, 125, 65));
        listOfColors.add(Color.argb(255, 6, 101, 58));

        //Add a final color
        listOfColors.add(Color.argb(255, 255, 153, 255));
        // The start is drawn from [0, palette size - row count), so start plus row count stays
        // inside the palette. When there are at least as many rows as palette entries, the start
        // is 0.
        int colorStartFrom = getRandomNumber(listOfColors.size(), totalElements);

        List<Integer> filteredList = new ArrayList<>();
        // With more rows than palette entries, rows past the palette's end all get the first
        // palette color.
        for (int i = 0; i < totalElements; i++) {
            if (i >= listOfColors.size()) {
                filteredList.add(listOfColors.get(0)); //More elements than colors, reuse the first one
                colorStartFrom = 0;
            } else {
                filteredList.add(listOfColors.get(colorStartFrom)); //Start after a random element
                colorStartFrom++;
            }
        }
        return filteredList;
    }

    /**
     * Drops deleted categories, keeps only those whose sign equals reportSign unless it is "+-",
     * then sums each category's undeleted movements. Each category scans the whole movement list,
     * and categories with no movements produce no row.
     */
    private List<ModelCategory> getListModelCategories(String reportSign, List<EntityCategory> listCategory, List<EntityMovement> listMovements) {
        double categoryTotal;
        String categoryName;

        List<EntityCategory> filteredListCategory, filteredListCategorySign;
        List<EntityMovement> filteredListMovement;
        List<ModelCategory> listModelCategory = new ArrayList<>();

        filteredListCategory = listCategory.stream()
                .filter(ChartView::isNotDeleted)
                .collect(Collectors.toList());

        filteredListCategorySign = reportSign.equals("+-")
                ? filteredListCategory
                : filteredListCategory.stream()
                .filter(c -> hasSign(reportSign, c))
                .collect(Collectors.toList());

        for (EntityCategory category : filteredListCategorySign) {
            categoryName = category.getCategoryName();
            int categoryId = category.getPkCategory();

            filteredListMovement = listMovements.stream()
                    .filter(movement -> isMovementOfCategory(category, movement))
                    .collect(Collectors.toList());

            categoryTotal = filteredListMovement.stream()
                    .mapToDouble(EntityMovement::getAmount)
                    .sum();

            if (filteredListMovement.size() > 0) {
                // Each row holds the category name, the total amount, the movement count, the sign
                // and the category key.
                listModelCategory.add(new ModelCategory(categoryName, categoryTotal,
                        filteredListMovement.size(), category.getSign(), categoryId));
            }
        }
        return listModelCategory;
    }

    /**
     * Reads the project's movements and all categories, then builds the chart rows from them.
     */
    private List<ModelCategory> getListReport(int projectPk, String reportSign) {
        List<EntityMovement> listMovements = room.DaoMovement().getList(projectPk);
        List<EntityCategory> listCategory = room.DaoCategory().getAll();

        return getListModelCategories(reportSign, listCategory, listMovements);
    }

    /**
     * Returns a random int in [0, limit - otherLimit); when that bound is zero or negative,
     * nextInt throws IllegalArgumentException and 0 is returned.
     */
    private int getRandomNumber(int limit, int otherLimit) {
        int result = 0;
        Random rand = new Random();
        try {
            result = rand.nextInt(limit - otherLimit);
        } catch (IllegalArgumentException e) {
        }
        return result;
    }

    /**
     * Exact string match between the category sign and the requested report sign.
     */
    public static boolean hasSign(String reportSign, EntityCategory model) {
        return model.getSign().equals(reportSign);
    }

    /**
     * Height of the digit "0" at the current paintText settings, plus 3 pixels, used as the legend
     * row unit.
     */
    private int getTextHeight() {
        Rect bounds = new Rect();
        this.paintText.getTextBounds("0", 0, 1, bounds);
        return bounds.height() + 3;
    }

    /**
     * Result depends on the text size and scale last set on paintText by drawText.
     */
    private int getTextWidth(String text) {
        Rect bounds = new Rect();
        this.paintText.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Sum of all row amounts; it is the divisor for slice angles and percentages.
     */
    private double getTotal() {
        double total = 0;
        for (int i = 0; i < this.totalElements; i++) {
            total += this.listModelCategory.get(i).getAmount();

        }
        return total;
    }

    /**
     * Title and legend text share one color; callers must invalidate to see the change.
     */
    private void setColors(int textColor, int background) {
        this.colorText = textColor;
        this.colorTitle = textColor;
        this.background = background;
    }

    /**
     * Saves the canvas (restored at the end of onDraw), applies the zoom and the clamped pan,
     * refreshes the layout fields and fills the background.
     */
    private void updateScreenMetrics() {
        this.canvas.save();
        this.canvas.scale(this.scaleFactor, this.scaleFactor);

        // Keeps translateX within [(1 - scale) * width, 0]; at scale 2 and width 1000, panning is
        // limited to -1000..0, so the view never shows past the zoomed content.
        if (this.translateX * -1 < 0)
            this.translateX = 0;
        else if (this.translateX * -1 > (this.scaleFactor - 1) * this.viewWidth)
            this.translateX = (1 - this.scaleFactor) * this.viewWidth;

        if (this.translateY * -1 < 0)
            this.translateY = 0;
        else if (this.translateY * -1 > (this.scaleFactor - 1) * this.viewHeight)
            this.translateY = (1 - this.scaleFactor) * this.viewHeight;

        // Dividing by the scale is needed because this translate comes after scale; -1000 at scale
        // 2 becomes -500 canvas units, which is -1000 pixels on screen.
        this.canvas.translate(this.translateX / this.scaleFactor, this.translateY / this.scaleFactor);

        int viewRight = this.getRight();
        this.viewBottom = this.getBottom();
        // The off-screen draw sets paintText to legend size and scale, so the width measured on
        // the next line matches the drawn text.
        this.drawText(this.currency.format(0.0), viewRight + 100, this.viewBottom + 100, Color.BLACK, Paint.Align.LEFT);
        this.marginLeft = this.getTextWidth(this.currency.format(0.0)) + 20;

        /* Draw Area */
        top = this.marginTop;
        bottom = (viewBottom - this.marginBottom);

        // Fills the whole canvas before the title and pie are painted over it.
        this.canvas.drawColor(background);
    }

    /**
     * Order matters: updateScreenMetrics sets the canvas transform and the top, bottom, viewBottom
     * and marginLeft that drawChartPie reads, and restore pairs with its save.
     */
    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;
        this.updateScreenMetrics();
        this.drawTitle();
        this.drawChartPie();
        this.canvas.restore();
    }

    /**
     * The real view size replaces the display size for title centering and pan limits.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * Tracks drag translation and swipes, forwards every event to the scale detector, and consumes
     * all touches.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // startX and startY subtract the previous translation, so the next move continues
                // the earlier pan instead of jumping back.
                mode = DRAG;
                startX = event.getX() - previousTranslateX;
                startY = event.getY() - previousTranslateY;

                downX = event.getX();
                downY = event.getY();

                startTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom mode so the redraw check below fires while
                // pinching.
                mode = ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                translateX = event.getX() - startX;
                translateY = event.getY() - startY;

                // startX + previousTranslateX equals the down position, so this is the distance
                // moved since the finger went down; any movement marks a drag.
                double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) + Math.pow(event.getY() - (startY + previousTranslateY), 2));
                if (distance > 0) {
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = DRAG;
                // Lifting one finger of a pinch keeps the current translation as the base for the
                // remaining finger.
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                dragged = false;

                previousTranslateX = translateX;
                previousTranslateY = translateY;

                float upX = event.getX();
                float upY = event.getY();

                float distanceX = Math.abs(upX - downX);
                float distanceY = Math.abs(upY - downY);

                long endTime = Calendar.getInstance().getTimeInMillis();
                long duration = endTime - startTime;

                // A swipe counts only when not zoomed. For example, dx 150, dy 40 over 300 ms is
                // horizontal, so chartColor advances and new colors are drawn; a mainly vertical
                // swipe swaps the background.
                if (this.scaleFactor == 1.f && (distanceX > SWIPE_DISTANCE || distanceY > SWIPE_DISTANCE) && duration > SWIPE_DURATION) {
                    if (distanceX > distanceY) {
                        //Horizontal - Chart color
                        if (chartColor >= 4) {
                            chartColor = 0;
                        } else {
                            chartColor++;
                        }
                        chartColors = getListColors();
                    } else {
                        //Vertical
                        if (this.chartBackground >= 1) {
                            this.chartBackground = 0;
                        } else {
                            this.chartBackground++;
                        }
                        this.changeBackground();
                    }

                    this.invalidate();
                }
                break;
        }

        // The detector must see every event, including ones handled above, so ScaleListener can
        // update scaleFactor.
        this.gestureDetector.onTouchEvent(event);
        // Redraws while zooming, or while dragging zoomed content after movement; at scale 1 the
        // pan is clamped to 0, so dragging alone does not redraw.
        if (mode == DRAG && scaleFactor != 1.f && dragged || mode == ZOOM)
            invalidate();
        return true;
    }

    /**
     * Multiplies the zoom by each pinch step and clamps it to 1–5; 4 × 1.5 = 6 becomes 5.
     * Returning true makes the detector measure the next step from this one.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(1f, Math.min(scaleFactor, 5.f));
            return true;
        }
    }
}
