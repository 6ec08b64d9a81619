/*
 * Frames packets on a byte stream as a 4-byte big-endian length that counts the kind byte plus the
 * payload, then the kind byte, then the payload. read checks the length and kind before
 * allocating, and write applies the same limits so that what it writes reads back.
 */
package com.lorleno.android.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Packet {
    /**
     * Upper bound for the length field, which includes the kind byte.
     */
    public static final int MAX_LENGTH = 16_777_216;
    public static final int CONTROL = 1;
    public static final int MEDIA = 2;

    public final int kind;
    public final byte[] payload;

    public Packet(int kind, byte[] payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public static Packet read(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        // Zero, negative and oversized lengths are rejected before the buffer is allocated; a
        // length of 1 means an empty payload.
        int length = input.readInt();
        if (length < 1 || length > MAX_LENGTH) {
            throw new IOException("收到无效的数据包长度。");
        }
        int kind = input.readUnsignedByte();
        if (kind != CONTROL && kind != MEDIA) {
            throw new IOException("收到未知的数据包类型。");
        }
        byte[] payload = new byte[length - 1];
        // readFully blocks until the whole payload arrives and throws EOFException if the stream
        // ends first.
        input.readFully(payload);
        return new Packet(kind, payload);
    }

    public void write(OutputStream stream) throws IOException {
        // Using >= keeps payload.length + 1 within MAX_LENGTH, the bound that read enforces.
        if (payload.length >= MAX_LENGTH || (kind != CONTROL && kind != MEDIA)) {
            throw new IOException("无效的数据包。");
        }
        DataOutputStream output = new DataOutputStream(stream);
        output.writeInt(payload.length + 1);
        output.writeByte(kind);
        output.write(payload);
        output.flush();
    }
}
