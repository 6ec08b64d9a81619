// Stand-in for WebRTC's org.webrtc (its Android library is native and does not load on the JVM).
// Only the members LorleNo calls. Data channels really carry bytes: the offering side listens on a
// loopback TCP port that its offer and ICE candidate name, and the answering side connects to it.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/** One channel of a PeerConnection's link; messages keep their order, as on a reliable channel. */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final int id;
    final String label;
    private final PeerConnection connection;
    private final AtomicLong buffered = new AtomicLong();
    private volatile State state;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, int id, String label, State state) {
        this.connection = connection;
        this.id = id;
        this.label = label;
        this.state = state;
    }

    public void registerObserver(Observer observer) { this.observer = observer; }
    public void unregisterObserver() { observer = null; }
    public State state() { return state; }
    public long bufferedAmount() { return buffered.get(); }

    /** Copies the bytes at once; false when the channel is not open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        buffered.addAndGet(bytes.length);
        connection.write(PeerConnection.MESSAGE, id, buffer.binary, bytes, () -> {
            long previous = buffered.getAndAdd(-bytes.length);
            Observer current = observer;
            if (current != null) current.onBufferedAmountChange(previous);
        });
        return true;
    }

    public void close() {
        if (state == State.CLOSED) return;
        connection.write(PeerConnection.CLOSE, id, true, new byte[0], null);
        changeState(State.CLOSED);
    }

    public void dispose() {
        connection.forget(this);
    }

    void changeState(State next) {
        if (state == next) return;
        state = next;
        Observer current = observer;
        if (current != null) current.onStateChange();
    }

    void deliver(boolean binary, byte[] bytes) {
        Observer current = observer;
        if (current != null && state == State.OPEN) current.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
    }
}
