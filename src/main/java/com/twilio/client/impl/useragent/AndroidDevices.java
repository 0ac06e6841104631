package com.twilio.client.impl.useragent;

import android.os.Build;

/**
 * Names the handset for call quality reports, e.g. "Google Pixel 8".
 */
public class AndroidDevices {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
