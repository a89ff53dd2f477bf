/*
 * Singleton store over the private SharedPreferences file "lock_prefs". Each package name maps to
 * the name of a ProtectionState, beside boolean keys for the system-apps setting and the donation
 * flag. init must run before any other call, because every method reads prefs.
 */
package applock.duna.com.applock_fingerprint.util;

import android.content.Context;
import android.content.SharedPreferences;

// The lock state of each app, by package name, and the app's settings, kept in SharedPreferences.
public enum LockPrefs {
    INSTANCE;

    private static final String SYSTEM_APPS = "system_apps";
    private static final String DONATED = "donated";

    private SharedPreferences prefs;

    public enum ProtectionState {
        LOCK,
        NONE;

        public ProtectionState next() {
            // Two states, so next only flips: LOCK gives NONE and NONE gives LOCK.
            return this == LOCK ? NONE : LOCK;
        }
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("lock_prefs", Context.MODE_PRIVATE);
    }

    public void initDefault(String packageName) {
        // Writes NONE only for a package not yet stored, so a saved LOCK survives every reload.
        if (!prefs.contains(packageName)) {
            prefs.edit().putString(packageName, ProtectionState.NONE.name()).apply();
        }
    }

    public ProtectionState getProtection(String packageName) {
        // A package that was never stored reads as NONE.
        return ProtectionState.valueOf(prefs.getString(packageName, ProtectionState.NONE.name()));
    }

    public void toggleProtection(String packageName) {
        // Reads, then writes the flipped name: a stored NONE becomes LOCK. apply writes to disk
        // later, but the in-memory value changes at once, so an immediate getProtection already
        // sees the new state.
        prefs.edit().putString(packageName, getProtection(packageName).next().name()).apply();
    }

    public boolean isSystemApps() {
        return prefs.getBoolean(SYSTEM_APPS, false);
    }

    public void setSystemApps(boolean systemApps) {
        prefs.edit().putBoolean(SYSTEM_APPS, systemApps).apply();
    }

    public void setDonated(boolean donated) {
        prefs.edit().putBoolean(DONATED, donated).apply();
    }
}
