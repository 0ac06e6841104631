package com.twilio.client.impl.sound;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.twilio.client.impl.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mixer thread that copies PCM from the shared stream map into one streaming AudioTrack, and
 * removes finished streams from periodic position callbacks on the same map.
 */
class AwesomeSoundPoolPlayThread extends Thread implements AudioTrack.OnPlaybackPositionUpdateListener  {
    private static final Logger logger = Logger.getLogger(AwesomeSoundPoolPlayThread.class);
    /**
     * Output format is fixed at 44.1 kHz, 16-bit stereo, so every sound's samples must already be
     * in this format; they are copied as bytes with no resampling.
     */
    private static final int PLAY_BUF_SAMPRATE = 44100;
    private static final int PLAY_BUF_CHANNELS = 2;
    private static final int PLAY_BUF_BYTESPERSAMP = 2;
    private static final short SILENCE = 0;

    private final Map<Integer, AwesomeSoundPool.Stream> streams;
    private final AwesomeSoundPool.Listener listener;
    private final int maxStreams;
    private final int streamType;
    private boolean playing;
    private AudioTrack audioTrack;

    AwesomeSoundPoolPlayThread(int maxStreams, int streamType, Map<Integer, AwesomeSoundPool.Stream> streams, AwesomeSoundPool.Listener listener) {
        this.maxStreams = maxStreams;
        this.streamType = streamType;
        this.streams = streams;
        this.listener = listener;
    }

    @Override
    public void run(){
        int i, bout;
        int bufSamps;
        byte[] sampleBuf;
        int mixedSamps;

        logger.d("play thread starting");

        // getMinBufferSize returns bytes, so bufSamps is a byte count used for the AudioTrack
        // buffer, the copy size and the write length alike.
        bufSamps = AudioTrack.getMinBufferSize(PLAY_BUF_SAMPRATE,
                (PLAY_BUF_CHANNELS > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO),
                PLAY_BUF_BYTESPERSAMP);

        if (bufSamps == AudioTrack.ERROR || bufSamps == AudioTrack.ERROR_BAD_VALUE) {
            logger.e("Failed to find AudioTrack buffer size; sounds disabled");
            return;
        }

        audioTrack = new AudioTrack(streamType,
                PLAY_BUF_SAMPRATE,
                (PLAY_BUF_CHANNELS > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO),
                PLAY_BUF_BYTESPERSAMP,
                bufSamps,
                AudioTrack.MODE_STREAM);

        // One buffer of bufSamps bytes is reused for every write, so each pass outputs exactly one
        // buffer's worth of audio.
        sampleBuf = new byte[bufSamps];
        while (!isInterrupted()) {
            mixedSamps = 0;

            // Both this loop and onPeriodicNotification take the streams lock, so mixing and
            // removal never touch the map at the same time.
            synchronized(streams) {
                // Waits only while the map is empty; whoever adds a stream has to notify on the
                // map to wake this thread.
                if (streams.size() == 0) {
                    try {
                        streams.wait();
                    } catch (InterruptedException e) {
                        // Restore the interrupt flag so the loop below exits
                        interrupt();
                    }
                }

                // Checked after the wait, because an interrupt during the wait should end the
                // thread without mixing.
                if (isInterrupted()) {
                    break;
                }

                // Mix the next "bufSamps" samples from the active streams
                // XXX: this requires resampling to a common rate using exact-match for
                // now use PCM only
                for (AwesomeSoundPool.Stream stream : streams.values()) {
                    if ((stream.state == AwesomeSoundPool.Stream.State.PLAYING) &&
                            (stream.sound != null) &&
                            (stream.sound.samples != null)) {
                        // mix in up to buf_samps from the stream
                        i = stream.sound.samples.length - stream.curSample;
                        // Copies at most one buffer per pass, so a sound longer than the buffer is
                        // played across several passes using curSample.
                        if (i > bufSamps) {
                            i = bufSamps;
                        }
                        logger.v("mixing " + i + " bytes");

                        // mixing a single stream right now
                        // fill rest of buffer with silence
                        // theres a play head position thingy we track too
                        if ((stream.curSample == 0) &&
                                (stream.loopsLeft == 0) &&
                                (stream.finishedPosition == -1)) {
                            // this stream will finish once all of its frames have been played
                            stream.finishedPosition = audioTrack.getPlaybackHeadPosition() + stream.sound.samples.length / 4;
                            logger.v("set finished position to " + stream.finishedPosition);
                        }

                        // for now simply overwrite the data being mixed
                        if (mixedSamps == 0) {
                            System.arraycopy(stream.sound.samples, stream.curSample, sampleBuf, 0, i);
                            // fill rest
                            for (int j = i; j < bufSamps; j++) {
                                sampleBuf[j] = SILENCE;
                            }
                        }

                        logger.v("mixing " + i + " samples from stream " + stream.streamId);

                        stream.curSample += i;

                        // Check if the stream has terminated
                        if (stream.curSample == stream.sound.samples.length) {
                            // Check if the stream should loop
                            if (stream.loopsLeft == -1 || --stream.loopsLeft >= 0) {
                                // Loop the stream (since it's infinite or we still have a loop left to play)
                                stream.curSample = 0;
                            } else {
                                // Mark the stream as finished
                                stream.state = AwesomeSoundPool.Stream.State.FINISHED;
                                // Remove stream from list of active streams later
                            }
                        }

                        mixedSamps++;
                    }
                }
            }

            // output what we mixed
            if (mixedSamps > 0) {
                // The whole buffer is written, including the silence after a short tail, so the
                // track always gets a full period.
                bout = audioTrack.write(sampleBuf, 0, sampleBuf.length);
                logger.v("wrote " + bout + " bytes to audiotrack");

                // The listener, period and play() are set up once per playback run; playing is
                // cleared again when every stream has finished.
                if (!playing) {
                    logger.d("starting playback");
                    // set the periodic notification
                    audioTrack.setPlaybackPositionUpdateListener(this);
                    int bytesPerSamp = 4; // 2 bytes per sample * 2 channels
                    // The period is one buffer in frames, so a callback arrives about once for
                    // each buffer written.
                    i = bufSamps/bytesPerSamp;
                    audioTrack.setPositionNotificationPeriod(i);
                    audioTrack.play();
                    playing = true;
                }
            }
        }

        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        logger.d("play thread exiting");
    }

