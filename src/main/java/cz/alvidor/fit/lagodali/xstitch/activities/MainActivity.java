package cz.alvidor.fit.lagodali.xstitch.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;

import cz.alvidor.fit.lagodali.xstitch.R;
import cz.alvidor.fit.lagodali.xstitch.analytics.DrawerItemEvent;
import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmbroideryPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.EmptyFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.NewPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.OpenPatternFragment;
import cz.alvidor.fit.lagodali.xstitch.fragments.nav_drawer_fragments.ThreadGalleryFragment;
import cz.alvidor.fit.lagodali.xstitch.interfaces.FragmentChanger;
import cz.alvidor.fit.lagodali.xstitch.utils.LastOpenedPatternPreferences;

/**
 * Main activity of the application; does not do much besides that. In its content area, it replaces the content with fragments.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, FragmentChanger
{
    private static final int NAV_EMBROIDERY = R.id.nav_embroidery;
    private static final int NAV_EMPTY = R.id.nav_empty;
    private static final int NAV_NEW_PATTERN = R.id.nav_new_pattern;
    private static final int NAV_OPEN_PATTERN = R.id.nav_open_pattern;
    private static final int NAV_THREAD_GALLERY = R.id.nav_thread_gallery;
    private static final int NAV_GUIDE = R.id.nav_guide;

    /**
     * The request code of startActivityForResult and the permission request code below are
     * separate channels, so both can be 1.
     */
    private static final int RESULT_SELECT_IMAGE = 1;
    private static final int STORAGE_PERMISSIONS_REQUEST = 1;

    private DrawerLayout drawer;

    /**
     * A drawer selection is only recorded in onNavigationItemSelected. It runs in onDrawerClosed
     * once the drawer has closed.
     */
    private boolean performAction = false;
    private int navAction = NAV_EMPTY;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // do not show the default action bar shadow - this is solved by the parent element (AppBarLayout)
            AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
            appBarLayout.setElevation(0);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            // Actions are performed here, after the drawer has closed, rather than on the tap
            // itself.
            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                if (performAction)
                {
                    DrawerItemEvent.Action actionType = null;
                    switch (navAction)
                    {
                        case NAV_EMBROIDERY:
                            actionType = DrawerItemEvent.Action.EMBROIDERY;
                            // The last opened name may be null or refer to a deleted pattern.
                            // startEmbroidery then shows the empty fragment.
                            startEmbroidery(LastOpenedPatternPreferences.getInstance().getLastOpenedPatternName());
                            break;
                        // Switching to the empty screen is not logged as a drawer event.
                        case NAV_EMPTY:
                            actionType = null;
                            startEmpty();
                            break;
                        case NAV_NEW_PATTERN:
                            actionType = DrawerItemEvent.Action.NEW_PATTERN;
                            startNewPattern();
                            break;
                        case NAV_OPEN_PATTERN:
                            actionType = DrawerItemEvent.Action.OPEN_PATTERN;
                            startOpenPattern();
                            break;
                        case NAV_THREAD_GALLERY:
                            actionType = DrawerItemEvent.Action.THREAD_GALLERY;
                            startThreadGallery();
                            break;
                        case NAV_GUIDE:
                            actionType = DrawerItemEvent.Action.GUIDE;
                            startGuide();
                            break;

                    }
                    if (actionType != null)
                    {
                        FirebaseTracker.log(new DrawerItemEvent(actionType));
                    }
                }
                // Reset on every close, so closing the drawer without a new selection does
                // nothing.
                performAction = false;
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }
        };

        if (drawer != null)
        {
            drawer.addDrawerListener(toggle);
        }
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // On a fresh start the last opened pattern is reopened, or the empty screen is shown when
        // there is none. A recreated activity keeps the screen that its fragment manager restores.
        if (savedInstanceState == null)
        {
            startEmbroidery(LastOpenedPatternPreferences.getInstance().getLastOpenedPatternName());
        }
    }

    @Override
    public void onBackPressed()
    {
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Reselecting the current item performs nothing. New pattern is the exception, because
        // each selection must open the image picker again.
        int lastItemId = navAction;
        navAction = item.getItemId();
        // if new pattern was chosen, performAction is always true
        performAction = (navAction == NAV_NEW_PATTERN ? true : navAction != lastItemId);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful image pick is handled. A cancelled pick leaves the current fragment in
        // place.
        if (requestCode == RESULT_SELECT_IMAGE && resultCode == RESULT_OK)
        {
            try
            {
                if (data != null)
                {
                    Uri selectedImage = data.getData();

                    // setting the selected image
                    NewPatternController.getInstance().setSelectedImage(selectedImage);

                    // setting the state of navigator
                    navAction = NAV_NEW_PATTERN;

                    startFragment(new NewPatternFragment());
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method for changing the displayed fragment in the content area of the activity.
     *
     * @param fragment New fragment to replace the old one currently displayed.
     */
    private void startFragment(Fragment fragment)
    {
        // replace() removes whatever fragment is currently in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * Method for starting EmptyFragment in the MainActivity.
     */
    private void startEmpty()
    {
        startFragment(new EmptyFragment());
    }

    /**
     * Method for starting EmbroideryPatternFragment in the MainActivity.
     * The method separately starts an EmptyFragment, if the given pattern was not found in the DB.
     *
     * @param existingPatternName If not null and found in the DB, it is stored as the last opened pattern and opened for embroidery.
     */
    @Override
    public void startEmbroidery(String existingPatternName)
    {
        // either application was just started, or the pattern which was previously opened was deleted and the pattern was not chosen
        if (existingPatternName == null)
        {
            startEmpty();
        }
        else
        {
            // check if the pattern to open exists in the database
            if (ContentWrapper.getInstance().checkIfExists(existingPatternName))
            {
                // set the state of navigation
                navAction = NAV_EMBROIDERY;
                // SharedPrefs "last opened pattern" point to the name of the pattern which the user wants to open
                LastOpenedPatternPreferences.getInstance().setLastOpenedPatternName(existingPatternName);
                startFragment(new EmbroideryPatternFragment());
            }
            else
            {
                startEmpty();
            }
        }
    }

    /**
     * Triggers an intent to choose a new image for creating a new pattern.
     */
    @Override
    public void startNewPattern()
    {
        // below API 16 no permission check is done; from API 33 (T) the picker hands over a read
        // grant for the chosen image, and the storage permission is no longer granted
        if (Build.VERSION.SDK_INT <= 15 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            grantedStartNewPattern();
        }
        else
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
            {
                // Runtime permission requests exist only from API 23 (M).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST);
                }
            }
            else
            {
                grantedStartNewPattern();
            }
        }
    }

    /**
     * Called after storage permissions request when the permissions are granted. Triggers an intent to choose a new image for creating a new pattern.
     */
    public void grantedStartNewPattern()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, RESULT_SELECT_IMAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            // storage permissions request
            case STORAGE_PERMISSIONS_REQUEST:
                // A single permission is requested, so exactly one granted result is expected
                // before opening the picker.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    grantedStartNewPattern();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Method for starting OpenPatternFragment in the MainActivity.
     */
    @Override
    public void startOpenPattern()
    {
        navAction = NAV_OPEN_PATTERN;
        startFragment(new OpenPatternFragment());
    }

    /**
     * Method for starting ThreadGalleryFragment in the MainActivity.
     */
    @Override
    public void startThreadGallery()
    {
        navAction = NAV_THREAD_GALLERY;
        startFragment(new ThreadGalleryFragment());
    }

    /**
     * Method for starting GuideActivity. It does not load any guide fragment.
     * navAction is set to NAV_EMPTY.
     */
    @Override
    public void startGuide()
    {
        // The guide is a separate activity and replaces no fragment. Resetting navAction means
        // that selecting any drawer item afterwards counts as a change.
        navAction = NAV_EMPTY;
        GuideActivity.start(this);
    }
}
