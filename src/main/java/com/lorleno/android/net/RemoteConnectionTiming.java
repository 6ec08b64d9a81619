/*
 * Timeout limits in milliseconds for peer and internet setup, account requests, authorization and
 * the two handshakes; only constants, with no instances.
 */
package com.lorleno.android.net;

public final class RemoteConnectionTiming {
    public static final int PEER_SETUP_MS = 120_000;
    public static final int INTERNET_SETUP_MS = 180_000;
    public static final int ACCOUNT_REQUEST_MS = 30_000;
    public static final int AUTHORIZATION_MS = 60_000;
    public static final int SIGNALING_HANDSHAKE_MS = 60_000;
    public static final int TRANSPORT_HANDSHAKE_MS = 60_000;

    private RemoteConnectionTiming() {
    }
}
