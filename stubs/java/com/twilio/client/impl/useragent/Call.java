/*
 * Stand-in for the voice SDK's native call (not served). Its stats count the stand-in's own 20 ms
 * audio frames (160 bytes each) sent and received while the call is connected.
 */
package com.twilio.client.impl.useragent;

public class Call {
    private static final int FRAME_MS = 20;
    private static final int FRAME_BYTES = 160;

    private volatile long startedAt = -1;
    private volatile long stoppedAt = -1;

    public static class Stats {
        protected long packetsReceived;
        protected long packetsLost;
        protected long packetsSent;
        protected long bytesReceived;
        protected long bytesSent;
        protected int jitter;
        protected int rtt;
        protected int audioInputLevel;
        protected int audioOutputLevel;

        public long getPacketsReceived() {
            return packetsReceived;
        }

        public long getPacketsLost() {
            return packetsLost;
        }

        public long getPacketsSent() {
            return packetsSent;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public int getJitter() {
            return jitter;
        }

        public int getRtt() {
            return rtt;
        }
    }

    /** Called by the switchboard's Connection when the call connects. */
    public void start() {
        startedAt = System.currentTimeMillis();
    }

    /** Called by the switchboard's Connection when the call ends. */
    public void stop() {
        if (startedAt >= 0 && stoppedAt < 0) {
            stoppedAt = System.currentTimeMillis();
        }
    }

    /**
     * Jitter, rtt and loss stay 0 here, unlike the SDK's measured values; 1,000 ms connected gives
     * 50 packets and 8,000 bytes each way.
     */
    public Stats getStats() {
        Stats stats = new Stats();
        if (startedAt >= 0) {
            long end = stoppedAt >= 0 ? stoppedAt : System.currentTimeMillis();
            long frames = (end - startedAt) / FRAME_MS;
            stats.packetsSent = frames;
            stats.packetsReceived = frames;
            stats.bytesSent = frames * FRAME_BYTES;
            stats.bytesReceived = frames * FRAME_BYTES;
        }
        return stats;
    }
}
