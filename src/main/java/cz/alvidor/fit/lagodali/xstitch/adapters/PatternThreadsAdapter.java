package cz.alvidor.fit.lagodali.xstitch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.List;

/**
 * The adapter for the lst of threads available in the given pattern.
 */
public class PatternThreadsAdapter extends BaseAdapter {
	/**
	 * The list of threads in the pattern.
	 */
	private List<EmThread> threads;
	/**
	 * The application context.
	 */
	private Context context;
	/**
	 * The instance of LayoutInflater.
	 */
	private LayoutInflater inflater = null;
	/**
	 * The number of stitches in the pattern, the sum of its threads' stitch counts.
	 */
	private int numOfStitches = 0;

	/**
	 * The PatternThreadsAdapter constructor.
	 *
	 * @param context   the application context
	 * @param threads   the list of threads included in the pattern.
	 */
	public PatternThreadsAdapter(Context context, List<EmThread> threads) {
		this.context = context;
		this.threads = threads;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (EmThread t : threads) {
			this.numOfStitches += t.getNumOfStitchesInPattern();
		}
	}

	@Override
	public int getCount() {
		return this.threads.size();
	}

	@Override
	public Object getItem(int position) {
		return this.threads.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup viewGroup) {
		if (v == null) {
			// The row is inflated against the list parent without attaching it; the list attaches
			// the row itself.
			v = this.inflater.inflate(R.layout.list_item_thread_info, viewGroup, false);
		}

		EmThread t = this.threads.get(position);

		View color = v.findViewById(R.id.color);
		TextView line1 = v.findViewById(R.id.threadLine1);
		TextView line2 = v.findViewById(R.id.threadLine2);
		TextView line3 = v.findViewById(R.id.threadLine3);

		color.setBackgroundColor(t.getColor());

		// Numbering starts at 1, so position 0 shows as "1. ".
		line1.setText((position + 1) + ". " + t.getYarn() + " " + t.getId());
		line2.setText(t.getName());
		// Every stitch has one thread, so the total is the pattern's size: a 30 x 20 pattern shows
		// "n / 600" followed by the stitches label.
		line3.setText(t.getNumOfStitchesInPattern() + " / " + this.numOfStitches + " " + context.getResources().getString(R.string.stitches));


		return v;
	}

}
