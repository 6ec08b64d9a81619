/*
 * Checks that RemoteClient, asked to connect to a LAN address where nothing accepts connections,
 * reports an error to its listener, stops connecting and names the unreachable address in the
 * message.
 */
package com.lorleno.android.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorleno.android.Loopers;
import com.lorleno.android.RecordingListener;
import com.lorleno.android.RemoteClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanConnectionTest {
    @Test public void anUnreachableAddressEndsWithAnError() throws Exception {
        RecordingListener screen = new RecordingListener();
        RemoteClient client = new RemoteClient(new ConnectionMemory(RuntimeEnvironment.getApplication()), screen);
        // Nothing listens on this loopback address.
        client.connect("127.0.0.3", "123456");
        // The connection attempt runs in the background, so the test waits for the first reported
        // error.
        Loopers.until(() -> !screen.errors.isEmpty());
        assertFalse(client.connecting);
        assertTrue(screen.errors.get(0), screen.errors.get(0).startsWith("Could not reach the computer at 127.0.0.3"));
    }
}
