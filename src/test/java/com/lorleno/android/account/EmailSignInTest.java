/*
 * Checks the way back from the code step of email sign-in: a session that already holds an email
 * challenge opens on the code prompt, and tapping the link to use another email drops the
 * challenge, hides that link and shows the send button again.
 */
package com.lorleno.android.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorleno.android.Views;
import com.lorleno.android.ui.AccountLoginView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    @Test public void useAnotherEmailBringsTheEmailFormBack() {
        AccountSession account = FakeAccountService.session();
        // The fake service answers this request with challenge c-1, so the view built below starts
        // with a pending challenge.
        account.requestCode("ada@example.com", "token", null);
        assertTrue(account.hasChallenge());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountLoginView login = new AccountLoginView(activity, account);
        activity.setContentView(login);
        assertTrue(Views.shown(Views.find(login, "Enter the 6-digit code sent to ada@example.com.")));
        Views.find(login, "Use another email").performClick();
        assertFalse(account.hasChallenge());
        assertFalse(Views.shown(Views.find(login, "Use another email")));
        assertTrue(Views.shown(Views.find(login, "Send code")));
    }
}
