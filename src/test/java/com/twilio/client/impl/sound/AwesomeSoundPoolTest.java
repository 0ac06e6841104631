/*
 * Tests loading and playing in AwesomeSoundPool. A listener turns load results into strings on a
 * blocking queue, and each test waits up to ten seconds on that queue because results arrive
 * through the listener and not as return values. Each test gets its own pool, released after it.
 */
package com.twilio.client.impl.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.media.AudioManager;

import com.privifen.yipp.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AwesomeSoundPoolTest {
    /**
     * Filled by the listener, possibly from another thread, so it is polled with a timeout.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pool has 1 stream on the ring stream type. onPlayComplete is left empty because no test
     * checks it.
     */
    private final AwesomeSoundPool pool = new AwesomeSoundPool(1, AudioManager.STREAM_RING, new AwesomeSoundPool.Listener() {
        @Override
        public void onLoadComplete(int soundId) {
            events.add("loaded " + soundId);
        }

        @Override
        public void onLoadFailed(int soundId) {
            events.add("failed " + soundId);
        }

        @Override
        public void onPlayComplete(int streamId) {
        }
    });

    @After
    public void release() {
        pool.release();
    }

    @Test
    public void ringtoneLoadsAndItsSamplesPlay() throws Exception {
        BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
        // ShadowAudioTrack passes every buffer written to an audio track to this listener, so any
        // buffer arriving shows that samples played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
        int sound = pool.load(app, R.raw.modern_ringtone);
        assertEquals("loaded " + sound, events.poll(10, TimeUnit.SECONDS));
        assertNotEquals(AwesomeSoundPool.INVALID_STREAM_ID, pool.play(sound, 0));
        assertNotNull(written.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unknownSoundFailsToLoadAndDoesNotPlay() throws Exception {
        // An unknown name still returns an id. The failure comes through onLoadFailed, and playing
        // that id returns INVALID_STREAM_ID.
        int sound = pool.load(app, "no_such_sound");
        assertEquals("failed " + sound, events.poll(10, TimeUnit.SECONDS));
        assertEquals(AwesomeSoundPool.INVALID_STREAM_ID, pool.play(sound, 0));
    }
}
