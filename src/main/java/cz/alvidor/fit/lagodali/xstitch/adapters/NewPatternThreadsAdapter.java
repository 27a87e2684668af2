package cz.alvidor.fit.lagodali.xstitch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.NewPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.List;

/**
 * The class acting as the adapter for the list of selected threads, but also allowing user to delete them before the creation of the pattern.
 */
public class NewPatternThreadsAdapter extends BaseAdapter {
	/**
	 * Instance of the fragment in which it is used to access methods it provides.
	 */
	private NewPatternFragment fragment;
	/**
	 * The list of all the currently selected threads.
	 */
	private List<EmThread> threads;
	/**
	 * The context.
	 */
	private Context context;
	/**
	 * The instance of LayoutInflater.
	 */
	private LayoutInflater inflater = null;

	/**
	 * The NewPatternThreadsAdapter constructor.
	 *
	 * @param fragment the instance of the fragment in which it is used.
	 * @param context  the context.
	 * @param threads  the list of all the currently selected threads.
	 */
	public NewPatternThreadsAdapter(NewPatternFragment fragment, Context context, List<EmThread> threads) {
		this.context = context;
		this.threads = threads;
		this.fragment = fragment;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.threads.size();
	}

	@Override
	public Object getItem(int i) {
		return this.threads.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position, so it changes when a thread is removed.
		return i;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		if (v == null) {
			v = inflater.inflate(R.layout.list_item_thread_root, viewGroup, false);
		}

		EmThread t = this.threads.get(position);
		ViewPager viewPager = v.findViewById(R.id.pager);
		// A recycled row may belong to another thread, so a new pager adapter is built on every
		// bind. setCurrentItem(0) resets the row to the info page, so it does not stay on the
		// delete page.
		viewPager.setAdapter(new ThreadPagerAdapter(t, position));
		viewPager.setCurrentItem(0);

		return v;

	}

	/**
	 * PagerAdapter allowing user to delete each thread before the creation of the actual pattern.
	 */
	class ThreadPagerAdapter extends PagerAdapter {
		/**
		 * The actual instance of EmThread inflasted into the view.
		 */
		private EmThread thread;
		/**
		 * The position of the current view inside the pager.
		 */
		private int positionInList;

		/**
		 * The ThreadPagerAdapter constructor.
		 *
		 * @param thread         the instance of EmThread that will be used for the inflated view.
		 * @param positionInList the positon of the thread in the list of threads.
		 */
		public ThreadPagerAdapter(EmThread thread, int positionInList) {
			this.thread = thread;
			this.positionInList = positionInList;
		}

		@Override
		public int getCount() {
			// Page 0 shows the thread info and page 1 holds the delete button.
			return 2;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			switch (position) {
				case 0:
					v = NewPatternThreadsAdapter.this.inflater.inflate(R.layout.list_item_thread_info, null);
					View color = v.findViewById(R.id.color);
					TextView line1 = v.findViewById(R.id.threadLine1);
					TextView line2 = v.findViewById(R.id.threadLine2);
					TextView line3 = v.findViewById(R.id.threadLine3);

					color.setBackgroundColor(thread.getColor());
					line1.setText((positionInList + 1) + ". " + thread.getYarn() + " " + thread.getId());
					line2.setText(thread.getName());
					// The total is the pattern area taken from the controller. For example, a 40 x
					// 50 pattern shows "x / 2000" followed by the stitches label.
					line3.setText(thread.getNumOfStitchesInPattern() + " / " + (NewPatternController.getInstance().getPatternHeight()
							* NewPatternController.getInstance().getPatternWidth()) + " " + NewPatternThreadsAdapter.this.context.getResources().getString(R.string.stitches));

					break;
				case 1:
					v = NewPatternThreadsAdapter.this.inflater.inflate(R.layout.list_item_thread_delete, null);
					Button delete = v.findViewById(R.id.deleteThread);
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							// The pattern must keep at least one thread, so the last one cannot be
							// deleted.
							if (NewPatternThreadsAdapter.this.threads.size() == 1) {
								Toast.makeText(view.getContext(), R.string.cannotDeleteTheLastThread, Toast.LENGTH_SHORT).show();
							} else {
								// The thread is removed by the position captured when the row was
								// bound. colorAssignment is then called on the fragment.
								NewPatternController.getInstance().removeFromPatternThreads(ThreadPagerAdapter.this.positionInList);
								fragment.colorAssignment();
							}
						}
					});
					break;
			}
			// The view is both added and returned as the page key. isViewFromObject matches it by
			// identity.
			container.addView(v, 0);
			return v;
		}

		@Override
		public boolean isViewFromObject(View v, Object object) {
			return v == (View) object;
		}

		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the same view object that instantiateItem added.
			container.removeView((View) view);
		}
	}
}
