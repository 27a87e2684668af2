/*
 * Lets the user pick which of the pattern's threads a stitch should use. getInstance packs the
 * stitch's current thread and the last used thread color into the arguments. onCreateView shows
 * the current thread's yarn, id and name on a swatch of its color and lists cloned pattern threads
 * sorted by id, with the last used thread moved to the top. Tapping a row passes that thread to
 * the OnChooseListener and dismisses the dialog. setPatternController has to be called before the
 * view is built, and setOnChooseListener before any row is tapped.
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
import cz.alvidor.fit.lagodali.xstitch.interfaces.OnChooseListener;
import cz.alvidor.fit.lagodali.xstitch.interfaces.PatternController;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadByIdComparator;
import cz.alvidor.fit.lagodali.xstitch.utils.EmbroideryColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChangeCrossDialogFragment extends DialogFragment {

    /**
     * Argument keys: the current thread is stored as separate primitive and string fields rather
     * than as a single object in the Bundle.
     */
    private static final String KEY_THREAD_COLOR = "thread_color";
    private static final String KEY_THREAD_YARN = "thread_yarn";
    private static final String KEY_THREAD_ID = "thread_id";
    private static final String KEY_THREAD_NAME = "thread_name";
    private static final String KEY_LAST_THREAD_COLOR = "last_thread_color";

    public static boolean visible;

    private OnChooseListener onChooseListener;
    private PatternController patternController;

    /**
     * currentThread must not be null, because its fields are read here.
     */
    public static ChangeCrossDialogFragment getInstance(int lastThreadColor, EmThread currentThread) {
        visible = true;
        Bundle args = new Bundle();
        args.putInt(KEY_LAST_THREAD_COLOR, lastThreadColor);
        args.putInt(KEY_THREAD_COLOR, currentThread.getColor());
        args.putString(KEY_THREAD_YARN, currentThread.getYarn());
        args.putString(KEY_THREAD_ID, currentThread.getId());
        args.putString(KEY_THREAD_NAME, currentThread.getName());

        ChangeCrossDialogFragment instance = new ChangeCrossDialogFragment();
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_thread_dialog, container, false);
        getDialog().setTitle(R.string.chooseThreadForStitch);
        int lastThreadColor = getArguments().getInt(KEY_LAST_THREAD_COLOR);
        // Looked up from the color alone. When the controller returns null, the list keeps plain
        // id order.
        EmThread lastThread = patternController.getThreadByColor(lastThreadColor);

        //Copy the pattern threads to avoid changes of the original list
        List<EmThread> patternThreads = new ArrayList<>();
        for (EmThread thread : patternController.getPatternThreads()) {
            patternThreads.add(thread.clone());
        }

        Collections.sort(patternThreads, new EmThreadByIdComparator());
        // remove uses equals to drop the matching clone, and the controller's own object is
        // inserted at position 0 in its place. For a sorted list [A, B, C] with B last used, the
        // result is [B, A, C]. If nothing matches, nothing is inserted, so no thread appears
        // twice.
        if (lastThread != null && patternThreads.remove(lastThread)) {
            patternThreads.add(0, lastThread);
        }

        TextView selectedText = (TextView) view.findViewById(R.id.selectedThreadTextView);
        TextView threadInfo = (TextView) view.findViewById(R.id.selectedThreadInfoView);
        selectedText.setText(R.string.selectedThreadOfStitch);
        threadInfo.setText(getArguments().getString(KEY_THREAD_YARN) + " " +
                getArguments().getString(KEY_THREAD_ID) + " " +
                getArguments().getString(KEY_THREAD_NAME));

        int color = getArguments().getInt(KEY_THREAD_COLOR);
        // Chooses white or black text so the labels stay readable on the swatch painted in the
        // same color below.
        if (EmbroideryColors.isColorDark(color)) {
            selectedText.setTextColor(Color.WHITE);
            threadInfo.setTextColor(Color.WHITE);
        } else {
            selectedText.setTextColor(Color.BLACK);
            threadInfo.setTextColor(Color.BLACK);
        }
        view.findViewById(R.id.color).setBackgroundColor(color);

        ListView list = (ListView) view.findViewById(R.id.add_thread_list);
        list.setAdapter(new MiniThreadsAdapter(getContext(), patternThreads));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was given patternThreads itself, so position indexes it directly;
                // onChooseListener is dereferenced without a check.
                onChooseListener.choose(patternThreads.get(position));
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is static, so this clears it for every instance.
        visible = false;
    }

    public void setOnChooseListener(OnChooseListener onChooseListener) {
        this.onChooseListener = onChooseListener;
    }

    public void setPatternController(PatternController patternController) {
        this.patternController = patternController;
    }

}
