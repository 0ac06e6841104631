/*
 * Checks the call-quality reports that the Twilio metrics publisher sends to the stub gateway. One
 * outbound call made from Home must yield a single report with a few samples and non-zero traffic
 * counters. Switching the publisher off during a call must end recording for that call and keep it
 * from starting for the next. reportsOfLatestCall reads every report and keeps the ones whose
 * callsid matches the last one.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.twilio.client.Connection;
import com.twilio.client.impl.MetricsPublisher;
import com.twilio.client.impl.MetricsPublisherSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MetricsTest extends AppTest {
    /**
     * This is the process-wide publisher, so the tests read isRecording and call enableMetrics on
     * it directly.
     */
    private final MetricsPublisher publisher = MetricsPublisherSingleton.INSTANCE.get();

    /** The gateway's reports for the call of the latest one. */
    private static List<JSONObject> reportsOfLatestCall() throws Exception {
        JSONArray all = new JSONArray(new Peer().get("/stub/reports"));
        List<JSONObject> reports = new ArrayList<>();
        // The last report picks the call. For reports with callsids A, B, A, both A reports are
        // kept.
        String callSid = all.getJSONObject(all.length() - 1).getString("callsid");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("callsid").equals(callSid)) {
                reports.add(all.getJSONObject(i));
            }
        }
        return reports;
    }

    @Test
    public void shortCallFromHomeSendsOneReportWithItsSamplesWhenItEnds() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer callee = Peer.signUp().available(here);
        Home home = HomeTest.homeAt(here);
        // The reports are kept as raw text so the await can tell that a new report arrived by a
        // longer length.
        String before = new Peer().get("/stub/reports");

        answeredCall(home, callee);
        assertTrue(publisher.isRecording());
        // Three seconds of talk give the publisher time to take samples. The check below expects 2
        // to 9 of them.
        Thread.sleep(3000);
        home.findViewById(R.id.hangUpBtn).performClick();
        await(() -> !publisher.isRecording() && new Peer().get("/stub/reports").length() > before.length());

        // The short wait lets any second report for the same call arrive, so that it would be
        // counted.
        Thread.sleep(500);
        List<JSONObject> reports = reportsOfLatestCall();
        assertEquals(1, reports.size());
        JSONObject report = reports.get(0);
        assertEquals("OUTBOUND", report.getString("direction"));
        assertTrue(report.getString("accountsid").startsWith("AC"));
        JSONArray quality = report.getJSONArray("quality");
        assertTrue(quality.toString(), quality.length() >= 2 && quality.length() < 10);
        JSONObject last = quality.getJSONObject(quality.length() - 1);
        assertTrue(last.getJSONObject("packets").getLong("senttot") > 0);
        assertTrue(last.getJSONObject("bytes").getLong("recvtot") > 0);
    }

    @Test
    public void publisherSwitchedOffStopsWithItsCallAndRecordsNoOther() throws Exception {
        Peer me = Peer.signInApp(app);
        listening(me);
        // The first round records as usual. The second round runs after the first round's
        // enableMetrics(false), so no recording may start.
        for (boolean recording : new boolean[] {true, false}) {
            List<String> caller = new CopyOnWriteArrayList<>();
            Connection call = callFrom(me, caller);
            // Recording left over from the previous round must have stopped before the next call
            // is taken.
            await(() -> !publisher.isRecording());
            Intent[] ring = new Intent[1];
            await(() -> (ring[0] = opened(Incoming.class)) != null);
            ((Connection) ring[0].getParcelableExtra("com.twilio.client.Connection")).accept();
            await(() -> caller.contains("connected"));
            assertEquals(recording, publisher.isRecording());
            publisher.enableMetrics(false);
            call.disconnect();
            await(() -> caller.contains("disconnected") && !publisher.isRecording());
        }
    }
}
