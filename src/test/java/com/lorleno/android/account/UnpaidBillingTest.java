/*
 * Checks Google Play billing for a signed-in account that the fake service reports as unpaid.
 * After resume finishes loading, a membership is present, but the monthly plan can neither be
 * bought nor offered, and a restore reports that no subscriptions were found.
 */
package com.lorleno.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorleno.android.Loopers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnpaidBillingTest {
    @Test public void withNothingBoughtBuyingIsUnavailableAndRestoreFindsNothing() throws Exception {
        AccountSession account = FakeAccountService.signedIn();
        assertTrue(account.signedIn);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePlayBilling billing = new GooglePlayBilling(activity, account);
        billing.resume();
        Loopers.until(() -> !billing.busy());
        assertTrue(billing.membership != null);
        assertFalse(billing.canBuy("monthly"));
        assertEquals(null, billing.offer("monthly"));
        billing.restore(true);
        // restore reports back through message, so the test waits for that text to appear.
        Loopers.until(() -> billing.message.startsWith("No Google Play subscriptions were found."));
        billing.close();
    }
}
