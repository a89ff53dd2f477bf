/*
 * Opens the lock preferences once at process start, before any screen reads LockPrefs.
 */
package applock.duna.com.applock_fingerprint;

import android.app.Application;

import applock.duna.com.applock_fingerprint.util.LockPrefs;

public class SecurityApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LockPrefs.INSTANCE.init(this);
    }
}
