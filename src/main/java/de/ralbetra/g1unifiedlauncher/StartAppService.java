/*
 * Compares the added package with AppStarter.GetMainApp, and only on a match schedules
 * AppStarter.StartMainApp through DelayedContextExecutorTask, returning at once.
 */
package de.ralbetra.g1unifiedlauncher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the main app again once a package update or reinstall has added it back.
 */
public class StartAppService
{
    /** How long the added main app is given to settle before it is started. */
    public static final long START_DELAY_MS = 2000;

    /**
     * Starts the main app named by the autostart property after START_DELAY_MS, when the added
     * package is that app. Any other package starts nothing.
     */
    public void handlePackageAdded(Context context, String packageName)
    {
        // packageName must not be null; a property naming another package, or none, makes this
        // return without starting anything.
        if (!packageName.equals(AppStarter.GetMainApp(context)))
        {
            return;
        }

        Log.i(Constants.TAG, "Main app " + packageName + " added, starting it in " + START_DELAY_MS + " ms.");
        new DelayedContextExecutorTask(context, new ContextExecutor()
        {
            @Override
            public void execute(Context context)
            {
                // StartMainApp takes no package name, so what it starts is decided when the delay
                // ends, not by packageName.
                AppStarter.StartMainApp(context, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }).execute(START_DELAY_MS);
    }
}
