/*
 * Decodes Annex B access units with MediaCodec on a dedicated HandlerThread; public methods only
 * bump the volatile generation and post work, so the codec, the parameter-set cache and the flags
 * are touched on that thread. configure starts a generation, surface swaps the output Surface, and
 * receive posts frames, at most 4 at a time. decode caches parameter sets, waits for a key frame,
 * creates the codec once all sets are known, and queues the frame. A 10 ms pump drains output to
 * the surface and reports size changes; errors release the codec and report failure.
 */
package com.lorleno.android.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.lorleno.android.protocol.AnnexB;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays host-owned H.264/H.265 Annex B access units on one output surface. */
public final class VideoDecoder {
  public interface Listener {
    void keyframe(int generation);
    void rendered(int generation);
    void size(int generation, int width, int height);
    void failed(int generation, String message);
  }

  /**
   * All codec work is serialized on this thread.
   */
  private final HandlerThread thread = new HandlerThread("LorleNo-video");
  private final Handler worker;
  private final Listener listener;
  /**
   * Frames posted but not yet processed, capped at MAX_PENDING.
   */
  private final AtomicInteger pending = new AtomicInteger();
  /**
   * Set when a frame is dropped; the next processed frame triggers recover.
   */
  private final AtomicBoolean discontinuity = new AtomicBoolean();
  /**
   * Latest parameter-set unit per NAL type (7 and 8 for H.264, 32 to 34 for HEVC).
   */
  private final Map<Integer, byte[]> parameters = new HashMap<>();
  /**
   * Bumped on the caller's thread by configure, reset and close; receive captures it so frames
   * posted before a bump are skipped.
   */
  private volatile int generation;
  /**
   * Worker-side generation set when configure runs; every listener call reports it.
   */
  private int activeGeneration;
  private MediaCodec codec;
  private Surface surface;
  /**
   * While waitingKey is true, picture frames are dropped until a key frame arrives.
   */
  private boolean active, hevc, waitingKey = true, firstFrame;
  private int recoveries;
  private long lastRecoveryRequest;
  private static final int MAX_PENDING = 4;
  private int width = 1600, height = 1280;
  /**
   * Last queued presentation time, keeping times strictly increasing.
   */
  private long timestamp;
  /**
   * Runs every 10 ms while a codec exists; releaseCodec removes it, stopping the loop.
   */
  private final Runnable pump = new Runnable() {
    @Override public void run() {
      if (codec == null) return;
      try { drain(); worker.postDelayed(this, 10); }
      catch (Exception error) {
        releaseCodec();
        active = false;
        listener.failed(activeGeneration, "视频解码中断，请重新开始控制。");
      }
    }
  };

