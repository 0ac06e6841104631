/*
 * Runs the app's main screen, where the user picks a sex filter and a call or chat mode, and the
 * app server is asked for someone to call or chat with near the device's last accepted location.
 * Location fixes from the network or GPS provider fill latitude and longitude. updateLocation
 * posts these to the server, and getMeta uses them to fetch the online count and the score. A call
 * fetches a capability token and a recipient list, then connects through a Twilio Device. When a
 * connection ends with an error, callNextRecipient and retryCalling walk the recipient list, using
 * numRetries as the index. Every request builds its own client but shares cookies through a
 * persistent store, and flags kept in one preferences file let later launches skip steps the
 * server has already accepted.
 */
package com.privifen.yipp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privifen.yipp.custom.IncomingSingleton;
import com.privifen.yipp.services.RegistrationService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen's selection, location and call state live in plain fields that are shared by the
 * click listeners, the HTTP response handlers, the Twilio connection listeners and the location
 * listener.
 */
public class Home extends Activity {
    Button callBtn, chatBtn, enableBtn, hangUpBtn;
    ToggleButton toggleAv;
    RadioGroup sexGroup, connectGroup;
    ProgressBar onlineProgressBar;
    /**
     * The sex filter sent with every search and meta request: 0 any, 1 male, 2 female. onCreate
     * starts it at 0, and only the sex radio group changes it.
     */
    int sex;
    /**
     * The mode picked in the connect radio group: 0 call, 1 chat. While no call is up, it decides
     * which of the Call and Chat buttons is shown.
     */
    int connectType = 0;
    TextView numOnline;
    LocationManager GPSService;
    Criteria criteria;
    Location location;
    Context context;
    /**
     * onCreate reads both provider states, and onResume reads them again after the location
     * settings screen. When both are on, the network provider is used.
     */
    boolean gpsEnabled = true;
    boolean networkEnabled = true;
    String provider = "";
    /**
     * These stay 0 until a fix with accuracy under 1000 m arrives, so the search, meta and
     * location requests send 0 for both values until then.
     */
    double latitude = 0, longitude = 0;
    int activity_flag = 0;
    /**
     * Read from the preferences key callAvailability, which onToggleClicked writes from the
     * server's reply. A non-zero value opens the toggle checked.
     */
    int callAvailability;
    /**
     * Set when the enable button opens the location settings. onResume then re-checks the
     * providers once and clears the flag.
     */
    boolean fromSettings = false;
    /**
     * The recipient list from the first call response. callNextRecipient reads the user_id of
     * entries from it by index, after that handler has returned.
     */
    JSONArray recipients;
    /**
     * Counts the attempts in the current chain that reached onConnecting, and is also the index of
     * the next recipient to try. For example, after the first failed attempt it is 1, so the entry
     * at index 1 is called next.
     */
    int numRetries;

    // Local store shared preferences
    private SharedPreferences localStore;

    // Twilio connections
    private Device outgoingDevice;
    /**
     * Replaced by each connect call. It is null-checked before every disconnect, because connect
     * may return null.
     */
    Connection outgoingConnection, incomingConnection;
    IncomingSingleton incomingHandler;
    /**
     * outCapabilityToken holds the token from the most recent server reply and is passed straight
     * to Twilio.createDevice.
     */
    String outCapabilityToken, inCapabilityToken, fbId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; until then, those calls find
        // no views.
        setContentView(R.layout.activity_home);

        // The context is kept in a field so that toasts and cookie stores created inside anonymous
        // handlers, where this is not the activity, can still reach the activity.
        context = this;
        numRetries = 0;

        setTitle("Yipp");

        // The SDK is initialized only when it reports that it is not yet initialized, so
        // recreating this activity does not start it a second time. Both callbacks are empty.
        if (!Twilio.isInitialized()) {
            Twilio.initialize(getApplicationContext(), new Twilio.InitListener() {
                @Override
                public void onInitialized() {
                    // Twilio SDK is ready to accept requests!
                }
                @Override
                public void onError(Exception e) {
                    // Twilio SDK couldn't start for some reason...
                }
            });
        }

