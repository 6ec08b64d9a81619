package com.lorleno.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.android.account.AccountSession;
import com.lorleno.android.account.FakeAccountService;
import com.lorleno.device.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Installing null after every test leaves the next one signed out, whatever session this test
     * put in place.
     */
    @After public void signOut() throws Exception {
        FakeAccountService.install(null);
    }

    @Test public void launchShowsTheSignInScreen() {
        Phone.launch();
        assertNotNull(Phone.find("Sign in to LorleNo"));
        assertNotNull(Phone.find("Continue with Google"));
    }

    @Test public void theAccountPageOpensAndBackReturnsHome() throws Exception {
        FakeAccountService.install(FakeAccountService.signedIn());
        var activity = Phone.launch().get();
        assertNotNull(Phone.find("LAN / VPN"));
        Phone.tap("Account");
        assertNotNull(Phone.find("Signed in"));
        assertNull(Phone.find("LAN / VPN"));
        activity.onBackPressed();
        // Runs the work queued by the back press, so home is drawn again before the check.
        Phone.pump();
        assertNotNull(Phone.find("LAN / VPN"));
    }

    @Test public void deletingTheAccountAsksFirst() throws Exception {
        AccountSession account = FakeAccountService.signedIn();
        FakeAccountService service = FakeAccountService.of(account);
        FakeAccountService.install(account);
        Phone.launch();
        Phone.tap("Account");
        Phone.tap("Delete account");
        Phone.pump();
        assertNotNull(Phone.find("Delete account?"));
        // Before confirming, the service has recorded no delete path, so the first tap only opened
        // the dialog.
        assertFalse(service.paths.contains("/v1/account/delete"));
        Phone.tap("Delete");
        Phone.pump();
        assertTrue(service.paths.contains("/v1/account/delete"));
        assertNotNull(Phone.find("Account deleted"));
        assertFalse(account.signedIn);
    }
}
