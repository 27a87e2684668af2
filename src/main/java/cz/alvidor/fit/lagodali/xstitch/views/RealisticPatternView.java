/*
 * Renders a cross-stitch preview by drawing one tinted copy of a stitch texture per pattern pixel
 * into an offscreen bitmap on a background thread. The render task starts from setPatternImage
 * once the view has a width, or from a window focus change once an image is set, and each does so
 * only while no task exists yet. When the task finishes on the UI thread it sets the ready flag
 * and invalidates, and onDraw then copies the finished bitmap to the screen.
 */
package cz.alvidor.fit.lagodali.xstitch.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import cz.alvidor.fit.lagodali.xstitch.R;

/**
 * Realistic pattern view.
 */
public class RealisticPatternView extends View {
    private Bitmap patternImage = null;

    private int stitchSize = 0;

    private Bitmap resultBitmap = null;

    /**
     * Stays false until the task completes, so onDraw never shows a half-drawn resultBitmap.
     */
    private boolean ok = false;

    /**
     * Never reset to null, so each view renders at most once, even after stopTask.
     */
    private RealisticPatternTask realisticPatternTask = null;

    private Paint paint = new Paint();

    private Paint colorPaint = new Paint();

    private Bitmap realisticStitch = BitmapFactory.decodeResource(getResources(), R.drawable.realistic_stitch);

    public RealisticPatternView(Context context) {
        super(context);

    }

    public void setPatternImage(Bitmap image) {
        patternImage = image;

        // A zero width means the view has no layout yet; the focus callback starts the task in
        // that case.
        if (getWidth() > 0 && realisticPatternTask == null) {
            realisticPatternTask = new RealisticPatternTask(getWidth(), getHeight());
            realisticPatternTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void stopTask() {
        if (realisticPatternTask != null) {
            // Passing false lets the current stitch finish; the loop stops at its next isCancelled
            // check.
            realisticPatternTask.cancel(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (patternImage != null && realisticPatternTask == null) {
            realisticPatternTask = new RealisticPatternTask(getWidth(), getHeight());
            realisticPatternTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (ok) {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(resultBitmap, 0 , 0, paint);
        }
    }

    class RealisticPatternTask extends AsyncTask<Void, Void, Void> {
        private int viewWidth;
        private int viewHeight;

        public RealisticPatternTask(int width, int height) {
            viewWidth = width;
            viewHeight = height;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            resultBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(resultBitmap);

            if (stitchSize == 0) {
                // This picks the largest whole-pixel stitch that fits both axes. For example, a
                // 1080x1500 view with a 90x100 pattern gives min(12, 15) = 12. A pattern with more
                // cells than the view has pixels still gets 1-pixel stitches.
                stitchSize = Math.max(1, (int) Math.min(viewWidth / (double)patternImage.getWidth(), viewHeight / (double) patternImage.getHeight()));
                realisticStitch = Bitmap.createScaledBitmap(realisticStitch, stitchSize, stitchSize, false);
            }

            // Centers the stitched grid horizontally; for example, a 1000-pixel view with 80 cells
            // of 12 pixels gives (1000 - 960) / 2 = 20. Rows start at the top.
            int startX = (viewWidth - stitchSize * patternImage.getWidth()) / 2 ;

            // draw pattern
            for(int i = 0; i < patternImage.getHeight(); i++) {
                for(int j = 0; j < patternImage.getWidth(); j++) {
                    if (isCancelled()) return null;
                    // Multiplies the stitch texture's colors by this pattern pixel's color, so
                    // each stitch keeps its shading but takes on the cell's color.
                    colorPaint.setColorFilter(new LightingColorFilter(patternImage.getPixel(j, i), 1));
                    resultCanvas.drawBitmap(realisticStitch, stitchSize * j + startX, stitchSize * i, colorPaint);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground returns, so the flag is set and the
            // redraw requested only once the bitmap is complete.
            ok = true;
            invalidate();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            invalidate();
        }
    }
}
