/*
 * Robolectric tests that drive MainActivity over a fake package manager. It holds the test app
 * itself plus two installed apps: a user app with a styled label and a system app. Work on the io
 * scheduler runs at once on the calling thread, so idling the loopers is enough to deliver the
 * loaded apps. rows reads the rendered list back as "label package state" strings for comparison
 * with the constants, and prefs reads the same file LockPrefs writes, to check what persisted.
 */
package applock.duna.com.applock_fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannedString;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import applock.duna.com.applock_fingerprint.appinfo.AppInfo;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * NOTES and CLOCK end in a space so a test appends the expected state. SELF is this app
     * itself, which the package manager lists first.
     */
    static final String NOTES = "Notes com.example.notes ";
    static final String CLOCK = "Clock com.android.clock ";
    static final String SELF = "Security applock.duna.com.applock_fingerprint NONE";

    @Before
    public void installApps() {
        // Anything scheduled on Schedulers.io now runs synchronously on the subscribing thread, so
        // no background thread outlives the test.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // A SpannedString rather than a String checks that a styled label still shows as plain
        // text.
        install("com.example.notes", new SpannedString("Notes"), 0); // a styled label
        // FLAG_SYSTEM makes Clock a system app, hidden from the list unless the system-apps
        // setting is on.
        install("com.android.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
    }

    static void install(String packageName, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        // Registers the package with Robolectric's shadow package manager, which is where the
        // activity finds the installed apps.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static SharedPreferences prefs() {
        // Same file name and mode as LockPrefs.init, so this reads exactly what the app wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lock_prefs", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Every looper is idled, then the main looper once more, because work finished on another
        // looper may post its callback to the main thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // What the screen shows, a line a row: label, package, lock state.
    static List<String> rows(MainActivity activity) {
        // Idles first, so loading, filtering and layout are all finished before the children are
        // read.
        idle();
        RecyclerView list = activity.findViewById(R.id.apps);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The lock icon is identified by the resource it was created from. Anything other than
            // lock or unlock gives "?", so an unexpected icon fails the comparison.
            int state = shadowOf(((ImageView) row.findViewById(R.id.state_image)).getDrawable()).getCreatedFromResId();
            // Every row must show an app icon.
            assertTrue(((ImageView) row.findViewById(R.id.image_item)).getDrawable() != null);
            rows.add(((TextView) row.findViewById(R.id.text_app_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.text_item)).getText() + " "
                    + (state == R.drawable.lock ? "LOCK" : state == R.drawable.unlock ? "NONE" : "?"));
        }
        return rows;
    }

    static MainActivity start() {
        // setupActivity runs create, start, resume and makes the activity visible, which is what
        // triggers the app load.
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void loadsEachAppUnlockedOnTheMainThread() {
        final List<String> events = new ArrayList<>();
        AppLoader.load(RuntimeEnvironment.getApplication(), new AppLoader.LoadCallback() {
            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onAppsLoaded(List<AppInfo> apps) {
                // The callback must arrive on the main thread even though loading was scheduled
                // elsewhere.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                for (AppInfo app : apps) {
                    assertTrue(app.icon != null);
                    events.add(app.label + " " + app.packageName + " " + app.category
                            + " " + prefs().getString(app.packageName, null));
                }
            }
        });
        idle();
        // Order is self, Notes, Clock, then "complete" after the apps. Clock is loaded as SYSTEM
        // even with the setting off, so hiding happens in the list, not in the loader. Every app
        // already has NONE stored.
        assertEquals(Arrays.asList("Security applock.duna.com.applock_fingerprint USER NONE",
                "Notes com.example.notes USER NONE", "Clock com.android.clock SYSTEM NONE", "complete"), events);
    }

    @Test
    public void showsEachApp() {
        List<String> rows = rows(start());
        for (String row : rows) {
            System.out.println(row);
        }
        // Clock is absent because the system-apps setting defaults to false.
        assertEquals(Arrays.asList(SELF, NOTES + "NONE"), rows);
    }

    @Test
    public void tapTogglesTheLockAndItLasts() {
        MainActivity activity = start();
        ((RecyclerView) activity.findViewById(R.id.apps)).getChildAt(1).performClick();
        assertEquals(Arrays.asList(SELF, NOTES + "LOCK"), rows(activity));
        // The tap stored the state as well as changing the icon.
        assertEquals("LOCK", prefs().getString("com.example.notes", null));

        // A new activity reads the saved LOCK back from preferences.
        activity = start();
        assertEquals(Arrays.asList(SELF, NOTES + "LOCK"), rows(activity));
        ((RecyclerView) activity.findViewById(R.id.apps)).getChildAt(1).performClick();
        assertEquals(Arrays.asList(SELF, NOTES + "NONE"), rows(activity));
    }

    @Test
    public void lockedOnlyShowsTheLockedApps() {
        MainActivity activity = start();
        ((RecyclerView) activity.findViewById(R.id.apps)).getChildAt(1).performClick();
        // performClick ticks the box and fires its listener, just as a user's tap would.
        activity.findViewById(R.id.locked_only).performClick();
        assertEquals(Arrays.asList(NOTES + "LOCK"), rows(activity));
        activity.findViewById(R.id.locked_only).performClick();
        // Unticking restores every row, and Notes is still locked.
        assertEquals(Arrays.asList(SELF, NOTES + "LOCK"), rows(activity));
    }

    @Test
    public void searchMatchesThePackageIgnoringCase() {
        MainActivity activity = start();
        EditText search = activity.findViewById(R.id.search);
        search.setText("EXAMPLE");
        assertEquals(Arrays.asList(NOTES + "NONE"), rows(activity));
        // Clearing the search brings back every row.
        search.setText("");
        assertEquals(Arrays.asList(SELF, NOTES + "NONE"), rows(activity));
    }

    @Test
    public void systemAppsShowOnlyWhileTheSettingIsOn() {
        MainActivity activity = start();
        // Turning the setting on adds Clock at the end.
        activity.findViewById(R.id.system_apps).performClick();
        assertEquals(Arrays.asList(SELF, NOTES + "NONE", CLOCK + "NONE"), rows(activity));

        // A new activity starts with the saved setting still on.
        activity = start();
        assertEquals(Arrays.asList(SELF, NOTES + "NONE", CLOCK + "NONE"), rows(activity));
        activity.findViewById(R.id.system_apps).performClick();
        assertEquals(Arrays.asList(SELF, NOTES + "NONE"), rows(activity));
    }
}
