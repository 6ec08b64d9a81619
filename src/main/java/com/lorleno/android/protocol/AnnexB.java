package com.lorleno.android.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** H.264/HEVC Annex B byte streams: NAL units separated by 00 00 01 or 00 00 00 01 start codes. */
public final class AnnexB {
    private AnnexB() {
    }

    /**
     * The NAL units of one access unit, in order and without start codes, each beginning with its
     * header byte. Bytes before the first start code and trailing zeros of a unit are dropped;
     * emulation-prevention bytes (00 00 03) stay. Never returns an empty unit.
     */
    public static List<byte[]> split(byte[] stream) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        int i = 0;
        while (i + 2 < stream.length) {
            if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
                if (start >= 0) add(units, stream, start, i);
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        if (start >= 0) add(units, stream, start, stream.length);
        return units;
    }

    private static void add(List<byte[]> units, byte[] stream, int start, int end) {
        // The zero of a four-byte start code, and any trailing zero bytes, end up here.
        while (end > start && stream[end - 1] == 0) end--;
        if (end > start) units.add(Arrays.copyOfRange(stream, start, end));
    }

    /** A new array: the four-byte start code followed by the unit. */
    public static byte[] prefixed(byte[] unit) {
        byte[] result = new byte[unit.length + 4];
        result[3] = 1;
        System.arraycopy(unit, 0, result, 4, unit.length);
        return result;
    }
}
