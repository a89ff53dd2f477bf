/*
 * Robolectric tests for SupportUsActivity, reached the way a user gets there: through
 * MainActivity's support button. They run against the billing stub, whose paid flag and owned set
 * are static and would carry over from one test to the next, so both are reset by reflection
 * before each test. donated reads the raw preference map, so "never written" (null) can be told
 * apart from a stored false.
 */
package applock.duna.com.applock_fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import applock.duna.com.applock_fingerprint.util.LockPrefs;

import com.anjlab.android.iab.v3.BillingProcessor;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportUsActivityTest {

    @Before
    public void unpaidStore() throws Exception {
        // Same synchronous io scheduler as in MainActivityTest.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        setPaid(false);
        // Clears purchases owned in earlier tests, so each test starts with nothing owned.
        Field owned = BillingProcessor.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((Set<?>) owned.get(null)).clear();
    }

    // The one way to a paid store: test code alone sets it.
    static void setPaid(boolean paid) throws Exception {
        Field field = BillingProcessor.class.getDeclaredField("paid");
        field.setAccessible(true);
        // The field is static, so the target object is null.
        field.setBoolean(null, paid);
    }

    static ActivityController<SupportUsActivity> open() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.support_us).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds the screen from the very Intent the button started, so whatever MainActivity puts
        // in it reaches SupportUsActivity.
        return Robolectric.buildActivity(SupportUsActivity.class, intent).setup();
    }

    static Object donated() {
        return MainActivityTest.prefs().getAll().get("donated");
    }

    static String text(SupportUsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEachPriceAndNothingDonated() {
        SupportUsActivity activity = open().get();
        assertEquals("$1.99 / month", text(activity, R.id.text_sub_one));
        assertEquals("$0.99", text(activity, R.id.text_one));
        assertEquals("$9.99", text(activity, R.id.text_ten));
        // It is false rather than null, so opening the screen with nothing owned stores donated as
        // false.
        assertEquals(false, donated());
    }

    @Test
    public void unpaidPurchaseFailsAndPaidOneCompletes() throws Exception {
        SupportUsActivity activity = open().get();
        // While unpaid, the stub answers with onBillingError: no toast is shown and nothing is
        // marked donated.
        activity.findViewById(R.id.ads_intro).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(false, donated());

        setPaid(true);
        activity.findViewById(R.id.ads_monthly).performClick();
        // The toast's view is a TextView because the toast helper builds one for its text.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.transaction_complete), toast.getText().toString());
        assertEquals(true, donated());
    }

    @Test
    public void reopenedScreenFindsSubscriptionsAndInAppProductsOwned() throws Exception {
        for (int product : new int[] {R.id.ads_monthly, R.id.ads_premier}) {
            // Runs the @Before reset by hand, so the second product starts with nothing owned.
            unpaidStore();
            setPaid(true);
            open().get().findViewById(product).performClick();
            // Clears the flag, so only the owned-product check on the next open can set it again.
            LockPrefs.INSTANCE.setDonated(false);
            // On open the stub sees owned products and calls f(), and the screen marks the user
            // donated again.
            open();
            assertEquals(true, donated());
        }
    }

    @Test
    public void manageOpensThePlaySubscriptionsPage() {
        SupportUsActivity activity = open().get();
        activity.findViewById(R.id.button_manage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().contains("sku=subscription_one"));

        // From here on, startActivity throws when no activity can handle the Intent. The second
        // tap must survive that without finishing the screen.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.button_manage).performClick();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitBroadcastAndBackFinishTheScreen() {
        ActivityController<SupportUsActivity> controller = open();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("EXIT_ACTIVITY"));
        // The broadcast is delivered only once the main looper idles.
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // Destroyed fully before the next open, so two screens never exist at once.
        controller.pause().stop().destroy();

        controller = open();
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(R.anim.left_to_right, shadowOf(controller.get()).getPendingTransitionEnterAnimationResourceId());
        controller.pause().stop().destroy();
        // A screen opened after the others were destroyed still loads its prices.
        assertEquals("$0.99", text(open().get(), R.id.text_one));
    }
}
