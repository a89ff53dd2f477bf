/*
 * Builds the list of installed apps, each with its label, package name, icon and a USER or SYSTEM
 * type, and hands it to a callback on the main thread. load() stores a fresh Observable from
 * createAppsSource in cachedApps and subscribes to it at once, so the package scan runs on an io
 * thread each time load is called. Every app that is found also gets
 * LockPrefs.INSTANCE.initDefault, so loading seeds the protection defaults as a side effect. When
 * the installed-applications query returns nothing, the launcher activities are listed instead.
 */
package applock.duna.com.applock_fingerprint;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import applock.duna.com.applock_fingerprint.appinfo.AppInfo;
import applock.duna.com.applock_fingerprint.util.LockPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class AppLoader {

    /**
     * Replaced on every load call; it holds the source rather than the emitted list, so
     * subscribing to it again would rerun the whole scan.
     */
    private static Observable<List<AppInfo>> cachedApps;

    private static Drawable loadIcon(ApplicationInfo info, Context context) {

        return info.loadIcon(context.getPackageManager());
    }

    /**
     * Any exception from the system check maps to USER, so an app that cannot be classified is
     * treated like a user app by AppAdapter's filter.
     */
    private static AppType getAppType(PackageManager packageManager, String packageName){

        try{
            if (isSystemApp(packageManager, packageName)){
                return AppType.SYSTEM;
            }else{
                return AppType.USER;
            }
        }catch (Exception e){
            return AppType.USER;
        }

    }

    /**
     * Emits one complete list and then completes; a NameNotFoundException from a label lookup
     * escapes subscribe and arrives as onError with no list emitted.
     */
    private static Observable<List<AppInfo>> createAppsSource(final Context context) {
        return Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {

            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> e) throws PackageManager.NameNotFoundException {
                PackageManager pm = context.getPackageManager();
                List<AppInfo> appInfos = new ArrayList<>();

                List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                if (packages != null && packages.size() != 0){
                    for (ApplicationInfo packageInfo : packages) {
                        Drawable icon = loadIcon(packageInfo, context);
                        // Apps whose icon is null are skipped, so they get neither a list entry
                        // nor initDefault.
                        if (icon != null) {

                            // The label is looked up again by package name, so a package removed
                            // between the two queries makes the whole emission fail.
                            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageInfo.packageName,
                                    PackageManager.GET_META_DATA));

                            AppInfo appInfo = new AppInfo(label,
                                    packageInfo.packageName,
                                    icon,
                                    getAppType(pm, packageInfo.packageName));
                            appInfos.add(appInfo);

                            LockPrefs.INSTANCE.initDefault(appInfo.packageName);
                        }
                    }
                }else{
                    // Fall back to the launcher activities when the installed applications list is empty
                    Intent i = new Intent(Intent.ACTION_MAIN, null);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);

                    List<ResolveInfo> availableActivities = context.getPackageManager().queryIntentActivities(i, 0);

                    // One entry per launcher activity, so a package with two launcher activities
                    // appears twice and gets initDefault twice.
                    for(ResolveInfo ri:availableActivities){

                        String packageName = ri.activityInfo.packageName;
                        // In this branch the icon comes from the ResolveInfo and is not checked
                        // for null.
                        Drawable icon = ri.loadIcon(context.getPackageManager());

                        CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                                PackageManager.GET_META_DATA));

                        AppInfo appInfo = new AppInfo(label,
                                packageName,
                                icon,
                                getAppType(pm, packageName));
                        appInfos.add(appInfo);
                        LockPrefs.INSTANCE.initDefault(appInfo.packageName);
                    }
                }

                // Nothing reaches the caller until every package has been processed.
                e.onNext(appInfos);
                e.onComplete();
            }
        });

    }

    /**
     * Masks each flag separately and ORs the results; the value is nonzero if either bit is set.
     * Example: an updated system app has only FLAG_UPDATED_SYSTEM_APP set and still counts as a
     * system app. An unknown package gives false.
     */
    private static boolean isSystemApp(PackageManager packageManager, String targetPackageName){
        try {
            ApplicationInfo packageInfo = packageManager.getApplicationInfo(targetPackageName, 0);
            return ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                    | (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The callback may be null. The disposable is not kept, so the scan always runs to its end
     * once started.
     */
    public static void load(final Context context, final LoadCallback callback) {
        cachedApps = createAppsSource(context);

        // subscribeOn keeps the scan off the main thread; observeOn lets the callback touch views.
        cachedApps.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<List<AppInfo>>() {
            @Override
            public void onError(Throwable e) {
                // An error reaches the callback only as onComplete, with no onAppsLoaded before
                // it.
                onComplete();
            }

            @Override
            public void onNext(List<AppInfo> result) {
                if (callback != null) {
                    callback.onAppsLoaded(result);
                }
            }

            @Override
            public void onComplete() {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Read by AppAdapter.applyFilter to decide whether the system-apps setting applies.
     */
    public static enum AppType{
        USER,
        SYSTEM
    }

    /**
     * On success onAppsLoaded runs and then onComplete; on failure only onComplete runs.
     */
    public interface LoadCallback {
        void onComplete();

        void onAppsLoaded(List<AppInfo> apps);
    }

}
