/*
 * Lists the guide topics and opens the one the user taps. guideTitleIds holds string resource ids;
 * onCreate resolves them to text for a simple list adapter. A tap passes the id at the tapped
 * position to GuideItemActivity, which uses the same id as its title and as the key for its
 * images.
 */
package cz.alvidor.fit.lagodali.xstitch.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cz.alvidor.fit.lagodali.xstitch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide activity with the list of available guide titles representing guide items.
 */
public class GuideActivity extends AppCompatActivity
{
    /**
     * Array order sets the on-screen order, and each id here must also be a key in
     * GuideItemActivity's image map.
     */
    private static final int[] guideTitleIds =
            {
                    R.string.guide_create_pattern, R.string.guide_embroidery_mode, R.string.guide_open_pattern, R.string.guide_export,
                    R.string.guide_thread_gallery
            };

    /**
     * Starts the required activity.
     */
    public static void start(Activity activity)
    {
        Intent intent = new Intent(activity, GuideActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // do not show the default action bar shadow - this is solved by the parent element (AppBarLayout)
        getSupportActionBar().setElevation(0);
        setTitle(R.string.nav_guide);

        List<String> guideTitles = new ArrayList<>();
        for (int guideTitleId : guideTitleIds)
        {
            // Titles are added in array order, so list position n always matches guideTitleIds[n].
            guideTitles.add(getResources().getString(guideTitleId));
        }

        ListView guideTitlesList = (ListView) findViewById(R.id.guideTitlesList);
        // The built-in single-text-line row layout displays each title string as-is.
        final ArrayAdapter itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, guideTitles);
        guideTitlesList.setAdapter(itemsAdapter);

        // behaviour of the list
        guideTitlesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
            {
                // The row position indexes the id array directly; for example, tapping the third
                // row (position 2) sends R.string.guide_open_pattern.
                GuideItemActivity.start(GuideActivity.this, guideTitleIds[position]);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handles the behaviour of the back button in the ActionBar
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes the list and returns to the screen that opened it.
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
