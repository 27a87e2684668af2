/*
 * Shows one guide topic as a swipeable series of image pages with previous and next buttons. A
 * static initializer builds, once per class load, a map from each guide title string id to its
 * ordered list of drawable ids. The Czech, Russian (also used for Ukrainian) or default English
 * image set is picked from the default locale's display language. onCreate reads the title id from
 * the intent and fills a ViewPager with one GuideImageFragment per image. enableButtons then keeps
 * the arrow buttons in step with the pager position after every button press and after each swipe
 * settles.
 */
package cz.alvidor.fit.lagodali.xstitch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.fragments.guide_fragments.GuideImageFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Guide activity with a particular guide item - a set of schematic images representing steps for the use
 * of particular functionality.
 */
public class GuideItemActivity extends AppCompatActivity
{
    /**
     * Intent extra key written by start and read back in onCreate.
     */
    private static final String KEY_GUIDE_TITLE_ID = "guide_title_id";

    /**
     * Static and filled only when the class loads, so changing the device language while the
     * process is alive does not switch the image set.
     */
    private static Map<Integer, List<Integer>> guideImagesMap;
    static
    {

        // The no-argument getDisplayLanguage names the language in the default locale's own
        // language, which is why the cases below compare against native names.
        final String lan = Locale.getDefault().getDisplayLanguage();
        Log.i("LAN", lan);

        switch (lan){
            // Every branch puts the same five keys, matching the titles in GuideActivity; only the
            // drawable suffix differs between branches.
            case "čeština":

                guideImagesMap = new HashMap<>();
                guideImagesMap.put(R.string.guide_create_pattern,
                        Arrays.asList(
                                R.drawable.guide_create_pattern_1_cz,
                                R.drawable.guide_create_pattern_2_cz,
                                R.drawable.guide_create_pattern_3_cz,
                                R.drawable.guide_create_pattern_4_cz,
                                R.drawable.guide_create_pattern_5_cz,
                                R.drawable.guide_create_pattern_6_cz,
                                R.drawable.guide_create_pattern_7_cz
                        )
                );
                guideImagesMap.put(R.string.guide_embroidery_mode,
                        Arrays.asList(
                                R.drawable.guide_embroidery_mode_1_cz,
                                R.drawable.guide_embroidery_mode_2_cz,
                                R.drawable.guide_embroidery_mode_3_cz
                        )
                );
                guideImagesMap.put(R.string.guide_open_pattern,
                        Arrays.asList(
                                R.drawable.guide_open_pattern_1_cz
                        )
                );
                guideImagesMap.put(R.string.guide_export,
                        Arrays.asList(
                                R.drawable.guide_export_1_cz,
                                R.drawable.guide_export_2_cz,
                                R.drawable.guide_export_3_cz
                        )
                );
                guideImagesMap.put(R.string.guide_thread_gallery,
                        Arrays.asList(
                                R.drawable.guide_thread_gallery_1_cz
                        )
                );
                break;


            // Ukrainian falls through to the Russian image set.
            case "русский":
            case "українська":
                guideImagesMap = new HashMap<>();
                guideImagesMap.put(R.string.guide_create_pattern,
                        Arrays.asList(
                                R.drawable.guide_create_pattern_1_ru,
                                R.drawable.guide_create_pattern_2_ru,
                                R.drawable.guide_create_pattern_3_ru,
                                R.drawable.guide_create_pattern_4_ru,
                                R.drawable.guide_create_pattern_5_ru,
                                R.drawable.guide_create_pattern_6_ru,
                                R.drawable.guide_create_pattern_7_ru
                        )
                );
                guideImagesMap.put(R.string.guide_embroidery_mode,
                        Arrays.asList(
                                R.drawable.guide_embroidery_mode_1_ru,
                                R.drawable.guide_embroidery_mode_2_ru,
                                R.drawable.guide_embroidery_mode_3_ru
                        )
                );
                guideImagesMap.put(R.string.guide_open_pattern,
                        Arrays.asList(
                                R.drawable.guide_open_pattern_1_ru
                        )
                );
                guideImagesMap.put(R.string.guide_export,
                        Arrays.asList(
                                R.drawable.guide_export_1_ru,
                                R.drawable.guide_export_2_ru,
                                R.drawable.guide_export_3_ru
                        )
                );
                guideImagesMap.put(R.string.guide_thread_gallery,
                        Arrays.asList(
                                R.drawable.guide_thread_gallery_1_ru
                        )
                );
                break;


            // Any other language, English included, gets the _en images.
            default:

                guideImagesMap = new HashMap<>();
                guideImagesMap.put(R.string.guide_create_pattern,
                        Arrays.asList(
                                R.drawable.guide_create_pattern_1_en,
                                R.drawable.guide_create_pattern_2_en,
                                R.drawable.guide_create_pattern_3_en,
                                R.drawable.guide_create_pattern_4_en,
                                R.drawable.guide_create_pattern_5_en,
                                R.drawable.guide_create_pattern_6_en,
                                R.drawable.guide_create_pattern_7_en
                        )
                );
                guideImagesMap.put(R.string.guide_embroidery_mode,
                        Arrays.asList(
                                R.drawable.guide_embroidery_mode_1_en,
                                R.drawable.guide_embroidery_mode_2_en,
                                R.drawable.guide_embroidery_mode_3_en
                        )
                );
                guideImagesMap.put(R.string.guide_open_pattern,
                        Arrays.asList(
                                R.drawable.guide_open_pattern_1_en
                        )
                );
                guideImagesMap.put(R.string.guide_export,
                        Arrays.asList(
                                R.drawable.guide_export_1_en,
                                R.drawable.guide_export_2_en,
                                R.drawable.guide_export_3_en
                        )
                );
                guideImagesMap.put(R.string.guide_thread_gallery,
                        Arrays.asList(
                                R.drawable.guide_thread_gallery_1_en
                        )
                );
                break;

        }


    }

