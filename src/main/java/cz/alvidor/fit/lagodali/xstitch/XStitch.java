/*
 * Application subclass whose onCreate runs once per process, before any activity starts, and calls
 * initSingletons. That binds the pattern controller, the two preference holders, the content
 * wrapper and the tracker to the application context before other code uses them.
 */
package cz.alvidor.fit.lagodali.xstitch;

import android.app.Application;

import cz.alvidor.fit.lagodali.xstitch.analytics.FirebaseTracker;
import cz.alvidor.fit.lagodali.xstitch.controllers.NewPatternController;
import cz.alvidor.fit.lagodali.xstitch.database.ContentWrapper;
import cz.alvidor.fit.lagodali.xstitch.utils.GridPreferences;
import cz.alvidor.fit.lagodali.xstitch.utils.LastOpenedPatternPreferences;

/**
 * This class is meant for initializing singletons at the start of the application.
 */
public class XStitch extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        initSingletons();
    }

    protected void initSingletons()
    {
        // The application context is passed rather than an activity, so each singleton holds a
        // context that lives as long as the process.
        NewPatternController.getInstance().init(getApplicationContext());
        LastOpenedPatternPreferences.getInstance().init(getApplicationContext());
        GridPreferences.getInstance().init(getApplicationContext());

        // ContentWrapper is given only the content resolver, not a context.
        ContentWrapper.getInstance().init(getApplicationContext().getContentResolver());
        FirebaseTracker.init(getApplicationContext());
    }
}
