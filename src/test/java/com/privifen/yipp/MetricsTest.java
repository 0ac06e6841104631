package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.twilio.client.Connection;
import com.twilio.client.impl.MetricsPublisher;
import com.twilio.client.impl.MetricsPublisherSingleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MetricsTest extends AppTest {
    private final MetricsPublisher publisher = MetricsPublisherSingleton.INSTANCE.get();

    private static int reports() {
        return new Peer().get("/stub/reports").length();
    }

    /** Another user calls this phone, which answers as Incoming does. */
    private Connection connectedCall() throws Exception {
        Peer me = Peer.signInApp(app);
        listening(me);
        List<String> caller = new CopyOnWriteArrayList<>();
        Connection outgoing = callFrom(me, caller);
        Intent[] ring = new Intent[1];
        await(() -> (ring[0] = opened(Incoming.class)) != null);
        ((Connection) ring[0].getParcelableExtra("com.twilio.client.Connection")).accept();
        await(() -> caller.contains("connected"));
        return outgoing;
    }

    @Test
    public void publishedReportCarriesTheCallsSamplesToTheGateway() throws Exception {
        publisher.enableMetrics(true);
        try {
            String before = new Peer().get("/stub/reports");
            Connection call = connectedCall();
            assertTrue(publisher.isRecording());
            await(() -> reports() > before.length());
            JSONArray all = new JSONArray(new Peer().get("/stub/reports"));
            JSONObject report = all.getJSONObject(all.length() - 1);
            assertEquals("OUTBOUND", report.getString("direction"));
            assertTrue(report.getString("accountsid").startsWith("AC"));
            JSONArray quality = report.getJSONArray("quality");
            assertEquals(10, quality.length());
            JSONObject last = quality.getJSONObject(9);
            assertTrue(last.getJSONObject("packets").getLong("senttot") > 0);
            assertTrue(last.getJSONObject("bytes").getLong("recvtot") > 0);
            call.disconnect();
            await(() -> !publisher.isRecording());
        } finally {
            publisher.enableMetrics(false);
        }
    }

    @Test
    public void disabledPublisherRecordsNothing() throws Exception {
        Connection call = connectedCall();
        assertFalse(publisher.isRecording());
        call.disconnect();
    }
}
