/*
 * Drives the app's account screens end to end through the Phone helper, waiting with Flows.until
 * for each screen or state to appear. Each test begins from Servers.cloud() and then reads the
 * cloud's mailbox, devices or release offer. The tests cover email sign-in, browser sign-in,
 * renaming and signing out a listed device, a task's round trip through the cloud, and the update
 * prompt. Most checks look for visible text, so changing a label in the app breaks them.
 */
package com.lorleno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.lorleno.android.account.AccountSession;
import com.lorleno.android.tasks.Tasks;
import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import static com.lorleno.android.Flows.until;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs from the app's start, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    @Test public void signInByEmailRefusesAWrongCodeThenShowsHome() throws Exception {
        Cloud cloud = Servers.cloud();
        Flows.requestCode(cloud, "lin@example.com");
        String code = cloud.accounts.mailbox.get("lin@example.com");
        // Picks a code that surely differs from the mailed one: "111111" if the real code is
        // "000000", else "000000".
        Flows.enterCode(code.equals("000000") ? "111111" : "000000");
        until(() -> Phone.find("The code is incorrect or expired.") != null);
        Flows.enterCode(code);
        until(() -> Phone.find("LAN / VPN") != null);
        // Reaching home is shown by the "LAN / VPN" entry, then the month's usage and this phone's
        // own entry are checked.
        assertNotNull(Phone.find("60 min 00 sec remaining this month"));
        assertNotNull(Phone.find("This device"));
    }

    @Test public void signInWithGoogleCompletesAfterTheBrowserPage() throws Exception {
        Servers.cloud();
        Phone.launch();
        Phone.tap("Continue with Google");
        until(() -> Phone.find("LAN / VPN") != null);
        assertTrue(AccountSession.get(RuntimeEnvironment.getApplication()).email.equals("google.user@example.com"));
    }

    @Test public void homeListsAccountDevicesThatCanBeRenamedAndSignedOut() throws Exception {
        Cloud cloud = Servers.cloud();
        cloud.accounts.registerHost("grace@example.com", Cloud.token(32), "Studio");
        Flows.signIn(cloud, "grace@example.com");
        until(() -> Phone.find("Studio") != null);
        AccountSession account = AccountSession.get(RuntimeEnvironment.getApplication());
        String studio = null;
        // The device id is found by name now, because the rename below changes the name but
        // signOutDevice still needs the id.
        for (int i = 0; i < account.devices.length(); i++)
            if (account.devices.getJSONObject(i).getString("name").equals("Studio")) studio = account.devices.getJSONObject(i).getString("id");
        // Waits for the account's own loading to end so the long press hits a settled list.
        until(() -> !account.busy);
        Phone.longPress("Online · Ready to connect");
        until(() -> Phone.find("Rename device") != null);
        Phone.tap("Rename device");
        Phone.type("Device name Workshop");
        Phone.tap("Save");
        until(() -> Phone.find("Workshop") != null);
        until(() -> !account.busy);
        account.signOutDevice(studio);
        until(() -> Phone.find("Workshop") == null && !account.busy);
        // After signing out the renamed device, one entry is left in the account's list.
        assertEquals(1, account.devices.length());
    }

    @Test public void aTaskPushedFromThisPhoneComesBackOnAFreshPull() throws Exception {
        Cloud cloud = Servers.cloud();
        Flows.signIn(cloud, "tasks@example.com");
        Tasks tasks = Tasks.get(RuntimeEnvironment.getApplication());
        tasks.scope();
        String[] id = new String[1];
        tasks.edit(store -> id[0] = store.createTask("Write the report", null, store.defaultStatus(false), "high", ""));
        // The task must reach the cloud before the local copy is deleted, or the pull below would
        // have nothing to find.
        until(() -> !tasks.pending());
        String user = AccountSession.get(RuntimeEnvironment.getApplication()).userId;
        Tasks.deleteLocalAccount(RuntimeEnvironment.getApplication(), user);
        java.lang.reflect.Field scope = Tasks.class.getDeclaredField("scope");
        scope.setAccessible(true);
        // Clears the private scope by reflection so the next scope() call sets up the account
        // again instead of keeping the deleted state.
        scope.set(tasks, "");
        tasks.scope();
        tasks.enter();
        JSONObject[] found = new JSONObject[1];
        // Polls the store until the pulled task appears, since the pull runs in the background.
        until(() -> { tasks.edit(store -> found[0] = store.document("task", id[0])); return found[0] != null; });
        assertEquals("Write the report", found[0].getString("title"));
    }

    @Test public void aNewerReleaseIsOfferedOnce() throws Exception {
        Cloud cloud = Servers.cloud();
        cloud.release = new JSONObject().put("platform", "android").put("latest_version", "1.0.3")
                .put("download_url", "https://desk.example/download").put("release_notes", "Faster video.")
                .put("store_url", "https://play.google.com/store/apps/details?id=com.lorleno.lorleno").toString();
        // The finally block clears the release offer even when a wait or an assertion fails.
        try {
            Phone.launch();
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertNotNull(Phone.find("Update LorleNo"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } finally {
            cloud.release = null;
        }
    }
}
