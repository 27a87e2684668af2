/*
 * Draws a cross-stitch pattern bitmap enlarged on screen, with overlay bitmaps that mark finished
 * stitches and dim cells during an eyedropper pick, plus grid lines and fixed rulers, and turns
 * touches into panning, zooming and tool actions. The pattern controller supplies the image, its
 * size and the completed-stitch bytes; ReplaceImageTask copies them into local bitmaps and arrays
 * and builds the starting drawMatrix. onDrawMatrixChange reads scale and offsets back out of that
 * matrix, and both onDraw and the screen-to-cell mapping in the touch code use those cached
 * values. Tool taps are passed on to the controller, while toggleCompleteStitch updates the local
 * mark. Drawing and touches are skipped until the task has finished and set viewValid.
 */
package cz.alvidor.fit.lagodali.xstitch.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.Tools;
import cz.alvidor.fit.lagodali.xstitch.interfaces.PatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmbroideryColors;
import cz.alvidor.fit.lagodali.xstitch.utils.GridPreferences;

public class PatternView extends View {
    // Initial scale of the pattern - how many pixels is one cross.
    private int initScale = 5;

    /**
     * Size of one pattern cell in base canvas units, before drawMatrix scaling; the constructor
     * multiplies it by initScale, giving 5, which matches the initScale factor onDraw uses for the
     * image.
     */
    private int cellWidth = 1;
    private int cellHeight = 1;
    private Paint gridThinPaint = new Paint();
    private Paint gridBoldPaint = new Paint();
    private Paint rulerPaint = new Paint();
    private Paint rulerBoldPaint = new Paint();
    private Paint rulerTextPaint = new Paint();

    /**
     * Alpha-200 hazes painted over cells that do not match the eyedropper colour: white over dark
     * picks, black over light ones.
     */
    private int blurWhiteColor = Color.argb(200, 255, 255, 255);
    private int blurBlackColor = Color.argb(200, 0, 0, 0);
    private int pickedColor = Color.WHITE;
    /**
     * Delay after ACTION_DOWN before a held finger switches the cross tool into a drawing mode.
     */
    public static int LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout();
    private static int VIBRATE_DURATION = 250;

    /**
     * Values for mode: onDown sets DRAG, a pinch sets ZOOM, the long-press runnables set DRAW_ON
     * or DRAW_OFF, and ACTION_UP or a fling resets NORMAL.
     */
    int NORMAL = 0;
    int ZOOM = 1;
    int DRAG = 2;
    int DRAW_ON = 3;
    int DRAW_OFF = 4;
    boolean isScaling = false;
    /**
     * Cell under the finger at ACTION_DOWN; the long-press runnables and the ACTION_UP tap
     * handling both act on it.
     */
    int lastPressedColumn = 0;
    int lastPressedRow = 0;
    /**
     * Supplies the current tool id, which is compared against the Tools constants.
     */
    public interface ToolsController{
        int getCurrentTool();
    }
    private ToolsController tools;

    /**
     * Lower zoom bound, recomputed by calculateMinScale. After ReplaceImageTask it holds the fit
     * with two rulers subtracted from each view dimension.
     */
    private static float MIN_SCALE;
    private static float MAX_SCALE = 20.0f;
    /**
     * Above 2.5 screen pixels per base unit, bold lines every tenth cell are drawn; below it,
     * ruler text shrinks in proportion. Thin lines on every cell need more than 4.0.
     */
    private static final float BOLD_GRID_SCALE_LIMIT = 2.5f;
    private static final float THIN_GRID_SCALE_LIMIT = 4.0f;
    int mode = NORMAL;
    float touchX, touchY, lastFocusX, lastFocusY;
    Bitmap image;
    Bitmap crossedCells; // bitmap for marking completed crosses transparent, black or white
    private boolean cellChecked[][]; // map of completed crosses
    Bitmap pickedCells; // bitmap for highlighting eye dropper tool thread, transparent or semi-transparent white/black
    /**
     * True for cells that match the eyedropper colour, and for every cell while no colour is
     * picked.
     */
    private boolean cellPicked[][];
    /**
     * Cached from drawMatrix by onDrawMatrixChange. A screen x maps to a column as (x - offsetX) /
     * scale / cellWidth.
     */
    float scale = 1.0f;
    float offsetX = 0.0f;
    float offsetY = 0.0f;
    /**
     * Placeholders; the constructor's adjustRulerTextSize call replaces all four from the display
     * density.
     */
    float textSize = 14.f;
    float textOffset = 2.f;
    float rulerWidth = 2 * textSize;
    float rulerHeight = textSize + 2;
    /**
     * Set from the constructor arguments at first, then replaced by the controller's pattern size
     * in ReplaceImageTask.
     */
    private int numColumns;
    private int numRows;
    Paint paint;

