// Stand-in for WebRTC's org.webrtc (its Android library is native and does not load on the JVM).
// Only the members LorleNo calls. Data channels really carry bytes: the offering side listens on a
// loopback TCP port that its offer and ICE candidate name, and the answering side connects to it.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
