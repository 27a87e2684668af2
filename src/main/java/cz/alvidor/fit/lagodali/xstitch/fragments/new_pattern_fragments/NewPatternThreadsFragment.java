/*
 * Shows the new pattern's thread palette with a count and lets the user add threads through a
 * dialog. The parent fragment acts as the NewPatternBuilder and is also cast to NewPatternFragment
 * for the list adapter. Showing the tab or pressing refresh asks the builder to run color
 * quantization. A chosen thread is stored in NewPatternController, and then the builder runs color
 * assignment. notifyDataSetChanged rebuilds the list from the controller and hides the
 * outdated-preview overlay, which onCancel shows again.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.new_pattern_fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.NewPatternThreadsAdapter;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.dialogs.AddThreadDialogFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.NewPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.NewPatternBuilder;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;

import java.util.List;

/**
 * Fragment for managing the color palette
 */
public class NewPatternThreadsFragment extends TabBaseFragment {


    // adapter that takes care of the information to be displayed on one of the lines
    private NewPatternThreadsAdapter adapter;

    /**
     * Assigned in onCreateView; notifyDataSetChanged needs both views set before it is called.
     */
    private ListView listView;
    private TextView numberOfThreads;

    /**
     * Parent fragment cast in onAttach and cleared in onDetach; onShow and the add-thread callback
     * call it, so they need the fragment to be attached.
     */
    private NewPatternBuilder patternBuilder;
    /**
     * Overlay marking the palette as outdated; onCancel makes it visible and notifyDataSetChanged
     * hides it.
     */
    private View invalidPreview;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment must implement NewPatternBuilder, or this cast throws
        // ClassCastException.
        patternBuilder = (NewPatternBuilder) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        patternBuilder = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_pattern_threads, container, false);
        setTitle(getString(R.string.edit_threads));

        invalidPreview = view.findViewById(R.id.notValidPreview);

        // swallow touches so the outdated preview cannot be interacted with
        invalidPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so nothing under the overlay reacts.
                return true;
            }
        });

        view.findViewById(R.id.refreshPreview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh goes through onShow, so it re-runs color quantization the same way
                // showing the tab does.
                onShow();
            }
        });

        listView = (ListView) view.findViewById(R.id.list);
        numberOfThreads = (TextView) view.findViewById(R.id.number_of_threads);
        // Fills the list straight away from the controller's current threads and hides the
        // overlay; it must follow the two findViewById calls above.
        notifyDataSetChanged();

        FloatingActionButton addThread = (FloatingActionButton) view.findViewById(R.id.add_thread);
        addThread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayAddThreadDialog();

            }
        });

        return view;
    }

    @Override
    public void onShow() {
        super.onShow();
        patternBuilder.colorQuantization();
    }

    @Override
    public void onCancel() {
        super.onCancel();
        invalidPreview.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the add thread dialog; a chosen thread is added to the pattern threads
     */
    private void displayAddThreadDialog() {
        // The static flag stops repeated taps from opening a second dialog while one is showing.
        if (AddThreadDialogFragment.visible)
            return;

        AddThreadDialogFragment addThreadDialogFragment = AddThreadDialogFragment.getInstance();
        addThreadDialogFragment.show(getFragmentManager(), "add_thread");
        addThreadDialogFragment.setOnChooseListener(new OnChooseListener() {
            @Override
            public void choose(EmThread attachedThread) {
                NewPatternController npCtrl = NewPatternController.getInstance();
                npCtrl.addToPatternThreads(attachedThread);
                // Assignment runs after the thread is added to the controller, so it can use the
                // enlarged palette.
                patternBuilder.colorAssignment();
            }
        });
    }

    public void notifyDataSetChanged() {
        // The overlay is hidden here, so the list counts as current once it is rebuilt.
        invalidPreview.setVisibility(View.GONE);
        List<EmThread> patternThreads = NewPatternController.getInstance().getPatternThreads();
        Log.i("notifyDataSetChanged", "changed");

        // A new adapter is built on every call from the controller's list; the parent must be a
        // NewPatternFragment, or the cast throws ClassCastException.
        adapter = new NewPatternThreadsAdapter((NewPatternFragment)getParentFragment(),
                getActivity().getApplicationContext(), patternThreads);
        listView.setAdapter(adapter);

        numberOfThreads.setText(patternThreads.size() + "");
    }

}