    // Two gesture detectors for onscale and drag
    ScaleGestureDetector scaleGesture;
    GestureDetector gestures;

    // Whether the grid will be shown
    private boolean drawGrid = true;
    private boolean drawThinGrid = false;
    private boolean drawBoldGrid = false;

    // Whether the view is valid
    private boolean viewValid = false;

    // Access to the pattern data
    private PatternController patternController;
    Context context;
    /**
     * Maps base canvas units, where one cell is initScale units wide, to screen pixels. It stays
     * null until ReplaceImageTask builds it.
     */
    Matrix drawMatrix;
    private Snackbar snackbar;
    private View coordinatorLayout;

    /**
     * Leaves the controller, tools, detectors and paint fields unset; only the full constructor
     * prepares drawing and touch handling.
     */
    public PatternView(Context c) {
        super(c);
    }

    public PatternView(Context c, CoordinatorLayout coordinatorLayout, PatternController patternController, ToolsController tools, int width, int height) {
        super(c);

        this.context = c;
        this.coordinatorLayout = coordinatorLayout;
        // init reference to read and change patterns
        this.patternController = patternController;
        // Must come after context is assigned, because adjustRulerTextSize reads display metrics
        // through it.
        adjustRulerTextSize(1);
        // main drawn on board pattern
        numColumns = width;
        numRows = height;

        // Anti-aliasing and bitmap filtering are off so that enlarged one-pixel cells stay sharp
        // squares instead of blurring together.
        paint = new Paint();
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        paint.setDither(true);
        paint.setColor(Color.WHITE);

        // Initialize  two gesture detectors for ongesture and drag
        scaleGesture = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        gestures = new GestureDetector(this.getContext(), new GestureListener());
        // The detector's own long press is disabled; long presses are timed by longPressHandler
        // and the two runnables instead.
        gestures.setIsLongpressEnabled(false);
        mode = NORMAL;

        gridThinPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        gridBoldPaint.setStrokeWidth(1);
        rulerPaint.setStyle(Paint.Style.FILL);
        rulerPaint.setColor(Color.WHITE);
        rulerBoldPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rulerBoldPaint.setStrokeWidth(3);
        rulerTextPaint.setStyle(Paint.Style.FILL);
        rulerTextPaint.setTextAlign(Paint.Align.RIGHT);
        rulerTextPaint.setColor(Color.BLACK);

        // this is to have views bigger
        cellWidth *= initScale;
        cellHeight *= initScale;

        this.tools = tools;
        longPressHandler = new Handler();

        // load the pattern image once the view is about to be drawn
        final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (PatternView.this.patternController.getPatternImage() != null) {
                    replaceImage();
                }
                getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        };
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    /**
     * Loads the pattern off the UI thread on the pool executor; viewValid keeps onDraw and
     * onTouchEvent idle until it completes.
     */
    public void replaceImage() {
        new ReplaceImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class ReplaceImageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so drawing and touches stop before
            // bitmaps are recycled.
            viewValid = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (image != null) {
                image.recycle();
                image = null;
            }
            if (crossedCells != null) {
                crossedCells.recycle();
                crossedCells = null;
            }
            if (pickedCells != null) {
                pickedCells.recycle();
                pickedCells = null;
            }
            Bitmap bitmap = patternController.getPatternImage();
            if (bitmap != null) {
                image = bitmap.copy(bitmap.getConfig(), true); // copy from file image without touching original
                numColumns = patternController.getPatternWidth();
                numRows = patternController.getPatternHeight();
                // crossedCells has initScale pixels per cell so a small X fits inside each cell.
                // pickedCells has one pixel per cell and is enlarged together with the image in
                // onDraw.
                crossedCells = Bitmap.createBitmap(numColumns * initScale, numRows * initScale, Bitmap.Config.ARGB_8888);
                pickedCells = Bitmap.createBitmap(numColumns, numRows, Bitmap.Config.ARGB_8888);
                cellChecked = new boolean[numRows][numColumns];
                cellPicked = new boolean[numRows][numColumns];
                // One byte per cell in row-major order, with 1 meaning done. In a 3-column
                // pattern, row 1 column 2 reads byte 5.
                byte[] completeStitches = patternController.getCompleteStitches();
                int i = 0;
                for (int row = 0; row < numRows; row++) {
                    for (int column = 0; column < numColumns; column++) {
                        // No colour is picked yet, so every cell counts as picked and the new
                        // pickedCells stays fully transparent.
                        cellPicked[row][column] = true;
                        cellChecked[row][column] = completeStitches[i++] == 1;
                        drawCompleteStitch(column, row);
                    }
                }
                // The first fit uses the whole view and only sizes the ruler text. For example,
                // 100 columns in a 1000-pixel width gives 1000 / 5 / 100 = 2.0, above 2.5? No, so
                // text is scaled by 2.0 / 2.5 = 0.8.
                calculateMinScale(getWidth(), getHeight());
                adjustRulerTextSize(MIN_SCALE < BOLD_GRID_SCALE_LIMIT ? MIN_SCALE / BOLD_GRID_SCALE_LIMIT : 1);
                // The second fit, with one ruler removed, sets the starting zoom. The third fit,
                // with two rulers removed, is left in MIN_SCALE as the pinch lower bound.
                calculateMinScale(getWidth() - rulerWidth, getHeight() - rulerHeight);
                drawMatrix = new Matrix();
                Matrix m = new Matrix();
                m.postScale(MIN_SCALE, MIN_SCALE);
                // Shifts the pattern so it starts just right of and below the rulers.
                m.postTranslate(rulerWidth, rulerHeight);
                drawMatrix.postConcat(m);
                calculateMinScale(getWidth() - 2 * rulerWidth, getHeight() - 2 * rulerHeight);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread; onDrawMatrixChange caches scale and offsets, sets the grid
            // flags and invalidates.
            viewValid = true;
            onDrawMatrixChange();
        }
    }

