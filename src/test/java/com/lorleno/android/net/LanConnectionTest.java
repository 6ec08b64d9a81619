package com.lorleno.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorleno.android.Loopers;
import com.lorleno.android.PskHost;
import com.lorleno.android.RecordingListener;
import com.lorleno.android.RemoteClient;
import com.lorleno.android.protocol.Pairing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanConnectionTest {
    private final ConnectionMemory memory = new ConnectionMemory(RuntimeEnvironment.getApplication());
    private final RecordingListener screen = new RecordingListener();
    private final RemoteClient client = new RemoteClient(memory, screen);

    @Test public void connectsWithTheCodeAndSavesTheComputer() throws Exception {
        memory.setOwner("production:user-1");
        try (PskHost host = new PskHost(Pairing.PORT, "123456")) {
            client.connect("127.0.0.1", "123456");
            assertTrue(client.connecting);
            JSONObject hello = host.next("hello");
            assertEquals("android", hello.getString("platform"));
            host.send(new JSONObject().put("type", "welcome").put("version", 1).put("deviceName", "Studio")
                    .put("capabilities", new JSONArray()));
            Loopers.until(() -> client.connected);
            assertEquals("Connected to Studio", client.status);
            host.next("catalog");
            // The saved device is what the home screen lists, read through a store of its own.
            JSONArray saved = new ConnectionMemory(RuntimeEnvironment.getApplication()).devices();
            assertEquals(0, saved.length());
            ConnectionMemory home = new ConnectionMemory(RuntimeEnvironment.getApplication());
            home.setOwner("production:user-1");
            JSONObject device = home.devices().getJSONObject(0);
            assertEquals("127.0.0.1", device.getString("host"));
            assertEquals("123456", device.getString("code"));
            assertEquals("Studio", device.getString("name"));
            client.disconnect();
        }
    }

    @Test public void aWrongCodeFailsTheHandshakeWithAReadableError() throws Exception {
        try (PskHost host = new PskHost(Pairing.PORT, "123456")) {
            client.connect("127.0.0.1", "654321");
            Loopers.until(() -> !screen.errors.isEmpty());
            assertFalse(client.connected);
            assertFalse(client.connecting);
            assertTrue(screen.errors.get(0), screen.errors.get(0).contains("did not accept this code"));
        }
    }

    @Test public void anUnreachableAddressEndsWithAnError() throws Exception {
        client.connect("127.0.0.1", "123456");
        Loopers.until(() -> !screen.errors.isEmpty());
        assertFalse(client.connecting);
        assertTrue(screen.errors.get(0), screen.errors.get(0).startsWith("Could not reach the computer at 127.0.0.1"));
    }
}
