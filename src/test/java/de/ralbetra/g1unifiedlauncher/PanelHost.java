/*
 * Static helpers over Robolectric's shadows act for the host. install and uninstall add or clear a
 * launcher activity named "<package>.MainActivity", and putRow writes straight into a
 * GiraAppProvider. sendPackageBroadcast and the two waits drive the main looper against real time,
 * while rows, label and labels read the RecyclerView after forcing a layout. startedPackages
 * drains Robolectric's queue of started activities, so callers call it once beforehand to discard
 * earlier starts.
 */
package de.ralbetra.g1unifiedlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.settings.gira.GiraAppProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android and the panel play it: installed apps, the settings provider, package
 * broadcasts, the main looper, and the apps that got started. Used by the tests and the example.
 */
public class PanelHost
{
    private static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    private static ComponentName launcher(String packageName)
    {
        // Each app's launcher activity is "<package>.MainActivity", e.g.
        // "com.example.game.MainActivity"; install and uninstall must build the same name to reach
        // the same entry.
        return new ComponentName(packageName, packageName + ".MainActivity");
    }

    /** Installs an app with a launcher activity of this label. */
    public static void install(String packageName, String label)
    {
        // nonLocalizedLabel is the label reported for the activity, and the list shows it as the
        // app's label.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher(packageName)).nonLocalizedLabel = label;
        // The MAIN plus LAUNCHER filter is what makes the activity show as a launcher entry.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher(packageName), filter);
    }

    public static void uninstall(String packageName)
    {
        // The filter is cleared as well as the package, because install registered it with the
        // shadow separately.
        shadowOf(app().getPackageManager()).clearIntentFilterForActivity(launcher(packageName));
        shadowOf(app().getPackageManager()).removePackage(packageName);
    }

    /** Registers the settings app's provider, as the panel has it. */
    public static GiraAppProvider registerProvider()
    {
        // Each call creates and registers a new provider with no rows.
        return Robolectric.setupContentProvider(GiraAppProvider.class, Constants.GIRA_APP_PROVIDER_NAME);
    }

    public static void putRow(GiraAppProvider provider, String packageName, boolean enabled)
    {
        ContentValues row = new ContentValues();
        row.put(Constants.GIRA_APP_KEY_PACKAGE_NAME, packageName);
        // The flag is stored as the text "true" or "false", not as a boolean.
        row.put("enabled", String.valueOf(enabled));
        // Goes straight to the provider object, not through a ContentResolver.
        provider.insert(Uri.parse(Constants.GIRA_APP_PROVIDER_URL), row);
    }

    /** Sends ACTION_PACKAGE_ADDED or ACTION_PACKAGE_REMOVED for the package and delivers it. */
    public static void sendPackageBroadcast(String action, String packageName)
    {
        // The data URI has the form "package:<name>", e.g. "package:com.example.game".
        app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until StartAppService's delay is over. Robolectric's clocks stand still. */
    public static void waitOutStartDelay() throws InterruptedException
    {
        // Sixty rounds of a 50 ms sleep and an idle make 3000 ms, START_DELAY_MS plus a second of
        // slack, so work posted to the main looper during that span is run.
        for (long waited = 0; waited < StartAppService.START_DELAY_MS + 1000; waited += 50)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits, five seconds at most, until the condition holds: the GDS link runs on its own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // 250 tries of 20 ms make the five seconds; it returns early once the condition holds and
        // returns silently if it never does, so callers that need the condition assert it
        // afterwards.
        for (int tries = 0; tries < 250 && !condition.getAsBoolean(); tries++)
        {
            Thread.sleep(20);
        }
    }

    /** The rows of the launcher's list, laid out as the screen shows them. */
    public static List<View> rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.apps_recycler_view);
        // Measuring and laying out at exactly 1080 by 4000 px makes the RecyclerView create its
        // row views without a window; only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // These are the laid-out child views, not the adapter's data, so each holds its bound
            // label.
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String label(View row)
    {
        // Expects every row to have an app_label TextView.
        return ((TextView) row.findViewById(R.id.app_label)).getText().toString();
    }

    public static List<String> labels(Activity activity)
    {
        List<String> labels = new ArrayList<>();
        for (View row : rows(activity))
        {
            labels.add(label(row));
        }
        return labels;
    }

    /** The packages of the activities started since the last call, oldest first. */
    public static List<String> startedPackages()
    {
        List<String> started = new ArrayList<>();
        // Each getNextStartedActivity call removes the intent it returns, so the loop empties the
        // queue.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
        {
            // Robolectric hands out the most recent start first.
            started.add(0, intent.getComponent().getPackageName());
        }
        return started;
    }
}
