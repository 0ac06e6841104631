/*
 * Samples call statistics about once a second on a background task and posts them as JSON batches
 * to an event gateway. startRecording checks its guards, calls init to store the call context and
 * set started, then launches the recorder loop. Every ten samples the loop copies the list into a
 * Metric and hands it to push, which sends it on its own task and drops the sent samples only on
 * HTTP 200. stopRecording ends the loop, pushes any leftovers and calls cleanup to reset every
 * field.
 */
package com.twilio.client.impl;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.twilio.client.Device;
import com.twilio.client.impl.logging.Logger;
import com.twilio.client.impl.net.HttpHelper;
import com.twilio.client.impl.session.NativeWorkerThread;
import com.twilio.client.impl.useragent.Call;
import com.twilio.client.impl.useragent.Metric;
import com.twilio.client.impl.useragent.StatsExtended;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

@SuppressLint("NewApi")
public class MetricsPublisher {

    /**
     * Milliseconds, used as the sleep between samples.
     */
    private static final int ONE_SECOND = 1000;
    /**
     * A sample count, not seconds: a batch goes out after ten samples, roughly ten seconds given
     * the one-second sleeps.
     */
    private static final int TEN_SECOND = 10;

    private static final String TWILIO_PROD_SDKI_EVENTGW = "https://eventgw.twilio.com/v1/ClientQualityStats";
    private static final String TWILIO_DEV_SDKI_EVENTGW = "https://eventgw.dev.twilio.com/v1/ClientQualityStats";

    private static final Logger logger = Logger.getLogger(MetricsPublisher.class);
    private static final String TAG = MetricsPublisher.class.getSimpleName();
    /**
     * The looping sampler; created in startRecording, cancelled and nulled in cleanup.
     */
    private AsyncTask<Void, Void, Void> statsRecorder;
    /**
     * Holds only the latest push task; each push replaces it, so cleanup can cancel at most that
     * one.
     */
    private AsyncTask<Void, Void, Void> pushMetrics;

    /**
     * Starts false, so nothing records until enableMetrics(true); the recorder loop itself never
     * reads it.
     */
    private boolean enabled = false;

    /**
     * Volatile because the recorder loop reads it on a pool thread; clearing it ends the loop at
     * its next check.
     */
    private volatile boolean started = false;

    /**
     * Synchronized, as the recorder adds to it while a push removes what it sent.
     */
    private List<StatsExtended> statsList = Collections.synchronizedList(new ArrayList<StatsExtended>());

    private long startTime = -1;
    /**
     * Samples taken since the last batch; the loop resets it to 0 on reaching 10.
     */
    private int seconds = 0;
    /**
     * This and the following fields hold the current call context; init sets them and cleanup
     * clears them.
     */
    private boolean isIncoming;
    private Device device;
    private Call call;

    private String callSid;

    /**
     * Package-private; MetricsPublisherSingleton creates the shared instance.
     */
    MetricsPublisher() {
    }

    public boolean isRecording() {
        return started;
    }

