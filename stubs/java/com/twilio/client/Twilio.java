/*
 * Stand-in for the voice SDK's entry point, which is not served: it keeps this process's devices,
 * which reach each other through the in-process switchboard in Device. Called members only.
 */
package com.twilio.client;

import android.content.Context;

import com.twilio.client.impl.MetricsPublisherSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Twilio {

    public interface InitListener {
        void onInitialized();

        void onError(Exception e);
    }

    static Context context;
    static final List<Device> devices = new CopyOnWriteArrayList<>();

    public static void initialize(Context ctx, InitListener listener) {
        context = ctx.getApplicationContext();
        // The SDK turns its call-quality publisher on as it starts.
        MetricsPublisherSingleton.INSTANCE.get().enableMetrics(true);
        listener.onInitialized();
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static Device createDevice(String capabilityToken, DeviceListener listener) {
        Device device = new Device(capabilityToken, listener);
        devices.add(device);
        return device;
    }

    public static List<Device> listDevices() {
        return new ArrayList<>(devices);
    }

    public static String getVersion() {
        return Version.SDK_VERSION;
    }
}
