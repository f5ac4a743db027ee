/*
 * Tests the licence states that PurchaseHelper reports. A seven-day trial is counted from the
 * package's first install time; once it is over, the status needs a level-2 check, and a purchase
 * younger than 365 days authorizes use. The install age is moved by rewriting Robolectric's
 * firstInstallTime. Billing is replaced by a stub binder handed straight to the helper's service
 * connection.
 */
package com.jalnerio.frederic.roadsafetymate.business.purchase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.jalnerio.frederic.roadsafetymate.AppTestSupport;
import com.jalnerio.frederic.roadsafetymate.business.UserConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    /**
     * Milliseconds in a day: 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Application app;
    private Activity activity;
    private TextView header;

    @Before
    public void setUp() {
        app = AppTestSupport.installFresh();
        UserConfiguration.getUserConf().cleanInstance();
        UserConfiguration.getUserConf().initializeUserConf(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The header TextView receives the status text that getProductUsageStatus writes.
        header = new TextView(activity);
    }

    @Test
    public void trialLastsSevenDaysThenNeedsALicence() {
        assertEquals(PurchaseHelper.TRIAL, new PurchaseHelper(activity).getProductUsageStatus(header));
        // Just after install it is day 1 of 7; installed 6 days ago gives day 7 (days since
        // install plus one).
        assertEquals("Jour d'essai 1/7", header.getText().toString());
        installedDaysAgo(6);
        assertEquals(PurchaseHelper.TRIAL, new PurchaseHelper(activity).getProductUsageStatus(header));
        assertEquals("Jour d'essai 7/7", header.getText().toString());
        installedDaysAgo(7);
        // At seven days the trial is over and the status asks for a level-2 check.
        assertEquals(PurchaseHelper.TO_BE_CHECKED_LEVEL_2, new PurchaseHelper(activity).getProductUsageStatus(header));
        // With the same install age but no header view, the status is FORBIDDEN instead.
        assertEquals(PurchaseHelper.FORBIDDEN, new PurchaseHelper(activity).getProductUsageStatus(null));
    }

    @Test
    public void paidPurchaseAuthorizesForOneYear() {
        // 400 days puts the trial long past, so only the purchase can authorize.
        installedDaysAgo(400);
        List<String> consumed = new ArrayList<String>();
        PurchaseHelper expired = paid(365, consumed);
        assertFalse(expired.isPurchaseValidLevel2());
        // The purchase made 365 days ago is not valid, and its token is the only one passed to
        // consumePurchase.
        assertEquals(Collections.singletonList("token"), consumed);
        assertEquals(PurchaseHelper.TO_BE_CHECKED_LEVEL_2, expired.getProductUsageStatus(header));

        PurchaseHelper valid = paid(364, consumed);
        assertTrue(valid.isPurchaseValidLevel2());
        // A new helper reports AUTHORIZED after the valid check, so that result outlives the
        // helper that made it.
        assertEquals(PurchaseHelper.AUTHORIZED, new PurchaseHelper(activity).getProductUsageStatus(header));
        assertTrue(header.getText().toString().startsWith("Abonné jusqu'au "));
    }

    private void installedDaysAgo(int days) {
        // days is an int but DAY is long, so days * DAY is computed in long.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * DAY;
    }

    /** A helper whose billing service is a test binder holding one purchase made the given days ago. */
    private PurchaseHelper paid(int daysAgo, final List<String> consumed) {
        // Purchase data JSON carrying the token and a purchase time daysAgo days back.
        final String purchase = "{\"purchaseToken\":\"token\",\"purchaseTime\":" + (System.currentTimeMillis() - daysAgo * DAY) + "}";
        PurchaseHelper helper = new PurchaseHelper(activity);
        // Runs the main looper's pending work from construction before the stub service is
        // connected.
        shadowOf(Looper.getMainLooper()).idle();
        // The connection callback is called directly with a null component name and the stub.
        helper.mServiceConn.onServiceConnected(null, new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                // Three parallel one-entry lists: the product id, its purchase data and an empty
                // signature.
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Collections.singletonList(PurchaseHelper.PURCHASED_PRODUCT_ID)));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Collections.singletonList(purchase)));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.singletonList("")));
                return owned;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                // The tests never buy, so no buy intent is given.
                return null;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                // Records each consumed token so the test can see which purchase was consumed; 0
                // is the billing API's OK response.
                consumed.add(purchaseToken);
                return 0;
            }
        });
        return helper;
    }
}
