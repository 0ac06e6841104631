/*
 * Loads raw sound resources on a background thread and plays them as streams on another. load
 * gives each sound an ID, stores it and queues a request, starting a load thread when none is
 * running. play creates a stream for a loaded sound, makes sure a play thread is alive and wakes
 * it through the streams monitor. Sound and stream IDs come from counters that skip 0, the invalid
 * ID; this guards the counters and thread fields, while sounds, streams and loadQueue are each
 * locked on themselves.
 */
package com.twilio.client.impl.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioTrack;

import com.twilio.client.impl.logging.Logger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class AwesomeSoundPool {

    /**
     * Stream ID representing an invalid stream.
     */
    public static final int INVALID_STREAM_ID = 0;

    /**
     * Handed to each new play thread along with streamType.
     */
    private final int maxStreams;
    private final int streamType;
    /**
     * May be null; the load thread checks before each callback.
     */
    private final Listener listener;

    private final Map<Integer, Sound> sounds = new HashMap<>();
    /**
     * Shared with the play thread and also the monitor play uses to wake it.
     */
    private final Map<Integer, Stream> streams = new HashMap<>();
    /**
     * Shared with the load thread; load, unload and the load thread lock the queue itself.
     */
    private final Queue<LoadRequest> loadQueue = new LinkedList<>();
    private int lastSoundId, lastStreamId;
    private Thread playThread, loadThread;
    private AudioTrack audioTrack;

    private static final Logger logger = Logger.getLogger(AwesomeSoundPool.class);

    public AwesomeSoundPool(int maxStreams, int streamType, Listener listener) {
        this.maxStreams = maxStreams;
        this.streamType = streamType;
        this.listener = listener;
    }

    private int loadByResId(Resources resources, int resId) {
        int soundId;
        synchronized (this) {
            soundId = ++lastSoundId;
            // Skips the invalid ID after wraparound: from -1 the increment gives 0, so the counter
            // moves on to 1.
            if (soundId == INVALID_STREAM_ID) {
                soundId = ++lastSoundId;
            }
        }
        Sound sound = new Sound(soundId);
        LoadRequest req = new LoadRequest(sound, resources, resId);
        // The sound is in the map before its request is queued; until loaded, play rejects it
        // because samples is null.
        synchronized (sounds) {
            sounds.put(soundId, sound);
        }
        synchronized (loadQueue) {
            loadQueue.offer(req);
        }
        return soundId;
    }

    /**
     * getIdentifier returns 0 for an unknown name; the load thread then fails that request and
     * calls onLoadFailed.
     */
    public int load(Context context, String resourceId) {
        int resId = context.getResources().getIdentifier(resourceId, "raw", context.getPackageName());
        return load(context, resId);
    }

    /**
     * Starts a load thread unless one is alive and not yet leaving, since that thread exits once
     * the queue is empty.
     */
    public int load(Context context, int resId) {
        int soundId = loadByResId(context.getResources(), resId);
        synchronized (this) {
            if (soundId != INVALID_STREAM_ID
                    && (loadThread == null || !loadThread.isAlive() || loadThread.isInterrupted()))
            {
                loadThread = new AwesomeSoundPoolLoadThread(loadQueue, listener);
                loadThread.start();
            }
        }
        return soundId;
    }

    /**
     * A request already taken by the load thread still loads and fires its callback, but the sound
     * is gone from the map, so play returns INVALID_STREAM_ID.
     */
    public void unload(int soundId) {
        synchronized (loadQueue) {
            for (LoadRequest req : loadQueue) {
                if (req.sound.soundId == soundId) {
                    // Breaking right after the remove keeps the loop's iterator from being used on
                    // the changed queue.
                    loadQueue.remove(req);
                    break;
                }
            }
        }
        synchronized (sounds) {
            sounds.remove(soundId);
        }
    }

    /**
     * Returns INVALID_STREAM_ID for an unknown, still-loading or failed sound; otherwise the new
     * stream's ID.
     */
    public int play(int soundId, int loop) {
        logger.v("play called");
        Sound sound;
        synchronized (sounds) {
            sound = sounds.get(soundId);
        }
        if (sound != null && sound.samples != null && sound.state != Sound.State.FAILED) {
            int streamId;
            synchronized (this) {
                streamId = ++lastStreamId;
                if (streamId == INVALID_STREAM_ID) {
                    streamId = ++lastStreamId;
                }
            }
            Stream stream = new Stream(streamId, sound, loop);
            synchronized (streams) {
                // Registered before the play thread is started, so a fresh thread finds it.
                streams.put(streamId, stream);
            }
            synchronized (this) {
                if (streamId != INVALID_STREAM_ID
                        && (playThread == null || !playThread.isAlive()))
                {
                    playThread = new AwesomeSoundPoolPlayThread(maxStreams, streamType, streams, listener);
                    playThread.start();
                }
            }
            synchronized (streams) {
                // Wakes a play thread waiting on the streams monitor for new work.
                streams.notifyAll();
            }
            return streamId;
        } else {
            return INVALID_STREAM_ID;
        }
    }

    /**
     * Unknown IDs are ignored here and in resume.
     */
    public void pause(int streamId) {
        Stream stream;
        synchronized (streams) {
            stream = streams.get(streamId);
        }
        if (stream != null) {
            stream.state = Stream.State.PAUSED;
        }
    }

    public void resume(int streamId) {
        Stream stream;
        synchronized (streams) {
            stream = streams.get(streamId);
        }
        if (stream != null) {
            stream.state = Stream.State.PLAYING;
        }
    }

    public void stop(int streamId) {
        synchronized (streams) {
            streams.remove(streamId);
        }
    }

    /**
     * Each thread gets up to three seconds to exit after its interrupt; its field is nulled even
     * if it is still alive. The ID counters are not reset, so IDs stay unique after release.
     */
    public void release() {
        if (playThread != null && playThread.isAlive()) {
            playThread.interrupt();
            try {
                playThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            playThread = null;
        }
        if (loadThread != null && loadThread.isAlive()) {
            loadThread.interrupt();
            try {
                loadThread.join(3000);
            } catch (InterruptedException ignored) {
            }
            loadThread = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        streams.clear();
        sounds.clear();
        loadQueue.clear();
    }

    /**
     * Runs release when the garbage collector reclaims the pool.
     */
    @Override
    protected void finalize() {
        release();
    }

    /**
     * samples stays null until loaded; the load thread sets state to READY or FAILED.
     */
    static class Sound {
        enum State { UNLOADED, READY, FAILED }
        final int soundId;
        byte samples[];
        State state;
        Sound(int soundId) {
            this.soundId = soundId;
            this.state = State.UNLOADED;
        }
    }

    /**
     * state starts as PLAYING; pause and resume switch it between PLAYING and PAUSED.
     */
    static class Stream {
        enum State { PLAYING, PAUSED, FINISHED }
        final int streamId;
        final Sound sound;
        int loopsLeft;
        int curSample;
        State state;
        int finishedPosition;
        Stream(int streamId, Sound sound, int loop) {
            this.streamId = streamId;
            this.sound = sound;
            this.loopsLeft = loop;
            this.state = State.PLAYING;
            this.finishedPosition = -1;
        }
    }

    static class LoadRequest {
        final Sound sound;
        final Resources resources;
        final int resId;
        LoadRequest(Sound sound, Resources resources, int resId) {
            this.sound = sound;
            this.resources = resources;
            this.resId = resId;
        }
    }

    public static interface Listener {
        void onLoadComplete(int soundId);
        void onLoadFailed(int soundId);
        void onPlayComplete(int streamId);
    }

}
