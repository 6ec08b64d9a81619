// Part of the phone stand-in (see Phone): the display compositor. When a decoder releases a frame
// to its surface, the compositor shows it and tells the decoder's frame-rendered listener, as a
// phone's display does; Robolectric's MediaCodec leaves that out.
package com.lorleno.device;

import android.media.MediaCodec;
import android.os.Handler;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class Compositor extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    @Implementation
    @Override protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (!render) return;
        try {
            Field listener = MediaCodec.class.getDeclaredField("mOnFrameRenderedListener");
            Field handler = MediaCodec.class.getDeclaredField("mOnFrameRenderedHandler");
            listener.setAccessible(true);
            handler.setAccessible(true);
            MediaCodec.OnFrameRenderedListener shown = (MediaCodec.OnFrameRenderedListener) listener.get(codec);
            Handler thread = (Handler) handler.get(codec);
            if (shown != null && thread != null) thread.post(() -> shown.onFrameRendered(codec, 0, System.nanoTime()));
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
