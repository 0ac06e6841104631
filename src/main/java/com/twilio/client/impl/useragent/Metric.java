/*
 * Builds a call-quality report as a JSON object holding the call and account identifiers, the call
 * direction, platform and SDK details, the start time, and a "quality" array with each collected
 * stats sample's own JSON. toJson calls toJsonHelper and turns any exception into a logged error
 * and a null result, so callers must handle null.
 */
package com.twilio.client.impl.useragent;

import android.os.Build;

import com.twilio.client.Device;
import com.twilio.client.Twilio;
import com.twilio.client.impl.logging.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Metric {
    private static final String PLATFORM = "ANDROID";

    private Logger logger = Logger.getLogger(Metric.class);
    private List<StatsExtended> statsList;
    private Device device;
    private Direction direction;
    private long startTime;
    private String callSid;

    public enum Direction {
        INBOUND, OUTBOUND,
    }

    public Metric(List<StatsExtended> stats, Device device, String callSid, boolean isIncoming, long startTime) {
        this.statsList = stats;
        this.device = device;
        // An incoming call is recorded as INBOUND; every other call is recorded as OUTBOUND.
        this.direction = isIncoming ? Direction.INBOUND : Direction.OUTBOUND;
        this.startTime = startTime;
        this.callSid = callSid;
    }

    public List<StatsExtended> getStatsList() {
        return statsList;
    }

    public JSONObject toJson() {
        JSONObject retVal = null;
        try {
            retVal = toJsonHelper();
        } catch (Exception ex) {
            logger.e(ex.toString());
        }
        return retVal;
    }

    private JSONObject toJsonHelper() throws Exception {
        JSONObject retVal = new JSONObject();

        retVal.put("callsid", callSid);
        // The account sid is read from the device when the report is built, not when it is
        // constructed; a null device throws here, and toJson then returns null.
        retVal.put("accountsid", (String) device.getCapabilities().get(Device.Capability.ACCOUNT_SID));
        retVal.put("direction", direction);
        retVal.put("platform", PLATFORM);
        retVal.put("platformversion", AndroidDevices.getDeviceName() + " - Android Version: " + Build.VERSION.SDK_INT);
        retVal.put("sdkversion", Twilio.getVersion());
        retVal.put("starttime", startTime);

        JSONArray qualityArray = new JSONArray();

        // Samples are added in list order; a sample whose own toJson failed adds the null it
        // returned.
        for (StatsExtended stats : statsList) {
            qualityArray.put(stats.toJson());
        }

        retVal.put("quality", qualityArray);

        return retVal;
    }
}
