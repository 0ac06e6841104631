/*
 * Drives the Incoming ringing screen for a real call placed by another client to this phone's
 * listening device. ringing() signs in, starts listening, places the call and builds Incoming from
 * the intent the app opened. The caller list collects the caller's connection events, and the
 * tests wait on them. The cases cover accepting and ending a call, declining, the eleven-second
 * missed-call timeout with its notification, the ring pausing while the screen is away, and a call
 * that ends after the screen is destroyed.
 */
package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class IncomingTest extends AppTest {
    /**
     * The caller's events are appended from other threads, hence a copy-on-write list.
     */
    private final List<String> caller = new CopyOnWriteArrayList<>();
    /**
     * Kept so tests can drive the lifecycle of the same screen that ringing() set up.
     */
    private ActivityController<Incoming> screen;

    /** Another user calls this phone's listening device; the ringing screen opens. */
    private Incoming ringing() throws Exception {
        Peer me = Peer.signInApp(app);
        listening(me);
        callFrom(me, caller);
        // A one-element array lets the lambda passed to await keep the intent it found.
        Intent[] ring = new Intent[1];
        await(() -> (ring[0] = opened(Incoming.class)) != null);
        screen = Robolectric.buildActivity(Incoming.class, ring[0]).setup();
        return screen.get();
    }

    @Test
    public void acceptedCallConnectsAndEndCallHangsUpBothSides() throws Exception {
        Incoming incoming = ringing();
        incoming.findViewById(R.id.acceptBtn).performClick();
        await(() -> caller.contains("connected"));
        assertEquals(View.VISIBLE, incoming.findViewById(R.id.endCallBtn).getVisibility());
        assertEquals(View.GONE, incoming.findViewById(R.id.callOptions).getVisibility());
        incoming.findViewById(R.id.endCallBtn).performClick();
        await(() -> caller.contains("disconnected"));
    }

    @Test
    public void declineRejectsTheCallerAndGoesHome() throws Exception {
        Incoming incoming = ringing();
        // Declining gives the caller an error rather than a connection, and Incoming finishes and
        // starts Home.
        incoming.findViewById(R.id.declineBtn).performClick();
        await(() -> caller.contains("error") && incoming.isFinishing());
        assertFalse(caller.contains("connected"));
        assertTrue(wentHome());
    }

    @Test
    public void unansweredCallIsMissedAfterElevenSeconds() throws Exception {
        Incoming incoming = ringing();
        // Idling the main looper for 11 seconds runs the screen's delayed timeout. The screen
        // finishes, exactly one missed-call notification is posted, and the caller gets an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(incoming.isFinishing());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("You Missed A Call On Yipp", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        await(() -> caller.contains("error"));
    }

    @Test
    public void leavingPausesTheRingAndEachReturnRingsForElevenSecondsMore() throws Exception {
        Incoming incoming = ringing();
        assertTrue(incoming.mediaPlayer.isPlaying());
        // The screen rings for 5 s, pauses and resumes, then rings for 7 s more. That is 12 s
        // without finishing, so resuming starts the 11-second count again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(incoming.isFinishing());

        // While stopped, the player is paused and the timeout does not fire even after 12 s.
        screen.pause().stop();
        assertFalse(incoming.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(incoming.isFinishing());
        screen.restart().resume();
        assertTrue(incoming.mediaPlayer.isPlaying());
        // After the return, a full 11 seconds pass again before the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(incoming.isFinishing());
    }

    @Test
    public void callEndingAfterTheScreenIsGoneLeavesItAlone() throws Exception {
        Incoming incoming = ringing();
        // Calls in a state the player does not allow fail, as on a phone.
        shadowOf(incoming.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Back and destroy remove the screen before the call's end arrives. The final idle runs
        // any work the call's end posted. With EMULATE, a player call made in a disallowed state
        // fails the test.
        incoming.onBackPressed();
        screen.pause().stop().destroy();
        await(() -> caller.contains("disconnected"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
