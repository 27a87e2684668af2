/*
 * Shows a summary of one stored pattern: its name, size, completion percentage, yarn, thread count
 * and a pixelated preview. getInstance puts the pattern name in the fragment arguments.
 * onCreateView reads the name back and starts a loader, and onCreateLoader turns the name into a
 * content-provider query. onLoadFinished converts the first row through ContentWrapper and fills
 * the views.
 */
package cz.alvidor.fit.lagodali.xstitch.fragments.pattern_info_fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.fragments.TabBaseFragment;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.views.PixelatedPatternView;

/**
 * Fragment for displaying the basic information about an imported pattern.
 */
public class PatternInfoMainFragment extends TabBaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id, scoped to this fragment's own LoaderManager.
     */
    private static final int PATTERN_FULL_LOADER = 1;
    /**
     * Argument key shared by getInstance, which writes the name, and onCreateView, which reads it.
     */
    private static final String KEY_PATTERN_NAME = "pattern_name";

    private String patternName;

    private TextView patternNameView;
    private TextView patternWidthView;
    private TextView patternHeightView;
    private TextView patternCompletePercentageView;
    private TextView patternYarnView;
    private TextView patternNumberOfThreadsView;
    /**
     * Container that receives the pixelated preview once the data has loaded.
     */
    private LinearLayout patternInfo;

    /**
     * Creates an instance of the fragment and stores the name of an imported pattern as an argument.
     *
     * @param patternName the name of the requested pattern
     * @return the newly created instance of the fragment
     */
    public static PatternInfoMainFragment getInstance(String patternName) {
        // The name goes into the arguments Bundle rather than a field, because fragment arguments
        // are kept when the system re-creates the fragment.
        PatternInfoMainFragment df = new PatternInfoMainFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATTERN_NAME, patternName);
        df.setArguments(args);
        return df;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattern_info_main, container, false);
        patternNameView = (TextView) view.findViewById(R.id.pattern_name);
        patternWidthView = (TextView) view.findViewById(R.id.widthTextView);
        patternHeightView = (TextView) view.findViewById(R.id.heightTextView);
        patternCompletePercentageView = (TextView) view.findViewById(R.id.completePercentage);
        patternYarnView = (TextView) view.findViewById(R.id.threadType);
        patternNumberOfThreadsView = (TextView) view.findViewById(R.id.number_of_threads);
        patternInfo = (LinearLayout) view.findViewById(R.id.patternInfo);

        // getArguments is only populated when the fragment was created through getInstance.
        patternName = getArguments().getString(KEY_PATTERN_NAME);

        // initLoader reuses a loader already registered under this id, or calls onCreateLoader;
        // either way the result is delivered to onLoadFinished.
        getLoaderManager().initLoader(PATTERN_FULL_LOADER, null, this);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != PATTERN_FULL_LOADER)
            return null;

        // A null projection requests all columns.
        String[] projection = null;
        // The pattern name is matched against the _id column of patterns_main, so the name serves
        // as that table's row key.
        String selection = "patterns_main._id=?";
        String[] selectionArgs = new String[]{patternName};

        return new CursorLoader(getContext(), XStitchContentProvider.PATTERNS_FULL_URI,
                projection, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor fails moveToFirst, and the views then keep their layout defaults.
        if (loader.getId() == PATTERN_FULL_LOADER && data.moveToFirst()) {
            EmPattern pattern = ContentWrapper.getInstance().getPatternFullFromCursor(data);
            patternNameView.setText(pattern.getName());
            patternWidthView.setText(String.valueOf(pattern.getWidth()));
            patternHeightView.setText(String.valueOf(pattern.getHeight()));
            // The width times height product is computed in int and the division in float: 50
            // complete stitches on a 10 by 20 pattern give 5000 / 200, shown as "25.00 %". A
            // zero-area pattern yields Infinity or NaN text rather than an exception, and %.2f
            // uses the default locale's decimal separator.
            patternCompletePercentageView.setText(String.format("%.2f %%",
                    pattern.getNumberOfCompleteStitches() * 100f /
                            (pattern.getWidth() * pattern.getHeight())));
            patternYarnView.setText(pattern.getYarn());
            patternNumberOfThreadsView.setText(String.valueOf(pattern.getThreads().size()));
            // The preview view is built from the pattern's image and added to the info layout in
            // code.
            PixelatedPatternView pixels = new PixelatedPatternView(getContext(), pattern.getImage());
            patternInfo.addView(pixels);
        }
    }

    /**
     * Nothing is done here because all values were copied out of the cursor into views in
     * onLoadFinished.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
