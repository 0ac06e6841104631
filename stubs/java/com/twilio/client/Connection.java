/*
 * Stand-in for the voice SDK's Connection (not served): one side of a call on the in-process
 * switchboard of Device. Connected and disconnected hand on to the metrics publisher, as the SDK
 * does. Called members only.
 */
package com.twilio.client;

import android.os.Parcel;
import android.os.Parcelable;

import com.twilio.client.impl.MetricsPublisherSingleton;
import com.twilio.client.impl.useragent.Call;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Connection implements Parcelable {

    private enum State { PENDING, CONNECTED, DISCONNECTED }

    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, Connection> live = new ConcurrentHashMap<>();

    private final int id = ids.incrementAndGet();
    private final Device device;
    private final Map<String, String> parameters;
    private final boolean incoming;
    private final Call call = new Call();
    private final String callSid = "CA" + UUID.randomUUID().toString().replace("-", "");
    private volatile ConnectionListener listener;
    private State state = State.PENDING;
    Connection peer;

    Connection(Device device, Map<String, String> parameters, ConnectionListener listener, boolean incoming) {
        this.device = device;
        this.parameters = parameters;
        this.listener = listener;
        this.incoming = incoming;
        live.put(id, this);
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /** Answers a ringing incoming call: both sides connect. */
    public void accept() {
        synchronized (Connection.class) {
            if (!incoming || state != State.PENDING || peer == null || peer.state != State.PENDING) {
                return;
            }
            state = State.CONNECTED;
            peer.state = State.CONNECTED;
        }
        call.start();
        peer.call.start();
        Device.callbacks.execute(() -> {
            MetricsPublisherSingleton.INSTANCE.get().startRecording(peer.call, peer.device, peer.callSid, false);
            peer.notifyConnected();
            notifyConnected();
        });
    }

    /** Turns down a ringing incoming call: the caller gets an error. */
    public void reject() {
        if (!incoming || peer == null) {
            return;
        }
        synchronized (Connection.class) {
            if (state != State.PENDING) {
                return;
            }
        }
        Connection caller = peer;
        end(0, null);
        caller.end(Device.ERROR_REJECTED, "The call was rejected");
    }

    /** Ends the call on both sides. */
    public void disconnect() {
        Connection other = peer;
        if (end(0, null) && other != null) {
            other.end(0, null);
        }
    }

    /** Ends this side; a message makes it an error. False when it had already ended. */
    boolean end(int errorCode, String errorMessage) {
        boolean wasConnected;
        synchronized (Connection.class) {
            if (state == State.DISCONNECTED) {
                return false;
            }
            wasConnected = state == State.CONNECTED;
            state = State.DISCONNECTED;
        }
        call.stop();
        device.remove(this);
        live.remove(id);
        Device.callbacks.execute(() -> {
            if (wasConnected) {
                MetricsPublisherSingleton.INSTANCE.get().stopRecording();
            }
            ConnectionListener l = listener;
            if (l == null) {
                return;
            }
            if (errorMessage == null) {
                l.onDisconnected(this);
            } else {
                l.onDisconnected(this, errorCode, errorMessage);
            }
        });
        return true;
    }

    private void notifyConnected() {
        ConnectionListener l = listener;
        if (l != null) {
            l.onConnected(this);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<Connection> CREATOR = new Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel in) {
            return live.get(in.readInt());
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
}
