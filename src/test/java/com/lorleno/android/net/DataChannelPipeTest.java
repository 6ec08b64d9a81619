/*
 * Connects two real WebRTC peers inside one process and tests RTCDataPipe on the data channel
 * between them. connect builds offering and answering peer connections with no ICE servers,
 * attaches the phone's pipe to the offering channel, exchanges offer and answer, and gives the
 * answering side the first gathered candidate. It then waits until the phone's pipe is ready and
 * the answering side has received its channel. The tests send a large packet one way and a small
 * one back, and feed bad data to see the pipe close with a reason.
 */
package com.lorleno.android.net;

import static org.junit.Assert.assertEquals;

import com.lorleno.android.Loopers;
import com.lorleno.android.protocol.Packet;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class DataChannelPipeTest {
    /**
     * Filled from WebRTC callback threads, so the list is a thread-safe copy-on-write list.
     */
    private final List<DataChannel> opened = new CopyOnWriteArrayList<>();
    /**
     * Candidates gathered by both peers go into this one list.
     */
    private final List<IceCandidate> candidates = new CopyOnWriteArrayList<>();

    private class Peer implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        @Override public void onIceCandidate(IceCandidate candidate) { candidates.add(candidate); }
        @Override public void onIceCandidatesRemoved(IceCandidate[] removed) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) { opened.add(channel); }
        @Override public void onRenegotiationNeeded() {}
        @Override public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}
    }

    /**
     * Keeps the last description created, and any create or set failure throws AssertionError on
     * the callback thread.
     */
    private static class Sdp implements SdpObserver {
        SessionDescription created;
        @Override public void onCreateSuccess(SessionDescription description) { created = description; }
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { throw new AssertionError(error); }
        @Override public void onSetFailure(String error) { throw new AssertionError(error); }
    }

    private static class Recorder implements PeerTransport.Listener {
        final List<Packet> packets = new CopyOnWriteArrayList<>();
        final List<String> closed = new CopyOnWriteArrayList<>();
        /**
         * volatile because a WebRTC thread sets it while the test thread polls it.
         */
        volatile boolean ready;
        @Override public void ready() { ready = true; }
        @Override public void packet(Packet packet) { packets.add(packet); }
        @Override public void closed(String message) { closed.add(String.valueOf(message)); }
    }

    /** The phone's pipe on the offering side, and the channel the answering side receives. */
    private RTCDataPipe connect(Recorder phone) throws Exception {
        PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        PeerConnection offering = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), new Peer());
        PeerConnection answering = factory.createPeerConnection(new PeerConnection.RTCConfiguration(List.of()), new Peer());
        RTCDataPipe pipe = new RTCDataPipe(new ScheduledThreadPoolExecutor(1), phone, () -> {});
        // The channel is created before the offer, so the offer includes it.
        pipe.attach(offering.createDataChannel("lorleno", new DataChannel.Init()));
        Sdp offer = new Sdp(), answer = new Sdp();
        offering.createOffer(offer, new MediaConstraints());
        offering.setLocalDescription(offer, offer.created);
        answering.setRemoteDescription(answer, offer.created);
        answering.createAnswer(answer, new MediaConstraints());
        answering.setLocalDescription(answer, answer.created);
        // The answer's SDP text is wrapped again as an ANSWER description before the offering side
        // takes it.
        offering.setRemoteDescription(offer, new SessionDescription(SessionDescription.Type.ANSWER, answer.created.description));
        // Only the first gathered candidate is passed across.
        answering.addIceCandidate(candidates.get(0));
        Loopers.until(() -> phone.ready && !opened.isEmpty());
        return pipe;
    }

    @Test public void largePacketsAreFragmentedAndReassembled() throws Exception {
        Recorder phone = new Recorder(), host = new Recorder();
        RTCDataPipe pipe = connect(phone);
        RTCDataPipe hostPipe = new RTCDataPipe(new ScheduledThreadPoolExecutor(1), host, () -> {});
        // The host's pipe sits on the channel the answering side received, so both ends use the
        // same framing.
        hostPipe.attach(opened.get(0));
        // A 300,000-character value that the pipe must split across several channel messages, and
        // that the host must join back into one packet.
        String text = "x".repeat(300_000);
        pipe.send(new JSONObject().put("type", "file").put("data", text));
        hostPipe.send(new JSONObject().put("type", "pong"));
        // Each side must receive exactly one packet, holding the whole JSON object the other side
        // sent.
        Loopers.until(() -> host.packets.size() == 1 && phone.packets.size() == 1);
        assertEquals(text, new JSONObject(new String(host.packets.get(0).payload, StandardCharsets.UTF_8)).getString("data"));
        assertEquals("pong", new JSONObject(new String(phone.packets.get(0).payload, StandardCharsets.UTF_8)).getString("type"));
    }

    @Test public void invalidDataEndsThePipe() throws Exception {
        Recorder phone = new Recorder();
        connect(phone);
        // A text message (binary flag false) with JSON the pipe rejects must close the phone's
        // pipe with the invalid-data reason.
        opened.get(0).send(new DataChannel.Buffer(ByteBuffer.wrap("{}".getBytes(StandardCharsets.UTF_8)), false));
        Loopers.until(() -> !phone.closed.isEmpty());
        assertEquals("The peer returned invalid data.", phone.closed.get(0));

        Recorder second = new Recorder();
        // The shared lists are cleared so that the second connect reads only its own channel and
        // candidate.
        opened.clear();
        candidates.clear();
        connect(second);
        // A binary message the packet stream refuses ends the pipe with a different reason than
        // bad text does.
        opened.get(0).send(new DataChannel.Buffer(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 9}), true));
        Loopers.until(() -> !second.closed.isEmpty());
        assertEquals("The peer returned an invalid packet stream.", second.closed.get(0));
    }
}
