/*
 * Checks IncomingService against the backend and the Twilio client. The service creates a device
 * only when callAvailability is 1 in the preferences, and keeps a single device across later start
 * commands. A call to that device opens the Incoming screen. The disconnect broadcast drops the
 * call, clears the device held in IncomingSingleton and makes the service stop itself.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.privifen.yipp.custom.IncomingSingleton;
import com.privifen.yipp.services.IncomingService;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class IncomingServiceTest extends AppTest {

    @Test
    public void createsTheDeviceWithTheBackendsTokenWhenAvailableAndItTakesCalls() throws Exception {
        Peer me = Peer.signInApp(app);
        // With callAvailability unset, a start command creates no device.
        Robolectric.buildService(IncomingService.class).create().startCommand(0, 1);
        assertTrue(Twilio.listDevices().isEmpty());

        prefs().edit().putInt("callAvailability", 1).commit();
        ServiceController<IncomingService> service = Robolectric.buildService(IncomingService.class).create().startCommand(0, 1);
        await(() -> Twilio.listDevices().size() == 1);
        // The device's capabilities come from the token the backend issued, and the account SID in
        // it starts with AC.
        String accountSid = (String) Twilio.listDevices().get(0).getCapabilities().get(Device.Capability.ACCOUNT_SID);
        assertTrue(accountSid.startsWith("AC"));

        // A second start command on the same service leaves the device count at 1.
        service.startCommand(0, 2);
        assertEquals(1, Twilio.listDevices().size());
        callFrom(me, new CopyOnWriteArrayList<>());
        await(() -> opened(Incoming.class) != null);
    }

    @Test
    public void disconnectBroadcastDropsTheCallsAndStopsTheService() throws Exception {
        Peer me = Peer.signInApp(app);
        prefs().edit().putInt("callAvailability", 1).commit();
        ServiceController<IncomingService> service = Robolectric.buildService(IncomingService.class).create().startCommand(0, 1);
        await(() -> IncomingSingleton.getInstance().incomingDevice != null);
        // Holds the caller's connection events, which arrive from other threads, so the test can
        // wait on them.
        List<String> caller = new CopyOnWriteArrayList<>();
        callFrom(me, caller);
        await(() -> opened(Incoming.class) != null);

        // This action ends the call from the phone's side: the caller records disconnected, the
        // singleton's device becomes null and the service stops itself.
        app.sendBroadcast(new Intent("com.privifen.yipp.incoming.disconnectIncoming"));
        await(() -> caller.contains("disconnected"));
        assertNull(IncomingSingleton.getInstance().incomingDevice);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
