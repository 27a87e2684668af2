package cz.alvidor.fit.lagodali.xstitch.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the pages of a pattern pdf (title page, color list, map and
 * pattern pages) onto canvases.
 */
public class PatternCanvasDrawer {

    private EmPattern pattern;
    private Map<Integer, Pair<Float, Float>> pageOffsets;
    private int totalPages;

    // max pattern columns and rows that can be drawn
    private final int MAX_COLUMNS;
    private final int MAX_ROWS;

    // colors
    private Paint thinLine;
    private Paint imageSquareBorderPaint;
    private Paint squarePaint;
    private Paint boldLine;
    private final boolean COLOR_PATTERN;

    // borders
    private final static float PAGE_MARGIN_LEFT = 30;
    private final static float PAGE_MARGIN_RIGHT = 30;
    private final static float PAGE_MARGIN_TOP = 30;
    private final static float PAGE_MARGIN_BOTTOM = 30;
    private final static float BOLD_LINE_WIDTH = 1;

    // symbols
    private final float SQUARE_SIZE;
    private Paint symbolPaint;
    private Paint rulerTextPaint;
    private final float SYMBOL_TEXT_SIZE;
    private final float SYMBOL_TEXT_OFFSET;
    private final Pair<Float, Float> SYMBOL_TEXT_X_MULTIPLIER;
    private final Pair<Float, Float> SYMBOL_TEXT_Y_MULTIPLIER;
    private static final String symbolsInFont = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcde";
    private Map<Integer, Pair<String, Boolean>> symbols;

    // text sizes
    private final static float TITLE_TEXT_SIZE = 22;
    private final static float MAIN_TEXT_SIZE = 11;
    private final static float MAIN_TEXT_OFFSET = 4;
    private static final int MAX_NUMBER_OF_THREADS_PER_COLOR_LIST_PAGE = 70;

    // other
    private Context context;
    private int pageWidth;
    private int pageHeight;
    private Paint mainTextPaint;
    private Paint mainTextPaintBold;
    private Paint titleTextPaint;
    private Paint imageSquarePaint;

