package com.privifen.yipp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privifen.yipp.custom.IncomingSingleton;
import com.twilio.client.Device;
import com.twilio.client.Twilio;
import com.twilio.client.impl.useragent.MetricTest;

import org.junit.Test;

public class CapabilityTokenTest extends AppTest {

    @Test
    public void onlyAReadableUnexpiredTokenIsValid() {
        IncomingSingleton incoming = IncomingSingleton.getInstance();
        assertFalse(incoming.isCapTokenValidForDevice());

        Device device = Twilio.createDevice(Peer.signUp().get("/home/incomingToken/"), null);
        assertTrue(incoming.isCapTokenValidForDevice());

        long anHourAgo = System.currentTimeMillis() / 1000 - 3600;
        device.updateCapabilityToken(MetricTest.token("scope:client:incoming?clientName=1", anHourAgo));
        assertFalse(incoming.isCapTokenValidForDevice());

        device.updateCapabilityToken("not a token");
        assertFalse(incoming.isCapTokenValidForDevice());
    }
}
