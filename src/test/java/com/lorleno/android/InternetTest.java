/*
 * Signs in, picks the host through its "Online" device row and connects over the internet, using
 * cloud and hostSaw from WithHost. One test streams a workspace and checks that the account's
 * remaining seconds go down. Another enters a wrong code and expects both a toast and the host's
 * refusal. A third leaves one connection open, starts the app again as a second phone and takes
 * the computer over.
 */
package com.lorleno.android;

import static com.lorleno.android.Flows.until;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lorleno.android.account.AccountSession;
import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Connecting to an account device over the internet, and taking over a busy computer. */
@RunWith(RobolectricTestRunner.class)
public class InternetTest extends WithHost {
    private void connectOnline(String code) throws Exception {
        Flows.signIn(cloud, "ada@example.com");
        chooseOnline(code);
    }

    private void chooseOnline(String code) throws Exception {
        until(() -> Phone.find("Connect to Studio. Online · Ready to connect") != null);
        Phone.tap("Connect to Studio. Online · Ready to connect");
        // The row shows a code form only when no code is saved yet.
        Phone.pump();
        // A code saved by an earlier connection is used without asking.
        if (Phone.find("Host authorization code") == null) return;
        Phone.type("Host authorization code " + code);
        Phone.tap("Connect via P2P");
    }

    @Test public void anInternetSessionStreamsAndItsTimeIsCounted() throws Exception {
        connectOnline(cloud.host.code);
        until(() -> Phone.find("Choose content") != null);
        Flows.startApps("Safari");
        until(() -> hostSaw("workspace w1 shows video"));
        // The route label confirms the stream went over the direct peer-to-peer path.
        assertTrue(Flows.client().connectionRoute.equals("Direct P2P"));
        AccountSession account = AccountSession.get(RuntimeEnvironment.getApplication());
        // The balance is read before streaming, so the later reload must show fewer seconds.
        long before = account.usage.getLong("available_seconds");
        Phone.run(2_000);
        Phone.tap("Disconnect");
        until(() -> hostSaw("ended"));
        account.reload();
        until(() -> !account.busy && account.usage.optLong("available_seconds") < before);
    }

    @Test public void aWrongCodeIsRefusedOnline() throws Exception {
        // Uses the same swap as the email test to get a code that can't match.
        connectOnline(cloud.host.code.equals("000000") ? "111111" : "000000");
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("code"));
        assertTrue(hostSaw("refused: invalid_code"));
    }

    @Test public void aBusyComputerCanBeTakenOver() throws Exception {
        // Another phone holds the computer: a first connection of this account, left open.
        connectOnline(cloud.host.code);
        until(() -> Phone.find("Choose content") != null);
        // Returns the id of the session now holding the host; the takeover check below uses its
        // first 8 characters.
        String held = cloud.host.busyWith(null);
        assertNotNull(held);
        // The app is started again, as if on a second phone, and asks for the same computer.
        var first = Phone.forget();
        try {
            Phone.launch();
            chooseOnline(cloud.host.code);
            until(() -> Phone.find("Take over") != null);
            Phone.tap("Take over");
            until(() -> Phone.find("Choose content") != null && hostSaw("taken over from session " + held.substring(0, 8)));
        } finally {
            first.onDestroy();
        }
    }
}