    /**
     * Fits along whichever dimension has more cells, with ties going to width: height divided by
     * rows when rows are more numerous, otherwise width divided by columns, each divided by
     * initScale.
     */
    private void calculateMinScale(float width, float height) {
        if (numColumns < numRows) {
            MIN_SCALE = height / initScale / numRows;
        } else {
            MIN_SCALE = width / initScale / numColumns;
        }
    }

    /**
     * Re-copies the controller's current image while keeping stitch marks and the view matrix. It
     * clears the eyedropper highlight, which was computed from the old pixels.
     */
    public void refreshImage() {
        Bitmap rawBitmap = patternController.getPatternImage();
        if (rawBitmap != null) {
            if (image != null) {
                image.recycle();
                image = null;
            }
            image = rawBitmap.copy(rawBitmap.getConfig(), true);
            clearEyedropper();
            invalidate();
        }
    }

    /**
     * Requires ReplaceImageTask to have allocated cellChecked and crossedCells, and column and row
     * to lie inside the pattern.
     */
    public void toggleCompleteStitch(int column, int row) {
        cellChecked[row][column] = !cellChecked[row][column];
        drawCompleteStitch(column, row);
        invalidate();
    }

    /**
     * Draws a five-pixel X at offsets 1 to 3 inside the cell's initScale-square block: white on
     * dark cells, black on light ones, and transparent when the cell is unchecked, which erases
     * the mark. Column 2, row 0 touches x 11 to 13 and y 1 to 3.
     */
    private void drawCompleteStitch(int column, int row) {
        if (image == null) {
            return;
        }
        int pixelColor = Color.TRANSPARENT;
        if (EmbroideryColors.isColorDark(image.getPixel(column, row))) {
            pixelColor = Color.WHITE;
        } else {
            pixelColor = Color.BLACK;
        }
        if (!cellChecked[row][column]) {
            pixelColor = Color.TRANSPARENT;
        }
        crossedCells.setPixel(column * initScale + 1, row * initScale + 1, pixelColor);
        crossedCells.setPixel(column * initScale + 2, row * initScale + 2, pixelColor);
        crossedCells.setPixel(column * initScale + 3, row * initScale + 3, pixelColor);
        crossedCells.setPixel(column * initScale + 3, row * initScale + 1, pixelColor);
        crossedCells.setPixel(column * initScale + 1, row * initScale + 3, pixelColor);
    }

