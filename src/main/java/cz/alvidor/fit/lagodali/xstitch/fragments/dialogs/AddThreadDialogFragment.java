/*
 * Lists the threads of the current yarn that the pattern being built does not use yet, sorted by
 * id, and hands the tapped thread to an OnChooseListener before closing. The yarn and the
 * pattern's current threads both come from the NewPatternController singleton, and ContentWrapper
 * supplies the thread list when the view is created. The static visible flag is raised by
 * getInstance and cleared on dismiss.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.MiniThreadsAdapter;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadByIdComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddThreadDialogFragment extends DialogFragment {

    public static boolean visible;

    private OnChooseListener onChooseListener;

    public static AddThreadDialogFragment getInstance() {
        visible = true;
        return new AddThreadDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_thread_dialog, container, false);
        getDialog().setTitle(R.string.addThread);

        NewPatternController controller = NewPatternController.getInstance();

        List<EmThread> allThreads = ContentWrapper.getInstance().getAllThreads(controller.getYarn());
        // Filters a copy, so allThreads stays unchanged while the loop below walks over it.
        List<EmThread> nonPatternThreads = new ArrayList<>(allThreads);
        List<EmThread> patternThreads = controller.getPatternThreads();
        // removeAll drops entries that equal a pattern thread. The loop then also drops any entry
        // whose id and name both match a pattern thread, whatever equals decides for that pair.
        nonPatternThreads.removeAll(patternThreads);
        for (EmThread allThread : allThreads) {
            for (EmThread patternThread : patternThreads) {
                if (allThread.getId().equals(patternThread.getId())
                        && allThread.getName().equals(patternThread.getName())) {
                    nonPatternThreads.remove(allThread);
                }
            }
        }

        // Sorting comes after filtering, and the adapter is given this same list, so a tapped
        // position indexes nonPatternThreads directly in onItemClick.
        Collections.sort(nonPatternThreads, new EmThreadByIdComparator());

        ListView list = (ListView) view.findViewById(R.id.add_thread_list);
        list.setAdapter(new MiniThreadsAdapter(getContext(), nonPatternThreads));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional; without one, a tap only closes the dialog.
                if (onChooseListener != null) {
                    onChooseListener.choose(nonPatternThreads.get(position));
                }
                dismiss();
            }
        });
        return view;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Static, so dismissing any instance clears the flag for all of them.
        AddThreadDialogFragment.visible = false;
    }
}
