/*
 * A RemoteClient listener for tests that records only what tests check: error texts in arrival
 * order, the latest retry handed over when the connection is busy, and a count of catalog calls.
 * Every other callback does nothing.
 */
package com.lorleno.android;

import com.lorleno.android.protocol.WorkspaceStreams;

import java.util.ArrayList;
import java.util.List;

/** Keeps what RemoteClient tells its screen. */
public class RecordingListener implements RemoteClient.Listener {
    public final List<String> errors = new ArrayList<>();
    /**
     * Null until connectionBusy is called; a later call replaces the earlier retry.
     */
    public Runnable takeover;
    public int catalogs;

    @Override public void state() {}
    @Override public void catalog() { catalogs++; }
    @Override public void configureVideo(String codec, int width, int height) {}
    @Override public void video(byte[] bytes) {}
    @Override public void configureWorkspaceVideo(WorkspaceStreams.Stream stream) {}
    @Override public void resetVideo() {}
    @Override public void appIcon(String bundleIdentifier) {}
    @Override public void stats(double bytesPerMillisecond, Double rttMilliseconds) {}
    @Override public void error(String text) { errors.add(text); }
    @Override public void connectionBusy(Runnable retry) { takeover = retry; }
}
