/*
 * Immutable record of one installed app as AppLoader hands it over: label (which may be styled
 * text), package name, icon and USER or SYSTEM category.
 */
package applock.duna.com.applock_fingerprint.appinfo;

import android.graphics.drawable.Drawable;

import applock.duna.com.applock_fingerprint.AppLoader;

public class AppInfo {

    public final CharSequence label;
    public final String packageName;
    public final Drawable icon;
    public final AppLoader.AppType category;

    public AppInfo(CharSequence label, String packageName, Drawable icon, AppLoader.AppType category) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
        this.category = category;
    }
}
