/*
 * Support screen where three views start purchases of the products intro_one, intro_ten and
 * subscription_one through billingProcessor, and a button opens the store page for managing
 * subscriptions. onCreate wires the clicks, registers exitReceiver and calls setupBilling. The
 * IBillingHandler override c() builds loadSkuDetails and shows each emitted listing through
 * purchaseObserver and showPrice. The donated flag in LockPrefs is set on every purchase and
 * recomputed from the owned products in f() and in loadSkuDetails.
 */
package applock.duna.com.applock_fingerprint;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import applock.duna.com.applock_fingerprint.util.LockPrefs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public class SupportUsActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Stays null when setupBilling finds the billing service unavailable; onDestroy checks for
     * that before calling G.
     */
    private BillingProcessor billingProcessor;
    private Observable<SkuDetails> skuSingle;

    /**
     * Any broadcast with the action EXIT_ACTIVITY closes this screen; it is registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * One instance is kept for the activity's lifetime; after onStop disposes it, listings emitted
     * later are dropped. Errors and completion are ignored.
     */
    private DisposableObserver<SkuDetails> purchaseObserver = new DisposableObserver<SkuDetails>() {
        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(SkuDetails skuDetails) {
            if (skuDetails != null){
                showPrice(skuDetails);
            }
        }

        @Override
        public void onError(Throwable throwable) {

        }
    };


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the custom animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_activity_layout);
        // When no app can handle the ACTION_VIEW intent, the ActivityNotFoundException is only
        // printed and nothing else happens.
        findViewById(R.id.button_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions?sku=subscription_one&package=applock.duna.com.applock_fingerprint"))
                    );
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });



        // Five theme colours are passed to the config object returned by b() before a() is called
        // on it.
        d.a.a.d_2.a_2 config = d.a.a.d_2.a_2.b();
        config.c(getResources().getColor(R.color.colorAccent));
        config.d(getResources().getColor(R.color.colorAccent));
        config.e(getResources().getColor(R.color.colorPrimaryDark));
        config.g(getResources().getColor(R.color.colorPrimary));
        config.f(getResources().getColor(android.R.color.white));
        config.a();

        View adsIntro = findViewById(R.id.ads_intro);
        View adsMonthly = findViewById(R.id.ads_monthly);
        View adsPremier = findViewById(R.id.ads_premier);

        // The two intro products go through D and the subscription goes through K, with this
        // activity as the first argument; billingProcessor must be set by the time of the click.
        adsIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.D(SupportUsActivity.this, "intro_one");
            }
        });

        adsMonthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.K(SupportUsActivity.this, "subscription_one");
            }
        });

        adsPremier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingProcessor.D(SupportUsActivity.this, "intro_ten");
            }
        });



        // Registered before billing setup, and paired with the unregisterReceiver call in
        // onDestroy.
        registerReceiver(exitReceiver, new IntentFilter("EXIT_ACTIVITY"));

        setupBilling();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy; G is called only when a processor was created.
        unregisterReceiver(exitReceiver);
        if (billingProcessor != null) {
            billingProcessor.G();
        }
        super.onDestroy();
    }

    // Emits the listing of each product, then refreshes the donated flag from the owned purchases.
    private Observable<SkuDetails> loadSkuDetails() {
        // Runs on the io scheduler chosen in c(). Each of the three lookups may give null and is
        // then skipped, so zero to three listings are emitted. The subscription is looked up with
        // t and the two intro products with o.
        return Observable.create(new ObservableOnSubscribe<SkuDetails>() {
            @Override
            public void subscribe(ObservableEmitter<SkuDetails> single) {
                SkuDetails subDetails =
                        billingProcessor.t("subscription_one");
                if (subDetails != null) {
                    single.onNext(subDetails);
                }

                SkuDetails introOne = billingProcessor.o("intro_one");
                if (introOne != null){
                    single.onNext(introOne);
                }

                SkuDetails introTen = billingProcessor.o("intro_ten");
                if (introTen != null){
                    single.onNext(introTen);
                }

                // The donated flag is recomputed only when B returns true; otherwise the stored
                // value is kept. It is true when z holds for either intro product or A holds for
                // subscription_one.
                if (billingProcessor.B()) {
                    if (billingProcessor.z("intro_one") || billingProcessor.z("intro_ten")
                            || billingProcessor.A("subscription_one")){
                        LockPrefs.INSTANCE.setDonated(true);
                    }else{
                        LockPrefs.INSTANCE.setDonated(false);
                    }
                }
                // Completion is reached unless one of the billing calls above throws.
                single.onComplete();
            }
        });
    }

    private void setupBilling() {
        // Without the service no processor is created; v is called only when x returns false.
        if (BillingProcessor.isIabServiceAvailable(this)) {

            billingProcessor =
                    new BillingProcessor(this,
                            "YOUR_LICENSE_KEY",
                            this);

            if (!billingProcessor.x()) {
                billingProcessor.v();
            }
        }
    }

    /**
     * Matches productDetails.b against the three product ids and writes productDetails.p into the
     * matching TextView; any other id is ignored.
     */
    private void showPrice(SkuDetails productDetails){
        switch(productDetails.b){
            case "subscription_one": {
                TextView pricetext = findViewById(R.id.text_sub_one);
                pricetext.setText(productDetails.p);
                break;
            }
            case "intro_one":{
                TextView pricetext = findViewById(R.id.text_one);
                pricetext.setText(productDetails.p);
                break;
            }
            case "intro_ten":{
                TextView pricetext = findViewById(R.id.text_ten);
                pricetext.setText(productDetails.p);
                break;
            }
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // The flag is set for every productId, including the subscription.
        d.a.a.d_2.t(this, getString(R.string.transaction_complete), 0, true).show();

        LockPrefs.INSTANCE.setDonated(true);
    }

    @Override
    public void onBillingError(int i, Throwable throwable) {

    }

    /**
     * A new source is built on every call, but it is always subscribed with the same
     * purchaseObserver.
     */
    @Override
    public void c() {
        skuSingle = loadSkuDetails();

        skuSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(purchaseObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        purchaseObserver.dispose();
    }

    @Override
    public void f() {
        if (billingProcessor.z("intro_one") || billingProcessor.z("intro_ten")
                || billingProcessor.A("subscription_one")){
            LockPrefs.INSTANCE.setDonated(true);
        }else{
            LockPrefs.INSTANCE.setDonated(false);
        }
    }
}
