/*
 * Robolectric test of the guide screen. It starts GuideActivity, checks the five titles in its
 * list, and clicks each title. Each item screen is built from the intent that the click started,
 * then its page count, its image and its right button are checked. The first item, which has seven
 * pages, is kept afterwards so its left and right buttons can step the pager forward to the last
 * page and back one.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.alvidor.fit.lagodali.xstitch.activities.GuideActivity;
import cz.alvidor.fit.lagodali.xstitch.activities.GuideItemActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest
{
    @Test
    public void titlesOpenTheirPagesAndButtonsStepOnePage()
    {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ListView titles = guide.findViewById(R.id.guideTitlesList);
        String[] expected = {"Creating a pattern", "Embroidery mode", "Opening a pattern", "Exporting a pattern", "Thread gallery"};
        // Expected page count for each title, in the same order as expected. An item with one page
        // must have its right button disabled, which the loop checks.
        int[] pages = {7, 3, 1, 3, 1};
        assertEquals(expected.length, titles.getCount());
        GuideItemActivity createPattern = null;
        for (int i = 0; i < expected.length; i++)
        {
            assertEquals(expected[i], titles.getItemAtPosition(i));
            titles.performItemClick(titles.getChildAt(i), i, i);
            // The click only records the started intent on the guide's shadow. Building and
            // setting up an activity from that intent is what actually runs the item screen.
            GuideItemActivity item = Robolectric.buildActivity(GuideItemActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
            assertEquals(expected[i], item.getTitle().toString());
            assertEquals(pages[i], ((ViewPager) item.findViewById(R.id.guideItemsPager)).getAdapter().getCount());
            assertNotNull(((ImageView) item.findViewById(R.id.guideImage)).getDrawable());
            assertEquals(pages[i] > 1, item.findViewById(R.id.guideButtonRight).isEnabled());
            // Keeps the first item (seven pages) for the button walk below. The other items are
            // dropped after their checks.
            createPattern = (i == 0 ? item : createPattern);
        }

        ViewPager pager = createPattern.findViewById(R.id.guideItemsPager);
        ImageButton previous = createPattern.findViewById(R.id.guideButtonLeft);
        ImageButton next = createPattern.findViewById(R.id.guideButtonRight);
        // On page 0 there is nothing before, so the left button starts disabled.
        assertFalse(previous.isEnabled());
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(previous.isEnabled());
        // Five more clicks after the first one reach index 6, the last of seven pages. There the
        // right button must be disabled.
        for (int page = 2; page < 7; page++)
        {
            next.performClick();
        }
        assertEquals(6, pager.getCurrentItem());
        assertFalse(next.isEnabled());
        previous.performClick();
        assertEquals(5, pager.getCurrentItem());
        assertTrue(next.isEnabled());
    }
}