    /**
     * Class constructor.
     *
     * @param context       context to access the assets
     * @param pattern       pattern that is being made into pdf
     * @param pageWidth     page width of the pdf
     * @param pageHeight    page height of the pdf
     * @param canvasSetting canvas setting which includes size of the squares, number of squares to be drawn,
     *                      whether the pattern is in colors or black and white, etc.
     */
    public PatternCanvasDrawer(Context context, EmPattern pattern, int pageWidth, int pageHeight,
                               PatternCanvasConfiguration canvasSetting) {
        this.context = context;
        this.pattern = pattern;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;

        // canvas settings
        MAX_COLUMNS = canvasSetting.MAX_COLUMNS;
        MAX_ROWS = canvasSetting.MAX_ROWS;
        SQUARE_SIZE = canvasSetting.SQUARE_SIZE;
        SYMBOL_TEXT_SIZE = canvasSetting.SYMBOL_TEXT_SIZE;
        SYMBOL_TEXT_OFFSET = canvasSetting.SYMBOL_TEXT_OFFSET;
        SYMBOL_TEXT_X_MULTIPLIER = canvasSetting.SYMBOL_TEXT_X_MULTIPLIER;
        SYMBOL_TEXT_Y_MULTIPLIER = canvasSetting.SYMBOL_TEXT_Y_MULTIPLIER;
        COLOR_PATTERN = canvasSetting.COLOR_PATTERN;

        // create the paint objects and set it up
        this.thinLine = new Paint();
        this.thinLine.setStrokeWidth(0.5f);
        this.thinLine.setStyle(Paint.Style.STROKE);

        this.squarePaint = new Paint();
        this.squarePaint.setStrokeWidth(0);
        this.squarePaint.setStyle(Paint.Style.FILL);

        this.boldLine = new Paint();
        this.boldLine.setStrokeWidth(BOLD_LINE_WIDTH);
        this.boldLine.setStyle(Paint.Style.STROKE);

        this.symbolPaint = new Paint();
        this.symbolPaint.setTextSize(SYMBOL_TEXT_SIZE);
        // This font asset supplies the glyphs for symbolsInFont. Digits for threads past 31 are
        // drawn with the same typeface.
        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/xStitch.ttf");
        symbolPaint.setTypeface(typeFace);
        symbolPaint.setTextAlign(Paint.Align.CENTER);

        this.rulerTextPaint = new Paint();
        this.rulerTextPaint.setTextSize(9);
        this.rulerTextPaint.setTextAlign(Paint.Align.RIGHT);

        this.mainTextPaint = new Paint();
        this.mainTextPaint.setTextSize(MAIN_TEXT_SIZE);
        this.mainTextPaint.setTextAlign(Paint.Align.LEFT);

        this.mainTextPaintBold = new Paint();
        this.mainTextPaintBold.setTextSize(MAIN_TEXT_SIZE);
        this.mainTextPaintBold.setTextAlign(Paint.Align.LEFT);
        this.mainTextPaintBold.setFakeBoldText(true);

        this.titleTextPaint = new Paint();
        this.titleTextPaint.setTextSize(TITLE_TEXT_SIZE);
        this.titleTextPaint.setTextAlign(Paint.Align.LEFT);
        this.titleTextPaint.setFakeBoldText(true);

        this.imageSquarePaint = new Paint();
        this.imageSquarePaint.setStyle(Paint.Style.FILL);

        this.imageSquareBorderPaint = new Paint();
        this.imageSquareBorderPaint.setStrokeWidth(0.25f);
        this.imageSquareBorderPaint.setStyle(Paint.Style.STROKE);


        // load the set of threads used in the pattern
        List<EmThread> threads = pattern.getThreads();

        this.symbols = new HashMap<>();
        int symbolCount = 1;
        for (int i = 0; i < threads.size(); i++) {
            // draw using integers for threads over 31
            String symbol;
            boolean isLetter;
            // The first 31 threads get a letter from symbolsInFont, which has 31 characters. Later
            // threads get numbers counting from 1, so thread index 31 draws "1" and index 32 draws
            // "2".
            if (i < 31) {
                symbol = String.valueOf(this.symbolsInFont.charAt(i));
                isLetter = true;
            } else {
                symbol = String.valueOf(symbolCount);
                symbolCount++;
                isLetter = false;
            }

            // Symbols are keyed by thread color, and drawPatternPage looks them up by pixel color,
            // so every pixel of the pattern image must equal some thread's getColor(). Two threads
            // with the same color keep only the later symbol.
            this.symbols.put(threads.get(i).getColor(), new Pair<>(symbol, isLetter));
            Log.i("PDF", threads.get(i).getId() + " " + symbol);
        }
    }

    /**
     * Calculate number of pages of the pattern according to
     * the pattern width and height.
     *
     * @return number of pages of the pattern
     */
    public int calculatePatternPages() {
        int page = 0;

        this.pageOffsets = new HashMap<>();
        // This also fills pageOffsets, which drawPatternPage reads, so this method (or
        // calculateTotalPages) must run before any pattern page is drawn. Pages are numbered from
        // 1, row by row. For example, width 150 with MAX_COLUMNS 60 gives x offsets 0, 60 and 120,
        // which is three pages per band of rows.
        for (float offsetY = 0; offsetY < this.pattern.getHeight(); offsetY += MAX_ROWS)
            for (float offsetX = 0; offsetX < this.pattern.getWidth(); offsetX += MAX_COLUMNS) {
                this.pageOffsets.put(++page, new Pair<>(offsetX, offsetY));
            }

        return page;
    }

    /**
     * Calculate number of pages of color list according to
     * number of threads of the pattern. Only 70 threads are drawn per page in color list.
     *
     * @return number of pages of color list in pdf
     */
    public int calculateColorListPages() {
        int numberOfThreads = pattern.getThreads().size();
        int page = 1;

        // This is a ceiling division with a minimum of one page. 0 or 70 threads give 1 page, 71
        // give 2, and 141 give 3.
        while (numberOfThreads > MAX_NUMBER_OF_THREADS_PER_COLOR_LIST_PAGE) {
            numberOfThreads = numberOfThreads - MAX_NUMBER_OF_THREADS_PER_COLOR_LIST_PAGE;
            page++;
        }

        return page;
    }

    /**
     * Calculate total number of pages including title page, map page,
     * color list page and all pages of pattern to be drawn.
     *
     * @return total number of pages in pdf
     */
    public int calculateTotalPages() {
        this.totalPages = calculateTitlePages() + calculateColorListPages() + calculateMapPages() +
                calculatePatternPages();
        return this.totalPages;
    }

