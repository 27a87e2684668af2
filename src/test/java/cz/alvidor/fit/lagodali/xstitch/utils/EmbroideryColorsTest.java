/*
 * Checks that all three colour extraction methods in EmbroideryColors recover exactly the four
 * colours painted as vertical stripes in a small bitmap. The results are compared as sets.
 */
package cz.alvidor.fit.lagodali.xstitch.utils;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EmbroideryColorsTest
{
    private static final Integer[] COLORS = {0xFFE00000, 0xFF00A000, 0xFF0000E0, 0xFFF0E000};

    @Test
    public void eachAlgorithmFindsThePictureColors()
    {
        // four stripes of unequal width in a 10 x 4 picture
        Bitmap picture = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        // These are exclusive end columns: the stripes cover x = 0, 1 to 2, 3 to 5 and 6 to 9, so
        // they are 1, 2, 3 and 4 columns wide.
        int[] stripeEnds = {1, 3, 6, 10};
        for (int x = 0, stripe = 0; x < 10; x++)
        {
            // The final end, 10, is never reached inside the loop, so stripe stays between 0 and
            // 3.
            if (x == stripeEnds[stripe])
            {
                stripe++;
            }
            for (int y = 0; y < 4; y++)
            {
                picture.setPixel(x, y, COLORS[stripe]);
            }
        }
        // Comparing as sets ignores both the order of the returned colours and any duplicates.
        Set<Integer> expected = new HashSet<>(Arrays.asList(COLORS));

        assertEquals(expected, new HashSet<>(EmbroideryColors.getColors(picture, 4)));
        assertEquals(expected, new HashSet<>(EmbroideryColors.getColorsByMedianCut(picture, 8)));
        assertEquals(expected, new HashSet<>(EmbroideryColors.getColorsByOctree(picture, 4)));
    }
}
