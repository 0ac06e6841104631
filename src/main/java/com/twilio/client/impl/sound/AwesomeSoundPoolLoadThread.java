/*
 * Drains the pool's load queue on its own thread: each request's raw resource is read through
 * WaveFile and its headers validated, the samples are attached to the Sound, and the state and a
 * listener callback report READY or FAILED. Finding the queue empty, the thread interrupts itself
 * and returns, so the next load starts a new one.
 */
package com.twilio.client.impl.sound;

import android.content.res.AssetFileDescriptor;

import com.twilio.client.impl.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

class AwesomeSoundPoolLoadThread extends Thread {

    private final Queue<AwesomeSoundPool.LoadRequest> loadQueue;
    private final AwesomeSoundPool.Listener listener;

    private static final Logger logger = Logger.getLogger(AwesomeSoundPoolLoadThread.class);

    AwesomeSoundPoolLoadThread (Queue<AwesomeSoundPool.LoadRequest> loadQueue, AwesomeSoundPool.Listener listener) {
        this.loadQueue = loadQueue;
        this.listener = listener;
    }

    @Override
    public void run() {
        logger.d("load thread starting");
        // release interrupts the thread too, but a load already under way is not stopped; the flag
        // is checked only between requests.
        while (!isInterrupted()) {
            AwesomeSoundPool.LoadRequest req;
            synchronized (loadQueue) {
                // Polled under the queue lock, the same lock load and unload use. Finding it
                // empty, the thread marks itself as leaving before the lock is let go, so a load
                // queued after this poll starts a new thread.
                req = loadQueue.poll();
                if (req == null) {
                    interrupt();
                }
            }
            if (req != null) {
                AssetFileDescriptor afd = null;
                InputStream is = null;
                try {
                    // Resource ID 0 leaves afd null, so the request fails below.
                    if (req.resId != 0) {
                        afd = req.resources.openRawResourceFd(req.resId);
                    }
                    if (afd != null && afd.getLength() > 0) {
                        is = afd.createInputStream();
                    } else {
                        throw new Exception("AssetFileDescriptor null or length <= 0");
                    }
                    WaveFile waveFile = new WaveFile(is);
                    waveFile.validateHeaders();
                    req.sound.samples = waveFile.getData();
                    // samples is set before READY; play needs samples non-null, so the sound
                    // becomes playable here.
                    req.sound.state = AwesomeSoundPool.Sound.State.READY;
                    if (listener != null) {
                        listener.onLoadComplete(req.sound.soundId);
                    }
                } catch (Exception e) {
                    // Any failure, from opening the resource to header validation, marks the sound
                    // FAILED; the loop then moves to the next request.
                    logger.w("Failed to load sound with ID " + req.resId, e);
                    req.sound.state = AwesomeSoundPool.Sound.State.FAILED;
                    if (listener != null) {
                        listener.onLoadFailed(req.sound.soundId);
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {}
                    }
                }
            } else {
                // The self-interrupt above has already marked the thread as leaving.
                return;
            }
        }
    }

}
