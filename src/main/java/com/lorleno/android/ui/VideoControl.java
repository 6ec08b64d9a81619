/*
 * Switches trackpad mode, cancels input and receives the video size.
 */
package com.lorleno.android.ui;

public interface VideoControl {
    boolean trackpad();
    void trackpad(boolean enabled);
    void cancelInput();
    void videoSize(int width, int height);
}