    /**
     * Base text is 16 scaled pixels times the factor. At density 2 and factor 0.5, textSize is 16,
     * rulerWidth is 32 and rulerHeight is 18.
     */
    private void adjustRulerTextSize(float scale) {
        textSize = 16 * context.getResources().getDisplayMetrics().scaledDensity * scale;
        textOffset = 2 * context.getResources().getDisplayMetrics().scaledDensity * scale;
        rulerTextPaint.setTextSize(textSize);
        rulerWidth = 2 * textSize;
        rulerHeight = textSize + 2;
    }

    /**
     * Layer order matters. The image and pickedCells are drawn under an extra initScale scale
     * because they hold one pixel per cell. crossedCells and the grid use base units after that
     * restore. The rulers are drawn in plain screen coordinates so they stay fixed while the
     * pattern pans.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!viewValid) {
            return;
        }

        canvas.drawColor(Color.WHITE);
        if (image == null) {
            return;
        }
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.save();
        canvas.scale(initScale, initScale);
        canvas.drawBitmap(image, 0, 0, paint);
        // Drawn after the image so the haze covers cells that do not match the pick.
        canvas.drawBitmap(pickedCells, 0, 0, paint);
        canvas.restore();
        canvas.drawBitmap(crossedCells, 0, 0, paint);

        int w = numColumns;
        int h = numRows;
        if (drawGrid) {
            if (drawBoldGrid) {
                // The loop bound is w + 1 so that the closing edge also gets a line when the count
                // is a multiple of 10.
                for (int i = 0; i < w + 1; i += 10) {
                    canvas.drawLine(i * cellWidth, 0.0f, i * cellWidth, numRows * initScale, gridBoldPaint);
                }
                for (int j = 0; j < h + 1; j += 10) {
                    canvas.drawLine(0, j * cellHeight, numColumns * initScale, j * cellHeight, gridBoldPaint);
                }
            }
            if (drawThinGrid) {
                for (int i = 0; i < w + 1; i++) {
                    canvas.drawLine(i * cellWidth, 0.0f, i * cellWidth, numRows * initScale, gridThinPaint);
                }
                for (int j = 0; j < h + 1; j++) {
                    canvas.drawLine(0, j * cellHeight, numColumns * initScale, j * cellHeight, gridThinPaint);
                }
            }
        }
        canvas.restore();
        int width = getWidth();
        int height = getHeight();

        canvas.drawRect(0, 0, rulerWidth, height, rulerPaint);
        canvas.drawRect(0, 0, width, rulerHeight, rulerPaint);
        // Each label's position follows the cell edge on screen, offset + i * initScale * scale.
        // Right alignment makes the text end at that edge.
        for (int i = 0; i <= numColumns; i += 10) {
            canvas.drawText("" + i, offsetX + i * initScale * scale, rulerHeight - textOffset,
                    rulerTextPaint);
        }
        for (int j = 0; j <= numRows; j += 10) {
            canvas.drawText("" + j, rulerWidth - textOffset, offsetY + j * initScale * scale,
                    rulerTextPaint);
        }
        // Repaints the corner last so labels that scroll into the top-left square are covered.
        canvas.drawRect(0, 0, rulerWidth, rulerHeight, rulerPaint);
        canvas.drawLine(rulerWidth, rulerHeight - 0.5f - 1, rulerWidth, height, rulerBoldPaint);
        canvas.drawLine(rulerWidth - 0.5f - 1, rulerHeight, width, rulerHeight, rulerBoldPaint);
    }

    /**
     * An unrecognised colour value keeps the previous paint colours. Nothing is invalidated here,
     * so the change appears on the next redraw.
     */
    public void checkGridSettings() {
        drawGrid = GridPreferences.getInstance().isShowGrid();
        switch (GridPreferences.getInstance().getGridColor()) {
            case GridPreferences.GRID_COLOR_BLACK:
                gridThinPaint.setColor(Color.BLACK);
                gridBoldPaint.setColor(Color.BLACK);
                break;
            case GridPreferences.GRID_COLOR_WHITE:
                gridThinPaint.setColor(Color.WHITE);
                gridBoldPaint.setColor(Color.WHITE);
                break;
            default:
                break;
        }
    }

