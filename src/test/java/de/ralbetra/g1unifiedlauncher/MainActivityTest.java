/*
 * Runs MainActivity under Robolectric against five installed apps and, where a test calls
 * registerProvider, a provider with rows for three of them. The tests check which apps the list
 * shows and in what order, that it is rebuilt on resume and on package broadcasts, and that a tap
 * starts the app. They also check that an added package is restarted after the delay only when it
 * is the autostart one. Each test builds its own activity.
 */
package de.ralbetra.g1unifiedlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.settings.gira.GiraAppProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /** The settings app's provider, keeping each cursor that it hands out. */
    public static class CursorKeepingProvider extends GiraAppProvider
    {
        /**
         * Every cursor that query returned, so listIsRebuiltOnResume can check that the activity
         * closed each one.
         */
        final List<Cursor> mCursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            mCursors.add(cursor);
            return cursor;
        }
    }

    private CursorKeepingProvider mProvider;

    @Before
    public void installApps()
    {
        // Settings and the game get no provider row, which lets the tests show that Settings is
        // always listed while an app the provider does not name is not.
        PanelHost.install(Constants.APP_ID_SETTINGS, "Settings");
        PanelHost.install(Constants.APP_ID_WEATHER, "forecast");
        PanelHost.install(Constants.APP_ID_HOMESERVER, "HomeServer");
        PanelHost.install(Constants.APP_ID_DCS, "Door Station");
        PanelHost.install("com.example.game", "Game");
    }

    private void registerProvider()
    {
        // The rows go in after registration but before any activity is built, because the list is
        // read during setup.
        mProvider = Robolectric.setupContentProvider(CursorKeepingProvider.class, Constants.GIRA_APP_PROVIDER_NAME);
        PanelHost.putRow(mProvider, Constants.APP_ID_WEATHER, true);
        PanelHost.putRow(mProvider, Constants.APP_ID_HOMESERVER, true);
        // A disabled app lets the tests show it hidden, then shown once a later row enables it.
        PanelHost.putRow(mProvider, Constants.APP_ID_DCS, false);
    }

    @Test
    public void listsEnabledAppsAndSettingsSortedByLabelIgnoringCase()
    {
        registerProvider();
        // "forecast" sorts before "HomeServer" only when case is ignored: in plain String order
        // 'H' (0x48) comes before 'f' (0x66).
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Not the launcher itself, not the disabled app, not the app the provider doesn't name.
        assertEquals(Arrays.asList("forecast", "HomeServer", "Settings"), PanelHost.labels(activity));
    }

    @Test
    public void listIsRebuiltOnResume()
    {
        registerProvider();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // The provider keeps the earlier false row, so this adds a second row for DCS; the
        // expected list shows that the enabling row wins.
        PanelHost.putRow(mProvider, Constants.APP_ID_DCS, true);
        // Only the resume can pick up the new row, since no package broadcast is sent.
        controller.pause().resume();

        assertEquals(Arrays.asList("Door Station", "forecast", "HomeServer", "Settings"),
            PanelHost.labels(controller.get()));
        // Covers every query made during setup and on resume.
        for (Cursor cursor : mProvider.mCursors)
        {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void withoutProviderOnlySettingsIsListed()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Five launcher apps are installed, yet without a provider only Settings is listed.
        assertEquals(Collections.singletonList("Settings"), PanelHost.labels(activity));
    }

    @Test
    public void tappingARowStartsThatApp()
    {
        registerProvider();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains any starts made during setup, so that only the tap's start is counted.
        PanelHost.startedPackages();

        // Row 0 is "forecast", the weather app, because it sorts first.
        PanelHost.rows(activity).get(0).performClick();

        assertEquals(Collections.singletonList(Constants.APP_ID_WEATHER), PanelHost.startedPackages());
    }

    @Test
    public void packageChangesRebuildTheList()
    {
        registerProvider();
        // A row may name a package that is not yet installed; the app appears once it is installed
        // and the ADDED broadcast is handled.
        PanelHost.putRow(mProvider, Constants.APP_ID_SMART_HOME, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PanelHost.install(Constants.APP_ID_SMART_HOME, "Smart Home");
        PanelHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, Constants.APP_ID_SMART_HOME);
        // "Settings" comes before "Smart Home" at the second letter, because e comes before m.
        assertEquals(Arrays.asList("forecast", "HomeServer", "Settings", "Smart Home"), PanelHost.labels(activity));

        // The uninstall comes before the broadcast, so the rebuilt list drops the weather app even
        // though its provider row stays.
        PanelHost.uninstall(Constants.APP_ID_WEATHER);
        PanelHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, Constants.APP_ID_WEATHER);
        assertEquals(Arrays.asList("HomeServer", "Settings", "Smart Home"), PanelHost.labels(activity));
    }

    @Test
    public void addedMainAppIsStartedAfterTheDelay() throws InterruptedException
    {
        // Set before setup, so that the smart home app is the main app when its package is added.
        ShadowSystemProperties.override(Constants.KEY_GIRA_AUTOSTART, Constants.APP_ID_SMART_HOME);
        Robolectric.buildActivity(MainActivity.class).setup();
        PanelHost.startedPackages();

        PanelHost.install(Constants.APP_ID_SMART_HOME, "Smart Home");
        PanelHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, Constants.APP_ID_SMART_HOME);
        // The broadcast has been delivered and the looper idled, yet nothing has started, because
        // the start waits for START_DELAY_MS.
        assertTrue(PanelHost.startedPackages().isEmpty());
        PanelHost.waitOutStartDelay();

        assertEquals(Collections.singletonList(Constants.APP_ID_SMART_HOME), PanelHost.startedPackages());
    }

    @Test
    public void otherPackageOrUnsetPropertyStartsNothing() throws InterruptedException
    {
        ShadowSystemProperties.override(Constants.KEY_GIRA_AUTOSTART, Constants.APP_ID_SMART_HOME);
        Robolectric.buildActivity(MainActivity.class).setup();
        PanelHost.startedPackages();

        PanelHost.install("com.example.other", "Other");
        PanelHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        // One wait covers both cases: the first added package is not the main app, and the
        // property has been overridden again before the second broadcast.
        ShadowSystemProperties.override(Constants.KEY_GIRA_AUTOSTART, "");
        PanelHost.install(Constants.APP_ID_SMART_HOME, "Smart Home");
        PanelHost.sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, Constants.APP_ID_SMART_HOME);
        PanelHost.waitOutStartDelay();

        assertTrue(PanelHost.startedPackages().isEmpty());
    }
}
