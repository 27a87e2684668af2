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
 * The adapter for the elements in the lists of currently selected threads.
 */
public class MiniThreadsAdapter extends BaseAdapter {
	/**
	 * The list of the threads to be shown.
	 */
	private List<EmThread> threads;
	/**
	 * The LayoutInflater of this adapter's context for inflating the views.
	 */
	private LayoutInflater inflater;

	/**
	 * The MiniThreadsAdapter constructor.
	 *
	 * @param context the current context.
	 * @param threads the list of threads to be shown in the adapter.
	 */
	public MiniThreadsAdapter(Context context, List<EmThread> threads) {
		super();
		this.threads = threads;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// The position doubles as the id, so ids are not stable when the list changes.
		return i;
	}

	@Override
	public View getView(int i, View thread, ViewGroup viewGroup) {
		// A recycled row still shows the previous thread, so every field below is rebound on each
		// call.
		if (thread == null) {
			thread = inflater.inflate(R.layout.list_item_mini_thread, null);
		}

		EmThread t = this.threads.get(i);
		View color = thread.findViewById(R.id.color);
		TextView line1 = thread.findViewById(R.id.threadLine1);
		TextView line2 = thread.findViewById(R.id.threadLine2);

		color.setBackgroundColor(t.getColor());

		// The first line shows the yarn and the thread id separated by a space.
		line1.setText(t.getYarn() + " " + t.getId());
		line2.setText(t.getName());

		return thread;
	}
}