    /**
     * Reads MSCALE_X as the zoom. drawMatrix only ever receives uniform scales and translations,
     * so X and Y scale stay equal. Dividing the bold stroke by scale keeps it about 3 screen
     * pixels wide. At scale 3 only bold lines show; at 5 both kinds show; at 1.25 ruler text is
     * halved.
     */
    private void onDrawMatrixChange() {
        float[] data = new float[9];
        drawMatrix.getValues(data);
        scale = data[Matrix.MSCALE_X];
        offsetX = data[Matrix.MTRANS_X];
        offsetY = data[Matrix.MTRANS_Y];

        gridBoldPaint.setStrokeWidth(3 / scale);
        Log.i("scale", "" + scale);
        drawThinGrid = false;
        drawBoldGrid = false;
        if (scale > BOLD_GRID_SCALE_LIMIT) {
            drawBoldGrid = true;
        }
        if (scale > THIN_GRID_SCALE_LIMIT) {
            drawThinGrid = true;
        }
        if (scale < BOLD_GRID_SCALE_LIMIT) {
            adjustRulerTextSize(scale / BOLD_GRID_SCALE_LIMIT);
        } else {
            adjustRulerTextSize(1);
        }
        invalidate();
    }



    /**
     * Only logs the tool and calls the controller; cellChecked and the drawn mark change through
     * toggleCompleteStitch.
     */
    public void applyCross(int column, int row) {
        patternController.logTool(Tools.CROSS_BUTTON);
        patternController.toggleCompleteStitch(column, row);
    }

