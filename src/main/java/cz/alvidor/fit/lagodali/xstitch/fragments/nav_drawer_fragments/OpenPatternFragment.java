package cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.adapters.PatternsAdapter;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;

/**
 * List of the stored patterns. A tap on a row opens the pattern for embroidery, its delete page
 * deletes it.
 */
public class OpenPatternFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final int ALL_PATTERNS_LOADER = 1;

    private PatternsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_open_pattern, container, false);

        getActivity().setTitle(getResources().getString(R.string.nav_open_pattern));

        // The adapter casts its context to FragmentChanger, so it gets the activity.
        adapter = new PatternsAdapter(getActivity(), null, 0);
        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        // The loader's cursor watches PATTERNS_MAIN_URI, so a deleted pattern leaves the list at
        // once.
        getLoaderManager().initLoader(ALL_PATTERNS_LOADER, null, this);

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getContext(), XStitchContentProvider.PATTERNS_MAIN_URI,
                null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
