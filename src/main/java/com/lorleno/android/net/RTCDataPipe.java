/*
 * Moves framed packets over one WebRTC data channel. Outgoing packets are encoded, charged against
 * a byte budget and queued, and flush sends them in chunks while the channel's buffer has room;
 * audio frames skip the queue and are dropped when it is busy. Received binary data is copied,
 * budgeted and parsed as tasks on the queue executor, where channel callbacks also do their work,
 * and fail shuts everything down once.
 */
package com.lorleno.android.net;

import com.lorleno.android.protocol.Packet;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.webrtc.DataChannel;

final class RTCDataPipe implements PeerTransport, DataChannel.Observer {
    /**
     * Largest chunk per channel send; flush pauses once 16 of these (262,144 bytes) sit in the
     * channel's buffer.
     */
    private static final int FRAGMENT = 16 * 1024;
    /**
     * Cap of 25,165,824 bytes, applied separately to bytes awaiting send and to bytes awaiting
     * parsing.
     */
    private static final int LIMIT = 24 * 1024 * 1024;
    private final ScheduledThreadPoolExecutor queue;
    private final PeerTransport.Listener listener;
    private final Runnable onClose;
    private final PacketStream packets = new PacketStream();
    private final ArrayDeque<ByteBuffer> pending = new ArrayDeque<>();
    /**
     * queued counts encoded bytes accepted but not yet handed to the channel; incoming counts
     * received bytes whose parse task has not finished; audio counts scheduled audio tasks.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicInteger incoming = new AtomicInteger();
    private final AtomicInteger audio = new AtomicInteger();
    private DataChannel channel;
    private boolean ready;
    /**
     * Volatile because sendPacket, sendAudio and onMessage read it before handing work to the
     * executor.
     */
    private volatile boolean closed;

    RTCDataPipe(
            ScheduledThreadPoolExecutor queue,
            PeerTransport.Listener listener,
            Runnable onClose
    ) {
        this.queue = queue;
        this.listener = listener;
        this.onClose = onClose;
    }

    /**
     * Only the first channel is kept; a later one, or any after close, is closed and disposed at
     * once. The update call then catches a channel that is already open.
     */
    void attach(DataChannel channel) {
        if (closed || this.channel != null) {
            channel.close();
            channel.dispose();
            return;
        }
        this.channel = channel;
        channel.registerObserver(this);
        update();
    }

    private void execute(Runnable task) {
        try {
            queue.execute(task);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private void update() {
        if (closed || channel == null) return;
        if (channel.state() == DataChannel.State.OPEN && !ready) {
            ready = true;
            listener.ready();
        }
        if (channel.state() == DataChannel.State.CLOSED) {
            fail("The direct connection was interrupted. Please reconnect.");
            return;
        }
        flush();
    }

    private void flush() {
        if (closed || !ready) return;
        // Example: a 40,000-byte packet goes out as 16,384, 16,384 and 7,232 bytes, perhaps across
        // calls resumed by onBufferedAmountChange.
        while (!pending.isEmpty() && channel.bufferedAmount() < FRAGMENT * 16L) {
            ByteBuffer packet = pending.peek();
            int length = Math.min(FRAGMENT, packet.remaining());
            // The slice starts at the packet's current position, so the limit bounds this chunk
            // only; position moves past it after a successful send.
            ByteBuffer data = packet.slice();
            ((Buffer) data).limit(length);
            if (!channel.send(new DataChannel.Buffer(data, true))) {
                fail("The direct connection could not send data.");
                return;
            }
            ((Buffer) packet).position(packet.position() + length);
            queued.addAndGet(-length);
            if (!packet.hasRemaining()) pending.remove();
        }
    }

    private void sendPacket(int type, byte[] payload) {
        if (closed) return;
        byte[] bytes;
        try {
            // Packet framing adds a 5-byte header.
            ByteArrayOutputStream output = new ByteArrayOutputStream(payload.length + 5);
            new Packet(type, payload).write(output);
            bytes = output.toByteArray();
        } catch (Exception error) {
            execute(() -> fail("Invalid outgoing packet."));
            return;
        }
        // Bytes are reserved before the task is scheduled so packets still waiting in the executor
        // count toward LIMIT; the reservation is returned on overflow.
        if (queued.addAndGet(bytes.length) > LIMIT) {
            queued.addAndGet(-bytes.length);
            execute(() -> fail("The network could not keep up. Please reconnect."));
            return;
        }
        execute(() -> {
            // Packets handled before the channel opens, or after close, are discarded and their
            // bytes released.
            if (closed || !ready) {
                queued.addAndGet(-bytes.length);
                return;
            }
            pending.add(ByteBuffer.wrap(bytes));
            flush();
        });
    }

    @Override public void send(JSONObject body) {
        sendPacket(Packet.CONTROL, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override public void sendAudio(byte[] frame) {
        // Frames must be 1 to 9,600 bytes of even length; others are silently dropped.
        if (closed || frame.length == 0 || frame.length > 9_600 || frame.length % 2 != 0) return;
        // At most three audio tasks wait at once; extra frames are dropped rather than queued.
        if (audio.incrementAndGet() > 3) {
            audio.decrementAndGet();
            return;
        }
        execute(() -> {
            try {
                // A frame is sent only when nothing is pending and the channel buffer holds under
                // 9,600 bytes; otherwise it is skipped.
                if (!closed && ready
                        && pending.isEmpty()
                        && channel.bufferedAmount() < 9_600L) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(frame.length + 5);
                    new Packet(Packet.MEDIA, frame).write(output);
                    if (!channel.send(new DataChannel.Buffer(
                            ByteBuffer.wrap(output.toByteArray()), true
                    ))) fail("The microphone channel was interrupted.");
                }
            } catch (Exception error) {
                fail("The microphone channel could not send audio.");
            } finally {
                audio.decrementAndGet();
            }
        });
    }

    @Override public void close() {
        // Runs teardown as a queued task with a null message for listener.closed.
        execute(() -> fail(null));
    }

    void fail(String message) {
        // Repeat calls return here, so the listener and onClose are notified once.
        if (closed) return;
        closed = true;
        if (channel != null) {
            channel.unregisterObserver();
            channel.close();
            channel.dispose();
            channel = null;
        }
        pending.clear();
        listener.closed(message);
        onClose.run();
    }

    @Override public void onBufferedAmountChange(long previous) {
        execute(this::flush);
    }

    @Override public void onStateChange() {
        execute(this::update);
    }

    @Override public void onMessage(DataChannel.Buffer source) {
        if (closed) return;
        int length = source.data.remaining();
        // Text messages and messages over 65,536 bytes end the pipe.
        if (!source.binary || length > FRAGMENT * 4) {
            execute(() -> fail("The peer returned invalid data."));
            return;
        }
        if (incoming.addAndGet(length) > LIMIT) {
            incoming.addAndGet(-length);
            execute(() -> fail("The peer returned too much data."));
            return;
        }
        byte[] copy = new byte[length];
        source.data.get(copy);
        execute(() -> {
            try {
                if (!closed) packets.receive(ByteBuffer.wrap(copy), listener::packet);
            } catch (Exception error) {
                fail("The peer returned an invalid packet stream.");
            } finally {
                incoming.addAndGet(-length);
            }
        });
    }
}
