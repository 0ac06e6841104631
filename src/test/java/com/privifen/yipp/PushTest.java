/*
 * Covers the push path from registration to the service a push starts. RegistrationService sends
 * the instance token to the backend, and the backend queues pushes for that token at the stub.
 * deliverPushes hands each queued push to CustomGcmListenerService, and the tests then check which
 * service the listener started. The token must be registered before pushes can be fetched, because
 * they are looked up by the stored gcmToken.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.iid.InstanceID;
import com.privifen.yipp.services.ChatService;
import com.privifen.yipp.services.CustomGcmListenerService;
import com.privifen.yipp.services.IncomingService;
import com.privifen.yipp.services.RegistrationService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    private void register() {
        // Runs the intent service's handler once, synchronously on the test thread.
        Robolectric.buildIntentService(RegistrationService.class, new Intent()).create().handleIntent();
    }

    /** Hands each push the backend queued for this install to the app's listener, as Play services would. */
    private void deliverPushes() throws Exception {
        // Pushes are queued under the stored gcmToken, so register must have run first.
        String token = prefs().getString("gcmToken", "");
        String[] queued = new String[1];
        // Polls the stub until its queue for this token is no longer the JSON text [], meaning
        // something was queued.
        await(() -> !(queued[0] = new Peer().get("/stub/pushes?to=" + token)).equals("[]"));
        JSONArray pushes = new JSONArray(queued[0]);
        for (int i = 0; i < pushes.length(); i++) {
            JSONObject push = pushes.getJSONObject(i);
            // Only from and data.type are copied into the intent extras.
            Intent intent = new Intent().putExtra("from", push.getString("from"))
                    .putExtra("type", push.getJSONObject("data").getString("type"));
            Robolectric.buildService(CustomGcmListenerService.class, intent).create().startCommand(0, 1);
        }
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void registrationStoresTheTokenOnlyOnceTheBackendAcceptsIt() throws Exception {
        register();
        // Without a session the backend refuses the token. gcmTokenSent is read with a default of
        // true, so seeing false proves the key was written.
        assertFalse(prefs().getBoolean("gcmTokenSent", true));
        Peer.signInApp(app);
        register();
        assertTrue(prefs().getBoolean("gcmTokenSent", false));
        // The stored token equals what InstanceID returns for the same arguments.
        assertEquals(InstanceID.getInstance(app).getToken("", "", null), prefs().getString("gcmToken", ""));
    }

    @Test
    public void chatPushOpensChatAsTheReceiverThroughChatService() throws Exception {
        Peer me = Peer.signInApp(app);
        register();
        Location here = place();
        me.available(here);
        Peer inviter = Peer.signUp().available(here);
        // The inviter's chat request runs in the background so the test can go on to deliver the
        // push while that request is open.
        ChatTest.background(() -> inviter.get("/home/chat?long=" + here.getLongitude() + "&lat=" + here.getLatitude() + "&sex=0"));
        deliverPushes();
        Intent service = nextService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ChatService.class, service).create().startCommand(0, 1);
        Intent[] chat = new Intent[1];
        await(() -> (chat[0] = opened(Chat.class)) != null);
        assertEquals(inviter.fbId, chat[0].getStringExtra("userId"));
        // receiver 1 marks this phone as the invited side.
        assertEquals(1, chat[0].getIntExtra("receiver", -1));
        // This phone declines, which ends the invitation the inviter started.
        me.get("/home/respondToChat?response=declined");
    }

    @Test
    public void callPushStartsIncomingService() throws Exception {
        Peer me = Peer.signInApp(app);
        register();
        // Asking for an outgoing token for me.id makes the backend push a call to this install.
        Peer.signUp().get("/home/outgoingTokenString?user_id=" + me.id);
        deliverPushes();
        assertEquals(IncomingService.class.getName(), nextService().getComponent().getClassName());
    }
}
