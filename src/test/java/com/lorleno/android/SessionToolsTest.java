package com.lorleno.android;

import static com.lorleno.android.Flows.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;

import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The quick-actions ball, the keyboard, app actions and audio, with the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionToolsTest extends WithHost {
    /**
     * Counts host events that start with "input keyboard" and contain every given part. With no
     * parts, it counts all keyboard events.
     */
    private long keyEvents(String... parts) {
        return cloud.host.events.stream().filter(event -> event.startsWith("input keyboard")
                && java.util.Arrays.stream(parts).allMatch(event::contains)).count();
    }

    /**
     * Every test then starts with video shown, the quick-actions button on screen and input
     * allowed on the client.
     */
    private void open(String app) throws Exception {
        Flows.connected(cloud);
        Flows.startApps(app);
        until(() -> hostSaw("shows video") && Phone.find("Open quick actions") != null && Flows.client().canInput());
    }

    @Test public void aShortcutReachesTheHostAsKeyEvents() throws Exception {
        open("Notes");
        Phone.tap("Open quick actions");
        Phone.tap("Paste");
        // Command+V: Command down, V down and up with Command held, Command up.
        until(() -> keyEvents("keyCode=55", "phase=up") == 1);
        // Each of the other three events appears exactly once, and each carries modifiers=1048576.
        assertEquals(1, keyEvents("keyCode=55", "phase=down", "modifiers=1048576"));
        assertEquals(1, keyEvents("keyCode=9", "phase=down", "modifiers=1048576"));
        assertEquals(1, keyEvents("keyCode=9", "phase=up", "modifiers=1048576"));
    }

    @Test public void theEditorReplacesTheFocusedFieldAndCloses() throws Exception {
        open("Notes");
        Phone.tap("Open quick actions");
        Phone.tap("Keyboard");
        until(() -> Phone.find("Dear team,") != null);
        // The label "Dear team," finds the editor field. The rest is the new text that replaces
        // the focused field on the host.
        Phone.type("Dear team, Ship it on Friday");
        Phone.tap("Send text");
        until(() -> hostSaw("focused text is now \"Ship it on Friday\"") && Phone.find("Edit remote text") == null);
    }

    @Test public void textOver16KiBIsNotSent() throws Exception {
        open("Notes");
        Phone.tap("Open quick actions");
        Phone.tap("Keyboard");
        until(() -> Phone.find("Dear team,") != null);
        // 16 × 1024 + 1 = 16,385 characters, one past the limit, so the warning shows and Send is
        // disabled.
        Phone.type("Dear team, " + "a".repeat(16 * 1024 + 1));
        until(() -> Phone.find("Text is too long. Send up to 16 KB at a time.") != null);
        org.junit.Assert.assertFalse(Phone.find("Send").isEnabled());
    }

    @Test public void screenshotsAreOfferedOnlyToTheChatWindow() throws Exception {
        open("Notes");
        // With only Notes open, the client offers no screenshot target.
        org.junit.Assert.assertNull(Flows.client().screenshotTargetID());
        Phone.tap("Add app");
        until(() -> Phone.find("ChatGPT") != null);
        Phone.tap("ChatGPT");
        Phone.tap("Start control");
        // Opening ChatGPT through Add app gives the client a target id.
        until(() -> hostSaw("opened ChatGPT") && Flows.client().screenshotTargetID() != null);
    }

    @Test public void aNewScreenshotIsPastedIntoTheChat() throws Exception {
        // Granted before opening, so the app may read the new image that Phone.screenshot() adds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        open("ChatGPT");
        Phone.screenshot();
        until(() -> Phone.find("Send screenshot to the remote ChatGPT input") != null);
        Phone.tap("Send screenshot to the remote ChatGPT input");
        // The host checks the PNG against the hash the phone sent before it pastes it.
        until(() -> hostSaw("screenshot pasted into ChatGPT") && hostSaw("PNG 1080×2400"));
    }

    @Test public void anApprovalIsNotifiedInTheBackgroundAndAnsweredOnTheBall() throws Exception {
        open("ChatGPT");
        until(() -> Phone.find("Allow running \"npm test\"") != null);
        // Sends the app to the background, where the approval is shown as a notification.
        Phone.home();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Matches on the notification's EXTRA_TEXT. The same supplier is used again below to check
        // that the notification is gone.
        java.util.function.BooleanSupplier notified = () -> shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
                "Allow running \"npm test\"".contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        until(notified);
        // Back in front, the ball shows the request, the notification goes, and input resumes.
        Phone.openNotification("ChatGPT is asking for approval");
        until(() -> Phone.find("Allow running \"npm test\"") != null && !notified.getAsBoolean() && Flows.client().canInput());
        Phone.tap("Allow running \"npm test\"");
        // Answering on the ball removes the request, and the host logs the answer.
        until(() -> hostSaw("app action allowConversation answered") && Phone.find("Allow running \"npm test\"") == null);
    }

    @Test public void dictationSendsThePhonesMicrophoneToTheHost() throws Exception {
        // Microphone permission comes first, so opening the session can attach the phone's
        // microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("ChatGPT");
        until(() -> hostSaw("microphone attached") && Phone.find("Dictate") != null);
        Phone.tap("Dictate");
        until(() -> hostSaw("app action startDictation answered") && hostSaw("bytes received"));
    }

    @Test public void computerAudioPlaysAndStopsWhenSwitchedOff() throws Exception {
        open("Notes");
        RemoteClient client = Flows.client();
        // Audio starts with the session. Switching it off closes the host's audio channel and
        // changes the status text.
        until(() -> client.audio.status.equals("Playing computer audio"));
        client.audio.setEnabled(false);
        until(() -> hostSaw("audio channel closed") && client.audio.status.equals("Computer audio off"));
    }
}
