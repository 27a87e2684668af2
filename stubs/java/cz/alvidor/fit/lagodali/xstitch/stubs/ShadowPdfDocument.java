package cz.alvidor.fit.lagodali.xstitch.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A stand-in for the Android host's native PDF backend, used only under Robolectric, where
 * PdfDocument has none. Only PdfDocument's five native methods are replaced, so its own Java code
 * and PrintedPdfDocument's run unchanged. Each page is drawn into a white bitmap of its content
 * size and written by PDFBox as one image page of the page's media size, placed at its content
 * rect.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument
{
    /**
     * One started page: its bitmap, its media size in points and its content rect.
     */
    private static class PageData
    {
        final Bitmap bitmap;
        final int width;
        final int height;
        final Rect contentRect;

        PageData(Bitmap bitmap, int width, int height, Rect contentRect)
        {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.contentRect = contentRect;
        }
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);

    /**
     * The pages of each open document, by document handle.
     */
    private static final Map<Long, List<PageData>> documents = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument()
    {
        long handle = nextHandle.getAndIncrement();
        documents.put(handle, new ArrayList<PageData>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long documentPtr, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom)
    {
        Bitmap bitmap = Bitmap.createBitmap(contentRight - contentLeft, contentBottom - contentTop,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        documents.get(documentPtr).add(new PageData(bitmap, pageWidth, pageHeight,
                new Rect(contentLeft, contentTop, contentRight, contentBottom)));
        // PdfDocument wraps this native canvas in its PdfCanvas and releases it in finishPage.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, bitmap.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long documentPtr)
    {
        // The page's pixels are already in its bitmap.
    }

    @Implementation
    protected void nativeWriteTo(long documentPtr, OutputStream out, byte[] chunk) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument())
        {
            for (PageData page : documents.get(documentPtr))
            {
                int w = page.bitmap.getWidth();
                int h = page.bitmap.getHeight();
                int[] pixels = new int[w * h];
                page.bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, w, h, pixels, 0, w);

                PDPage pdPage = new PDPage(new PDRectangle(page.width, page.height));
                pdf.addPage(pdPage);
                PDImageXObject xObject = LosslessFactory.createFromImage(pdf, image);
                try (PDPageContentStream content = new PDPageContentStream(pdf, pdPage))
                {
                    // PDF's origin is the bottom left corner, Android's the top left.
                    content.drawImage(xObject, page.contentRect.left,
                            page.height - page.contentRect.bottom, w, h);
                }
            }
            // save closes the stream it writes to, so it writes to a buffer.
            pdf.save(buffer);
        }
        out.write(buffer.toByteArray());
    }

    @Implementation
    protected void nativeClose(long documentPtr)
    {
        documents.remove(documentPtr);
    }
}
