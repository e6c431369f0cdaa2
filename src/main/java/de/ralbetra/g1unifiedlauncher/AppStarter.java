package de.ralbetra.g1unifiedlauncher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AppStarter
{
    private static final String TAG = "g1unifiedlauncher";

    /**
     * Gets the value of a certain system property.
     * @param context Application context.
     * @param key The key of the system property.
     * @return The system property value or null if it could not be read.
     */
    private static String getSystemProperty(Context context, String key)
    {
        // SystemProperties is not part of the public SDK, so it is reached through reflection.
        // Every reflection failure below ends in a null result.
        try
        {
            // Get the android.os.SystemProperties class via reflection, allowing us
            // to obtain the value of system properties.
            Class c = context.getClassLoader().loadClass("android.os.SystemProperties");
            // Get the method "String get(String key)" off of that class.
            Method m = c.getMethod("get", String.class);

            // get(String) is static, so the receiver passed to invoke is ignored.
            return (String) m.invoke(c, key);
        }
        catch (ClassNotFoundException cnfe)
        {
            cnfe.printStackTrace();
        }
        catch (NoSuchMethodException nsme)
        {
            nsme.printStackTrace();
        }
        catch (IllegalAccessException iae)
        {
            iae.printStackTrace();
        }
        catch (InvocationTargetException ite)
        {
            ite.printStackTrace();
        }

        return null;
    }

    /**
     * Gets the name of the G1 main application.
     * @param context Application context.
     * @return The name of the G1 main application or null if it is not set.
     */
    public static String GetMainApp(Context context)
    {
        // The property holds a package name, not an activity name.
        return getSystemProperty(context, Constants.KEY_GIRA_AUTOSTART);
    }

    /**
     * Start an application.
     * @param ctx Application context.
     * @param appName The name of the application to be started with according to the package manager.
     * @param addFlags Additional flags from Intent.FLAG_ACTIVITY_*.
     */
    public static void StartApp(Context ctx, String appName, int addFlags)
    {
        Log.i(TAG, "Launching package " + appName);
        // Null when the package is not installed or has no launcher activity.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(appName);

        if (intent != null)
        {
            // Start the application.
            intent.addFlags(addFlags);
            ctx.startActivity(intent);
        }
        else
        {
            // The application is unknown to the package manager.
            Log.w(TAG, "Failed to launch package " + appName + ": unknown to the package manager.");
        }

    }

    /**
     * Start the G1 main application
     * @param ctx Application context.
     * @param addFlags Additional flags from Intent.FLAG_ACTIVITY_*.
     */
    public static void StartMainApp(Context ctx, int addFlags)
    {
        String appName = GetMainApp(ctx);

        // A null (unreadable property) and an empty value are both treated as not set.
        if (appName != null && !appName.equals(""))
        {
            StartApp(ctx, appName, addFlags);
        }
        else
        {
            // The main application is not set.
            Log.w(TAG, "Property " + Constants.KEY_GIRA_AUTOSTART + " is not set");
        }
    }
}
