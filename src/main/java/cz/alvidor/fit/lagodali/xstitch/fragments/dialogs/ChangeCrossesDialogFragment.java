/*
 * Shows a dialog for replacing one pattern thread with a thread the pattern does not yet use. The
 * old thread's color, yarn, id and name travel in the fragment arguments and fill the header. The
 * list holds threads of the same yarn as the first pattern thread, minus those already in the
 * pattern, sorted with EmThreadByIdComparator. Tapping an entry passes that thread to the choose
 * listener and closes the dialog. Both setters must be called before the view is created, and the
 * static visible flag is shared by every instance.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.MiniThreadsAdapter;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.interfaces.PatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadByIdComparator;
import cz.alvidor.fit.lagodali.xstitch.utils.EmbroideryColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog pro nastaveni barvy vlakna kdyz se vybere jeho ikonka.
 */
public class ChangeCrossesDialogFragment extends DialogFragment {

    private static final String KEY_THREAD_COLOR = "thread_color";
    private static final String KEY_THREAD_YARN = "thread_yarn";
    private static final String KEY_THREAD_ID = "thread_id";
    private static final String KEY_THREAD_NAME = "thread_name";

    /**
     * Static and shared: raised by getInstance and cleared in onDismiss, so it tracks whether the
     * last dialog created is still open.
     */
    public static boolean visible = false;
    private OnChooseListener onChooseListener;
    private PatternController patternController;

    public ChangeCrossesDialogFragment() { }

    /**
     * Copies only the thread's fields into the arguments, so the header can be rebuilt when the
     * fragment is recreated.
     */
    public static ChangeCrossesDialogFragment getInstance(EmThread oldThread) {
        visible = true;
        Bundle args = new Bundle();
        args.putInt(KEY_THREAD_COLOR, oldThread.getColor());
        args.putString(KEY_THREAD_YARN, oldThread.getYarn());
        args.putString(KEY_THREAD_ID, oldThread.getId());
        args.putString(KEY_THREAD_NAME, oldThread.getName());
        ChangeCrossesDialogFragment fragment = new ChangeCrossesDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_thread_dialog, container, false);

        getDialog().setTitle(R.string.replaceThread);

        // Seznam vsech vlaken
        List<EmThread> patternThreads = patternController.getPatternThreads();
        // Takes the yarn from the first pattern thread, so the pattern must have at least one
        // thread; an empty list throws IndexOutOfBoundsException here.
        List<EmThread> allThreads = ContentWrapper.getInstance().getAllThreads(patternThreads.get(0).getYarn());
        // The copy is the list shown; pattern threads are removed from it below.
        final List<EmThread> nonPatternThreads = new ArrayList<>(allThreads);

        // Smazeme nepotrebne vlakna, zanechame jen neuzivane
        nonPatternThreads.removeAll(patternThreads);
        // removeAll matches by equals; this loop also drops any thread whose id and name both
        // match a pattern thread. For example, a catalog thread with id 310 and name Black is
        // hidden when the pattern holds a thread with the same id and name, even if other fields
        // differ.
        for (EmThread thread1 : allThreads) {
            for (EmThread thread2 : patternThreads) {
                if (thread1.getId().equals(thread2.getId()) && thread1.getName().equals(thread2.getName()))
                    nonPatternThreads.remove(thread1);
            }
        }
        // Sorting happens before the adapter gets the list, so adapter positions and list indexes
        // stay the same.
        Collections.sort(nonPatternThreads, new EmThreadByIdComparator());

        TextView selectedThreadIconText = view.findViewById(R.id.selectedThreadTextView);
        TextView selectedThreadText = view.findViewById(R.id.selectedThreadInfoView);
        selectedThreadIconText.setText(R.string.selectedThread);
        // The label reads yarn, id and name joined by single spaces.
        selectedThreadText.setText(
                getArguments().getString(KEY_THREAD_YARN)
                        + " " + getArguments().getString(KEY_THREAD_ID)
                        + " " + getArguments().getString(KEY_THREAD_NAME));

        int threadColor = getArguments().getInt(KEY_THREAD_COLOR);
        // White text for dark thread colors and black otherwise, picked from the same color that
        // fills the swatch below.
        if (EmbroideryColors.isColorDark(threadColor)) {
            selectedThreadIconText.setTextColor(Color.WHITE);
            selectedThreadText.setTextColor(Color.WHITE);
        } else {
            selectedThreadIconText.setTextColor(Color.BLACK);
            selectedThreadText.setTextColor(Color.BLACK);
        }

        view.findViewById(R.id.color).setBackgroundColor(threadColor);

        ListView add_thread_list = view.findViewById(R.id.add_thread_list);
        add_thread_list.setAdapter(new MiniThreadsAdapter(getContext(),nonPatternThreads));
        add_thread_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // position indexes nonPatternThreads, the same list handed to the adapter; a null
                // listener throws here.
                onChooseListener.choose(nonPatternThreads.get(position));
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        visible = false;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    public void setPatternController(PatternController patternController) {
        this.patternController = patternController;
    }

}