    /**
     * Draw title page of the pattern pdf. Includes name
     * of the pattern, information about how many threads
     * does it have, what is the floss brand and so on.
     *
     * @param canvas canvas to be drawn
     */
    public void drawTitlePage(Canvas canvas) {
        // create tag with name and logo
        Bitmap logo = BitmapFactory.decodeResource(this.context.getResources(),
                R.drawable.logo_new);
        float logoRatio = (float) logo.getWidth() / logo.getHeight();
        float logoHeight = 72;
        float logoWidth = logoRatio * logoHeight;
        float leftMargin = 10;
        // Rect takes right and bottom as coordinates, not sizes, so the logo fills (10, 10) to
        // (logoWidth, 72).
        Rect logoRect = new Rect((int) leftMargin, (int) leftMargin,
                (int) logoWidth, (int) logoHeight);

        canvas.drawBitmap(logo, null, logoRect, null);
        canvas.drawText(pattern.getName(), logoWidth + 20,
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE, this.titleTextPaint);

        // 10 + 72 = 82, so the line runs just under the logo, from x 82 to pageWidth - 82.
        float vertical = leftMargin + logoHeight;
        canvas.drawLine(vertical, vertical, pageWidth - vertical, vertical,
                this.boldLine);

        int leftOffset = (int) PAGE_MARGIN_LEFT;
        vertical = 123;
        canvas.drawText(context.getResources().getString(R.string.width), leftOffset,
                vertical, this.mainTextPaint);
        canvas.drawText(String.valueOf(pattern.getWidth()), pageWidth / 2, vertical, this.mainTextPaintBold);

        vertical += MAIN_TEXT_SIZE + MAIN_TEXT_OFFSET;
        canvas.drawText(context.getResources().getString(R.string.height), leftOffset,
                vertical, this.mainTextPaint);
        canvas.drawText(String.valueOf(pattern.getHeight()), pageWidth / 2, vertical, this.mainTextPaintBold);

        vertical += MAIN_TEXT_SIZE + MAIN_TEXT_OFFSET;
        canvas.drawText(context.getString(R.string.numberOfColors), leftOffset, vertical,
                this.mainTextPaint);
        canvas.drawText(String.valueOf(pattern.getThreads().size()), pageWidth / 2, vertical, this.mainTextPaintBold);

        vertical += MAIN_TEXT_SIZE + MAIN_TEXT_OFFSET;
        canvas.drawText(context.getString(R.string.flossBrand), leftOffset, vertical,
                this.mainTextPaint);
        canvas.drawText(String.valueOf(pattern.getThreads().get(0).getYarn()), pageWidth / 2, vertical,
                this.mainTextPaintBold);

        // draw pattern thumbnail
        Bitmap patternImage = pattern.getImage();
        float patternLeftMargin = PAGE_MARGIN_LEFT;
        float patternSpaceWidth = (pageWidth - PAGE_MARGIN_LEFT - PAGE_MARGIN_RIGHT);
        float patternSpaceHeight = (pageHeight - (vertical + PAGE_MARGIN_TOP) - PAGE_MARGIN_BOTTOM);
        float scale;
        // This compares aspect ratios. A pattern relatively taller than the free space is fitted
        // to the height and centered horizontally. Otherwise it is fitted to the width and stays
        // at the left margin.
        if ((float) pattern.getWidth() / (float) pattern.getHeight() < patternSpaceWidth /
                patternSpaceHeight) {
            scale = patternSpaceHeight / pattern.getHeight();
            patternLeftMargin = patternLeftMargin +
                    (patternSpaceWidth - (pattern.getWidth() * scale)) / 2;
        } else {
            scale = patternSpaceWidth / pattern.getWidth();
        }

        Rect src = new Rect(0, 0, patternImage.getWidth(), patternImage.getHeight());
        RectF dst = new RectF(patternLeftMargin,
                vertical + PAGE_MARGIN_TOP,
                patternLeftMargin + pattern.getWidth() * scale,
                vertical + PAGE_MARGIN_TOP + pattern.getHeight() * scale);
        Paint paint = new Paint();
        canvas.drawBitmap(patternImage, src, dst, paint);

        // draw rectangle around pattern thumbnail
        dst = new RectF(patternLeftMargin,
                vertical + PAGE_MARGIN_TOP,
                patternLeftMargin + pattern.getWidth() * scale,
                vertical + PAGE_MARGIN_TOP + pattern.getHeight() * scale);
        canvas.drawRect(dst, imageSquareBorderPaint);
    }

