package cz.alvidor.fit.lagodali.xstitch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.interfaces.FragmentChanger;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;

/**
 * The adapter for the elements in the list of patterns available inside of the application.
 */
public class PatternsAdapter extends CursorAdapter {
	/**
	 * The instance of LayoutInflater.
	 */
	private LayoutInflater inflater = null;
	/**
	 * The application context.
	 */
	private Context context;

	/**
	 * The PatternsAdapter constructor.
	 *
	 * @param context the application context
	 * @param c the database cursor containing records of the available patterns.
	 * @param flags the desired flags fot the instance of the CursorAdapter.
	 */
	public PatternsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Only the empty row is built here; all data is bound in bindView.
		return inflater.inflate(R.layout.list_item_pattern_root, viewGroup, false);
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {
		// The pattern is read from the row the cursor currently points at. CursorAdapter moves the
		// cursor to that row before calling bindView.
		EmPattern pattern = ContentWrapper.getInstance().getPatternMainFromCursor(cursor);
		ViewPager viewPager = v.findViewById(R.id.pager);
		// A recycled row may hold another pattern, so a fresh pager adapter is created with this
		// row's cursor position.
		viewPager.setAdapter(new MyPagerAdapter(pattern, cursor.getPosition()));
		// Resets a recycled row to the info page, so it does not show the delete page of an
		// earlier pattern.
		viewPager.setCurrentItem(0);
	}

	/**
	 * The PagerAdapter used to enable deletion of the pattern.
	 */
	class MyPagerAdapter extends PagerAdapter {
		/**
		 * The instance of the pattern object.
		 */
		EmPattern pattern;

		/**
		 * The ordinal number of the pattern shown in front of its name (position in the list plus one).
		 */
		int displayNumber;

		/**
		 * The MyPagerAdapter constructor.
		 *
		 * @param pattern the instance of EmPattern containing the information about the pattern displayed in the viewpager.
		 * @param position the position of the given pattern inside of the list.
		 */
		public MyPagerAdapter(EmPattern pattern, int position) {
			this.pattern = pattern;
			// For example, position 0 is shown as "1. " in front of the name.
			this.displayNumber = position + 1;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			switch (position) {
				case 0:
					v = inflater.inflate(R.layout.list_item_pattern_info, null);

					ImageView image = v.findViewById(R.id.thumbnail);
					TextView line1 = v.findViewById(R.id.patternLine1);
					TextView line2 = v.findViewById(R.id.patternLine2);
					TextView line3 = v.findViewById(R.id.patternLine3);
					TextView line4 = v.findViewById(R.id.patternLine4);

					image.setImageBitmap(this.pattern.getThumbnail());
					line1.setText(displayNumber + ". " + this.pattern.getName());
					line2.setText(this.pattern.getWidth() + " x " + this.pattern.getHeight());
					line3.setText(this.pattern.getYarn() + ", " + this.pattern.getThreads().size() + " " + context.getResources().getString(R.string.threads));
					// Shows completed stitches against the full area. A 30 x 20 pattern with 150
					// done shows "150 / 600".
					line4.setText(this.pattern.getNumberOfCompleteStitches() + " / " + (this.pattern.getHeight() * this.pattern.getWidth()) + " " + context.getResources().getString(R.string.stitchesComplete));

					// The adapter's context is cast to FragmentChanger, so this adapter must be
					// created with a context that implements it.
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							((FragmentChanger)context).startEmbroidery(pattern.getName());
						}
					});
					break;
				case 1:
					v = inflater.inflate(R.layout.list_item_pattern_delete, null);
					Button delete = v.findViewById(R.id.delete_thread);
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// The pattern is deleted through ContentWrapper; nothing in this
							// adapter changes its cursor.
							ContentWrapper.getInstance().deletePattern(pattern);
						}
					});
					break;
			}

			// The view is added to the container and returned as the page key, matched by identity
			// in isViewFromObject.
			container.addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == (View) object;
		}

		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}
	}
}