  public VideoDecoder(Listener listener) {
    this.listener = listener;
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  public int generation() { return generation; }

  public static boolean supportsHEVC() {
    // Only hardware HEVC decoders on API 29+ are accepted.
    if (Build.VERSION.SDK_INT < 29) return false;
    MediaCodecList codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    for (MediaCodecInfo info : codecs.getCodecInfos()) {
      if (info.isEncoder() || !info.isHardwareAccelerated()) continue;
      for (String type : info.getSupportedTypes()) {
        if (type.equalsIgnoreCase("video/hevc")) return true;
      }
    }
    return false;
  }

  /**
   * A codec is bound to its surface when configured, so it is released and the next key frame
   * builds a new one; an active stream asks for that key frame at once. With a null target receive
   * skips frames.
   */
  public void surface(Surface target) {
    worker.post(() -> {
      releaseCodec();
      surface = target;
      waitingKey = true;
      firstFrame = false;
      if (active && target != null) listener.keyframe(activeGeneration);
    });
  }

  /**
   * The counter is bumped before posting so frames already queued for the previous stream fail the
   * check in receive.
   */
  public void configure(String kind, int width, int height) {
    int next = ++generation;
    worker.post(() -> {
      activeGeneration = next;
      releaseCodec();
      parameters.clear();
      hevc = kind.equals("hevc");
      VideoDecoder.this.width = width;
      VideoDecoder.this.height = height;
      waitingKey = true;
      firstFrame = false;
      active = true;
      timestamp = 0;
      lastRecoveryRequest = 0;
      recoveries = 0;
    });
  }

  public void receive(byte[] access) {
    int current = generation;
    // Keep only a small queue; on overflow drop the frame and request a key frame later.
    if (pending.incrementAndGet() > MAX_PENDING) {
      pending.decrementAndGet();
      discontinuity.set(true);
      return;
    }
    worker.post(() -> {
      try {
        if (current != generation || !active || surface == null) return;
        // recover sets waitingKey, so this frame is queued only if it is a key frame.
        if (discontinuity.getAndSet(false)) recover();
        decode(access);
      } catch (Exception error) {
        releaseCodec();
        active = false;
        Log.w("LorleNoVideo", "Decoder failed: epoch=" + activeGeneration
            + " error=" + error.getClass().getSimpleName());
        listener.failed(activeGeneration, "视频解码失败，请关闭 HEVC 后重新开始控制。");
      } finally {
        pending.decrementAndGet();
      }
    });
  }

  /**
   * Type comes from the NAL header: H.264 0x65 & 0x1F = 5 (IDR); HEVC (0x40 >> 1) & 0x3F = 32
   * (VPS).
   */
  private void decode(byte[] frame) throws Exception {
    List<byte[]> units = AnnexB.split(frame);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    boolean changed = false, key = false, pictureUnit = false;
    for (byte[] unit : units) {
      int type = hevc ? (unit[0] >> 1) & 0x3F : unit[0] & 0x1F;
      boolean parameterSet = hevc ? type >= 32 && type <= 34 : type == 7 || type == 8;
      // put returns the previous unit, so changed is true when a set is new or differs.
      if (parameterSet) changed |= !Arrays.equals(parameters.put(type, unit), unit);
      key |= hevc ? type >= 16 && type <= 21 : type == 5;
      pictureUnit |= hevc ? type <= 31 : type == 1 || type == 5;
      output.write(AnnexB.prefixed(unit));
    }
    // New parameter sets force a fresh codec, built at the next key frame.
    if (changed && codec != null) { releaseCodec(); waitingKey = true; }
    // Nothing is queued for parameter-only units, non-key frames while waiting, or while sets are
    // incomplete.
    if (!pictureUnit || (waitingKey && !key) || (codec == null && !createCodec())) return;
    drain();
    // Waits up to 2 ms; with no buffer the frame is lost and recovery requested, since later
    // frames may depend on it.
    int input = codec.dequeueInputBuffer(2_000);
    if (input < 0) { recover(); return; }
    ByteBuffer target = codec.getInputBuffer(input);
    byte[] data = output.toByteArray();
    // The throw reaches receive's handler, which releases the codec and reports failure.
    if (target == null || target.capacity() < data.length)
      throw new IllegalStateException("Frame too large");
    ((Buffer) target).clear();
    target.put(data);
    // Microseconds, at least one past the last: previous 1000 and clock 900 give 1001.
    long time = Math.max(timestamp + 1, System.nanoTime() / 1_000);
    timestamp = time;
    codec.queueInputBuffer(input, 0, data.length, time, 0);
    waitingKey = false;
    drain();
  }

  /**
   * Returns false until every required parameter set is cached.
   */
  private boolean createCodec() throws Exception {
    int[] required = hevc ? new int[]{32, 33, 34} : new int[]{7, 8};
    for (int type : required) {
      if (!parameters.containsKey(type)) return false;
    }
    String mime = hevc ? "video/hevc" : "video/avc";
    MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024 * 1024);
    if (Build.VERSION.SDK_INT >= 30)
      format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
    // HEVC gets VPS, SPS and PPS concatenated in csd-0; H.264 gets SPS in csd-0 and PPS in csd-1.
    if (hevc) {
      ByteArrayOutputStream config = new ByteArrayOutputStream();
      for (int type : required) config.write(AnnexB.prefixed(parameters.get(type)));
      format.setByteBuffer("csd-0", ByteBuffer.wrap(config.toByteArray()));
    } else {
      format.setByteBuffer("csd-0", ByteBuffer.wrap(
          AnnexB.prefixed(parameters.get(7))));
      format.setByteBuffer("csd-1", ByteBuffer.wrap(
          AnnexB.prefixed(parameters.get(8))));
    }
    codec = MediaCodec.createDecoderByType(mime);
    codec.configure(format, surface, null, 0);
    // rendered == codec ignores a released codec; firstFrame limits rendered to once until the
    // next configure or surface call.
    codec.setOnFrameRenderedListener((rendered, presentationTimeUs, renderedNs) -> {
      if (rendered == codec && active && !firstFrame) {
        firstFrame = true;
        Log.i("LorleNoVideo", "First frame rendered: epoch=" + activeGeneration
            + " codec=" + (hevc ? "hevc" : "h264") + " size=" + width + "x" + height
            + " recoveries=" + recoveries);
        listener.rendered(activeGeneration);
      }
    }, worker);
    codec.start();
    worker.removeCallbacks(pump);
    worker.postDelayed(pump, 10);
    return true;
  }

