/*
 * Checks that approval requests become system notifications only while the app is not in front.
 * AppActions turns a snapshot message into a list of actions given to onSnapshot, and that list is
 * passed to ApprovalNotifications.update. The test switches between foreground and
 * foreground-service importance with Phone.importance and reads the posted notifications from the
 * shadow NotificationManager.
 */
package com.lorleno.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.lorleno.android.protocol.AppActions;
import com.lorleno.device.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApprovalNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Test public void approvalsAreNotifiedOnlyInTheBackground() throws Exception {
        List<List<AppActions.Action>> approvals = new ArrayList<>();
        // The callbacks given to AppActions do nothing here; only its snapshot output is used.
        AppActions actions = new AppActions(message -> {}, () -> {}, () -> 0);
        actions.onSnapshot = approvals::add;
        actions.start();
        // A snapshot with one approval action, whose title becomes the notification text.
        actions.receive(new JSONObject().put("op", "snapshot").put("actions", new JSONArray()
                .put(new JSONObject().put("id", "a").put("operation", "allowAlways").put("title", "Always allow").put("approval", true))));
        ApprovalNotifications notifications = new ApprovalNotifications(app);

        Phone.importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        notifications.update("legacy", approvals.get(0), "Studio", "ChatGPT");
        // At foreground importance nothing is posted.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Phone.importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
        notifications.update("legacy", approvals.get(0), "Studio", "ChatGPT");
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Foreground-service importance counts as background, so exactly one notification appears,
        // showing the action title as its text.
        assertEquals(1, posted.size());
        assertEquals("Always allow", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping it must open this app: the saved intent names the app's package either directly
        // or through its component.
        assertEquals(app.getPackageName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getPackage() == null
                ? shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getPackageName()
                : shadowOf(posted.get(0).contentIntent).getSavedIntent().getPackage());

        // Back in the app: the ball shows them instead.
        Phone.importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // refresh checks the importance again and removes the posted notification once the app is
        // in front.
        notifications.refresh();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Phone.importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
        notifications.update("legacy", approvals.get(0), "Studio", "ChatGPT");
        // suspend removes notifications even when the app is in the background.
        notifications.suspend();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
