package cz.alvidor.fit.lagodali.xstitch.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.database.XStitchContentProvider;
import cz.alvidor.fit.lagodali.xstitch.model.EmPattern;
import cz.alvidor.fit.lagodali.xstitch.views.RealisticPatternView;

/**
 * Activity showing the realistic view of a stored pattern.
 */
public class ShowPatternActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Key of the intent extra holding the name of the pattern to show.
     */
    private static final String KEY_PATTERN_NAME = "pattern_name";

    /**
     * This id only needs to be unique within this activity's own LoaderManager.
     */
    private static final int PATTERN_FULL_LOADER = 1;

    /**
     * The name of the shown pattern.
     */
    private String patternName;

    /**
     * The view drawing the pattern with realistic stitches.
     */
    private RealisticPatternView realisticPatternView;

    /**
     * A public method to start ShowPatternActivity.
     *
     * @param activity Activity from which the ShowPatternActivity is started
     * @param patternName the name of the pattern that should be shown
     */
    public static void start(Activity activity, String patternName)
    {
        Intent showPatternIntent = new Intent(activity, ShowPatternActivity.class);
        showPatternIntent.putExtra(KEY_PATTERN_NAME, patternName);
        activity.startActivity(showPatternIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        realisticPatternView = new RealisticPatternView(this);
        setContentView(realisticPatternView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        patternName = getIntent().getStringExtra(KEY_PATTERN_NAME);
        setTitle(patternName);

        // The pattern image arrives in onLoadFinished.
        LoaderManager.getInstance(this).initLoader(PATTERN_FULL_LOADER, null, this);
    }

    @Override
    protected void onDestroy()
    {
        // The drawing task runs on a pool thread, so it is stopped when the activity goes away.
        realisticPatternView.stopTask();
        super.onDestroy();
    }

    /**
     * Only the ActionBar home arrow is handled here; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The pattern name is the _id of the pattern's row.
        return new CursorLoader(this, XStitchContentProvider.PATTERNS_FULL_URI, null,
                "patterns_main._id=?", new String[]{patternName}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        // An empty cursor leaves the view blank.
        if (data.moveToFirst())
        {
            EmPattern pattern = ContentWrapper.getInstance().getPatternFullFromCursor(data);
            realisticPatternView.setPatternImage(pattern.getImage());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }
}
