package cz.alvidor.fit.lagodali.xstitch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.ViewPagerAdapter;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.pattern_info_fragments.PatternInfoMainFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.pattern_info_fragments.PatternInfoThreadsFragment;
import cz.alvidor.fit.lagodali.xstitch.views.NonSwipableViewPager;

/**
 * Activity containing a group of two fragments showing the information about selected pattern.
 */
public class PatternInfoActivity extends AppCompatActivity {
	/**
	 * The instance of the ViewPagerAdapter managing fragments in the ViewPager.
	 */
	private ViewPagerAdapter adapter;
	/**
	 * The instance of the non-swipable ViewPager that manages fragments.
	 */
	private NonSwipableViewPager viewPager;
	/**
	 * The name of the pattern that the information should be shown about.
	 */
	private String patternName;
	/**
	 * Key used in som intents and in saving the name of the selected pattern into the intent object.
	 */
	private static final String KEY_PATTERN_NAME = "pattern_name";

	/**
	 * A helper method to start this activity including the desired information in an intent.
	 *
	 * @param current the source activity.
	 * @param patternName the name of the pattern that should be shown.
	 */
	public static void start(Activity current, String patternName) {
		Intent intent = new Intent(current, PatternInfoActivity.class);
		// The same key is read back in onCreate, so both places must keep using KEY_PATTERN_NAME.
		intent.putExtra(KEY_PATTERN_NAME, patternName);
		current.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pattern_info);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setElevation(0);
		setTitle(getString(R.string.patternInfo));

		// When the activity is started without extras, patternName stays null and both fragments
		// are created with a null name.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			patternName = extras.getString(KEY_PATTERN_NAME);
		}

		viewPager = findViewById(R.id.viewpager);
		// This must run after patternName is read, because both fragments receive the name when
		// they are created here.
		setupViewPager();

		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		// The icon order must match the order the fragments are added in setupViewPager: threads
		// first, then info. The loop indexes this array by tab count, so a third page would need a
		// third icon.
		int[] iconList = {R.drawable.ic_pattern_threads, R.drawable.ic_info};
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			tabLayout.getTabAt(i).setIcon(iconList[i]);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// The up arrow only closes this activity and returns to whichever activity started
				// it.
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Helper method to create two fragments showing various information about the chosen pattern and add them into the adapater.
	 */
	private void setupViewPager() {
		this.adapter = new ViewPagerAdapter(this.getSupportFragmentManager());
		// The order of these calls fixes the tab order. The titles are null, so the tabs show only
		// the icons set in onCreate.
		adapter.addFragment(PatternInfoThreadsFragment.getInstance(patternName), null);
		adapter.addFragment(PatternInfoMainFragment.getInstance(patternName), null);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// Every page added to the adapter must extend TabBaseFragment, or these casts
				// fail. A settled pager (zero offset, also at first layout) hides nothing, so the
				// page just selected stays shown.
				TabBaseFragment f = (TabBaseFragment) adapter.instantiateItem(viewPager, i);
				if (f != null && i1 != 0) {
					f.onHide();
				}
			}

			@Override
			public void onPageSelected(int i) {
				TabBaseFragment f = (TabBaseFragment) adapter.instantiateItem(viewPager, i);
				if (f != null) {
					f.onShow();
				}
			}
		});

		// The listener is registered before the adapter is attached.
		viewPager.setAdapter(adapter);
	}
}
