package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CallTest extends AppTest {

    @Test
    public void placedCallRingsTheCalleeConnectsAndEndsOnBothSidesWithARating() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer callee = Peer.signUp().available(here);
        Home home = HomeTest.homeAt(here);
        Incoming incoming = answeredCall(home, callee);
        Button call = home.findViewById(R.id.callBtn);
        View hangUp = home.findViewById(R.id.hangUpBtn);
        assertEquals(View.GONE, call.getVisibility());
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.endCallBtn).getVisibility());

        hangUp.performClick();
        View rateBar = incoming.findViewById(R.id.rateBar);
        await(() -> call.getVisibility() == View.VISIBLE && rateBar.getVisibility() == View.VISIBLE);
        assertEquals("Call", call.getText().toString());
        assertTrue(call.isEnabled());

        rateBar.findViewWithTag("4").performClick();
        await(incoming::isFinishing);
        String meta = callee.get("/home/get_meta?long=" + here.getLongitude() + "&lat=" + here.getLatitude() + "&sex=0");
        assertTrue(meta, meta.contains("\"score\":\"4\""));
    }

    @Test
    public void unreachableRecipientsAreRetriedThenTheCallEndsWithAConnectionError() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer.signUp().available(here);
        Peer.signUp().available(here);
        Home home = HomeTest.homeAt(here);
        Button call = home.findViewById(R.id.callBtn);
        call.performClick();
        await(() -> call.isEnabled() && "Connection Error. Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Call", call.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
