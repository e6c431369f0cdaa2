/*
 * Runs GdsBackgroundService under Robolectric against one local GdsServer and checks which apps
 * the GDS value events start. A change of the display's OnOff value to 0 starts the autostart app,
 * and Display:Main changing to 3 or 9 starts the DCS app. An URN with an id part still reaches its
 * action, and a dropped link leads to a new registration. Before each test the service's client
 * must register and set its filter; after it, the service is destroyed and the server must have
 * seen the close.
 */
package de.ralbetra.g1unifiedlauncher.gds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.ralbetra.g1unifiedlauncher.Constants;
import de.ralbetra.g1unifiedlauncher.PanelHost;

import gds.GdsServer;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GdsBackgroundServiceTest
{
    private static final String ON_OFF = "urn:gds:dp:GIG1LXKXIP:DisplayG1:OnOff";
    private static final String DISPLAY_MAIN = "urn:gds:dp:GIG1LXKXIP:Display:Main";

    /** One server for all tests: the port stays taken for a while after a server has stopped. */
    private static GdsServer mServer;
    /**
     * Created for each test and destroyed after it.
     */
    private ServiceController<GdsBackgroundService> mService;

    @BeforeClass
    public static void startServer()
    {
        mServer = new GdsServer();
        mServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        mServer.stop();
    }

    @Before
    public void startService() throws InterruptedException
    {
        // The app that the display-off action is expected to start.
        ShadowSystemProperties.override(Constants.KEY_GIRA_AUTOSTART, Constants.APP_ID_SMART_HOME);
        PanelHost.install(Constants.APP_ID_SMART_HOME, "Smart Home");
        PanelHost.install(Constants.APP_ID_DCS, "Door Station");
        // Only create is run; that is enough for the client to connect and register.
        mService = Robolectric.buildService(GdsBackgroundService.class).create();
        // A new service registers as "a0"; the reconnect test expects "a1" from the same service
        // after a drop.
        awaitReady("a0");
    }

    @After
    public void stopService() throws InterruptedException
    {
        mService.destroy();
        // Waiting until the server has dropped the connection keeps a stale client from receiving
        // the next test's pushes.
        PanelHost.waitFor(() -> mServer.connections().isEmpty());
    }

    /** Waits until the client has registered with this instance ID and set its filter. */
    private void awaitReady(String instanceId) throws InterruptedException
    {
        // Registration is seen in the client's log lines under the tag "GdsClient"; the asserts
        // follow because waitFor returns without failing when time runs out.
        PanelHost.waitFor(() -> registered(instanceId) && mServer.hasFilter());
        assertTrue(registered(instanceId));
        assertTrue(mServer.hasFilter());
    }

    private static boolean registered(String instanceId)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GdsClient"))
        {
            // A registration line ends with "instanceId=<id>", e.g. "instanceId=a0".
            if (item.msg.endsWith("instanceId=" + instanceId))
            {
                return true;
            }
        }
        return false;
    }

    /** Collects started apps until the given number, or two seconds, have passed. */
    private static List<String> started(int count) throws InterruptedException
    {
        List<String> started = new ArrayList<>();
        // 100 tries of 20 ms; after two seconds it returns what it has, possibly fewer than count,
        // so a missing start shows as a shorter list in the assertion.
        for (int tries = 0; tries < 100 && started.size() < count; tries++)
        {
            Thread.sleep(20);
            started.addAll(PanelHost.startedPackages());
        }
        return started;
    }

    @Test
    public void displayOffStartsTheMainAppOnceAValueChangesToZero() throws Exception
    {
        // The repeated 0 is no change and 1 starts nothing, so the one smart home start comes from
        // the first 0.
        mServer.push(ON_OFF, "0");
        mServer.push(ON_OFF, "0");
        mServer.push(ON_OFF, "1");
        // The incoming call marks the end: every event before it has been handled.
        mServer.push(DISPLAY_MAIN, "3");

        // An extra start arriving before the DCS one would also fail this comparison.
        assertEquals(Arrays.asList(Constants.APP_ID_SMART_HOME, Constants.APP_ID_DCS), started(2));
    }

    @Test
    public void incomingCallStartsTheDcsAppOnThreeOrNine() throws Exception
    {
        // The second 3 is no change and 1 starts nothing, so only the first 3 and the 9 start the
        // DCS app; the trailing 0 starts the smart home app and marks the end.
        mServer.push(DISPLAY_MAIN, "3");
        mServer.push(DISPLAY_MAIN, "3");
        mServer.push(DISPLAY_MAIN, "1");
        mServer.push(DISPLAY_MAIN, "9");
        mServer.push(ON_OFF, "0");

        assertEquals(Arrays.asList(Constants.APP_ID_DCS, Constants.APP_ID_DCS, Constants.APP_ID_SMART_HOME),
            started(3));
    }

    @Test
    public void urnWithAnIdPartReachesItsAction() throws Exception
    {
        // The server matches this URN to a DISPLAY_MAIN filter by dropping "4711.", and the client
        // must route it to the Display:Main action.
        mServer.push("urn:gds:dp:GIG1LXKXIP:4711.Display:Main", "9");

        assertEquals(Arrays.asList(Constants.APP_ID_DCS), started(1));
    }

    @Test
    public void reconnectsAndRegistersAgainWhenTheLinkDrops() throws Exception
    {
        for (WebSocket connection : mServer.connections())
        {
            // Close code 1001 ("going away") from the server side; the client has to reconnect on
            // its own.
            connection.close(1001);
        }
        // Only after registering again as "a1" and setting its filter again does the client
        // receive the next push.
        awaitReady("a1");

        mServer.push(ON_OFF, "0");
        assertEquals(Arrays.asList(Constants.APP_ID_SMART_HOME), started(1));
    }
}
