/*
 * Launcher screen that lists installed launchable apps, limited to packages a content provider
 * reports as enabled plus the system settings app. On each resume, and whenever a package is added
 * or removed, the enabled set is reloaded from the provider and a new list adapter is built. The
 * activity starts a background service on create and stops it on destroy, and holds the provider
 * client until onDestroy releases it.
 */
package de.ralbetra.g1unifiedlauncher;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import de.ralbetra.g1unifiedlauncher.gds.GdsBackgroundService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Launcher activity listing the enabled applications.
 */
public class MainActivity extends Activity
{
    private View mContentView;
    private View mControlsView;

    private StartAppService mStartAppService = new StartAppService();

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Package names allowed into the list; updatePackagesToDisplay rebuilds it before each list
     * build, and getApplicationList(true) filters against it.
     */
    private ArrayList<String> mPackageNamesToDisplay;
    private ContentProviderClient mCR;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPackageNamesToDisplay = new ArrayList<>();
        // Null when no provider with this authority exists; later code checks for null, and then
        // only the settings app is allowed.
        mCR = getContentResolver().acquireContentProviderClient(Constants.GIRA_APP_PROVIDER_NAME);

        setContentView(R.layout.main_view);

        mRecyclerView = findViewById(R.id.apps_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        StartGdsBackgroundService();
        registerBroadcastReceiver();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilding on every resume picks up apps that were enabled or disabled while this screen
        // was hidden.
        refreshApplicationList();
    }

    private void refreshApplicationList()
    {
        // The allowed set must be refreshed first, since getApplicationList(true) filters against
        // it.
        updatePackagesToDisplay();
        mAdapter = new AppAdapter(getApplicationList(true));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy()
    {
        unregisterBroadcastReceiver();
        StopGdsBackgroundService();
        // Null when the provider was not found in onCreate.
        if (mCR != null)
        {
            mCR.release();
        }
        super.onDestroy();
    }

    /**
     * Queries all MAIN/LAUNCHER activities, skips this app's own entries and, when filterHidden is
     * set, any package not in mPackageNamesToDisplay, then sorts. A package with several launcher
     * activities yields one AppInfo per activity.
     */
    protected ArrayList<AppInfo> getApplicationList(boolean filterHidden)
    {
        PackageManager pm = getBaseContext().getPackageManager();
        ArrayList<AppInfo> installed_applications = new ArrayList<>();

        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : list)
        {
            if (resolveInfo.activityInfo.packageName.equals(getApplicationContext().getPackageName()))
            {
                // Do not list itself.
                continue;
            }

            if (filterHidden && !mPackageNamesToDisplay.contains
                (resolveInfo.activityInfo.packageName))
            {
                // This package is not enabled.
                continue;
            }

            AppInfo app = new AppInfo();
            app.label = resolveInfo.loadLabel(pm).toString();
            app.packageName = resolveInfo.activityInfo.packageName;
            app.icon = resolveInfo.activityInfo.loadIcon(pm);
            installed_applications.add(app);
        }

        // AppInfo.compareTo orders by label, ignoring case, so "calendar" sorts before "Settings".
        Collections.sort(installed_applications);

        return installed_applications;
    }

    private void updatePackagesToDisplay()
    {
        // Cleared first so packages disabled since the last refresh drop out.
        mPackageNamesToDisplay.clear();

        ArrayList<String> giraAppNames = new ArrayList<>();

        if (mCR != null)
        {
            giraAppNames.addAll(getEnabledGiraApps(mCR));
        }
        if (giraAppNames.size() > 0)
        {
            mPackageNamesToDisplay.addAll(giraAppNames);
        }
        // The settings app is added unconditionally, so it stays allowed even when the provider is
        // missing or reports nothing enabled.
        mPackageNamesToDisplay.add(Constants.APP_ID_SETTINGS);
    }

    protected ArrayList<AppInfo> getApplicationList()
    {
        return getApplicationList(false);
    }

    /**
     * Gets a list of all available Gira smart home apps with enabled flag set
     *
     * @param cr an Android content provider client
     * @return the list of Gira smart home apps with enabled flag set
     */
    static ArrayList<String> getEnabledGiraApps(ContentProviderClient cr)
    {
        ArrayList<String> appNames = new ArrayList<>();

        Uri uriGiraAppProvider = Uri.parse(Constants.GIRA_APP_PROVIDER_URL);
        try
        {
            // Rows come sorted by the package-name column; a row's "enabled" column must equal the
            // string "true" for its package to be kept, and any other value only logs it as
            // hidden.
            Cursor cursor = cr.query(uriGiraAppProvider, null, null, null, Constants.GIRA_APP_KEY_PACKAGE_NAME);
            // An empty result skips the loop and returns an empty list.
            if (cursor.moveToFirst())
            {
                do
                {
                    String enabled = cursor.getString(cursor.getColumnIndex("enabled"));
                    if (enabled.equals("true"))
                    {
                        appNames.add(cursor.getString(cursor.getColumnIndex(
                            Constants.GIRA_APP_KEY_PACKAGE_NAME)));
                    } else
                    {
                        Log.d(Constants.TAG, "Hiding disabled app " +
                                cursor.getString(cursor.getColumnIndex(
                                        Constants.GIRA_APP_KEY_PACKAGE_NAME)));
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();

        }
        catch (RemoteException e)
        {
            // The only call here that throws RemoteException is the query, so after a failure an
            // empty list is returned.
            e.printStackTrace();
        }
        return appNames;
    }

    private void StartGdsBackgroundService()
    {
        // Calling startService on a service that is already running does not create a second
        // instance.
        Intent gdsBackgroundService = new Intent(this, GdsBackgroundService.class);
        startService(gdsBackgroundService);
    }

    private void StopGdsBackgroundService()
    {
        Intent gdsBackgroundService = new Intent(this, GdsBackgroundService.class);
        stopService(gdsBackgroundService);
    }

    private void registerBroadcastReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        // Registered on the base context and unregistered from the same context in onDestroy.
        getBaseContext().registerReceiver(mReceiver, filter);
    }

    private void unregisterBroadcastReceiver()
    {
        getBaseContext().unregisterReceiver(mReceiver);
    }

    /**
     * Refreshes the application list when packages are added or removed.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The data URI has the form package:<name>, so package:com.example.app yields
            // com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            String action = intent.getAction();
            switch (action)
            {
                case Intent.ACTION_PACKAGE_ADDED:
                    Log.i(Constants.TAG, "Package added: " +
                            packageName);
                    refreshApplicationList();
                    // After the list is refreshed, the added package is passed on to
                    // mStartAppService.
                    mStartAppService.handlePackageAdded(context, packageName);
                    break;

                case Intent.ACTION_PACKAGE_REMOVED:
                    Log.i(Constants.TAG, "Package removed: " +
                            packageName);
                    refreshApplicationList();
                    break;
            }
        }
    };
}
