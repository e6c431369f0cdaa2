/*
 * Drives MainActivity from a script: each line that is neither blank nor a "#" comment is echoed
 * after "> " and handed to act(), which installs or removes apps, fills the provider, sets the
 * autostart property, starts the activity, taps rows or pushes GDS events, then prints the visible
 * labels and the started packages. One GdsServer runs for the whole script. "app" lines given
 * before "start" are kept in mRows and replayed into the provider when "start" registers it, so a
 * script may list its apps first. The finally block tears down a started activity and its service
 * even when an action throws.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.settings.gira.GiraAppProvider;

import de.ralbetra.g1unifiedlauncher.Constants;
import de.ralbetra.g1unifiedlauncher.MainActivity;
import de.ralbetra.g1unifiedlauncher.PanelHost;
import de.ralbetra.g1unifiedlauncher.gds.GdsBackgroundService;

import gds.GdsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: plays the host's part (Android, the installed apps, the panel's settings provider and
 * GDS server) for MainActivity, one action a line of the file named by -Dinput, and prints what the
 * screen shows and which apps get started. README.md lists the actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelExample
{
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final GdsServer mServer = new GdsServer();
    /**
     * Maps each installed label to its package so printScreen can show both; a second install with
     * the same label replaces the earlier package.
     */
    private final Map<String, String> mPackages = new HashMap<>();
    /**
     * Enabled flags from "app" lines, keyed by package, kept so that "start" can copy them into a
     * provider registered later; a repeated package keeps only its last flag.
     */
    private final Map<String, Boolean> mRows = new HashMap<>();
    /**
     * Null until "start" registers a provider, and it stays null when "noprovider" came first.
     */
    private GiraAppProvider mProvider;
    /**
     * Set by "noprovider" and never cleared, so every later "start" runs without a provider.
     */
    private boolean mNoProvider;
    /**
     * Null until "start"; "tap" and printScreen read it, so a script needs a "start" line before
     * them.
     */
    private ActivityController<MainActivity> mActivity;
    /**
     * The running background service, or null; hostService creates it at most once and destroys it
     * on a stop request.
     */
    private ServiceController<GdsBackgroundService> mService;

    @Test
    public void run() throws Exception
    {
        // Sends Log output, including the app's own lines, to the console between the printed
        // screens.
        ShadowLog.stream = System.out;
        mServer.start();
        try
        {
            // The script path comes from the system property "input"; without it, Paths.get throws
            // before any action runs.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("input"))))
            {
                // Splitting the trimmed line on runs of whitespace puts the action in words[0]; a
                // blank line splits into one empty string, which the check below skips.
                List<String> words = Arrays.asList(line.trim().split("\\s+"));
                if (!words.get(0).isEmpty() && !words.get(0).startsWith("#"))
                {
                    System.out.println("> " + line.trim());
                    // For "app com.x My Game enabled" the action is "app" and the words are
                    // ["com.x", "My", "Game", "enabled"].
                    act(words.get(0), words.subList(1, words.size()));
                }
            }
        }
        finally
        {
            // Only a started activity goes through pause, stop and destroy; hostService then
            // destroys the service if a stop was requested.
            if (mActivity != null)
            {
                mActivity.pause().stop().destroy();
                hostService();
            }
            mServer.stop();
        }
    }

    private void act(String action, List<String> words) throws Exception
    {
        // rest is every word after the first, joined by single spaces, e.g. "My Game enabled";
        // Math.min keeps subList in range when there are no words, giving "".
        String rest = String.join(" ", words.subList(Math.min(1, words.size()), words.size()));
        switch (action)
        {
            case "app":
                String flag = words.get(words.size() - 1);
                // The optional last word sets a provider row; without it the app is installed but
                // has no row.
                if (flag.equals("enabled") || flag.equals("disabled"))
                {
                    // Cuts the flag off the label, so "My Game enabled" becomes "My Game", and
                    // "app com.x enabled" leaves an empty label.
                    rest = rest.substring(0, rest.length() - flag.length()).trim();
                    mRows.put(words.get(0), flag.equals("enabled"));
                    // Before "start" the row lives only in mRows until start replays it; after
                    // start it is also inserted at once.
                    if (mProvider != null)
                    {
                        PanelHost.putRow(mProvider, words.get(0), flag.equals("enabled"));
                    }
                }
                // Unlike the "install" action, this sends no package broadcast.
                install(words.get(0), rest);
                break;
            case "autostart":
                ShadowSystemProperties.override(Constants.KEY_GIRA_AUTOSTART, words.get(0));
                break;
            case "noprovider":
                mNoProvider = true;
                break;
            case "start":
                // The provider and its rows must exist before setup below, because the activity
                // builds its list during setup; each "start" registers a new provider and replays
                // every row.
                if (!mNoProvider)
                {
                    mProvider = PanelHost.registerProvider();
                    mRows.forEach((packageName, enabled) -> PanelHost.putRow(mProvider, packageName, enabled));
                }
                // setup() runs create, start, postCreate, resume and visible, so the list is built
                // before printScreen reads it.
                mActivity = Robolectric.buildActivity(MainActivity.class).setup();
                // Picks up the service start the activity asked for, if there is one.
                hostService();
                printScreen();
                break;
            case "tap":
                // The label is all the words rejoined, so labels with spaces match; the comparison
                // is case-sensitive.
                String label = String.join(" ", words);
                // rows lays the list out at a fixed size, so only rows that fit on that screen are
                // searched.
                View row = PanelHost.rows(mActivity.get()).stream()
                    .filter(view -> PanelHost.label(view).equals(label)).findFirst().orElse(null);
                if (row == null)
                {
                    System.out.println("no row " + label);
                }
                else
                {
                    // The click runs AppAdapter's listener, which starts the app; printStarted
                    // then reports it.
                    row.performClick();
                }
                printStarted();
                break;
            case "install":
                install(words.get(0), rest);
                // The broadcast follows the install so that the activity finds the new launcher
                // entry when it rebuilds.
                packageChanged(Intent.ACTION_PACKAGE_ADDED, words.get(0));
                break;
            case "remove":
                // The uninstall comes before the broadcast so that the rebuilt list no longer
                // finds the package.
                PanelHost.uninstall(words.get(0));
                packageChanged(Intent.ACTION_PACKAGE_REMOVED, words.get(0));
                break;
            case "event":
                // The GDS client connects on its own threads, and an event pushed before its
                // filter is set reaches no one; waitFor gives up after five seconds, and the push
                // goes ahead anyway.
                PanelHost.waitFor(mServer::hasFilter);
                mServer.push(words.get(0), words.get(1));
                // push only sends; the pause gives the client time to handle the event before the
                // looper is idled and the starts are read.
                Thread.sleep(300);
                printStarted();
                break;
            default:
                System.out.println("unknown action " + action);
        }
    }

    private void install(String packageName, String label)
    {
        PanelHost.install(packageName, label);
        mPackages.put(label, packageName);
    }

    /** Sends the package broadcast, waits out StartAppService's delay, and prints what followed. */
    private void packageChanged(String action, String packageName) throws InterruptedException
    {
        // sendPackageBroadcast already idles the looper; waitOutStartDelay keeps idling past
        // START_DELAY_MS, so a delayed start has happened before printing.
        PanelHost.sendPackageBroadcast(action, packageName);
        PanelHost.waitOutStartDelay();
        printScreen();
        printStarted();
    }

    /** Creates or destroys GdsBackgroundService when the activity asks for it, as Android would. */
    private void hostService()
    {
        // getNextStartedService consumes the queued request, so a second start request while
        // mService is set is dropped rather than creating a second service.
        Intent started = shadowOf(mApp).getNextStartedService();
        if (started != null && mService == null)
        {
            // create, then onStartCommand with flags 0 and start ID 1, the order Android uses for
            // a started service.
            mService = Robolectric.buildService(GdsBackgroundService.class, started).create().startCommand(0, 1);
        }
        // A stop request that arrives while no service runs is consumed and ignored.
        if (shadowOf(mApp).getNextStoppedService() != null && mService != null)
        {
            mService.destroy();
            mService = null;
        }
    }

    private void printScreen()
    {
        System.out.println("screen:");
        for (String label : PanelHost.labels(mActivity.get()))
        {
            // A label that this example did not install prints its package as null.
            System.out.println("  " + label + "  (" + mPackages.get(label) + ")");
        }
    }

    private void printStarted()
    {
        // Runs work posted to the main thread first, so starts queued by click or event handling
        // are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // startedPackages drains Robolectric's queue, so each start is printed once.
        for (String packageName : PanelHost.startedPackages())
        {
            System.out.println("started " + packageName);
        }
    }
}