    @Override
    public void onMarkerReached(AudioTrack track){
    	// not used
    }

    @Override
    public void onPeriodicNotification(AudioTrack track){
        logger.v("got periodic notification, playback head at " +
                audioTrack.getPlaybackHeadPosition());

        List<Integer> finishedStreamIds = new ArrayList<Integer>(streams.size());
        int streamsLeft = 0;

        // see what streams have finished and notify
        int headPosition = audioTrack.getPlaybackHeadPosition();

        synchronized (streams) {
            for (Map.Entry<Integer, AwesomeSoundPool.Stream> entry : streams.entrySet()) {
                AwesomeSoundPool.Stream stream = entry.getValue();

                // Remove stopped streams and include them in our filter
                switch (stream.state) {
                    case FINISHED:
                        // A FINISHED stream is removed only once the head has gone past its last
                        // frame; until then it counts as still active.
                        if (stream.finishedPosition <= headPosition) {
                            finishedStreamIds.add(stream.streamId);
                            continue;
                        }
                    // Falls through: FINISHED streams whose end is not reached yet are counted
                    // with PLAYING ones; other states fall into default without being counted.
                    case PLAYING:
                        // Stream is still active
                        ++streamsLeft;
                    default:
                        continue;
                }
            }

            for (int streamId : finishedStreamIds) {
                streams.remove(streamId);
            }

            // Stops the track once nothing is playing or still draining, so the next mixed buffer
            // starts playback again.
            if (streamsLeft == 0) {
                // all active streams have completed, stop the audiotrack
                audioTrack.stop();
                playing = false;
            }
        }

        // Completion callbacks run after the lock is released, so a listener can touch the pool
        // without holding the stream lock.
        if (listener != null) {
            for (int streamId : finishedStreamIds) {
                listener.onPlayComplete(streamId);
            }
        }
    }

    @Override
    protected void finalize() {
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }
}
