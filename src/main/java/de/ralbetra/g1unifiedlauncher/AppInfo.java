package de.ralbetra.g1unifiedlauncher;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Information about an application: icon, package name and the visible name.
 */
public class AppInfo implements Comparable<AppInfo>
{
    /** The application package name */
    String packageName;
    /** The application name as shown in the application drawer */
    String label;
    /** The application icon */
    Drawable icon;

    /**
     * Orders apps by visible label, ignoring case, so the drawer is alphabetical. Both labels must
     * be non-null.
     */
    @Override
    public int compareTo(@NonNull AppInfo appInfo)
    {
        return label.compareToIgnoreCase(appInfo.label);
    }
    
    /**
     * Two entries are the same app when their package names match. Label and icon are not
     * compared.
     */
    public boolean equals(AppInfo other)
    {
        return packageName.equals(other.packageName);
    }
}
