package com.lorleno.android;

import static com.lorleno.android.Flows.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorleno.android.ui.ControlSurface;
import com.lorleno.cloud.Cloud;
import com.lorleno.device.Phone;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Connecting on the LAN and the session screens, from the app's start, with the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends WithHost {
    /**
     * Depth-first search for the first ControlSurface that is shown, checking each child in order;
     * returns null when nothing under view matches.
     */
    private static ControlSurface shownSurface(View view) {
        if (view instanceof ControlSurface surface && view.isShown()) return surface;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { ControlSurface found = shownSurface(group.getChildAt(i)); if (found != null) return found; }
        return null;
    }

    @Test public void aWrongCodeIsRefusedAndTheRightOneConnectsAndIsSaved() throws Exception {
        // Picks a code that cannot be the host's: "000000", unless that is the host's code, then
        // "111111".
        String wrong = cloud.host.code.equals("000000") ? "111111" : "000000";
        Flows.connect(cloud, wrong);
        until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("did not accept this code"));
        // The refused code must not reach the content picker.
        assertNull(Phone.find("Choose content"));
        // Retries from the device entry the failed attempt left behind, this time with the right
        // code.
        Phone.tap("Connect to Studio. 127.0.0.1 · Nearby");
        Phone.type("Host authorization code " + cloud.host.code);
        Phone.tap("Connect & save");
        until(() -> Phone.find("Choose content") != null);
        Phone.tap("Disconnect");
        // After disconnecting, the device is listed with a saved code, which shows the right code
        // was kept.
        until(() -> Phone.find("127.0.0.1 · Saved code") != null);
    }

    @Test public void connectingCanBeCancelled() throws Exception {
        // A computer that takes the connection and never answers keeps the phone connecting.
        try (ServerSocket silent = new ServerSocket()) {
            silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 9876));
            // Accepts one connection and holds it for up to 30 s without a reply. The interrupt
            // below ends the sleep, and closing the server socket at the end of the try frees the
            // port.
            Thread holder = new Thread(() -> { try (Socket held = silent.accept()) { Thread.sleep(30_000); } catch (Exception ignored) {} });
            holder.start();
            Flows.signIn(cloud, "ada@example.com");
            Phone.tap("Add device by IP");
            Phone.type("192.168.1.20 127.0.0.2");
            Phone.type("Host authorization code 123456");
            Phone.tap("Connect & save");
            until(() -> Phone.find("Connecting…") != null);
            Phone.tap("Cancel");
            until(() -> Phone.find("Connecting…") == null);
            // Once cancelled, the phone is back on the home list, not in a session.
            assertNull(Phone.find("Choose content"));
            assertNotNull(Phone.find("LAN / VPN"));
            holder.interrupt();
        }
    }

    @Test public void twoAppsOpenAsTabsThatSwitchAndClose() throws Exception {
        Flows.connected(cloud);
        Flows.startApps("Safari", "Terminal");
        // Both tabs exist once Terminal is opened and its remove button shows. The second
        // workspace, w2, is then the one streaming video.
        until(() -> hostSaw("opened Terminal") && Phone.find("Remove Terminal") != null);
        until(() -> hostSaw("workspace w2 shows video"));
        // Clearing here makes the next checks prove that the switch to w1 followed this tap.
        cloud.host.events.clear();
        Phone.tap("Safari");
        until(() -> hostSaw("switched to workspace w1") && hostSaw("workspace w1 shows video"));
        Phone.run(300);
        Phone.tap("Remove Terminal");
        until(() -> hostSaw("closed workspace") && Phone.find("Remove Terminal") == null);
        // Closing Terminal leaves Safari's tab in place.
        assertNotNull(Phone.find("Remove Safari"));
    }

    @Test public void aTapClicksAndTwoFingersScroll() throws Exception {
        Flows.connected(cloud);
        Flows.startApps("Notes");
        // The first window must hold a shown ControlSurface before it is looked up again below.
        until(() -> hostSaw("shows video") && shownSurface(Phone.windows().get(0)) != null);
        Phone.run(300);
        ControlSurface surface = shownSurface(Phone.windows().get(0));
        // Touches at the surface's centre. A down and an up 40 ms apart at the same point is a
        // tap, which the host logs as a pointer click in the default mode.
        float x = surface.getWidth() / 2f, y = surface.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> hostSaw("input pointer phase=click"));

        // fingers[0] keeps id 0 and fingers[1] gets id 1, so the two pointers stay apart across
        // events.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        now = SystemClock.uptimeMillis();
        // Five steps with the fingers 80 px apart, moving up 30 px per step: y, y-30 and so on to
        // y-120, at times from now to now+80 ms.
        for (int step = 0; step <= 4; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = x - 40; at[1].x = x + 40;
            at[0].y = at[1].y = y - step * 30;
            int action = step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Step 0 first puts one finger down alone, then adds the second with
            // ACTION_POINTER_DOWN, whose index bits name pointer 1. Steps 1 to 4 move both
            // fingers.
            if (step == 0) {
                surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            }
            surface.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20L, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        until(() -> hostSaw("input scroll"));

        // As a trackpad, the same tap clicks wherever the pointer is.
        Phone.tap("Trackpad");
        // The same tap as above, now in trackpad mode, makes the host log a mouse click instead of
        // a pointer click.
        now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        until(() -> hostSaw("input mouse phase=click"));
    }

    @Test public void aRecentAppOpensAgain() throws Exception {
        Flows.connected(cloud);
        Flows.startApps("Safari");
        until(() -> hostSaw("shows video"));
        // Leaving the session returns to the picker, which lists Safari as a recent app.
        Phone.tap("Back to apps");
        until(() -> Phone.find("Choose content") != null && Phone.find("Safari") != null);
        // Cleared, so "opened Safari" below can only come from the second tap.
        cloud.host.events.clear();
        Phone.tap("Safari");
        until(() -> hostSaw("opened Safari"));
    }

    @Test public void theNotificationsDisconnectEndsTheSession() throws Exception {
        Flows.connected(cloud);
        Flows.startApps("Safari");
        until(() -> hostSaw("shows video"));
        cloud.host.events.clear();
        // Uses the session notification's disconnect action rather than a button on the screen.
        Phone.notificationAction("断开连接");
        until(() -> hostSaw("ended") && Phone.find("LAN / VPN") != null);
        assertFalse(Phone.find("LAN / VPN") == null);
        // A session event also reached the host after the clear.
        assertTrue(hostSaw("session"));
    }
}
