/*
 * Shows an incoming Twilio call over the lock screen, with a looping ringtone and a repeating
 * vibration. onCreate reads the Device and Connection from the launching intent, registers a
 * disconnect listener and wires the accept, decline and end-call buttons. If no Connection is
 * present, it leaves for the home screen instead. Each onResume restarts the ring and posts a
 * timeout that rejects an unanswered call, posts a missed-call notification and goes home. The
 * hasPickedUp and hasDeclined flags decide whether ringing, the timeout and the after-call rating
 * bar apply. rateUser posts the chosen rating to the server and then always returns to the home
 * screen.
 */
package com.privifen.yipp;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privifen.yipp.custom.IncomingSingleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.twilio.client.Connection;
import com.twilio.client.ConnectionListener;
import com.twilio.client.Device;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

public class Incoming extends Activity {

    /**
     * Delay in milliseconds for the unanswered-call runnable; it is static and not final, so every
     * instance shares one value.
     */
    private static int IDLE_TIME_OUT = 11000;
    Button acceptBtn;
    Button declineBtn;
    Button endCallBtn;
    LinearLayout rateBar;
    LinearLayout callOptions;
    TextView incomingTitle;
    TextView rateTitle;
    Device device;
    Connection connection;
    /**
     * 0/1 flags: accept sets hasPickedUp and decline sets hasDeclined. Once either is 1, onResume
     * no longer starts the ring and the timeout runnable does nothing.
     */
    int hasPickedUp = 0;
    int hasDeclined = 0;//prevents the call options buttons from showing if user has declined.
    MediaPlayer mediaPlayer;
    Intent intent;
    Handler idleHandler;
    Runnable idleRunnable;
    Vibrator vibrator;
    Context context;
    boolean firstResume = true;
    IncomingSingleton incomingHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags let the screen appear over the keyguard, dismiss it, wake the display and
        // keep it on while ringing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_incoming);

        this.context = this;//context for the mediaplayer during receiver
        hasPickedUp = 0;

        //see if twilio incoming
        incomingHandler = IncomingSingleton.getInstance();