    /**
     * Guards run in order: an active recording ignores the call even for a different call, and a
     * disabled publisher or null call does nothing. A null device passes, but each push then sends
     * nothing.
     */
    public void startRecording(Call call, Device device, String callSid, boolean isIncoming) {
        if (started) {
            logger.d("Already publishing stats");
            return;
        }

        if (!enabled) {
            logger.d("Twilio Metrics publisher has been disabled.");
            return;
        }

        if (call == null) {
            logger.e("Call is null");
            return;
        }

        logger.v("Starting metrics publishing");

        // started must be true before the task launches, since the loop condition reads it; set
        // later, the loop could exit at once.
        init(call, device, callSid, isIncoming);

        statsRecorder = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                NativeWorkerThread statsRecorderThread = null;
                try {
                    Log.d("MetricsPublisher", "Start recording");
                    // Lives as long as the task and is destroyed in finally, whether the loop ends
                    // by stop, cancellation or an exception.
                    statsRecorderThread = new NativeWorkerThread();
                    while (started) {
                        if (isCancelled()) {
                            logger.d("Stats recording thread has been cancelled.");
                            return null;
                        }

                        // Each sample is appended; a successful push removes the samples it sent,
                        // and cleanup clears the list.
                        StatsExtended stats = new StatsExtended(MetricsPublisher.this.call.getStats());
                        statsList.add(stats);

                        seconds++;

                        // After 10 samples a batch is pushed and the counter resets, e.g. samples
                        // at seconds 1..10 go out together. The batch is a copy, so the recorder
                        // can go on adding while it is sent.
                        if (seconds == TEN_SECOND) {
                            Metric metrics = new Metric(new ArrayList<StatsExtended>(statsList), MetricsPublisher.this.device, MetricsPublisher.this.callSid, MetricsPublisher.this.isIncoming, startTime);

                            // push starts its own task, so a slow network call does not delay
                            // sampling.
                            push(metrics);

                            seconds = 0;
                        }

                        // cancel(true) interrupts this sleep, which lands in the
                        // InterruptedException catch and ends the task.
                        Thread.sleep(ONE_SECOND);
                    }
                } catch (InterruptedException e) {
                    // Log exception
                    logger.d(e.toString());
                } catch (Exception e) {
                    // Log exception
                    logger.e(e.toString());
                } finally {
                    if (statsRecorderThread != null) {
                        statsRecorderThread.destroy();
                    }
                }
                return null;
            }
        };

        // From Honeycomb on, plain execute() runs tasks one at a time, so this endless loop would
        // block every push; the thread pool lets them run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            statsRecorder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            statsRecorder.execute();
        }

    }

    /**
     * Ignored when not recording; when disabled, resets all state without a push; otherwise pushes
     * any leftover samples, then resets all state.
     */
    public void stopRecording() {
        if (!started) {
            logger.d("Already stopped publishing");
            return;
        }

        // Reached when enableMetrics(false) came during a recording: state is reset and the
        // samples are dropped unsent.
        if (!enabled) {
            logger.d("Twilio Metrics Publisher is not enabled.");
            cleanup();
            return;
        }

        logger.d("Stopped publishing");
        // Cleared before cancel so the loop stops at its next check even if the interrupt misses
        // the sleep.
        started = false;
        statsRecorder.cancel(true);

        // Sends samples gathered since the last successful push, so the final partial batch is not
        // lost: it gets its own copy of them, and cleanup does not cancel it.
        if (statsList.size() > 0) {
            Metric metrics = new Metric(new ArrayList<StatsExtended>(statsList), device, callSid, isIncoming, startTime);

            push(metrics);
            pushMetrics = null;
        }

        // Clearing the list does not affect the final push, which holds its own copy; its
        // removeAll after HTTP 200 then finds nothing left to remove.
        cleanup();
    }

    /**
     * Only flips the flag; turning it off mid-recording takes effect at the next stopRecording,
     * which resets without pushing.
     */
    public void enableMetrics(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    private void init(Call call, Device device, String callSid, boolean incoming) {
        logger.v("Initializing Metrics Publisher");

        started =  true;

        this.call = call;

        this.device = device;

        isIncoming = incoming;

        // Whole seconds, truncated: 1234567 ms gives 1234.
        startTime = System.currentTimeMillis() / 1000;
        
        this.callSid = callSid;
    }

    /**
     * Resets every field to its idle value and cancels the tasks; on the disabled path of
     * stopRecording this is the only cancel of the recorder.
     */
    private void cleanup() {
        started = false;

        call = null;

        device = null;

        statsList.clear();

        startTime = -1;

        isIncoming = false;

        seconds = 0;

        callSid = null;

        statsRecorder.cancel(true);
        statsRecorder = null;

        // no push may have happened yet
        if (pushMetrics != null) {
            pushMetrics.cancel(true);
            pushMetrics = null;
        }
    }

    /**
     * Logs the batch JSON, then builds and starts a task that posts it; the caller never waits for
     * the network.
     */
    private void push(final Metric metrics) {
        logger.d("Pushing metrics");
        logger.d(metrics.toJson().toString());

        // Kept here, as cleanup nulls the field before the final push runs.
        final Device device = this.device;
        pushMetrics = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // With no device there is no token to send; the samples stay in the list and go
                // out with a later batch.
                if (device == null || isCancelled()) {
                    return null;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    try {
                        URL url = new URL(TWILIO_PROD_SDKI_EVENTGW);

                        HttpURLConnection con = (HttpURLConnection) url.openConnection();

                        con.setDoOutput(true);

                        con.setDoInput(true);

                        con.setRequestProperty("Content-Type", "application/json");

                        con.setRequestProperty("Accept", "application/json");

                        con.setRequestProperty("X-Twilio-Token", device.getCapabilityToken());

                        con.setRequestMethod("POST");

                        OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());
                        wr.write(metrics.toJson().toString());
                        wr.flush();
                        wr.close();

                        int HttpResult = con.getResponseCode();
                        String msg = con.getResponseMessage();
                        con.disconnect();

                        // The samples sent are removed only on HTTP 200; on any other result they
                        // stay and are sent again with the next batch.
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            // Removes the sent samples by equality; samples added after the copy
                            // was taken stay queued.
                            statsList.removeAll(metrics.getStatsList());

                            logger.d("Response: " + HttpResult + " - " + msg);
                        } else {
                            logger.d("Response: " + HttpResult + " - " + msg);
                        }

                    } catch (Exception e) {
                        // An exception before the status check also leaves the samples in the
                        // list.
                        logger.e(e.toString());
                    }
                } else {
                    HttpClient httpClient = HttpHelper.getDefaultHttpClient();

                    HttpPost httpPost = new HttpPost(TWILIO_PROD_SDKI_EVENTGW);

                    httpPost.addHeader("Content-Type", "application/json");

                    httpPost.addHeader("X-Twilio-Token", device.getCapabilityToken());

                    try {
                        httpPost.setEntity(new StringEntity(metrics.toJson().toString()));

                        HttpResponse response = httpClient.execute(httpPost);

                        ResponseHandler<String> handler = new BasicResponseHandler();

                        // handleResponse throws HttpResponseException for a status of 300 or
                        // above, which lands in the catch below.
                        String stringResponse = handler.handleResponse(response);

                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            statsList.removeAll(metrics.getStatsList());

                            logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + stringResponse);
                        } else {
                            logger.d("Response: " + response.getStatusLine().getStatusCode() + " - " + stringResponse);
                        }

                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
                return null;
            }
        };

        // Same executor choice as the recorder, so pushes run alongside the endless sampling loop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            pushMetrics.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            pushMetrics.execute();
        }
    }
}
