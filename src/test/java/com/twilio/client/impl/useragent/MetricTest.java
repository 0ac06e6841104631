/*
 * Checks how the Twilio client builds call-quality metrics. StatsExtended.toJson groups the
 * Call.Stats counters into packets, bytes and audio objects and adds a timestamp. Metric.toJson
 * wraps a list of such samples with the call SID, the account SID read from the device's
 * capability token, the direction, the platform, the SDK version and the start time. token builds
 * a capability token of that shape for these tests.
 */
package com.twilio.client.impl.useragent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.twilio.client.Device;
import com.twilio.client.Twilio;
import com.twilio.client.Version;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetricTest {

    /** A capability token as the backend writes it; the device side reads only its payload. */
    public static String token(String scope, long exp) {
        // Token segments are URL-safe base64 without padding. The signature segment is a fixed
        // string because the device side reads only the payload.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // iss is the account SID that ends up in the report. The test passes an exp of 4000000000,
        // larger than current epoch seconds.
        String payload = "{\"iss\":\"ACtest\",\"exp\":" + exp + ",\"scope\":\"" + scope + "\"}";
        return b64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".signature";
    }

    @Test
    public void sampleCarriesEveryCounterOfTheCallsStats() throws Exception {
        // Each counter gets a distinct value from 1 to 9, so a field mapped to the wrong key shows
        // up in the assertions.
        Call.Stats stats = new Call.Stats();
        stats.packetsReceived = 1;
        stats.packetsLost = 2;
        stats.packetsSent = 3;
        stats.bytesReceived = 4;
        stats.bytesSent = 5;
        stats.jitter = 6;
        stats.rtt = 7;
        stats.audioInputLevel = 8;
        stats.audioOutputLevel = 9;
        JSONObject json = new StatsExtended(stats).toJson();
        assertEquals("{\"recvlost\":2,\"recvtot\":1,\"senttot\":3}", json.getJSONObject("packets").toString());
        assertEquals("{\"recvtot\":4,\"senttot\":5}", json.getJSONObject("bytes").toString());
        assertEquals(6, json.getInt("jitter"));
        assertEquals(7, json.getInt("rtt"));
        assertEquals("{\"inlvl\":8,\"outlvl\":9}", json.getJSONObject("audio").toString());
        // The timestamp is checked only against a floor of 1500000000.
        assertTrue(json.getLong("timestamp") > 1500000000L);
    }

    @Test
    public void reportNamesTheCallTheAccountAndTheDirection() throws Exception {
        // The scope grants one outgoing capability. The device is released in the finally block
        // even if an assertion fails.
        Device device = Twilio.createDevice(token("scope:client:outgoing?appSid=AP1&appParams=To%3D2", 4000000000L), null);
        try {
            StatsExtended sample = new StatsExtended(new Call.Stats());
            // true marks the call as inbound, and passing the same sample twice gives two quality
            // entries.
            JSONObject inbound = new Metric(Arrays.asList(sample, sample), device, "CA1", true, 1500000000L).toJson();
            assertEquals("CA1", inbound.getString("callsid"));
            assertEquals("ACtest", inbound.getString("accountsid"));
            assertEquals("INBOUND", inbound.getString("direction"));
            assertEquals("ANDROID", inbound.getString("platform"));
            assertEquals(Version.SDK_VERSION, inbound.getString("sdkversion"));
            assertEquals(1500000000L, inbound.getLong("starttime"));
            assertEquals(2, inbound.getJSONArray("quality").length());
            assertEquals("OUTBOUND", new Metric(Arrays.asList(sample), device, "CA1", false, 0).toJson().getString("direction"));
        } finally {
            device.release();
        }
    }
}
