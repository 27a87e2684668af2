package cz.alvidor.fit.lagodali.xstitch.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers for decoding, scaling and storing bitmaps.
 */
public class BitmapController
{
    /**
     * Decodes the image at uri, subsampled by a power of two so that it stays at least reqWidth by
     * reqHeight. Returns null when the uri cannot be opened or does not hold a decodable image.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight)
    {
        // The first pass reads only the bounds; a uri that holds no image leaves them unset.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFromUri(context, uri, options);
        if (options.outWidth <= 0)
        {
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return decodeFromUri(context, uri, options);
    }

    /**
     * Returns the width and height of the image at uri as stored, without decoding its pixels.
     * Both are 0 or less when the uri cannot be read or is not an image.
     */
    public static Point getDimensionsFromUri(Context context, Uri uri)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFromUri(context, uri, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Scales the bitmap to exactly newWidth by newHeight with filtering, so the photo's colors are
     * averaged rather than dropped.
     */
    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Scales the bitmap to fit into maxWidth by maxHeight, keeping its aspect ratio. Used for the
     * pattern thumbnails, so it scales without filtering: every pixel keeps a thread's color.
     */
    public static Bitmap getResizedWithAspectRatioBitmap(Bitmap bitmap, int maxWidth, int maxHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);

        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

    /**
     * Compresses the bitmap to PNG, which is lossless, so decoding gives back the same pixels.
     */
    public static byte[] getBytes(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes a bitmap stored by getBytes. The result is mutable, because the pattern tools write
     * single pixels into it.
     */
    public static Bitmap getImage(byte[] image)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(image, 0, image.length, options);
    }

    /**
     * Decodes the drawable resource resId, subsampled by a power of two so that it stays at least
     * reqWidth by reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns the largest power of two that keeps both sides at or above the requested size. For
     * example, 4000x3000 asked for 1000x1000 gives 2 (2000x1500).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Runs one decode of the image at uri with the given options. Returns null when the uri
     * cannot be opened or, as for a bounds-only pass, nothing was decoded.
     */
    private static Bitmap decodeFromUri(Context context, Uri uri, BitmapFactory.Options options)
    {
        InputStream stream = null;
        try
        {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream == null)
            {
                return null;
            }
            return BitmapFactory.decodeStream(stream, null, options);
        }
        catch (IOException | SecurityException e)
        {
            Log.e("BitmapController", "cannot open " + uri, e);
            return null;
        }
        finally
        {
            closeQuietly(stream);
        }
    }

    private static void closeQuietly(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // nothing to do: the stream was only read
            }
        }
    }
}
