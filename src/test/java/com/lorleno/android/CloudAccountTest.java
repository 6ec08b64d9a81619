package com.lorleno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.lorleno.android.account.AccountSession;
import com.lorleno.android.tasks.Tasks;
import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account jobs from the app's start, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {
    static void until(java.util.function.BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Phone.run(50);
        }
    }

    /** Signs in by email from the sign-in screen, as a user would. */
    static void signIn(Cloud cloud, String email) throws Exception {
        Phone.launch();
        Phone.tap("Sign in with email");
        Phone.run(300);
        ((android.widget.EditText) Phone.find("you@example.com")).setText(email);
        until(() -> Phone.find("Send code").isEnabled());
        Phone.tap("Send code");
        until(() -> cloud.accounts.mailbox.containsKey(email) && Phone.find("6-digit code") != null);
    }

    private static void enterCode(String code) throws Exception {
        ((android.widget.EditText) Phone.find("6-digit code")).setText(code);
        Phone.pump();
        Phone.tap("Sign in");
    }

    @Test public void signInByEmailRefusesAWrongCodeThenShowsHome() throws Exception {
        Cloud cloud = Servers.cloud();
        signIn(cloud, "ada@example.com");
        String code = cloud.accounts.mailbox.get("ada@example.com");
        enterCode(code.equals("000000") ? "111111" : "000000");
        until(() -> Phone.find("The code is incorrect or expired.") != null);
        enterCode(code);
        until(() -> Phone.find("LAN / VPN") != null);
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
        signIn(cloud, "grace@example.com");
        enterCode(cloud.accounts.mailbox.get("grace@example.com"));
        until(() -> Phone.find("Studio") != null);
        AccountSession account = AccountSession.get(RuntimeEnvironment.getApplication());
        String studio = null;
        for (int i = 0; i < account.devices.length(); i++)
            if (account.devices.getJSONObject(i).getString("name").equals("Studio")) studio = account.devices.getJSONObject(i).getString("id");
        account.renameDevice(studio, "Workshop", null, null);
        until(() -> Phone.find("Workshop") != null);
        account.signOutDevice(studio);
        until(() -> Phone.find("Workshop") == null && !account.busy);
        assertEquals(1, account.devices.length());
    }

    @Test public void aTaskPushedFromThisPhoneComesBackOnAFreshPull() throws Exception {
        Cloud cloud = Servers.cloud();
        signIn(cloud, "tasks@example.com");
        enterCode(cloud.accounts.mailbox.get("tasks@example.com"));
        until(() -> Phone.find("LAN / VPN") != null);
        Tasks tasks = Tasks.get(RuntimeEnvironment.getApplication());
        tasks.scope();
        String[] id = new String[1];
        tasks.edit(store -> id[0] = store.createTask("Write the report", null, store.defaultStatus(false), "high", ""));
        until(() -> !tasks.pending());
        String user = AccountSession.get(RuntimeEnvironment.getApplication()).userId;
        Tasks.deleteLocalAccount(RuntimeEnvironment.getApplication(), user);
        java.lang.reflect.Field scope = Tasks.class.getDeclaredField("scope");
        scope.setAccessible(true);
        scope.set(tasks, "");
        tasks.scope();
        tasks.enter();
        JSONObject[] found = new JSONObject[1];
        until(() -> { tasks.edit(store -> found[0] = store.document("task", id[0])); return found[0] != null; });
        assertEquals("Write the report", found[0].getString("title"));
    }

    @Test public void aNewerReleaseIsOfferedOnce() throws Exception {
        Cloud cloud = Servers.cloud();
        cloud.release = new JSONObject().put("platform", "android").put("latest_version", "1.0.3")
                .put("download_url", "https://desk.example/download").put("release_notes", "Faster video.")
                .put("store_url", "https://play.google.com/store/apps/details?id=com.lorleno.lorleno").toString();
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
