/*
 * Covers four parts of the connection layer. PacketStream rebuilds packets from arbitrarily split
 * input and refuses bad headers. ConnectionMemory keeps saved devices and account codes per owner
 * and shares them between instances on one context, and DeviceAddress reduces typed or discovered
 * addresses to a bare host. MacDiscovery reports computers found and lost through Android's
 * network service discovery, driven here through Robolectric's shadow NsdManager.
 */
package com.lorleno.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.lorleno.android.protocol.Packet;
import com.lorleno.android.protocol.Pairing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Serializes one packet with its framing, using an all-zero payload of the given size.
     */
    private static byte[] frame(int kind, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new Packet(kind, new byte[size]).write(bytes);
        return bytes.toByteArray();
    }

    @Test public void packetsAreReassembledAcrossChunkBordersAndBadFramesRefused() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(frame(Packet.CONTROL, 3));
        // A large packet between a small one and an empty one: payloads much longer than a chunk,
        // and of zero length, must both survive the splitting.
        stream.write(frame(Packet.MEDIA, 70_000));
        stream.write(frame(Packet.CONTROL, 0));
        byte[] all = stream.toByteArray();
        PacketStream packets = new PacketStream();
        List<Packet> out = new ArrayList<>();
        // Chunks of 7 bytes split both headers and payloads.
        for (int i = 0; i < all.length; i += 7)
            packets.receive(ByteBuffer.wrap(all, i, Math.min(7, all.length - i)), out::add);
        // Three whole packets come out in order despite the 7-byte chunks, with the large payload
        // at full length and the last one empty.
        assertEquals(3, out.size());
        assertEquals(Packet.MEDIA, out.get(1).kind);
        assertEquals(70_000, out.get(1).payload.length);
        assertEquals(0, out.get(2).payload.length);

        // Each of these five-byte inputs must be rejected with IOException.
        assertThrows(IOException.class, () -> new PacketStream().receive(ByteBuffer.wrap(new byte[]{0, 0, 0, 0, 1}), out::add));
        assertThrows(IOException.class, () -> new PacketStream().receive(ByteBuffer.wrap(new byte[]{1, 0, 0, 1, 1}), out::add));
        assertThrows(IOException.class, () -> new PacketStream().receive(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 3}), out::add));
    }

    @Test public void storesAreScopedByOwnerAndSharedBetweenInstances() throws Exception {
        // Two instances on one context see the same stored data once they share an owner.
        ConnectionMemory first = new ConnectionMemory(context), second = new ConnectionMemory(context);
        first.setOwner("production:a");
        first.save("10.0.0.2", "111111", "Office", null);
        first.save("10.0.0.3", "222222", "Home", null);
        // Saving an address again replaces its entry, so two devices remain and the newer code
        // wins.
        first.save("10.0.0.2", "333333", "Office", null);
        first.saveAccountCode("host-1", "444444", "Studio");
        second.setOwner("production:a");
        assertEquals(2, second.devices().length());
        // The most recent save is listed first.
        assertEquals("333333", second.devices().getJSONObject(0).getString("code"));
        assertEquals("444444", second.accountCode("host-1"));
        // Forgetting a device through one instance also shows in the other.
        second.forgetDevice("10.0.0.3");
        assertEquals(1, first.devices().length());

        // A different owner sees none of owner a's devices or codes, and a missing code reads as
        // an empty string, not null.
        second.setOwner("production:b");
        assertEquals(0, second.devices().length());
        assertEquals("", second.accountCode("host-1"));
        // Storing and forgetting under owner b leaves owner a's devices untouched.
        second.store(new JSONObject().put("x", 1));
        second.forget();
        assertNull(second.load());
        assertEquals(1, first.devices().length());

        // A named memory starts empty here, and what one named instance stores, a new instance
        // with the same name loads.
        ConnectionMemory named = new ConnectionMemory(context, "account-production");
        assertNull(named.load());
        named.store(new JSONObject().put("session_id", "s"));
        assertEquals("s", new ConnectionMemory(context, "account-production").load().getString("session_id"));
    }

    @Test public void typedAndDiscoveredAddressesAreMadeBare() {
        // Spaces are trimmed, names lowercased, a trailing dot dropped, and IPv6 brackets and zone
        // suffix removed; input with a scheme, a port, an inner space or no text at all becomes an
        // empty string.
        assertEquals("192.168.1.20", DeviceAddress.canonical(" 192.168.1.20 "));
        assertEquals("studio.local", DeviceAddress.canonical("Studio.local."));
        assertEquals("fe80::1", DeviceAddress.canonical("[fe80::1%wlan0]"));
        assertEquals("", DeviceAddress.canonical("http://192.168.1.20"));
        assertEquals("", DeviceAddress.canonical("192.168.1.20:9876"));
        assertEquals("", DeviceAddress.canonical("my mac"));
        assertEquals("", DeviceAddress.canonical(""));
    }

    @Test public void nearbyComputersAreFoundAndLost() throws Exception {
        List<List<MacDiscovery.Mac>> seen = new ArrayList<>();
        MacDiscovery discovery = new MacDiscovery(context, seen::add);
        discovery.start();
        NsdManager nsd = context.getSystemService(NsdManager.class);
        // The shadow exposes the listener MacDiscovery registered for the pairing service, so the
        // test can play the system's callbacks.
        NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners(Pairing.SERVICE).get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("Studio");
        found.setServiceType(Pairing.SERVICE);
        listener.onServiceFound(found);
        // A found service leads to a resolve request, which the test answers with a host and the
        // pairing port.
        NsdManager.ResolveListener resolve = shadowOf(nsd).getResolveListeners(found).get(0);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("Studio");
        resolved.setHost(InetAddress.getByName("192.168.1.20"));
        resolved.setPort(Pairing.PORT);
        resolve.onServiceResolved(resolved);
        // Results are checked only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        // Each report is the full current list: here a single computer named Studio at the
        // resolved address.
        assertEquals(List.of(new MacDiscovery.Mac("Studio", "192.168.1.20")), seen.get(seen.size() - 1));
        listener.onServiceLost(found);
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the service leaves an empty list as the latest report.
        assertEquals(List.of(), seen.get(seen.size() - 1));
        discovery.stop();
    }
}
