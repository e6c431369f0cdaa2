/*
 * Holds shared string constants: the logging tag, the system property that names the autostart
 * package, known app package names, and the authority and column name of the content provider
 * listing enabled apps.
 */
package de.ralbetra.g1unifiedlauncher;

public abstract class Constants
{
    /** Logging tag. */
    public static final String TAG = "g1unifiedlauncher";

    /** The system property holding the package name of the autostart application. */
    public static final String KEY_GIRA_AUTOSTART = "persist.gira.autostart";

    // Application IDs
    public static final String APP_ID_DCS = "de.ralbetra.dcs.g1";
    public static final String APP_ID_WEATHER = "de.ralbetra.weather.g1";
    public static final String APP_ID_ENET = "de.insta.enet.smarthome";
    public static final String APP_ID_HOMESERVER = "de.ralbetra.homeserver.android";
    public static final String APP_ID_SETTINGS = "com.android.settings";
    public static final String APP_ID_SMART_HOME = "gira.app";

    // GiraAppProvider
    public static final String GIRA_APP_PROVIDER_NAME = "com.android.settings.gira.GiraAppProvider";
    public static final String GIRA_APP_PROVIDER_URL = "content://" + GIRA_APP_PROVIDER_NAME;
    public static final String GIRA_APP_KEY_PACKAGE_NAME = "packagename";
}