    /**
     * Draws page with color list with maximum 70 colors to one page. Draws
     * thread id, image, name, yarn according to the pdf setting.
     *
     * @param canvas     pdf canvas to be drawn
     * @param pageNumber currently drawn page number
     */
    public void drawColorListPage(Canvas canvas, int pageNumber) {
        // The "n/m" suffix is shown only when the color list spans more than one page.
        boolean drawPageNumbers = calculateColorListPages() > 1 ? true : false;
        // This changes the shared titleTextPaint to CENTER and never resets it. drawTitlePage
        // relies on the LEFT alignment set in the constructor, so it has to be drawn before this
        // page or the map page.
        this.titleTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(context.getString(R.string.colorList) +
                        (drawPageNumbers ? " " + pageNumber + "/" + calculateColorListPages() : ""),
                this.pageWidth / (float) 2,
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE,
                this.titleTextPaint);

        // The line sits at y 30 + 22 + 30 = 82, the same height as the line under the logo on the
        // title page, and is inset 82 from both sides.
        canvas.drawLine(PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                this.pageWidth - (PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP),
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                this.boldLine);

        int leftOffset = (int) PAGE_MARGIN_LEFT;
        List<EmThread> threads = pattern.getThreads();

        // pageNumber is 1-based. For example, with 100 threads, page 2 takes threads 70 to 99.
        List<EmThread> threadsOnPage = threads.subList(
                (pageNumber - 1) * MAX_NUMBER_OF_THREADS_PER_COLOR_LIST_PAGE,
                Math.min(pageNumber * MAX_NUMBER_OF_THREADS_PER_COLOR_LIST_PAGE, threads.size()));

        // This gives ceil(n / 2) rows for two columns. For example, 7 threads give 3 + 1 = 4 rows.
        int numberOfRows = Math.round(threadsOnPage.size() / 2)
                + threadsOnPage.size() % 2;  // two columns

        // calculate max width of yarn and id texts so there is no overlap later while drawing
        float maxWidth = 0;
        for (EmThread thread : threadsOnPage) {
            // The extra 16 is padding. drawThreadInfo right-aligns the id 8 before this width, and
            // the name starts right after it.
            float width = mainTextPaint.measureText(thread.getYarn()) +
                    mainTextPaint.measureText(thread.getId()) + 16;
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        int threadPos = 0;
        // Each row takes the next two threads: the left column first, then the right. The loop
        // stops as soon as the threads run out, so an odd count leaves the last right slot empty.
        for (int i = 0; i < numberOfRows; i++) {
            EmThread thread = threadsOnPage.get(threadPos);
            // Rows start at y 123, the same top used on the title and map pages, and step by 11 +
            // 4 = 15. A full page of 35 rows ends at y 633.
            float vertical = 123 + i * (MAIN_TEXT_SIZE + MAIN_TEXT_OFFSET);

            // left half of the page
            drawThreadInfo(canvas, thread, leftOffset, vertical,
                    maxWidth,
                    this.pageWidth / 2 - 15);

            //right half of the page
            threadPos++;
            if (threadPos >= threadsOnPage.size()) break;
            thread = threadsOnPage.get(threadPos);
            drawThreadInfo(canvas, thread, this.pageWidth / 2 + 15, vertical,
                    maxWidth,
                    this.pageWidth - leftOffset);
            threadPos++;

            if (threadPos >= threadsOnPage.size()) break;
        }
    }

    /**
     * Draws map of the pattern. Includes all map squares to whole
     * pattern with numbers.
     *
     * @param canvas pdf canvas to be drawn
     */
    public void drawMapPage(Canvas canvas) {
        this.titleTextPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(context.getString(R.string.map), this.pageWidth / (float) 2,
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE, this.titleTextPaint);

        // draw line under the title
        canvas.drawLine(PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                this.pageWidth - (PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP),
                PAGE_MARGIN_TOP + TITLE_TEXT_SIZE + PAGE_MARGIN_TOP,
                this.boldLine);

        Paint whiteBackground = new Paint();
        whiteBackground.setColor(Color.WHITE);
        whiteBackground.setStyle(Paint.Style.FILL);

        // calculate sizes and draw pattern
        Bitmap patternImage = pattern.getImage();
        float patternTop = 123;
        float patternLeftMargin = PAGE_MARGIN_LEFT;
        float patternSpaceWidth = (pageWidth - PAGE_MARGIN_LEFT - PAGE_MARGIN_RIGHT);
        float patternSpaceHeight = (pageHeight - patternTop - PAGE_MARGIN_BOTTOM);

        // The map cells keep the aspect ratio of one pattern page (MAX_COLUMNS to MAX_ROWS). The
        // grid, not the raw pattern, is fitted into the free space.
        float widthMap = patternSpaceWidth / patternSpaceHeight;
        // This is a ceiling division, so a partial last page still gets a cell. For example, width
        // 150 with MAX_COLUMNS 60 gives 3 columns.
        int mapX = (int) Math.ceil(pattern.getWidth() / (double) MAX_COLUMNS);
        int mapY = (int) Math.ceil(pattern.getHeight() / (double) MAX_ROWS);

        float scaleWidth;
        float scaleHeight;
        if ((float) (MAX_COLUMNS * mapX) / (MAX_ROWS * mapY) < widthMap) {
            scaleHeight = (patternSpaceHeight) / mapY;
            scaleWidth = (scaleHeight * MAX_COLUMNS) / MAX_ROWS;
            patternLeftMargin = PAGE_MARGIN_LEFT +
                    (patternSpaceWidth - (mapX * scaleWidth)) / 2;
        } else {
            scaleWidth = patternSpaceWidth / mapX;
            scaleHeight = (scaleWidth * MAX_ROWS) / MAX_COLUMNS;
        }
        // This is the size of one stitch on the map. The image covers only the real pattern, so
        // cells for partial pages extend past its edge.
        float scale = scaleHeight / MAX_ROWS;

        Paint background = new Paint();
        // The alpha of 0xAA fades the thumbnail so the grid and the numbers stay readable.
        background.setColor(0xAAFFFFFF);
        Rect src = new Rect(0, 0, patternImage.getWidth(), patternImage.getHeight());
        RectF dst = new RectF(patternLeftMargin,
                patternTop,
                patternLeftMargin + pattern.getWidth() * scale,
                patternTop + pattern.getHeight() * scale);
        canvas.drawBitmap(patternImage, src, dst, background);

        Rect textRect = new Rect();
        // draw grid
        for (int y = 0; y < mapY; y++)
            for (int x = 0; x < mapX; x++) {
                float thisX = patternLeftMargin + x * scaleWidth;
                float thisY = patternTop + y * scaleHeight;
                canvas.drawRect(thisX, thisY, thisX + scaleWidth, thisY + scaleHeight,
                        this.imageSquareBorderPaint);

                // draw white square in top left of the grid square and write grid number there
                mainTextPaintBold.getTextBounds("99", 0, 2, textRect);
                float rectSize = Math.max(textRect.height(), textRect.width()) * 1.5f;
                // Cells are numbered row by row from 1, in the same order calculatePatternPages
                // numbers its pages, so map cell n shows the area of pattern page n.
                String gridId = String.valueOf(mapX * y + x + 1);
                mainTextPaintBold.getTextBounds(gridId, 0, gridId.length(), textRect);

                canvas.drawRect(thisX, thisY, thisX + rectSize, thisY + rectSize, whiteBackground);
                canvas.drawRect(thisX, thisY, thisX + rectSize, thisY + rectSize, this.imageSquareBorderPaint);
                canvas.drawText(gridId, thisX + rectSize / 2 - (float) textRect.width() / 2,
                        thisY + rectSize / 2 + (float) textRect.height() / 2, this.mainTextPaintBold);
            }
    }

    /**
     * Draws actual pattern, thin lines between squares and
     * bold lines after every 10 squares.
     *
     * @param canvas     pdf canvas to be drawn
     * @param pageNumber currently drawn page number
     */
    public void drawPatternPage(Canvas canvas, int pageNumber) {
        // The size is reset here because drawThreadInfo shrinks the shared symbolPaint to 7.
        this.symbolPaint.setTextSize(SYMBOL_TEXT_SIZE);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(MAIN_TEXT_SIZE);
        // The total shown counts only the pattern pages, not the whole pdf, and pageNumber is the
        // 1-based pattern page.
        canvas.drawText(context.getString(R.string.page) + " " + pageNumber + "/" + pageOffsets.size(),
                10, 24, textPaint);

        Bitmap patternImage = pattern.getImage();
        Pair<Float, Float> offset = pageOffsets.get(pageNumber);

        // The grid is centered as if it were full size, so a partial page keeps the same origin
        // and square positions as a full one.
        float leftMargin = (this.pageWidth - (this.SQUARE_SIZE * this.MAX_COLUMNS)) / (float) 2;
        float topMargin = (this.pageHeight - (this.SQUARE_SIZE * this.MAX_ROWS)) / (float) 2;

        for (int y = 0; y < this.MAX_ROWS; y++) {
            // A partial last page in either direction stops at the pattern edge instead of drawing
            // empty squares.
            if (offset.second + y >= pattern.getHeight()) break;
            for (int x = 0; x < this.MAX_COLUMNS; x++) {
                if (offset.first + x >= pattern.getWidth()) break;
                // Offsets are stored as floats, so they are rounded back to whole pixel
                // coordinates for getPixel and for the ruler numbers.
                int posX = Math.round(offset.first + x);
                int posY = Math.round(offset.second + y);

                // Bold lines and ruler numbers count from the page's first column and row. They
                // fall on pattern stitches 10, 20 and so on only when MAX_COLUMNS and MAX_ROWS are
                // multiples of 10.
                if (y % 10 == 0) {  // draw first line
                    // The extra 0.5 on each end is half of BOLD_LINE_WIDTH, so horizontal and
                    // vertical bold lines meet cleanly at the corners.
                    canvas.drawLine(leftMargin + this.SQUARE_SIZE * x - 0.5f,
                            topMargin + this.SQUARE_SIZE * y,
                            leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE + 0.5f,
                            topMargin + this.SQUARE_SIZE * y,
                            this.boldLine);
                }
                // On the pattern's last row, a closing bold line is drawn even in the middle of a
                // block of ten, so the pattern edge always has a border.
                if (y % 10 == 9 || posY == pattern.getHeight() - 1) {  // draw last line
                    canvas.drawLine(leftMargin + this.SQUARE_SIZE * x - 0.5f,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE,
                            leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE + 0.5f,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE,
                            this.boldLine);
                }

                if (x % 10 == 0) {  // draw first line
                    canvas.drawLine(leftMargin + this.SQUARE_SIZE * x,
                            topMargin + this.SQUARE_SIZE * y - 0.5f,
                            leftMargin + this.SQUARE_SIZE * x,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE + 0.5f,
                            this.boldLine);
                }
                if (x % 10 == 9 || posX == pattern.getWidth() - 1) {  // draw last line
                    canvas.drawLine(leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE,
                            topMargin + this.SQUARE_SIZE * y - 0.5f,
                            leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE + 0.5f,
                            this.boldLine);
                }

                // draw numbers
                if (x % 10 == 9 && y == 0) {  // top
                    canvas.drawText(String.valueOf(posX + 1),
                            leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE,
                            topMargin + this.SQUARE_SIZE * y - 2,
                            this.rulerTextPaint);
                }

                if (x == 0 && y % 10 == 9) {  // left
                    canvas.drawText(String.valueOf(posY + 1),
                            leftMargin + this.SQUARE_SIZE * x - 2,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE,
                            this.rulerTextPaint);
                }

                // fill the square with the pattern color
                if (this.COLOR_PATTERN) {
                    // ANDing with 0xAAFFFFFF keeps the RGB values and lowers an opaque alpha of
                    // 0xFF to 0xAA. The fill is therefore translucent under the thin grid and the
                    // symbols.
                    this.squarePaint.setColor(patternImage.getPixel(posX, posY) & 0xAAFFFFFF);
                    canvas.drawRect(leftMargin + this.SQUARE_SIZE * x,
                            topMargin + this.SQUARE_SIZE * y,
                            leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE,
                            topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE,
                            this.squarePaint);
                }

                // draw squares
                canvas.drawRect(leftMargin + this.SQUARE_SIZE * x,
                        topMargin + this.SQUARE_SIZE * y,
                        leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE,
                        topMargin + this.SQUARE_SIZE * y + this.SQUARE_SIZE,
                        this.thinLine);

                // draw symbols
                Pair<String, Boolean> symbolPair = this.symbols.get(patternImage.getPixel(posX, posY));
                String symbol = symbolPair.first;

                // Letters use the first value of each multiplier pair and numbers use the second,
                // because the two kinds of glyph need different nudges to look centered.
                canvas.drawText(symbol,
                        leftMargin + this.SQUARE_SIZE * x + this.SQUARE_SIZE / (float) 2 +
                                (symbolPair.second ?
                                        this.SYMBOL_TEXT_X_MULTIPLIER.first :
                                        this.SYMBOL_TEXT_X_MULTIPLIER.second),
                        topMargin + this.SYMBOL_TEXT_SIZE + SYMBOL_TEXT_OFFSET
                                + this.SQUARE_SIZE * y +
                                (symbolPair.second ?
                                        this.SYMBOL_TEXT_Y_MULTIPLIER.first :
                                        this.SYMBOL_TEXT_Y_MULTIPLIER.second),
                        this.symbolPaint);
            }
        }
    }

    /**
     * Draws info about one thread in color list. Draws id of the thread,
     * small image of the color, name and yarn according to the settings.
     * Text that will not fit on the paper is cut off.
     *
     * @param c              pdf canvas to be drawn
     * @param thread         current thread information for what the function is called
     * @param leftMargin     left start x point
     * @param bottomY        bottom of the square start y point
     * @param yarnMaxLength  maximum width of the yarn and id texts
     * @param textMaxLength  maximum length of drawn text (if the name is longer, it is cut off)
     */
    public void drawThreadInfo(Canvas c, EmThread thread, float leftMargin, float bottomY,
                               float yarnMaxLength, float textMaxLength) {

        // This shrinks the shared symbolPaint for the small symbol box. drawPatternPage sets the
        // size back before drawing.
        this.symbolPaint.setTextSize(7);
        float imageSize = this.MAIN_TEXT_SIZE - 1;

        c.drawRect(leftMargin, bottomY - imageSize, leftMargin + imageSize, bottomY, this.thinLine);

        Pair<String, Boolean> symbolPair = this.symbols.get(thread.getColor());
        // Number symbols get small extra offsets compared with letters so both look centered in
        // the box.
        c.drawText(symbolPair.first,
                leftMargin + imageSize / 2 + (symbolPair.second ? 0 : 0.25f),
                bottomY - imageSize + 7 + 1.5f - (symbolPair.second ? 0 : 1.1f),
                this.symbolPaint);

        leftMargin += imageSize + 4;
        this.imageSquarePaint.setColor(thread.getColor());
        c.drawRect(leftMargin, bottomY - imageSize, leftMargin + 2 * imageSize, bottomY,
                this.imageSquarePaint);
        c.drawRect(leftMargin, bottomY - imageSize, leftMargin + 2 * imageSize, bottomY,
                this.imageSquareBorderPaint);
        leftMargin += 2 * imageSize + 4;

        c.drawText(thread.getYarn(), leftMargin, bottomY, this.mainTextPaint);
        this.mainTextPaint.measureText(thread.getYarn());
        // leftW marks where the name column begins. Using the widest yarn and id on the page keeps
        // the names aligned across rows.
        float leftW = leftMargin + yarnMaxLength;

        // draw id of thread
        this.mainTextPaint.setTextAlign(Paint.Align.RIGHT);
        c.drawText(thread.getId(), leftW - 8, bottomY, this.mainTextPaint);
        this.mainTextPaint.setTextAlign(Paint.Align.LEFT);

        boolean shouldDraw = true;

        // calculate maximum space that translated thread color has
        String text = thread.getName();
        // The first cut replaces the last three characters with "...". Each loop pass then removes
        // four characters (the dots plus one more) and adds the dots back, a net loss of one
        // character. For example, "Dark Blue" becomes "Dark B..." and then "Dark ...".
        if (leftW + (this.mainTextPaint.measureText(text)) > textMaxLength) {
            text = text.substring(0, text.length() - 3) + "...";
            while (leftW + this.mainTextPaint.measureText(text) > textMaxLength) {
                // When only the dots and at most one character are left, the name is skipped
                // entirely.
                if (text.length() <= 4) {  // no text can be drawn on this position
                    shouldDraw = false;
                    break;
                }
                text = text.substring(0, text.length() - 4) + "...";
            }
        }

        if (shouldDraw) {
            c.drawText(text, leftW, bottomY, this.mainTextPaint);
        }
    }

    public EmPattern getPattern() {
        return this.pattern;
    }

    /**
     * Calculate number of pages of map.
     *
     * @return number of pages of the map, always 1
     */
    public int calculateMapPages() {
        return 1;
    }

    /**
     * Calculate number of title pages.
     *
     * @return number of title pages in pdf, always 1
     */
    public int calculateTitlePages() {
        return 1;
    }

}
