/*
 * Stand-in for the voice SDK's Device and its voice service, which cannot be had here: an
 * in-process switchboard. A device listens under the clientName of its token's incoming scope;
 * connect() rings the device listening under the To of its outgoing scope through that device's
 * incoming PendingIntent. Callbacks come from a background thread. Called members only.
 */
package com.twilio.client;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Device implements Parcelable {

    /**
     * The SDK's Capability has more keys, among them INCOMING, OUTGOING and CLIENT_NAME, but this
     * stub defines and fills only these two.
     */
    public enum Capability {
        ACCOUNT_SID, EXPIRATION
    }

    static final int ERROR_UNREACHABLE = 31480;
    static final int ERROR_REJECTED = 31486;
    static final AtomicInteger ids = new AtomicInteger();
    static final Map<Integer, Device> live = new ConcurrentHashMap<>();
    static final Map<String, Device> listening = new ConcurrentHashMap<>();
    static final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "voice-callbacks");
        t.setDaemon(true);
        return t;
    });

    private final int id = ids.incrementAndGet();
    private final DeviceListener listener;
    private final Map<Capability, Object> capabilities = new EnumMap<>(Capability.class);
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private String capabilityToken;
    private String clientName;
    private String to;
    private PendingIntent incomingIntent;

    Device(String capabilityToken, DeviceListener listener) {
        this.listener = listener;
        live.put(id, this);
        updateCapabilityToken(capabilityToken);
    }

    public Map<Capability, Object> getCapabilities() {
        return new EnumMap<>(capabilities);
    }

    public String getCapabilityToken() {
        return capabilityToken;
    }

    /** Reads the token's payload; a token with an incoming scope starts listening, as the SDK does. */
    public void updateCapabilityToken(String token) {
        capabilityToken = token;
        capabilities.clear();
        clientName = null;
        to = null;
        try {
            // Only the payload is decoded and trusted here, and the HS256 signature is never
            // checked, whereas the voice service rejects a capability token whose signature does
            // not verify.
            String payload = new String(Base64.decode(token.split("\\.")[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            JSONObject claims = new JSONObject(payload);
            for (String scope : claims.getString("scope").split(" ")) {
                int q = scope.indexOf('?');
                Map<String, String> params = query(scope.substring(q + 1));
                if (scope.startsWith("scope:client:incoming?")) {
                    clientName = params.get("clientName");
                } else if (scope.startsWith("scope:client:outgoing?")) {
                    String appParams = params.get("appParams");
                    to = appParams == null ? "" : query(URLDecoder.decode(appParams, "UTF-8")).get("To");
                }
            }
            capabilities.put(Capability.ACCOUNT_SID, claims.getString("iss"));
            capabilities.put(Capability.EXPIRATION, claims.getLong("exp"));
        } catch (Exception e) {
            capabilities.clear();
            clientName = null;
            to = null;
        }
        if (clientName != null) {
            listen();
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    private boolean expired() {
        Object exp = capabilities.get(Capability.EXPIRATION);
        return exp == null || (Long) exp <= System.currentTimeMillis() / 1000;
    }

    /** Makes this device reachable under its incoming clientName while the token is valid. */
    public void listen() {
        if (clientName == null || expired()) {
            if (listener != null) {
                callbacks.execute(() -> listener.onStopListening(this, ERROR_UNREACHABLE, "Capability token does not allow incoming calls"));
            }
            return;
        }
        listening.put(clientName, this);
        if (listener != null) {
            callbacks.execute(() -> listener.onStartListening(this));
        }
    }

    public void setIncomingIntent(PendingIntent pendingIntent) {
        incomingIntent = pendingIntent;
    }

    /** Returns null without an outgoing scope; otherwise rings the device listening under To. */
    public Connection connect(Map<String, String> parameters, ConnectionListener connectionListener) {
        if (to == null || expired()) {
            return null;
        }
        final Connection outgoing = new Connection(this, parameters, connectionListener, false);
        connections.add(outgoing);
        callbacks.execute(() -> {
            connectionListener.onConnecting(outgoing);
            Device callee = listening.get(to);
            if (callee == null || callee.incomingIntent == null || callee.expired()) {
                outgoing.end(ERROR_UNREACHABLE, "No one is reachable at client " + to);
            } else {
                callee.ring(outgoing);
            }
        });
        return outgoing;
    }

    private void ring(Connection outgoing) {
        Connection incoming = new Connection(this, outgoing.getParameters(), null, true);
        incoming.peer = outgoing;
        outgoing.peer = incoming;
        connections.add(incoming);
        final Intent fillIn = new Intent();
        fillIn.putExtra("com.twilio.client.Device", this);
        fillIn.putExtra("com.twilio.client.Connection", incoming);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                incomingIntent.send(Twilio.context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                incoming.disconnect();
            }
        });
    }

    void remove(Connection connection) {
        connections.remove(connection);
    }

    public void disconnectAll() {
        for (Connection connection : connections) {
            connection.disconnect();
        }
    }

    public void release() {
        disconnectAll();
        if (clientName != null) {
            listening.remove(clientName, this);
        }
        Twilio.devices.remove(this);
        live.remove(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return live.get(in.readInt());
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