  /**
   * Handles at most 12 outputs per call, rendering each to the surface, and stops at the first
   * other negative code.
   */
  private void drain() {
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    for (int drained = 0; codec != null && drained < 12; ++drained) {
      int output = codec.dequeueOutputBuffer(info, 0);
      if (output >= 0) { codec.releaseOutputBuffer(output, true); }
      else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        MediaFormat format = codec.getOutputFormat();
        int outputWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        int outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Crop bounds are inclusive: right 1919 and left 0 give width 1920.
        if (format.containsKey(MediaFormat.KEY_CROP_RIGHT))
          outputWidth = format.getInteger(MediaFormat.KEY_CROP_RIGHT)
              - format.getInteger(MediaFormat.KEY_CROP_LEFT) + 1;
        if (format.containsKey(MediaFormat.KEY_CROP_BOTTOM))
          outputHeight = format.getInteger(MediaFormat.KEY_CROP_BOTTOM)
              - format.getInteger(MediaFormat.KEY_CROP_TOP) + 1;
        listener.size(activeGeneration, outputWidth, outputHeight);
      } else return;
    }
  }

  /**
   * The codec is kept. Requests are throttled: a second call 100 ms after one only sets
   * waitingKey. Only the first recovery is logged.
   */
  private void recover() {
    waitingKey = true;
    // Keep the decoder and request a random-access frame, at most every 250 ms.
    long now = System.nanoTime();
    if (lastRecoveryRequest != 0 && now - lastRecoveryRequest < 250_000_000L)
      return;
    lastRecoveryRequest = now;
    if (++recoveries == 1)
      Log.i("LorleNoVideo", "Waiting for random-access frame while retaining decoder: epoch="
          + activeGeneration + " rendered=" + firstFrame);
    listener.keyframe(activeGeneration);
  }

  /**
   * Stop and release errors are swallowed so teardown finishes.
   */
  private void releaseCodec() {
    worker.removeCallbacks(pump);
    if (codec == null) return;
    try { codec.stop(); } catch (RuntimeException ignored) {}
    try { codec.release(); } catch (RuntimeException ignored) {}
    codec = null;
  }

  /**
   * Stops decoding until the next configure and clears parameter sets, so a new codec needs fresh
   * ones.
   */
  public void reset() {
    generation++;
    worker.post(() -> {
      active = false;
      releaseCodec();
      parameters.clear();
      waitingKey = true;
    });
  }
  /**
   * The worker thread quits after tasks already queued; the decoder cannot be reused.
   */
  public void close() {
    generation++;
    worker.post(() -> {
      active = false;
      releaseCodec();
      thread.quitSafely();
    });
  }
}
