package com.privifen.yipp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.privifen.yipp.custom.IncomingSingleton;
import com.privifen.yipp.login.LoginFragment;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.cookie.Cookie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app under Robolectric against the services that stubs/services starts. The process's
 * statics (the voice SDK's devices, the incoming-call singleton) are cleared before each test, as
 * a fresh process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String BACKEND = "https://app-server.example";
    private static final Random random = new Random();

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Device device : Twilio.listDevices()) {
            device.release();
        }
        setStatic(Twilio.class, "context", null);
        setStatic(IncomingSingleton.class, "instance", null);
        setStatic(LoginFragment.class, "userId", 0);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        // The host's media decoder: the ringtone is 30 s long, longer than any wait here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("com.privifen.yipp.user", 0);
    }

    /** Idles the main looper, where the app's HTTP and voice callbacks land, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 30 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next activity started for the given class, or null; earlier other starts are passed over. */
    Intent opened(Class<?> activity) {
        return nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** Whether the launcher's home screen was started, as the app does to leave. */
    boolean wentHome() {
        return nextStarted(i -> Intent.ACTION_MAIN.equals(i.getAction()) && i.hasCategory(Intent.CATEGORY_HOME)) != null;
    }

    Intent nextStarted(java.util.function.Predicate<Intent> wanted) {
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (wanted.test(i)) {
                return i;
            }
        }
        return null;
    }

    /** Makes a device listen for the callee's calls, as IncomingService does with the backend's token. */
    void listening(Peer callee) {
        IncomingSingleton incoming = IncomingSingleton.getInstance();
        incoming.appContext = app;
        incoming.createDevice(callee.get("/home/incomingToken/"));
    }

    /** Presses Call on Home for a listening callee and answers on the Incoming screen that rings, as the callee would. */
    Incoming answeredCall(Home home, Peer callee) throws InterruptedException {
        listening(callee);
        home.findViewById(R.id.callBtn).performClick();
        Intent[] ring = new Intent[1];
        await(() -> (ring[0] = opened(Incoming.class)) != null);
        Incoming incoming = Robolectric.buildActivity(Incoming.class, ring[0]).setup().get();
        incoming.findViewById(R.id.acceptBtn).performClick();
        await(() -> home.findViewById(R.id.hangUpBtn).getVisibility() == View.VISIBLE);
        return incoming;
    }

    /** Another user's phone calling the callee; its events land in the given list. */
    Connection callFrom(Peer callee, List<String> events) {
        if (!Twilio.isInitialized()) {
            Twilio.initialize(app, new Twilio.InitListener() {
                @Override
                public void onInitialized() {
                }

                @Override
                public void onError(Exception e) {
                }
            });
        }
        Device caller = Twilio.createDevice(Peer.signUp().get("/home/outgoingTokenString?user_id=" + callee.id), null);
        return caller.connect(new HashMap<>(), new ConnectionListener() {
            @Override
            public void onConnecting(Connection connection) {
                events.add("connecting");
            }

            @Override
            public void onConnected(Connection connection) {
                events.add("connected");
            }

            @Override
            public void onDisconnected(Connection connection) {
                events.add("disconnected");
            }

            @Override
            public void onDisconnected(Connection connection, int errorCode, String errorMessage) {
                events.add("error");
            }
        });
    }

    /** A random spot on the map, so that a test's users are alone within the backend's 50 km. */
    static Location place() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(random.nextDouble() * 120 - 60);
        location.setLongitude(random.nextDouble() * 340 - 170);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** A user of the backend, as another phone would be. */
    static class Peer {
        final String token = "token-" + UUID.randomUUID();
        String sid;
        int id;
        String fbId;

        /** Signs up over HTTP, outside the app. */
        static Peer signUp() {
            try {
                Peer peer = new Peer();
                HttpURLConnection con = peer.open("https://voiceapp.example/login/validate", "access_token", peer.token);
                String cookie = con.getHeaderField("Set-Cookie");
                peer.read(new JSONObject(read(con)));
                peer.sid = cookie.substring(4, cookie.indexOf(';'));
                return peer;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Signs the app's own user in through the app's cookie store and stores userId and fbId, as LoginFragment does. */
        static Peer signInApp(Application app) throws Exception {
            Peer peer = new Peer();
            PersistentCookieStore cookies = new PersistentCookieStore(app);
            SyncHttpClient client = new SyncHttpClient();
            client.setCookieStore(cookies);
            final String[] body = new String[1];
            client.post("https://voiceapp.example/login/validate", new RequestParams("access_token", peer.token),
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int status, Header[] headers, String response) {
                            body[0] = response;
                        }

                        @Override
                        public void onFailure(int status, Header[] headers, String response, Throwable e) {
                            throw new AssertionError(e);
                        }
                    });
            peer.read(new JSONObject(body[0]));
            for (Cookie cookie : cookies.getCookies()) {
                if (cookie.getName().equals("sid")) {
                    peer.sid = cookie.getValue();
                }
            }
            app.getSharedPreferences("com.privifen.yipp.user", 0).edit()
                    .putInt("userId", peer.id).putString("fbId", peer.fbId).commit();
            return peer;
        }

        private void read(JSONObject answer) throws Exception {
            id = answer.getInt("extra");
            fbId = answer.getString("fb_id");
        }

        String get(String path) {
            return post(path, (String[]) null);
        }

        String post(String path, String... params) {
            try {
                return read(open(BACKEND + path, params));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Takes calls and chats at the given spot. */
        Peer available(Location at) {
            post("/home/updateLocation/", "longitude", "" + at.getLongitude(), "latitude", "" + at.getLatitude());
            post("/home/toggleAvailability/", "call_availability", "1");
            get("/home/toggle_chat_availability?has_chat=1");
            return this;
        }

        private HttpURLConnection open(String url, String... params) throws Exception {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            if (sid != null) {
                con.setRequestProperty("Cookie", "sid=" + sid);
            }
            if (params != null) {
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < params.length; i += 2) {
                    form.append(i == 0 ? "" : "&").append(params[i]).append('=')
                            .append(URLEncoder.encode(params[i + 1], "UTF-8"));
                }
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            return con;
        }

        private static String read(HttpURLConnection con) throws Exception {
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        }
    }
}