        // All user state lives in the preferences file "com.privifen.yipp.user": gcmTokenSent,
        // updatedChat and callAvailability.
        localStore = context.getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);

        // Both flags default to false, so a fresh install makes the chat-availability request and
        // also starts the registration service.
        boolean tokenSent = localStore.getBoolean("gcmTokenSent", false);
        boolean updatedChat = localStore.getBoolean("updatedChat", false);

        // toggleChatAvailability writes updatedChat only when its request returns. Until the
        // server accepts the flag, every launch repeats the request.
        if(!updatedChat) {
            toggleChatAvailability();
        }

        // The service is started only while gcmTokenSent is false in this preferences file.
        if (!tokenSent) {
            Intent intent = new Intent(this, RegistrationService.class);
            startService(intent);
        }

        sex = 0;
        // Every listener set up below captures these view fields, so they must be bound before any
        // listener can fire.
        callBtn = (Button) findViewById(R.id.callBtn);
        chatBtn = (Button) findViewById(R.id.chatBtn);
        enableBtn = (Button) findViewById(R.id.enableBtn);
        hangUpBtn = (Button) findViewById(R.id.hangUpBtn);
        toggleAv = (ToggleButton) findViewById(R.id.toggleButton);
        sexGroup = (RadioGroup) findViewById(R.id.sexGroup);
        connectGroup = (RadioGroup) findViewById(R.id.connectGroup);
        numOnline = (TextView) findViewById(R.id.numOnline);
        onlineProgressBar = (ProgressBar) findViewById(R.id.onlineProgressBar);

        callAvailability = localStore.getInt("callAvailability", 0);

        // Both branches show the Call button; only the toggle's checked state follows the stored
        // value.
        if(callAvailability==0) {
            toggleAv.setChecked(false);
            callBtn.setVisibility(View.VISIBLE);
        } else {
            callBtn.setVisibility(View.VISIBLE);
            toggleAv.setChecked(true);
        }

        inCapabilityToken = "";
        outCapabilityToken = "";
        longitude = 0;
        latitude = 0;

        // This opens the same preferences file as above, so localStore points at the same data
        // either way.
        localStore = getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);

        // Tapping the online count swaps it for the spinner until getMeta's handler shows the
        // count again, with a number or with "N/A".
        numOnline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineProgressBar.setVisibility(View.VISIBLE);
                numOnline.setVisibility(View.GONE);
                getMeta();
            }
        });

        // A checked ID not listed in the switch leaves sex unchanged.
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // checkedId is the RadioButton selected
                switch (checkedId) {
                    case R.id.radioAny:
                        sex = 0;
                        break;

                    case R.id.radioMale:
                        sex = 1;
                        break;

                    case R.id.radioFemale:
                        sex = 2;
                        break;
                }
            }

        });

        connectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // checkedId is the RadioButton selected
                int hangUpVis = hangUpBtn.getVisibility();
                switch (checkedId) {
                    case R.id.connectCall:
                        connectType = 0;
                        if(hangUpVis==View.GONE) {
                            callBtn.setVisibility(View.VISIBLE);
                            chatBtn.setVisibility(View.GONE);
                        }

                        break;


                    case R.id.connectChat:
                        connectType = 1;
                        if(hangUpVis==View.GONE) {
                            callBtn.setVisibility(View.GONE);
                            chatBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

        });

        enableBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flag makes onResume re-check the providers after the user returns from the
                // system location settings screen.
                fromSettings = true;
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });

        hangUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (incomingHandler != null) {
                }

                // The call is ended through both the device and the connection. The button layout
                // is restored by the connection listener's onDisconnected callbacks, not here.
                if (outgoingDevice != null) {
                    outgoingDevice.disconnectAll();
                }

                if (outgoingConnection != null) {
                    outgoingConnection.disconnect();
                }
            }
        });

        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new chain starts with no attempts counted, so recipient indexing restarts from
                // the beginning of the next list.
                numRetries = 0;
                try {
                    // Location updates stop before calling, so latitude and longitude keep the
                    // last accepted fix while the chain runs. No new fix can start updateLocation
                    // or getMeta in the meantime.
                    if(GPSService != null) {
                        GPSService.removeUpdates(locationListener);
                    }
                } catch (SecurityException e) {

                }

                // Disabling the button keeps a second click from starting a parallel chain while
                // the request is in flight. Each exit path below re-enables it.
                callBtn.setEnabled(false);
                callBtn.setText("Connecting");

                try {
                    // The search sends the coordinates and the sex filter. For example, longitude
                    // 2.35, latitude 48.85 and sex 2 give the query long=2.35&lat=48.85&sex=2.
                    String url = "https://app-server.example/home/outgoingTokenIos?long=" + String.valueOf(longitude) +
                            "&lat=" + String.valueOf(latitude) + "&sex=" + String.valueOf(sex);

                    final AsyncHttpClient client = new AsyncHttpClient();
                    // PersistentCookieStore keeps cookies in the app's preferences, so each newly
                    // built client carries the same server session.
                    final PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
                    client.setCookieStore(myCookieStore);

                    // By default, loopj delivers these handlers on the thread that created them,
                    // here the main thread, so they can update views directly without
                    // runOnUiThread.
                    client.get(url, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            String response;
                            // Every parse step below fails the same way: it re-enables Call,
                            // restores its text, shows a short toast and returns.
                            try {
                                response = new String(responseBody, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                callBtn.setEnabled(true);
                                callBtn.setText("Call");
                                Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            JSONObject jsonResponse;
                            try {
                                jsonResponse = new JSONObject(response);
                            } catch (JSONException e) {
                                callBtn.setEnabled(true);
                                callBtn.setText("Call");
                                Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }
                            String status = "";
                            try {
                                status = jsonResponse.getString("status");
                            } catch (JSONException e) {
                                callBtn.setEnabled(true);
                                callBtn.setText("Call");
                                Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            }

                            // Both "OK" and "EMPTY" must carry a token and a recipient list, and
                            // both go on to place a call. "FAIL" shows a long toast, and other
                            // statuses reach neither branch.
                            if (status.equals("OK") || status.equals("EMPTY")) {
                                String token = "";
                                try {
                                    token = jsonResponse.getString("token");
                                } catch (JSONException e) {
                                    callBtn.setEnabled(true);
                                    callBtn.setText("Call");
                                    Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                                    toast.show();
                                    return;
                                }

                                try {
                                    // Kept in the field so that later failed attempts can move
                                    // through the list after this handler has returned.
                                    recipients = jsonResponse.getJSONArray("recipients");
                                } catch(JSONException e) {
                                    callBtn.setEnabled(true);
                                    callBtn.setText("Call");
                                    Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                                    toast.show();
                                    return;
                                }

                                outCapabilityToken = token;
                                // Each attempt creates a new device. No device listener is passed
                                // (null), so only the connection listener below reports the call's
                                // progress.
                                outgoingDevice = Twilio.createDevice(outCapabilityToken, null);

                                Map<String, String> parameters = new HashMap();
                                // connect is given a map with one fixed key and value.
                                parameters.put("dummy", "dummy");
                                outgoingConnection = outgoingDevice.connect(parameters, new ConnectionListener() {

                                    @Override
                                    public void onConnecting(Connection connection) {
                                        // The attempt is counted here, before its outcome is
                                        // known. A failed attempt is therefore already included
                                        // when callNextRecipient picks the next index.
                                        numRetries += 1;
                                        // runOnUiThread posts the view change to the main thread,
                                        // so this listener may be called on any thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callBtn.setText("Connecting");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onConnected(Connection connection) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Once connected, only the hang-up button shows, and
                                                // the connect group listener stops swapping Call and
                                                // Chat.
                                                callBtn.setVisibility(View.GONE);
                                                hangUpBtn.setVisibility(View.VISIBLE);
                                                chatBtn.setVisibility(View.GONE);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDisconnected(Connection connection) {

                                        // A normal end restores the idle layout and releases the
                                        // device. numRetries is not reset in this handler; the
                                        // next Call click sets it back to 0.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callBtn.setText("Call");
                                                callBtn.setEnabled(true);
                                                callBtn.setVisibility(View.VISIBLE);
                                                hangUpBtn.setVisibility(View.GONE);
                                                chatBtn.setVisibility(View.GONE);

                                                if(outgoingConnection != null) {
                                                    outgoingConnection.disconnect();
                                                }
                                                if (outgoingDevice != null) {
                                                    outgoingDevice.release();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onDisconnected(Connection connection, final int errorCode, final String errorMessage) {

                                        // An end with an error releases this attempt's device and
                                        // moves on to the next recipient. The Call button stays
                                        // disabled and reads "Connecting" while the chain
                                        // continues.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                callBtn.setVisibility(View.VISIBLE);
                                                hangUpBtn.setVisibility(View.GONE);
                                                chatBtn.setVisibility(View.GONE);

                                                if (outgoingConnection != null) {
                                                    outgoingConnection.disconnect();
                                                }
                                                if (outgoingDevice != null) {
                                                    outgoingDevice.release();
                                                }

                                                // A worked example with three recipients: the first
                                                // attempt's onConnecting makes numRetries 1, so
                                                // index 1 is called. That attempt makes it 2, so
                                                // index 2 is called. Then it becomes 3, which is not
                                                // below 3, so the chain ends with a toast.
                                                callNextRecipient();
                                            }
                                        });

                                    }
                                });

                                // connect may return null. The device is then released at once, so
                                // no device is left holding the token with no connection.
                                if(outgoingConnection == null) {
                                    outgoingDevice.release();
                                }

                            } else if(status.equals("FAIL")) {
                                callBtn.setEnabled(true);
                                callBtn.setText("Call");
                                Toast toast = Toast.makeText(context, "Connection Error. Please Try Again.", Toast.LENGTH_LONG);
                                toast.show();
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // The body is decoded only when present and is not used after that.
                            // Every failure gets the same button reset and short toast.
                            String response;
                            try {
                                if (responseBody != null) {
                                    response = new String(responseBody, "UTF-8");
                                }
                            } catch (UnsupportedEncodingException e) {

                            }
                            callBtn.setText("Call");
                            callBtn.setEnabled(true);
                            Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });

                } catch (Exception e) {
                    callBtn.setText("Call");
                    callBtn.setEnabled(true);
                }
            }
        });


        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Updates stop here too, so the coordinates sent with the chat request stay
                    // fixed after the click.
                    if(GPSService != null) {
                        GPSService.removeUpdates(locationListener);
                    }
                } catch (SecurityException e) {

                }

                // The button stays disabled until a handler below, or onResume after returning
                // from the chat screen, resets it.
                chatBtn.setEnabled(false);
                chatBtn.setText("Connecting");

                try {
                    String url = "https://app-server.example/home/chat?long=" + String.valueOf(longitude) +
                            "&lat=" + String.valueOf(latitude) + "&sex=" + String.valueOf(sex);

                    AsyncHttpClient client = new AsyncHttpClient();
                    final PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
                    client.setCookieStore(myCookieStore);
                    // This request gets a 30-second timeout; the other requests in this class keep
                    // the client default.
                    client.setTimeout(30000);

                    client.get(url, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(new String(responseBody, "UTF-8"));
                            } catch (JSONException e) {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                return;
                            } catch (UnsupportedEncodingException e) {
                            }
                            String status = "";
                            try {
                                status = jsonResponse.getString("status");
                            } catch (JSONException e) {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                return;
                            }

                            // On "OK", the returned userId and a receiver value of 0 are handed to
                            // the chat screen as extras.
                            if(status.equals("OK")) {
                                String userId = "";
                                try {
                                    userId = jsonResponse.getString("userId");
                                } catch (JSONException e) {
                                    chatBtn.setText("Chat");
                                    chatBtn.setEnabled(true);
                                    return;
                                }

                                Intent intent = new Intent(getApplicationContext(), Chat.class);
                                intent.putExtra("userId", userId);
                                intent.putExtra("receiver", 0);
                                // FLAG_ACTIVITY_NO_HISTORY keeps the chat screen out of the back
                                // stack once the user leaves it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                startActivity(intent);
                            }  else if (status.equals("DECLINED")) {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                Toast toast = Toast.makeText(context, "User Declined Chat Request :/", Toast.LENGTH_LONG);
                                toast.show();
                            } else if (status.equals("IGNORED")) {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                Toast toast = Toast.makeText(context, "No Answer :/", Toast.LENGTH_LONG);
                                toast.show();
                            } else if (status.equals("EMPTY")) {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                Toast toast = Toast.makeText(context, "No One Is Available To Chat Around You Right Now :/", Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                chatBtn.setText("Chat");
                                chatBtn.setEnabled(true);
                                Toast toast = Toast.makeText(context, "Some Error Occurred :/", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            chatBtn.setText("Chat");
                            chatBtn.setEnabled(true);
                            Toast toast = Toast.makeText(context, "Error Connecting, Please Try Again Later :/", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    });

                } catch (Exception e) {
                    chatBtn.setText("Chat");
                    chatBtn.setEnabled(true);
                }
            }
        });


        // Provider choice: the network provider wins when it is on, and GPS is used only when the
        // network is off. With both off, the screen shows the enable button, hides Call and Chat,
        // and shows "N/A".
        GPSService = (LocationManager) getSystemService(LOCATION_SERVICE);
        gpsEnabled = GPSService.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = GPSService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!networkEnabled) {

            if (!gpsEnabled) {
                onlineProgressBar.setVisibility(View.GONE);
                numOnline.setText("N/A");
                enableBtn.setVisibility(View.VISIBLE);
                chatBtn.setVisibility(View.GONE);
                callBtn.setVisibility(View.GONE);
                hangUpBtn.setVisibility(View.GONE);
                Toast toast = Toast.makeText(context, "This App Needs Location Services To Work, Please Enable them.", Toast.LENGTH_LONG);
                toast.show();
            } else {
                enableBtn.setVisibility(View.GONE);
                chatBtn.setVisibility(View.GONE);
                callBtn.setVisibility(View.VISIBLE);
                hangUpBtn.setVisibility(View.GONE);
                provider = LocationManager.GPS_PROVIDER;
                try {
                    if(GPSService != null) {
                        // With 600000 ms and 10000 m, updates come no more often than every 10
                        // minutes, and only after moving at least 10 km.
                        GPSService.requestLocationUpdates(provider, 600000, 10000, locationListener);
                    }
                } catch (SecurityException e) {

                }
            }

        } else {

            enableBtn.setVisibility(View.GONE);
            chatBtn.setVisibility(View.GONE);
            callBtn.setVisibility(View.VISIBLE);
            hangUpBtn.setVisibility(View.GONE);
            provider = LocationManager.NETWORK_PROVIDER;
            if (provider != null && provider != "" ) {

                try {
                    if(GPSService != null) {
                        GPSService.requestLocationUpdates(provider, 600000, 10000, locationListener);
                    }
                } catch (SecurityException e) {

                }

            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the updates here matters because the listener is an inner object that holds
        // this activity, and without removal it would keep receiving fixes after destroy.
        try {
            if(GPSService != null) {
                GPSService.removeUpdates(locationListener);
            }
        } catch (SecurityException e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs when the user returns from the chat screen, so the Chat button is
        // reset here from its disabled "Connecting" state.
        chatBtn.setEnabled(true);
        chatBtn.setText("Chat");

        if(fromSettings) {
            // The providers are only re-checked after the settings screen was opened from the
            // enable button. Other resumes keep the states read in onCreate.
            gpsEnabled = GPSService.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = GPSService.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if(!gpsEnabled && !networkEnabled) {
                enableBtn.setVisibility(View.VISIBLE);
                chatBtn.setVisibility(View.GONE);
                callBtn.setVisibility(View.GONE);
                hangUpBtn.setVisibility(View.GONE);
            } else {
                enableBtn.setVisibility(View.GONE);
                chatBtn.setVisibility(View.GONE);
                callBtn.setVisibility(View.VISIBLE);
                hangUpBtn.setVisibility(View.GONE);
                // Location was off at start, so no updates were asked for yet; network is preferred.
                provider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                try {
                    GPSService.requestLocationUpdates(provider, 600000, 10000, locationListener);
                } catch (SecurityException e) {

                }
            }

            // Clearing the flag makes later resumes skip the provider check until the enable
            // button is pressed again.
            fromSettings = false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        activity_flag = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if(GPSService != null) {
                GPSService.removeUpdates(locationListener);
            }
        } catch (SecurityException e) {

        }
        // After the back handling, the user is sent to the launcher with a home intent, and this
        // activity is finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Posts the current coordinates as the form fields longitude and latitude. It is called for
     * each accepted fix and when call availability is turned on, and the reply triggers no action
     * here.
     */
    public void updateLocation() {

        boolean doRequest = true;
        if(doRequest) {
            String url = "https://app-server.example/home/updateLocation/";

            AsyncHttpClient client = new AsyncHttpClient();
            final PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            // Sharing the cookie store sends the server session with the post, so the location is
            // tied to the logged-in user on the server side.
            client.setCookieStore(myCookieStore);

            RequestParams params = new RequestParams();
            params.put("longitude", longitude);
            params.put("latitude", latitude);
            client.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return;
                    }
                    if (response != null && response != "") {
                        if (response.equals("OK")) {

                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                }
            });
        }
    }

    /**
     * Fetches the online count and the score for the current coordinates and sex filter. Every
     * outcome hides the spinner and shows the count view, either with the values or with "N/A".
     */
    public void getMeta() {
        try {
            String url = "https://app-server.example/home/get_meta?long=" + String.valueOf(longitude) +
                    "&lat=" + String.valueOf(latitude) + "&sex=" + String.valueOf(sex);

            AsyncHttpClient client = new AsyncHttpClient();
            final PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            client.setCookieStore(myCookieStore);

            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    JSONObject jsonResponse = null;
                    try {
                        jsonResponse = new JSONObject(new String(responseBody, "UTF-8"));
                    } catch (JSONException e) {
                        onlineProgressBar.setVisibility(View.GONE);
                        numOnline.setVisibility(View.VISIBLE);
                        numOnline.setText("N/A");
                        setTitle("N/A Points");
                        return;
                    } catch (UnsupportedEncodingException e) {
                        onlineProgressBar.setVisibility(View.GONE);
                        numOnline.setVisibility(View.VISIBLE);
                        numOnline.setText("N/A");
                        setTitle("N/A Points");
                        return;
                    }

                    if(jsonResponse != null) {
                        String numOn = "";
                        String score = "";
                        try {
                            // Both keys must be present. If either one is missing, the whole
                            // display falls back to "N/A", even when the other key was read.
                            numOn = jsonResponse.getString("online");
                            score = jsonResponse.getString("score");
                            onlineProgressBar.setVisibility(View.GONE);
                            numOnline.setVisibility(View.VISIBLE);
                            numOnline.setText(numOn);
                            setTitle(score + " Points");
                        } catch (JSONException e) {
                            onlineProgressBar.setVisibility(View.GONE);
                            numOnline.setVisibility(View.VISIBLE);
                            numOnline.setText("N/A");
                            setTitle("N/A Points");
                            return;
                        }
                    } else {
                        onlineProgressBar.setVisibility(View.GONE);
                        numOnline.setVisibility(View.VISIBLE);
                        numOnline.setText("N/A");
                        setTitle("N/A Points");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    onlineProgressBar.setVisibility(View.GONE);
                    numOnline.setVisibility(View.VISIBLE);
                    numOnline.setText("N/A");
                    setTitle("N/A Points");
                }
            });
        } catch (Exception e) {
            onlineProgressBar.setVisibility(View.GONE);
            numOnline.setVisibility(View.VISIBLE);
            numOnline.setText("N/A");
            setTitle("N/A Points");
        }
    }

    /**
     * Reads the toggle's state after the click and posts call_availability as 1 or 0. Turning
     * availability on also pushes the current location first.
     */
    public void onToggleClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton) view).isChecked();

        String url = "https://app-server.example/home/toggleAvailability/";

        AsyncHttpClient client = new AsyncHttpClient();
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        int av = 0;
        if(on) {
            av = 1;
            // updateLocation runs asynchronously, so its post is not ordered against the
            // availability post below.
            updateLocation();
        }
        params.put("call_availability", av);
        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response;
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // The reply becomes the new callAvailability that the next onCreate reads. For
                // example, "1" stores 1, and the toggle opens checked on the next launch. A reply
                // of "NOT LOGGED IN" or an empty reply keeps the old value and shows a toast.
                if (response != null && !response.isEmpty() && !response.equals("NOT LOGGED IN")) {

                    SharedPreferences.Editor editor = localStore.edit();
                    int intResponse = Integer.parseInt(response);
                    editor.putInt("callAvailability", intResponse);
                    editor.commit();

                } else {
                    Toast toast = Toast.makeText(context, "Failed To Change Status, Try Again", Toast.LENGTH_SHORT);
                    toast.show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast toast = Toast.makeText(context, "Failed To Change Status, Try Again", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

    }

    /**
     * Sends has_chat=1 to the server. onCreate calls this on every launch until updatedChat is
     * stored as true.
     */
    public void toggleChatAvailability() {
        String url = "https://app-server.example/home/toggle_chat_availability?has_chat=1";

        AsyncHttpClient client = new AsyncHttpClient();
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);

        client.get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Without a session the server answers "NOT LOGGED IN" and has not taken the flag.
                localStore.edit().putBoolean("updatedChat", !new String(responseBody).equals("NOT LOGGED IN")).commit();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure stores false, so the next onCreate tries again.
                localStore.edit().putBoolean("updatedChat", false).commit();
            }
        });
    }

    /**
     * After a failed attempt, calls the next recipient if any remain; otherwise ends the chain with
     * a connection error and re-enables the Call button.
     */
    void callNextRecipient() {
        // Call failed: try the next recipient, if any remain
        if(numRetries < recipients.length()) {
            String userId;
            try {
                // Reads the user_id at index numRetries. A malformed entry ends the chain with a
                // toast, but leaves numRetries as it is.
                userId = recipients.getJSONObject(numRetries).getString("user_id");
            } catch (JSONException e) {
                callBtn.setEnabled(true);
                callBtn.setText("Call");
                Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            retryCalling(userId);
        } else {
            // Resetting the counter lets the next chain start again at index 0.
            numRetries = 0;
            callBtn.setEnabled(true);
            callBtn.setText("Call");
            Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Asks the server for a capability token for one user, then connects the same way as the first
     * attempt. The reply body is the raw token itself, not JSON.
     */
    public void retryCalling(String userId) {
        try {
            // The userId is appended to the query exactly as read from the recipient entry.
            String url = "https://app-server.example/home/outgoingTokenString?user_id=" + userId;

            final AsyncHttpClient client = new AsyncHttpClient();
            final PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
            client.setCookieStore(myCookieStore);

            client.get(url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response;
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        callBtn.setEnabled(true);
                        callBtn.setText("Call");
                        Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                        toast.show();
                        return;
                    }
                    // Any reply other than "NOT LOGGED IN" is passed to createDevice as the token.
                    if (!response.equals("NOT LOGGED IN")) {
                        outCapabilityToken = response;
                        outgoingDevice = Twilio.createDevice(outCapabilityToken, null);

                        Map<String, String> parameters = new HashMap();
                        parameters.put("dummy", "dummy");
                        outgoingConnection = outgoingDevice.connect(parameters, new ConnectionListener() {
                            @Override
                            public void onConnecting(Connection connection) {
                                // Counted the same way as the first attempt, so each retry moves
                                // the next index on by one.
                                numRetries += 1;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBtn.setText("Connecting");
                                    }
                                });
                            }

                            @Override
                            public void onConnected(Connection connection) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBtn.setVisibility(View.GONE);
                                        hangUpBtn.setVisibility(View.VISIBLE);
                                        chatBtn.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onDisconnected(Connection connection) {
                                // Unlike the first attempt's handler, a normal end here also
                                // resets numRetries to 0.
                                numRetries = 0;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBtn.setText("Call");
                                        callBtn.setEnabled(true);
                                        callBtn.setVisibility(View.VISIBLE);
                                        hangUpBtn.setVisibility(View.GONE);
                                        chatBtn.setVisibility(View.GONE);

                                        if(outgoingConnection != null) {
                                            outgoingConnection.disconnect();
                                        }
                                        if (outgoingDevice != null) {
                                            outgoingDevice.release();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDisconnected(Connection connection, final int errorCode, final String errorMessage) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callBtn.setVisibility(View.VISIBLE);
                                        hangUpBtn.setVisibility(View.GONE);
                                        chatBtn.setVisibility(View.GONE);

                                        if (outgoingConnection != null) {
                                            outgoingConnection.disconnect();
                                        }
                                        if (outgoingDevice != null) {
                                            outgoingDevice.release();
                                        }
                                        // This recursion through retryCalling continues until the
                                        // index reaches the list length or a lookup fails.
                                        callNextRecipient();
                                    }
                                });

                            }
                        });

                        // A null connection releases the device, as on the first attempt. The
                        // chain does not move on from here.
                        if(outgoingConnection == null) {
                            outgoingDevice.release();
                        }

                    } else {
                        callBtn.setEnabled(true);
                        callBtn.setText("Call");
                        Toast toast = Toast.makeText(context, "Connection Error. Please Try Again", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }

                // A failed token request restores the button without a toast, and the chain stops.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    callBtn.setText("Call");
                    callBtn.setEnabled(true);
                }
            });
        } catch (Exception e) {
            callBtn.setText("Call");
            callBtn.setEnabled(true);
        }
    }

    /**
     * This field initializer runs when the activity is constructed, before onCreate, so the
     * listener already exists when onCreate and the click handlers pass it to the LocationManager.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location curLocation) {

            // getAccuracy is in meters, so fixes of 1000 m or worse are dropped. For example, a
            // 1500 m fix is ignored and a 30 m fix is accepted.
            if(curLocation.getAccuracy()<1000) {
                latitude = curLocation.getLatitude();
                longitude = curLocation.getLongitude();
                // Each accepted fix starts the location post and then the count and score refresh.
                // Both run asynchronously, so their replies may arrive in either order.
                updateLocation();
                getMeta();
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };
}