    /**
     * Set from the intent in onCreate and reused by enableButtons to look up the page count.
     */
    private int guideTitleId;

    /**
     * The pager and both buttons are assigned in onCreate; moveNext, movePrevious and
     * enableButtons all assume they are already set.
     */
    private ViewPager pager;
    private ImageButton guideButtonLeft;
    private ImageButton guideButtonRight;

    /**
     * Starts the required activity.
     */
    public static void start(Activity activity, int guideTitleId)
    {
        // The title string id doubles as the key into guideImagesMap on the receiving side.
        Intent intent = new Intent(activity, GuideItemActivity.class);
        intent.putExtra(KEY_GUIDE_TITLE_ID, guideTitleId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // do not show the default action bar shadow - this is solved by the parent element (AppBarLayout)
        getSupportActionBar().setElevation(0);

        // The title, the images and the whole pager setup depend on this extra.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            guideTitleId = bundle.getInt(KEY_GUIDE_TITLE_ID);
            // setTitle with a resource id resolves the string itself, so the title shown here
            // matches the row tapped in GuideActivity.
            setTitle(guideTitleId);

            pager = (ViewPager) findViewById(R.id.guideItemsPager);
            // here the items in the pager (fragments) are set
            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            // Pages are added in list order, so the first drawable becomes page 0.
            for (Integer guideImageId : guideImagesMap.get(guideTitleId))
            {
                viewPagerAdapter.addFragment(GuideImageFragment.getInstance(guideImageId), null);
            }
            // Keeps one page on each side of the current one alive, so neighbouring images are
            // ready when swiped in.
            pager.setOffscreenPageLimit(1);
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                    // if the pager has stopped scrolling, enable the navigation buttons according to the current position in the pager
                    if (state == ViewPager.SCROLL_STATE_IDLE)
                    {
                        // Only the idle state triggers a refresh, so a page reached by swiping
                        // updates the buttons once the motion has settled.
                        enableButtons();
                    }
                }
            });

            pager.setAdapter(viewPagerAdapter);
        }

        // set up navigation buttons
        guideButtonLeft = (ImageButton) findViewById(R.id.guideButtonLeft);
        guideButtonLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both buttons only call into the pager-moving methods below, which also refresh
                // the enabled states.
                movePrevious();
            }
        });

        guideButtonRight = (ImageButton) findViewById(R.id.guideButtonRight);
        guideButtonRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                moveNext();
            }
        });

        // Puts the buttons in the right state for page 0; with a single image, as for
        // guide_open_pattern, both stay disabled.
        enableButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handles the behaviour of the back button in the ActionBar
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void moveNext()
    {
        // ViewPager clamps an out-of-range target, and the disabled buttons keep this from being
        // reached at either end anyway.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // Refreshes straight away rather than waiting for the idle callback; for example, with
        // guide_export's three images, moving from page 1 to page 2 disables the right button
        // because 2 < 3 - 1 is false.
        enableButtons();
    }

    public void movePrevious()
    {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        // Mirror of moveNext; stepping back from page 1 to page 0 disables the left button.
        enableButtons();
    }

    /**
     * Enables availability of navigation buttons according to current pager position.
     */
    private void enableButtons()
    {
        // right button is disabled on the last page
        guideButtonRight.setEnabled(pager.getCurrentItem() < guideImagesMap.get(guideTitleId).size() - 1);
        // left button is disabled on the first page
        guideButtonLeft.setEnabled(pager.getCurrentItem() > 0);
    }
}
