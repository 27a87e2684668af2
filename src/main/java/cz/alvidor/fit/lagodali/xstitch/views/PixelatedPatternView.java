package cz.alvidor.fit.lagodali.xstitch.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * View for pixelated pattern.
 */
public class PixelatedPatternView extends View {
    private Bitmap patternImage = null;

    private float scale = 1;

    private Paint paint = new Paint();

    public PixelatedPatternView(Context context) {
        super(context);
    }

    public PixelatedPatternView(Context context, Bitmap image) {
        super(context);
        patternImage = image;
        // Each pattern pixel stays a sharp square when scaled up, as in the pattern view.
        paint.setFilterBitmap(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an image there is nothing to scale, as in onDraw.
        if (patternImage == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Width must be measured first, because measureHeight uses the scale that measureWidth
        // sets. Java evaluates the arguments left to right.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    /**
     * Get view width.
     *
     * @param measureSpec measureWidth from onMeasure
     * @return width of device
     */
    private int measureWidth(int measureSpec) {
        int specWidth = MeasureSpec.getSize(measureSpec);
        // Scale fits the image width to the offered width. For example, 1080 / 90 pixels gives a
        // scale of 12.
        scale = (float) specWidth / patternImage.getWidth();

        return getMeasurement(measureSpec, specWidth);
    }

    /**
     * Get view height
     * @param measureSpec measureHeight from onMeasure
     * @return height of device scaled, by device width.
     */
    private int measureHeight(int measureSpec) {
        return getMeasurement(measureSpec, (int) (patternImage.getHeight() * scale));
    }

    /**
     * EXACTLY takes the spec size. AT_MOST caps the preferred size at the spec size. UNSPECIFIED
     * returns the preferred size.
     */
    private int getMeasurement(int measureSpec, int preferred) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int measurement = 0;
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                measurement = specSize;
                break;
            case MeasureSpec.AT_MOST:
                measurement = Math.min(preferred, specSize);
                break;
            default:
                measurement = preferred;
                break;
        }

        return measurement;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (patternImage != null) {
            // clear whole view
            canvas.drawColor(Color.WHITE);
            // The same factor on both axes keeps pattern pixels square and fills the view width.
            // For example, a 1080 view and a 90 pixel image make 12x12 cells.
            canvas.scale((float)getWidth() / patternImage.getWidth(), (float)getWidth() / patternImage.getWidth());
            // draw pattern in it
            canvas.drawBitmap(patternImage, 0 , 0, paint);
        }
    }
}