        // Create a new media player for the ringtone

        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        // The ringtone is addressed as an android.resource URI built from the package name and the
        // raw resource id.
        Uri uri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.modern_ringtone);
        // Every exception from setDataSource is caught and ignored, so setup carries on even if no
        // source was set.
        try {
            mediaPlayer.setDataSource(this, uri);
        } catch (IllegalArgumentException e) {
        } catch (SecurityException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e1) {
        }
        // The ring stream makes the ringer volume apply; looping keeps the tone playing until stop
        // or pause.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(1.0f ,1.0f);

        try {
            // A synchronous prepare, needed before onResume calls start; failures are ignored like
            // those above.
            mediaPlayer.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // With repeat index 0 the pattern is 0 ms off, 500 ms on, 1500 ms off, repeated from the
        // start, giving a 2 s cycle until cancel is called.
        long pattern[] = { 0, 500, 1500};
        vibrator.vibrate(pattern, 0);

        //setup call options
        //get intent (device and connection)
        intent = getIntent();
        // Both arrive as parcelable extras under these keys. Only the Connection decides below
        // whether the call screen stays open.
        device = intent.getParcelableExtra("com.twilio.client.Device");
        connection = intent.getParcelableExtra("com.twilio.client.Connection");

        if (connection != null) {
            //register listeners
            connection.setConnectionListener(new ConnectionListener() {
                @Override
                public void onConnecting(Connection connection) {
                    // Ringing
                }

                @Override
                public void onConnected(Connection connection) {
                }

                @Override
                public void onDisconnected(Connection connection) {
                    // On a normal disconnect it sends a broadcast with the disconnectIncoming
                    // action so other components learn the call ended, then updates the screen on
                    // the UI thread.
                    connection.disconnect();
                    //Tell other activity that this call is disconnected
                    Intent incomingDisIntent = new Intent();
                    incomingDisIntent.setAction("com.privifen.yipp.incoming.disconnectIncoming");
                    sendBroadcast(incomingDisIntent);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Once the screen is destroyed its player is released: nothing is left to show.
                            if (isDestroyed()) {
                                return;
                            }
                            // After an answered or unanswered call that was not declined, the
                            // buttons are hidden and the rating bar is shown for rateUser. A
                            // declined call goes straight home.
                            if(hasDeclined == 0){//prevent this from firing if user has already declined the call
                                rateBar.setVisibility(LinearLayout.VISIBLE);
                                rateTitle.setVisibility(TextView.VISIBLE);
                                endCallBtn.setVisibility(LinearLayout.GONE);
                                callOptions.setVisibility(LinearLayout.GONE);
                                incomingTitle.setVisibility(TextView.GONE);
                                //cancel sound and stop mediaplayer here
                                vibrator.cancel();
                                mediaPlayer.stop();
                            }else{//if user declined call then we want to just go home
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
                }

                @Override
                public void onDisconnected(Connection connection, int error, String message) {
                    connection.disconnect();
                    //Tell other activity that this call is disconnected
                    Intent incomingDisIntent = new Intent();
                    incomingDisIntent.setAction("com.privifen.yipp.incoming.disconnectIncoming");
                    sendBroadcast(incomingDisIntent);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            });
        }else{
            // finish does not stop onCreate, so the views and button listeners below are still set
            // up after the home screen is requested.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            finish();
        }


        acceptBtn = (Button) findViewById(R.id.acceptBtn);
        declineBtn = (Button) findViewById(R.id.declineBtn);
        endCallBtn = (Button) findViewById(R.id.endCallBtn);
        rateBar = (LinearLayout) findViewById(R.id.rateBar);
        callOptions = (LinearLayout) findViewById(R.id.callOptions);
        incomingTitle =(TextView) findViewById(R.id.incomingTitle);
        rateTitle = (TextView) findViewById(R.id.rateTitle);

        // Accepting stops the alerts and sets hasPickedUp so no later resume rings again or times
        // out. It strips the extras so onResume no longer finds them, answers the call and swaps
        // the accept/decline row for the end-call button.
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Code for start of a Twilio Call
                //stop sound and stop mediaplayer here
                vibrator.cancel();
                mediaPlayer.stop();
                hasPickedUp = 1;
                if(device != null && connection != null){
                    intent.removeExtra("com.twilio.client.Device");
                    intent.removeExtra("com.twilio.client.Connection");
                    handleIncomingConnection(device, connection);
                }
                callOptions.setVisibility(LinearLayout.GONE);
                incomingTitle.setVisibility(TextView.GONE);
                endCallBtn.setVisibility(LinearLayout.VISIBLE);
            }
        });

        // hasDeclined is set before reject so the resulting onDisconnected goes home instead of
        // showing the rating bar. Afterwards connection is null, so the later null checks on it
        // skip.
        declineBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Code for not answering a Twilio Call
                hasDeclined = 1;
                //stop sound and stop mediaplayer here
                vibrator.cancel();
                mediaPlayer.stop();
                if(device != null && connection != null){
                    intent.removeExtra("com.twilio.client.Device");
                    intent.removeExtra("com.twilio.client.Connection");
                    connection.reject();
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                        device.disconnectAll();
                    }
                }
            }
        });

        // Hangs up, then clears the device; onDisconnected shows the rating bar because
        // hasDeclined is still 0. Every branch strips the Device and Connection extras from the
        // stored intent.
        endCallBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Code for hangup of a Twilio Call
                if(device != null && connection != null){
                    intent.removeExtra("com.twilio.client.Device");
                    intent.removeExtra("com.twilio.client.Connection");
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                        device.disconnectAll();
                    } else if (device != null) {
                        device.disconnectAll();
                    }
                }else if(device != null && connection == null){//reject any queued calls
                    intent.removeExtra("com.twilio.client.Device");
                    intent.removeExtra("com.twilio.client.Connection");
                    device.disconnectAll();
                } else{
                    intent.removeExtra("com.twilio.client.Device");
                    intent.removeExtra("com.twilio.client.Connection");
                }
            }
        });
    }

    public void handleIncomingConnection(Device inDevice, Connection inConnection) {
        // Answers by calling accept on the connection; the device argument is not touched.
        inConnection.accept();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in onResume, see the newest intent. The
        // device and connection fields read in onCreate are not refreshed.
        setIntent(intent);
    }

    public void onResume() {
        super.onResume();

        // Ringing restarts on every resume until the call is answered or declined; a stopped
        // player would need prepare again before start.
        if (hasPickedUp == 0 && hasDeclined == 0) {
            mediaPlayer.start();
        }

        // Each resume replaces the timeout that an earlier resume posted.
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleRunnable);
        }
        // Created on the UI thread in onResume, so the runnable also runs on the UI thread.
        idleHandler = new Handler();
        idleRunnable = new Runnable() {
            public void run() {
                //hang up if user never answers
                if(hasPickedUp == 0 && hasDeclined == 0){
                    mediaPlayer.stop();
                    if(device != null && connection != null){
                        intent.removeExtra("com.twilio.client.Device");
                        intent.removeExtra("com.twilio.client.Connection");
                        // Rejects, then disconnects and nulls the connection; the device is left
                        // as it is.
                        connection.reject();
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                        }
                    }
                    //send notifacation
                    Random randomGen = new Random();
                    // nextInt(200) yields 0 to 199, so the code is 60 to 259. For example, 0 gives
                    // 60. It serves as both the PendingIntent request code and the notification
                    // id.
                    int requestCode = randomGen.nextInt(200) + 60;

                    Intent notIntent = new Intent(context, Home.class);

                    // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same request
                    // code and replaces its extras.
                    PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Tapping opens Home and, through auto-cancel, dismisses the notification; the
                    // cyan light blinks 1000 ms on and 1000 ms off.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setContentTitle("You Missed A Call On Yipp")
                                    .setContentText("Tap To Open")
                                    .setSmallIcon(R.drawable.notification_icon_color)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true)
                                    .setLights(Color.CYAN, 1000, 1000);

                    NotificationManager mNotifyMgr =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Clear old notifications
                    mNotifyMgr.cancelAll();
                    // random notification id to  allow for multiple notifications
                    mNotifyMgr.notify(requestCode, mBuilder.build());
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            }
        };
        // IDLE_TIME_OUT is 11000 ms, so an unanswered call ends 11 s after the last resume.
        idleHandler.postDelayed(idleRunnable, IDLE_TIME_OUT);

        // Strips the extras from whichever intent is current, so a later resume finds no
        // Connection there. The device and connection fields still hold their references.
        Intent intent = getIntent();
        Connection inConnection = intent.getParcelableExtra("com.twilio.client.Connection");

        if(inConnection != null) {
            intent.removeExtra("com.twilio.client.Device");
            intent.removeExtra("com.twilio.client.Connection");
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the screen first; the steps below then cancel the
        // timeout, silence the ring and hang up.
        super.onBackPressed();

        if(idleHandler != null && idleRunnable != null){
            idleHandler.removeCallbacks(idleRunnable);
        }

        vibrator.cancel();
        mediaPlayer.stop();

        // Disconnects without reject and leaves the field non-null, unlike the decline path.
        if(connection != null) {
            connection.disconnect();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        if(idleHandler != null){
            // Removing the pending timeout first keeps it from using the player after release.
            // After release the player cannot be started or stopped again.
            idleHandler.removeCallbacks(idleRunnable);
        }
        mediaPlayer.release();
        vibrator.cancel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        firstResume = false;
        super.onPause();
    }

    /**
     * Leaving the foreground stops the timeout, the vibration and the looping ringtone; onResume
     * starts the ringtone and the timeout again.
     */
    public void onStop(){
        // Does nothing before the first onResume, because idleHandler is only created there.
        if(idleHandler != null){
            idleHandler.removeCallbacks(idleRunnable);
            vibrator.cancel();
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        super.onStop();
    }

    /**
     * Any key press or release silences the ring and the vibration, for example the volume keys.
     * The ring is paused, not stopped, so that the next resume can start it again.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        vibrator.cancel();
        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event){
        // Same as onKeyDown: releasing any key also pauses the ring and cancels the vibration.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        vibrator.cancel();
        return super.onKeyUp(keyCode, event);
    }

    public void rateUser(View view){
        // The rating value is the clicked view's tag, which must be a String, or the cast fails.
        final String rateValue = (String) view.getTag();

        String url = "https://chatapp.example/home/rateUser/";
        AsyncHttpClient client = new AsyncHttpClient();
        //retrieving persistent cookie
        PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
        client.setCookieStore(myCookieStore);
        RequestParams params = new RequestParams();
        params.put("rating", rateValue);

        client.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // success
                String inData = null;
                try {
                    // If UTF-8 decoding throws, the handler returns and stays on this screen; it
                    // is the only outcome that does not go home.
                    inData = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }
                // Both branches do the same thing: any successful response returns to the home
                // screen and finishes.
                if (inData != null && inData != "" && inData != "NOT LOGGED IN") {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            finish();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
    }
}
