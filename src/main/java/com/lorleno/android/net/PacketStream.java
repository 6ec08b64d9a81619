package com.lorleno.android.net;

import com.lorleno.android.protocol.Packet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Cuts Packet frames out of a byte stream that arrives in chunks of any size. A frame may span
 * several chunks, and one chunk may carry several frames; lengths and kinds are checked as
 * Packet.read checks them.
 */
final class PacketStream {
    private final byte[] header = new byte[5];
    private int headerFilled;
    private int kind;
    private byte[] payload;
    private int payloadFilled;

    void receive(ByteBuffer chunk, Consumer<Packet> sink) throws IOException {
        while (chunk.hasRemaining()) {
            if (payload == null) {
                int count = Math.min(header.length - headerFilled, chunk.remaining());
                chunk.get(header, headerFilled, count);
                headerFilled += count;
                if (headerFilled < header.length) return;
                int length = ByteBuffer.wrap(header).getInt();
                if (length < 1 || length > Packet.MAX_LENGTH) throw new IOException("收到无效的数据包长度。");
                kind = header[4] & 0xff;
                if (kind != Packet.CONTROL && kind != Packet.MEDIA) throw new IOException("收到未知的数据包类型。");
                payload = new byte[length - 1];
                payloadFilled = 0;
            }
            int count = Math.min(payload.length - payloadFilled, chunk.remaining());
            chunk.get(payload, payloadFilled, count);
            payloadFilled += count;
            if (payloadFilled < payload.length) return;
            Packet packet = new Packet(kind, payload);
            payload = null;
            headerFilled = 0;
            sink.accept(packet);
        }
    }
}