    /**
     * Tapping the colour that is already picked clears the highlight. Any other colour becomes the
     * pick: a snackbar names its thread, and every non-matching cell gets the contrasting haze.
     */
    public void applyEyedropper(int column, int row) {
        patternController.logTool(Tools.EYEDROPPER);
        int currentColor = image.getPixel(column, row);
        int fragmentColor;
        if (EmbroideryColors.isColorDark(currentColor)){
            fragmentColor = blurWhiteColor;
        }else{
            fragmentColor = blurBlackColor;
        }

        // The whole pixel buffer is read, every pattern cell is rewritten, and the buffer is
        // written back in one setPixels call at the end.
        int[] pixels = new int[pickedCells.getHeight() * pickedCells.getWidth()];
        pickedCells.getPixels(pixels, 0, pickedCells.getWidth(), 0, 0, pickedCells.getWidth(), pickedCells.getHeight());
        if (currentColor == pickedColor) {
            pickedColor = Color.WHITE;
            for (int row1 = 0; row1 < numRows; row1++) {
                for (int column1 = 0; column1 < numColumns; column1++) {
                    cellPicked[row1][column1] = true;
                    pixels[row1 * numColumns + column1] = Color.TRANSPARENT;
                }
            }
            if (snackbar != null) {
                snackbar.dismiss();
            }
        } else {
            // When no thread matches, no snackbar is shown, but the highlight is still applied.
            EmThread thread = patternController.getThreadByColor(currentColor);
            if (thread != null) {
                snackbar = Snackbar.make(
                        coordinatorLayout, thread.getYarn() + " " + thread.getId(), Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(currentColor);
                // The snackbar background is the thread colour, so light colours switch the text
                // to black to keep it readable.
                if (!EmbroideryColors.isColorDark(currentColor)) {
                    TextView snackbarTextView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    snackbarTextView.setTextColor(Color.BLACK);
                }
                snackbar.show();
            }
            pickedColor = currentColor;
            for (int row1 = 0; row1 < numRows; row1++) {
                for (int column1 = 0; column1 < numColumns; column1++) {
                    // Matching uses exact ARGB equality with the tapped pixel.
                    cellPicked[row1][column1] = image.getPixel(column1, row1) == currentColor;
                    if (cellPicked[row1][column1]) {
                        pixels[row1 * numColumns + column1] = Color.TRANSPARENT;
                    } else {
                        pixels[row1 * numColumns + column1] = fragmentColor;
                    }
                }
            }
        }

        pickedCells.setPixels(pixels, 0, pickedCells.getWidth(), 0, 0, pickedCells.getWidth(), pickedCells.getHeight());
    }

    /**
     * Same reset as tapping the picked colour again. It needs pickedCells and cellPicked from
     * ReplaceImageTask.
     */
    public void clearEyedropper() {
        int[] pixels = new int [pickedCells.getHeight() * pickedCells.getWidth()];
        pickedCells.getPixels(pixels, 0, pickedCells.getWidth(), 0, 0, pickedCells.getWidth(), pickedCells.getHeight());
        pickedColor = Color.WHITE;
        for (int row1 = 0; row1 < numRows; row1++) {
            for (int column1 = 0; column1 < numColumns; column1++) {
                cellPicked[row1][column1] = true;
                pixels[row1 * numColumns + column1] = Color.TRANSPARENT;
            }
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
        pickedCells.setPixels(pixels, 0, pickedCells.getWidth(), 0, 0, pickedCells.getWidth(), pickedCells.getHeight());
    }

    private void applyChangeCross(int column, int row){
        patternController.logTool(Tools.CHANGE_CROSS);
        patternController.changeCross(column,row);
    }

    /**
     * Passes the tapped cell's colour, so the controller acts on every cell of that colour.
     */
    private void applyChangeCrosses(int column, int row){
        patternController.logTool(Tools.CHANGE_CROSSES);
        patternController.changeCrosses(image.getPixel(column,row));
    }

    private boolean clickOnPattern(int column, int row){
        return (column >= 0 && column < numColumns && row >= 0 && row < numRows);
    }

    /**
     * True when the squared distance from the onDown point is under 100, that is, within 10
     * pixels.
     */
    private boolean ifMoveOnlyALittle(MotionEvent event){
        double dist = Math.pow(event.getX() - touchX,2) + Math.pow(event.getY() - touchY, 2);
        if (dist < 100){
            return true;
        }
        return false;
    }

    /**
     * Created in the constructor, so its runnables run on that thread's looper.
     */
    private Handler longPressHandler;

    /**
     * After the hold delay, toggles the pressed cell and enters DRAW_ON, in which onScroll checks
     * each unchecked cell the finger crosses. longPressedDrawOff mirrors this by unchecking.
     */
    Runnable longPressedDrawOn = new Runnable() {
        public void run() {
            mode = DRAW_ON;
            applyCross(lastPressedColumn, lastPressedRow);
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
            Log.i("mode", "DRAW_ON");
        }
    };

    Runnable longPressedDrawOff = new Runnable() {
        public void run() {
            mode = DRAW_OFF;
            applyCross(lastPressedColumn, lastPressedRow);
            ((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
            Log.i("mode", "DRAW_OFF");
        }
    };

    /**
     * The switch handles taps and long-press timers first. Both detectors then see every event, so
     * onDown sets DRAG and records touchX and touchY on each ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
            // While ReplaceImageTask swaps the bitmaps and arrays, touches are ignored as in onDraw.
            if (!viewValid) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                   // For example, with offsetX 40, scale 2, cellWidth 5 and x = 140, the column is
                   // (140 - 40) / 2 / 5 = 10.
                   lastPressedColumn = (int)((event.getX() - offsetX) / scale / cellWidth);
                    lastPressedRow = (int)((event.getY() - offsetY) / scale / cellHeight);
                    // tool 0 = cross tool
                    if (tools.getCurrentTool() == Tools.CROSS_BUTTON && clickOnPattern(lastPressedColumn, lastPressedRow)){
                        if (cellChecked[lastPressedRow][lastPressedColumn]){
                            longPressHandler.postDelayed(longPressedDrawOff, LONG_PRESS_TIME);
                        }else {
                            longPressHandler.postDelayed(longPressedDrawOn, LONG_PRESS_TIME);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:{
                    // A move of 10 pixels or more cancels a pending long press, so panning never
                    // starts drawing.
                    if (!ifMoveOnlyALittle(event)){
                        longPressHandler.removeCallbacks(longPressedDrawOn);
                        longPressHandler.removeCallbacks(longPressedDrawOff);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:{
                    longPressHandler.removeCallbacks(longPressedDrawOn);
                    longPressHandler.removeCallbacks(longPressedDrawOff);
                    // Tools act only when the finger lifts near where it went down, on a cell
                    // inside the pattern.
                    if (ifMoveOnlyALittle(event) && clickOnPattern(lastPressedColumn,lastPressedRow)){
                        int currentTool = tools.getCurrentTool();
                        // After a long press the cell was already toggled when the DRAW mode began.
                        if (currentTool == Tools.CROSS_BUTTON && mode != DRAW_ON && mode != DRAW_OFF){
                            applyCross(lastPressedColumn, lastPressedRow);
                        }else if (currentTool == Tools.EYEDROPPER){
                            applyEyedropper(lastPressedColumn, lastPressedRow);
                        }else if (currentTool == Tools.CHANGE_CROSS){
                            applyChangeCross(lastPressedColumn,lastPressedRow);
                        }else if (currentTool == Tools.CHANGE_CROSSES){
                            applyChangeCrosses(lastPressedColumn,lastPressedRow);
                        }
                        invalidate();
                    }
                    mode = NORMAL;
                    break;
                }
            }

        // Fed after the switch on every event, including ones that triggered a tool.
        scaleGesture.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /**
     * The factor is clamped so the resulting scale stays within MIN_SCALE and MAX_SCALE. At scale
     * 19, a factor of 1.1 becomes 20 / 19. The matrix scales about the current focus and then
     * shifts by the focus movement since the last event, so a two-finger drag pans while zooming.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            mode = ZOOM;
            Log.i("mode", "ZOOM");
            float mScaleFactor = scaleDetector.getScaleFactor();
            if(scale * mScaleFactor > MAX_SCALE ) {
                mScaleFactor = MAX_SCALE / scale;
            }

            if(scale * mScaleFactor < MIN_SCALE ) {
                mScaleFactor = MIN_SCALE / scale;
            }

            // Zoom to focus manipulation
            Matrix m = new Matrix();
            float scaleFocusX = scaleDetector.getFocusX();
            float scaleFocusY = scaleDetector.getFocusY();
            m.postTranslate(-scaleFocusX, -scaleFocusY);
            m.postScale(mScaleFactor, mScaleFactor);
            m.postTranslate(scaleFocusX - lastFocusX + scaleFocusX, scaleFocusY  - lastFocusY + scaleFocusY);
            drawMatrix.postConcat(m);
            lastFocusX = scaleFocusX;
            lastFocusY = scaleFocusY;
            onDrawMatrixChange();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Recording the focus here makes the first onScale shift zero.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaling = false;
        }
    }

    /**
     * onDown starts DRAG and stores the touch origin. onScroll then pans in DRAG, or adds or
     * removes crosses under the finger in the two drawing modes.
     */
    public class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            mode = DRAG;
            isScaling = false;
            touchX = motionEvent.getX();
            touchY = motionEvent.getY();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {}


        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            if(mode == DRAG) {
                // The scroll distances are previous minus current position, so they are negated to
                // move the pattern with the finger.
                drawMatrix.postTranslate(-v, -v1);
                onDrawMatrixChange();
            } else if (mode == DRAW_ON){
                int column = (int)((motionEvent1.getX() - offsetX) / scale / cellWidth);
                int row = (int)((motionEvent1.getY() - offsetY) / scale / cellHeight);
                // Only unchecked cells are toggled, so passing over the same cell again does not
                // flip it back.
                if (clickOnPattern(column,row) && tools.getCurrentTool() == Tools.CROSS_BUTTON && !cellChecked[row][column]){
                    applyCross(column,row);
                }
            } else if (mode == DRAW_OFF){
                int column = (int)((motionEvent1.getX() - offsetX) / scale / cellWidth);
                int row = (int)((motionEvent1.getY() - offsetY) / scale / cellHeight);
                if (clickOnPattern(column,row) && tools.getCurrentTool() == Tools.CROSS_BUTTON && cellChecked[row][column]){
                    applyCross(column,row);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {}

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            // Returns false and drops back to NORMAL; no fling motion is applied.
            mode = NORMAL;
            return false;
        }
    }
}
