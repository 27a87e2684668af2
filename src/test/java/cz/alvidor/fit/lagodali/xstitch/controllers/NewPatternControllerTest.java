/*
 * Robolectric test of NewPatternController's assignment step on a 20 x 10 quarters image. The
 * shared controller is reset and given the image, size and colour count, then quantized and handed
 * two DMC catalogue threads. assignment must paint each 10 x 5 quarter with the nearer thread and
 * count 100 stitches per thread. Removing one thread and assigning again must give all 200 cells
 * to the other and count them from zero.
 */
package cz.alvidor.fit.lagodali.xstitch.controllers;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cz.alvidor.fit.lagodali.xstitch.Fixtures;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NewPatternControllerTest
{
    @Test
    public void assignmentGivesEachCellItsNearestThreadAndCountsThem() throws Exception
    {
        NewPatternController controller = NewPatternController.getInstance();
        // The controller is a shared singleton, so state from earlier runs is cleared first.
        controller.reset();
        controller.setSelectedImage(Fixtures.quartersImage(20, 10));
        controller.setPatternWidth(20);
        controller.setPatternHeight(10);
        controller.setPatternNumberOfColors(4);
        // Quantization runs before the threads are set, as in the wizard.
        controller.quantization();

        // DMC 817 (red) is nearest to the red and yellow quarters, DMC 797 (blue) to the green
        // and blue ones
        EmThread red = null;
        EmThread blue = null;
        // Scans the DMC catalogue and keeps the threads with ids "817" and "797".
        for (EmThread thread : ContentWrapper.getInstance().getAllThreads(NewPatternController.DMC))
        {
            red = thread.getId().equals("817") ? thread : red;
            blue = thread.getId().equals("797") ? thread : blue;
        }
        List<EmThread> threads = new ArrayList<>();
        // Blue goes first, so the removal below uses its index in this list.
        threads.add(blue);
        threads.add(red);
        controller.setPatternThreads(threads);
        controller.assignment();

        Bitmap image = controller.getImage();
        int[][] expected = {{red.getColor(), blue.getColor()}, {blue.getColor(), red.getColor()}};
        for (int y = 0; y < 10; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                // Each quarter is 10 columns by 5 rows, so y / 5 and x / 10 index the 2 x 2 table.
                // For example, (15, 2) gives row 0, column 1, which is blue.
                assertEquals(expected[y / 5][x / 10], image.getPixel(x, y));
            }
        }
        assertEquals(100, red.getNumOfStitchesInPattern());
        assertEquals(100, blue.getNumOfStitchesInPattern());

        // after a thread is removed, a new assignment counts from zero
        controller.removeFromPatternThreads(threads.indexOf(blue));
        controller.assignment();
        // 200 instead of 100 + 200 shows that the count restarts with each assignment.
        assertEquals(200, red.getNumOfStitchesInPattern());
        assertEquals(red.getColor(), controller.getImage().getPixel(15, 2));
    }
}
