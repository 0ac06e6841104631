/*
 * Extends the call statistics with a capture time, so each sample can be reported as a timestamped
 * JSON record. The copying constructor takes nine counters from an existing Stats and stamps the
 * current time in whole seconds, while the no-argument one leaves timestamp at 0. toJson wraps
 * toJSonHelper, logging any exception and returning null instead of throwing.
 */
package com.twilio.client.impl.useragent;

import android.util.Log;

import org.json.JSONObject;

public class StatsExtended extends Call.Stats {
    private long timestamp;

    public StatsExtended() {
    }

    public StatsExtended(Call.Stats stat) {
        populateFields(stat);
        // Integer division truncates milliseconds to whole seconds, e.g. 5,999 ms becomes 5.
        timestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Only these nine fields are carried over; a field added to Call.Stats needs a line here as
     * well.
     */
    private void populateFields(Call.Stats stats) {
        this.packetsReceived = stats.packetsReceived;
        this.packetsLost = stats.packetsLost;
        this.packetsSent = stats.packetsSent;
        this.bytesReceived = stats.bytesReceived;
        this.bytesSent = stats.bytesSent;
        this.jitter = stats.jitter;
        this.rtt = stats.rtt;
        this.audioInputLevel = stats.audioInputLevel;
        this.audioOutputLevel = stats.audioOutputLevel;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public JSONObject toJson() {
        JSONObject retVal = null;
        try {
            retVal = toJSonHelper();
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), ex.toString());
        }
        return retVal;
    }

    /**
     * Unlike toJson, this helper is public and lets exceptions propagate. Packet counts, byte
     * counts and audio levels are grouped into nested objects, while timestamp, jitter and rtt
     * stay at the top level.
     */
    public JSONObject toJSonHelper() throws Exception {
        JSONObject retVal = new JSONObject();
        retVal.put("timestamp", getTimestamp());

        JSONObject packetsDict = new JSONObject();
        packetsDict.put("recvlost", getPacketsLost());
        packetsDict.put("recvtot", getPacketsReceived());
        packetsDict.put("senttot", getPacketsSent());
        retVal.put("packets", packetsDict);

        JSONObject bytesDict = new JSONObject();
        bytesDict.put("recvtot", getBytesReceived());
        bytesDict.put("senttot", getBytesSent());
        retVal.put("bytes", bytesDict);

        retVal.put("jitter", getJitter());
        retVal.put("rtt", getRtt());

        JSONObject audioDict = new JSONObject();
        audioDict.put("inlvl", audioInputLevel);
        audioDict.put("outlvl", audioOutputLevel);
        retVal.put("audio", audioDict);

        return retVal;
    }

    @Override
    public String toString() {
        return "StatExtended [timestamp=" + timestamp + ", packetsReceived=" + packetsReceived + ", packetsLost="
                + packetsLost + ", packetsSent=" + packetsSent + ", bytesReceived=" + bytesReceived + ", bytesSent="
                + bytesSent + ", jitter=" + jitter + ", rtt=" + rtt + ", audioInputLevel=" + audioInputLevel
                + ", audioOutputLevel=" + audioOutputLevel + "]";
    }
}
