package com.lorleno.android.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lorleno.android.Views;
import com.lorleno.android.ui.AccountLoginView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {
    private static AccountSession.SessionStorage memory() {
        return new AccountSession.SessionStorage() {
            JSONObject value;
            public JSONObject load() { return value; }
            public void store(JSONObject next) { value = next; }
            public void forget() { value = null; }
            public void setOwner(String owner) {}
        };
    }

    @Test public void useAnotherEmailBringsTheEmailFormBack() {
        AccountSession.SessionStorage[] stores = new AccountSession.SessionStorage[7];
        for (int i = 0; i < stores.length; i++) stores[i] = memory();
        AccountSession account = new AccountSession(stores, (path, body, authenticated) -> {
            if (!path.equals("/v1/auth/email/request")) throw new AssertionError(path);
            return new JSONObject().put("challenge_id", "c-1").put("resend_after", 30);
        });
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
