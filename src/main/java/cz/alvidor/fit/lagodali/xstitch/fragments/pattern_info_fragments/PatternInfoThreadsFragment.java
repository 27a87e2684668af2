/*
 * Lists the threads a stored pattern needs, sorted with EmThreadComparator, along with their
 * count. As in the main info tab, getInstance stores the pattern name as an argument and
 * onCreateView starts a loader. The loader queries THREADS_IN_PATTERNS_URI for rows with that
 * pattern name, and onLoadFinished builds a new adapter from the converted rows. onLoaderReset
 * empties the list and sets the count to 0.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.pattern_info_fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.PatternThreadsAdapter;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmThread;
import cz.alvidor.fit.lagodali.xstitch.utils.EmThreadComparator;

import java.util.Collections;
import java.util.List;

/**
 * Fragment for displaying the necessary threads to stitch an imported pattern.
 */
public class PatternInfoThreadsFragment extends TabBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Same value as the main info loader id, but it does not clash because each fragment has its
     * own LoaderManager.
     */
    private static final int PATTERN_THREADS_LOADER = 1;
    private static final String KEY_PATTERN_NAME = "pattern_name";

    private PatternThreadsAdapter adapter;

    private ListView listView;
    private TextView numberOfThreads;

    private String patternName;

    /**
     * Creates an instance of the fragment and stores the name of an imported pattern as an argument.
     *
     * @param patternName the name of the requested pattern
     * @return the newly created instance of the fragment
     */
    public static PatternInfoThreadsFragment getInstance(String patternName) {
        PatternInfoThreadsFragment df = new PatternInfoThreadsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATTERN_NAME, patternName);
        df.setArguments(args);
        return df;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattern_info_threads, container, false);

        listView = (ListView) view.findViewById(R.id.list);
        numberOfThreads = (TextView) view.findViewById(R.id.number_of_threads);

        // Read before initLoader, because onCreateLoader uses this field in its selection.
        patternName = getArguments().getString(KEY_PATTERN_NAME);

        getLoaderManager().initLoader(PATTERN_THREADS_LOADER, null, this);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != PATTERN_THREADS_LOADER)
            return null;

        String[] projection = null;
        // This query filters on the pattern_name column of the threads table, whereas the main
        // info tab matches the name against _id.
        String selection = "pattern_name=?" ;
        String[] selectionArgs = new String[]{patternName};

        return new CursorLoader(getContext(), XStitchContentProvider.THREADS_IN_PATTERNS_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the list and the count unchanged.
        if (loader.getId() == PATTERN_THREADS_LOADER && data.moveToFirst()) {
            List<EmThread> list = ContentWrapper.getInstance().getPatternThreadsFromCursor(data);
            // Sorts the converted list in place, so the adapter receives it already ordered.
            Collections.sort(list, new EmThreadComparator());
            adapter = new PatternThreadsAdapter(getActivity().getApplicationContext(),
                    list);
            listView.setAdapter(adapter);

            numberOfThreads.setText(String.valueOf(list.size()));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaching the adapter stops the list from showing rows from a loader that has been
        // reset, and the count is shown as 0 to match.
        listView.setAdapter(null);
        numberOfThreads.setText(String.valueOf(0));
    }
}
