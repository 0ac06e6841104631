/*
 * Runs one chat session as a full-screen activity that works both for the side that is being
 * invited and for the side that started the chat, chosen by the receiver extra. An invited user
 * hears a looping ringtone and feels vibration until they accept, decline or the idle timer fires.
 * Accepting reports the answer to the web server, connects to the XMPP server and then logs in.
 * Before logging in, the first run on a device creates the account, and later runs reuse the
 * stored password. The initiator takes the same connect-and-login path at once in onCreate. The
 * lifecycle callbacks share the connection, player, vibrator and idle timer fields, and each of
 * them stops ringing and tears down the session on exit.
 */
package com.privifen.yipp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqregister.AccountManager;

/**
 * An Activity whose fields are shared between the lifecycle callbacks, the click listeners and the
 * network callbacks registered in onCreate; most fields are null until onCreate or a login path
 * assigns them.
 */
public class Chat extends Activity {

    /**
     * Stays null until loginToChat or the accept callback builds a new connection, so every
     * teardown path checks for null and isConnected before disconnecting.
     */
    XMPPTCPConnection connection;

    // back button and exit functions...
    @Override
    public void onBackPressed() {
        // The default back action finishes the activity, but finish only requests it, so the
        // cleanup below still runs in this call.
        super.onBackPressed();

        // stop ringing
        if (idleHandler != null && idleRunnable != null)
            idleHandler.removeCallbacks(idleRunnable);
        // The vibrator is only obtained when receiver is non-zero, so this guard keeps the
        // initiator from touching a null vibrator.
        if (receiver != 0) {
            mediaPlayer.stop();
            vibrator.cancel();
        }
        // close connection
        if (stateManager != null) {
            try {
                // The gone state is sent before the disconnect below because it needs a live
                // connection; if the link is already down the exception is ignored and teardown
                // continues.
                stateManager.setCurrentState(ChatState.gone, chat);
            } catch (SmackException.NotConnectedException e) {
            }
        }
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }

        // Only the invited side is sent to the home screen, because it was launched over the lock
        // screen rather than from the app's own screens.
        if (receiver == 1) {
            // Go to home screen...
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // stop ringing; paused, so that the next resume can ring again
        if (receiver != 0) {
            // pause is only called while playing, so a player that is already stopped or paused is
            // not touched again.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            vibrator.cancel();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // stop ringing; paused, so that the next resume can ring again
        if (receiver != 0) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            vibrator.cancel();
        }
        return super.onKeyUp(keyCode, event);
    }

    // destroy the activity...
    @Override
    public void onDestroy() {

        // idleHandler exists only after onResume ran on the receiver side, so the initiator skips
        // this step.
        if (idleHandler != null)
            idleHandler.removeCallbacks(idleRunnable);
        // Releases the player for good; no MediaPlayer call may follow, and none of the methods
        // here do so after onDestroy.
        mediaPlayer.release();
        if (receiver != 0) {
            vibrator.cancel();
        }
        // close connection
        if (stateManager != null) {
            try {
                stateManager.setCurrentState(ChatState.gone, chat);
            } catch (SmackException.NotConnectedException e) {
            }
        }
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }

        // The parent call comes last so the connection and player are torn down while the activity
        // is still intact.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        firstResume = false;
        super.onPause();
    }

    // stop the ringing...
    public void onStop() {
        // The idle handler is only created on the receiver side, so this block, including its
        // inner receiver check, only silences an invited user whose screen is leaving view.
        if (idleHandler != null) {
            idleHandler.removeCallbacks(idleRunnable);
            if (receiver != 0) {
                vibrator.cancel();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        }
        super.onStop();
    }

    // restart the ringing and schedule the auto-reject for the receiver
    public void onResume() {
        // start is guarded by both flags because accept and decline call stop, and a stopped
        // MediaPlayer must be prepared again before start; the flags keep start away from that
        // state.
        super.onResume();
        if (receiver == 1 && hasPickedUp == 0 && hasDeclined == 0) {
            mediaPlayer.start();
        }

        if (receiver == 1) {
            // replace the auto-reject that an earlier resume posted
            if (idleHandler != null) {
                // Without this removal every resume would add another pending auto-reject, and an
                // older one could fire early.
                idleHandler.removeCallbacks(idleRunnable);
            }
            idleHandler = new Handler();
            idleRunnable = new Runnable() {
                @Override
                public void run() {
                    // The flags are read again when the timer fires, because the user may have
                    // answered in the meantime; vibration is not cancelled here but stops in
                    // onStop and onDestroy.
                    if (hasPickedUp == 0 && hasDeclined == 0) {
                        mediaPlayer.stop();
                        // go to home screen
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                        finish();
                    }
                }
            };
            // IDLE_TIME_OUT is 11000 ms, so an unanswered invite is dropped 11 seconds after the
            // most recent resume.
            idleHandler.postDelayed(idleRunnable, IDLE_TIME_OUT);
        }
    }

    // back button on action bar...
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        // The action bar's up arrow is sent through onBackPressed so it shares the same ringing
        // and connection cleanup.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Delay in milliseconds before an unanswered invite sends the user home, 11000 being 11
     * seconds.
     */
    private static int IDLE_TIME_OUT = 11000;
    MediaPlayer mediaPlayer;
    Vibrator vibrator;
    Button acceptBtn;
    Button declineBtn;
    RelativeLayout inviteContainer;
    RelativeLayout chatContainer;
    Chat context;
    /**
     * Flag with 0 for no and 1 for yes; it is set by the decline button and read by onResume and
     * the auto-reject runnable.
     */
    int hasDeclined = 0;
    // messagesList -- linear layout
    LinearLayout messagesList;
    String lastReceivedMessage = "";
    LayoutInflater inflater;
    EditText sendField;
    ImageView sendBtn;
    MatrixCursor data;
    TextView emptyMsg;
    boolean firstResume = true;
    // auto-reject stuff
    Handler idleHandler;
    Runnable idleRunnable;
    // chat loading spinner
    ProgressBar spinner;
    // chat stuff
    ChatStateManager stateManager;
    ScrollView messagesScrollView;
    // chat stuff
    String userId = "";
    org.jivesoftware.smack.chat.Chat chat;
    /**
     * Flag with 0 for no and 1 for yes; it is set when accept is pressed so that later resumes and
     * the idle timer leave the session alone.
     */
    int hasPickedUp = 0;
    /**
     * Overwritten in onCreate from the intent; any value other than 0 and 1 still starts the
     * vibrator and the stop logic, but only 1 rings, schedules auto-reject or creates a chat.
     */
    int receiver = 1; // 1 is receiver, 0 is initiator

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the username and the receiver value from extras
        userId = getIntent().getExtras().getString("userId");
        // getInt yields 0 when the extra is missing, so a launch without it is treated as the
        // initiator.
        receiver = getIntent().getExtras().getInt("receiver");

        // show over the lock screen, wake the screen and keep it on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_chat);

        // allow network calls on the main thread...
        StrictMode.ThreadPolicy tp = StrictMode.ThreadPolicy.LAX;
        // The lax policy matters because loginToChat, and the accept callback below, connect and
        // log in with blocking calls on the main thread.
        StrictMode.setThreadPolicy(tp);

        // mediaPlayer stuff
        mediaPlayer = new MediaPlayer();
        // reset puts the new player in its idle state, from which setDataSource is allowed.
        mediaPlayer.reset();
        // Addresses the bundled ringtone as an android.resource URI built from the package name
        // and the raw resource id.
        Uri url = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.modern_ringtone);
        try {
            mediaPlayer.setDataSource(this, url);
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e1) {
        }
        // The stream type is set before prepare, as MediaPlayer requires; ringing therefore
        // follows the ringer volume rather than media volume.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(1.0f, 1.0f);
        try {
            // Prepared synchronously; if either try fails the exception is dropped and the player
            // stays unprepared, so later start calls cannot play.
            mediaPlayer.prepare();
        } catch (IllegalStateException | IOException e1) {
        }

        // vibrator stuff -- if we are the receiver
        if (receiver != 0) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Pattern {0, 500, 1500} with repeat index 0 means no delay, 500 ms on and 1500 ms
            // off, looping every 2 seconds until cancel.
            vibrator.vibrate(new long[]{0, 500, 1500}, 0);
        }

        // Stored so the anonymous listeners and HTTP callbacks can reach the activity as both
        // Context and Chat.
        context = this;

        // accept and decline buttons
        acceptBtn = (Button) findViewById(R.id.acceptBtn);
        declineBtn = (Button) findViewById(R.id.declineBtn);

        // invite and conversation windows
        inviteContainer = (RelativeLayout) findViewById(R.id.inviteContainer);
        chatContainer = (RelativeLayout) findViewById(R.id.chatContainer);

        // conversation loading spinner and messages scroll view
        spinner = (ProgressBar) findViewById(R.id.conversationProgressBar);
        messagesScrollView = (ScrollView) findViewById(R.id.messagesScrollView);

        // if we are the initiator, log in immediately
        if (receiver == 0) {
            // The initiator skips the invite screen and connects at once; the receiver only
            // connects after pressing accept.
            loginToChat();
        }

        // accept logic
        acceptBtn.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Accept is only reachable on the invite screen shown to the receiver,
                        // where the vibrator was created.
                        vibrator.cancel();
                        mediaPlayer.stop();

                        // Set so onResume and the pending idle runnable no longer ring or dismiss
                        // the screen.
                        hasPickedUp = 1;
                        inviteContainer.setVisibility(View.GONE);
                        chatContainer.setVisibility(View.GONE);
                        // Both panels stay hidden behind the spinner until the login below
                        // succeeds and the chat panel is shown.
                        spinner.setVisibility(View.VISIBLE);

                        String url = "http://chat-host.example/home/respondToChat?response=accepted";

                        // call the server to update chat status
                        AsyncHttpClient client = new AsyncHttpClient();
                        // A persistent cookie store reads back cookies saved by earlier requests
                        // through the same store, so the server can tell which user is answering.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
                        client.setCookieStore(myCookieStore);
                        // 30000 ms, so the server has 30 seconds to answer before onFailure runs.
                        client.setTimeout(30000);

                        // These callbacks are delivered on the UI thread where the handler was
                        // created, so the blocking connect and login below run there under the lax
                        // StrictMode policy.
                        client.get(url, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                                // if this is first connection, create an account with this connection
                                SharedPreferences localStore = context.getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = localStore.edit();
                                // The default false means a device with no stored flag takes the
                                // registration branch and creates a new account.
                                boolean registeredToChat = localStore.getBoolean("registeredToChat", false);
                                String fbId = localStore.getString("fbId", "");
                                // Either the stored password or a new random one, depending on
                                // registeredToChat; see chatPassword.
                                String chatPassword = chatPassword(localStore, registeredToChat);

                                if (!registeredToChat) {
                                    // setup connection config
                                    XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                                            .setServiceName("chat-host.example")
                                            .setHost("chat-host.example")
                                            .setPort(5222)
                                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                                            .build();

                                    // A fresh connection object is made for each attempt and
                                    // replaces any earlier value of the field.
                                    connection = new XMPPTCPConnection(conf);

                                    // connect to the server
                                    try {
                                        connection.connect();
                                    } catch (SmackException | IOException | XMPPException e) {
                                        endActivity();
                                        return;
                                    }

                                    // create an account with this server connection
                                    AccountManager instance = AccountManager.getInstance(connection);

                                    try {
                                        // The account name is the stored fbId, which defaults to
                                        // an empty string when it was never saved.
                                        instance.createAccount(fbId, chatPassword);
                                    } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                                        endActivity();
                                        return;
                                    }
                                    // store that he has registered for ever, and the password of his account
                                    editor.putString("chatPassword", chatPassword);
                                    // The password and flag are only written after the account was
                                    // created, so a failed creation leaves the flag false and the
                                    // next run generates a new password.
                                    editor.putBoolean("registeredToChat", true);
                                    // commit writes synchronously, so the flag is on disk before
                                    // login is attempted.
                                    editor.commit();
                                }
                                else {
                                    // setup connection config
                                    XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                                            .setServiceName("chat-host.example")
                                            .setHost("chat-host.example")
                                            .setPort(5222)
                                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                                            .build();

                                    connection = new XMPPTCPConnection(conf);
                                    // connect to the server
                                    try {
                                        connection.connect();
                                    } catch (SmackException | IOException | XMPPException e) {
                                        endActivity();
                                        return;
                                    }
                                }

                                // login to the chat server now
                                try {
                                    // Each of the three catch blocks shows the same toast and
                                    // finishes; execution then continues to the authentication
                                    // check below.
                                    connection.login(fbId, chatPassword);
                                } catch (XMPPException e) {
                                    e.printStackTrace();
                                    Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
                                    failure.show();
                                    finish();
                                }
                                catch (SmackException e) {
                                    e.printStackTrace();
                                    Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
                                    failure.show();
                                    finish();
                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                    Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
                                    failure.show();
                                    finish();
                                }

                                // successfully authenticated, now safe to show stuff...
                                if (connection.isAuthenticated() || connection.isAnonymous()) {

                                    // change title
                                    setTitle("Chat");

                                    // add a chat provider, we don't send stanza for the initiator, purely passive...
                                    if (receiver == 1) {
                                        // The chat setup below only runs for the receiver, so only
                                        // the receiver sends states through this manager; the
                                        // initiator's side stays passive here.
                                        stateManager = ChatStateManager.getInstance(connection);
                                        // The listener gets the connection, both panels, the
                                        // spinner and the receiver flag, so it can act on chats
                                        // the other side opens.
                                        ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListenerImpl(context, connection, chatContainer, inviteContainer, spinner, receiver));
                                        // The peer's address is userId joined to the server
                                        // domain, so a userId of "abc" gives
                                        // "abc@chat-host.example".
                                        chat = ChatManager.getInstanceFor(connection).createChat(userId + "@chat-host.example", new ChatStateListener() {
                                            @Override
                                            public void stateChanged(org.jivesoftware.smack.chat.Chat chat, final ChatState chatState) {
                                                // Chat state callbacks arrive on a Smack thread, so
                                                // every view change below is posted to the UI
                                                // thread.
                                                if (chatState.equals(ChatState.gone)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Once the peer has left, the field can no longer be
                                                            // focused or edited, so no further message can be
                                                            // typed.
                                                            sendField.setFocusable(false);
                                                            sendField.setFocusableInTouchMode(false);
                                                            sendField.setEnabled(false);
                                                            Toast failure = Toast.makeText(context, "User Disconnected. Press Back Button To Leave.", Toast.LENGTH_LONG);
                                                            failure.show();
                                                        }
                                                    });
                                                } else if (chatState.equals(ChatState.composing)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setTitle("Typing...");
                                                        }
                                                    });
                                                } else if (chatState.equals(ChatState.active)) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            setTitle("Chat");
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void processMessage(org.jivesoftware.smack.chat.Chat chat, Message message) {
                                                final String messageBody = message.getBody();
                                                // Empty bodies, bodies that are null, such as
                                                // state-only messages, and the literal "chatCreated"
                                                // are dropped, so only real text reaches the screen.
                                                if (messageBody != null && !messageBody.equals("chatCreated") && !messageBody.equals("")) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // is_user 0 draws the bubble left-aligned in white,
                                                            // and posted true appends it at the bottom.
                                                            drawMessage(messageBody, "", 0, true);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }

                                    // hide spinner and show
                                    spinner.setVisibility(View.GONE);
                                    // The chat panel only appears once login succeeded; the invite
                                    // panel stays hidden after accept.
                                    chatContainer.setVisibility(View.VISIBLE);
                                    Toast success = Toast.makeText(context, "Connected! Start Chatting ", Toast.LENGTH_SHORT);
                                    success.show();

                                } else {
                                    Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
                                    failure.show();
                                    finish();
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // Any HTTP error or timeout ends the session before a chat
                                // connection is attempted.
                                Toast failure = Toast.makeText(context, "On Failure -_- ", Toast.LENGTH_SHORT);
                                failure.show();
                                finish();
                                // endActivity shows its own message and, for the receiver, also
                                // sends the user to the home screen.
                                context.endActivity();
                            }
                        });
                    }
                }

        );

        // decline logic
        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before stop so a resume while the request is pending does not start the
                // stopped player.
                hasDeclined = 1;
                vibrator.cancel();
                mediaPlayer.stop();
                if (connection != null) {
                    // A connection only exists here if login already ran, so this is usually
                    // skipped on the invite screen.
                    connection.disconnect();
                }

                String url = "http://chat-host.example/home/respondToChat?response=declined";

                // call the server to update chat status
                AsyncHttpClient client = new AsyncHttpClient();
                PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
                client.setCookieStore(myCookieStore);
                client.setTimeout(30000);

                // Both outcomes leave through the home screen, so the user's decline takes effect
                // locally whether or not the server recorded it.
                client.get(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // go to home screen
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                        finish();
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // go to home screen
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                        finish();
                    }

                });
            }
        });

        // chat stuff -- message field and send button
        sendBtn = (ImageView) findViewById(R.id.sendButton);
        sendField = (EditText) findViewById(R.id.messageText);

        // Tapping the field reports composing to the peer, which turns their title into
        // "Typing...".
        sendField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stateManager != null) {
                    try {
                        stateManager.setCurrentState(ChatState.composing, chat);
                    } catch (SmackException.NotConnectedException e) {
                    }
                }
            }
        });

        // inflate drawing stuff
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        data = new MatrixCursor(new String[]{"_id", "text", "date", "is_user"});

        emptyMsg = (TextView) findViewById(R.id.conversationEmptyMsg);
        messagesList = (LinearLayout) findViewById(R.id.messagesList);

        sendBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The text is read before any check, so a tap with an empty field still
                        // resets the state to active below.
                        String text = sendField.getText().toString();

                        if (stateManager != null) {
                            try {
                                // Active is sent even for empty text, which returns the peer's
                                // title to "Chat".
                                stateManager.setCurrentState(ChatState.active, chat);
                            } catch (SmackException.NotConnectedException e) {
                            }
                        }

                        if (!text.equals("")) {
                            if (chat != null) {
                                try {
                                    // The bubble is drawn only after sendMessage returns, so a
                                    // failed send leaves the text in the field and draws nothing.
                                    chat.sendMessage(text);
                                    // is_user 1 right-aligns the bubble and colors it cyan,
                                    // marking it as the local user's message.
                                    drawMessage(text, "", 1, true);
                                    sendField.setText("");
                                    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Hides the soft keyboard through the window token of the view
                                    // that currently has focus.
                                    inputManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                } catch (SmackException.NotConnectedException e) {
                                    // Sending fails here when the XMPP link is down; the text
                                    // remains so the user can retry.
                                    Toast failure = Toast.makeText(context, "Other Party Disconnected, Try Again -_-", Toast.LENGTH_LONG);
                                    failure.show();
                                }
                            }
                        } else {
                            Toast failure = Toast.makeText(context, "Cannot send empty message -_- ", Toast.LENGTH_SHORT);
                            failure.show();
                        }
                    }
                }
        );

    }

    // some convenient functions here...
    // each account gets its own random password when it is created; later logins read it back
    String chatPassword(SharedPreferences localStore, boolean registeredToChat) {
        // Registered users get their stored password, defaulting to empty; new users get a random
        // 130-bit number in base 32, at most 26 characters from 0-9 and a-v, since 130 / 5 = 26.
        return registeredToChat ? localStore.getString("chatPassword", "") : new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Shared exit for failed connects and account creation: shows a toast, sends the receiver home
     * and finishes in every case.
     */
    void endActivity() {
        Toast failure = Toast.makeText(context, "Unable To Register. Try Again. -_- ", Toast.LENGTH_SHORT);
        failure.show();
        if (receiver == 1) {
            // go to home screen
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
        finish();
    }

    /**
     * Renders one bubble and adds it to messagesList; is_user picks side and color, and posted
     * picks the end it goes to. The date shown is whatever the caller passes, and the callers here
     * pass an empty string.
     */
    void drawMessage(final String text, final String date, int is_user, boolean posted) {

        // inflate the message layout...
        LinearLayout message = (LinearLayout) inflater.inflate(R.layout.message_layout, null);
        TextView body = (TextView) message.findViewById(R.id.messageBody);
        TextView dateView = (TextView) message.findViewById(R.id.messageDate);

        // set message params and set background...
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(500, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each bubble gets its own drawable so changing one color does not affect the others.
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE); // Changes this drawable to use a single color instead of a gradient
        gradientDrawable.setCornerRadius(10.0f);
        gradientDrawable.setStroke(1, Color.WHITE);
        // alignment style on screen
        if (is_user == 1) {
            // Without this branch the bubble keeps the default left gravity and white fill.
            params.gravity = Gravity.RIGHT;
            gradientDrawable.setColor(Color.CYAN);
        }
        // Layout params must be set before setMargins, because an inflated view with no parent has
        // none and setMargins would then do nothing.
        message.setLayoutParams(params);
        setMargins(message, 0, 0, 0, 40);
        message.setBackground(gradientDrawable);

        // set text values...
        body.setText(text);
        dateView.setText(date);

        // draw message
        if (!posted) {
            // posted false inserts at index 0, the top of the list, while posted true appends at
            // the bottom.
            messagesList.addView(message, 0);
        } else {
            messagesList.addView(message);
        }
        // scroll view to bottom
        messagesScrollView.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the scroll happens after the new bubble is laid out; scrolling at once
                // would stop short of it.
                messagesScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    // function to set margins for views
    public static void setMargins(View v, int l, int t, int r, int b) {
        // Only margin-capable params are changed; for any other kind the call does nothing, with
        // no error.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Initiator login, run from onCreate: it follows the same register-or-reuse flow as the accept
     * callback, but on success it only sets up the state manager and the chat listener, without
     * creating a chat, changing the title or showing the chat panel.
     */
    public void loginToChat() {
        // hide the chat window and show spinner
        inviteContainer.setVisibility(View.GONE);
        chatContainer.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        // if this is first connection, create an account with this connection
        SharedPreferences localStore = context.getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = localStore.edit();
        // With no stored flag the device is treated as new and registers an account first.
        boolean registeredToChat = localStore.getBoolean("registeredToChat", false);
        String fbId = localStore.getString("fbId", "");
        String chatPassword = chatPassword(localStore, registeredToChat);

        if (!registeredToChat) {
            // setup connection config
            XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                    .setServiceName("chat-host.example")
                    .setHost("chat-host.example")
                    .setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();

            // Replaces any earlier connection in the field; teardown acts on whichever one was
            // assigned last.
            connection = new XMPPTCPConnection(conf);

            // connect to the server
            try {
                connection.connect();
            } catch (SmackException | IOException | XMPPException e) {
                endActivity();
                return;
            }

            // create an account with this server connection
            AccountManager instance = AccountManager.getInstance(connection);

            try {
                // Failure here leaves registeredToChat false, so the next launch makes a new
                // password and tries to register again.
                instance.createAccount(fbId, chatPassword);
            } catch (SmackException.NoResponseException | XMPPException.XMPPErrorException | SmackException.NotConnectedException e) {
                endActivity();
                return;
            }
            // store that he has registered for ever, and the password of his account
            editor.putString("chatPassword", chatPassword);
            editor.putBoolean("registeredToChat", true);
            // Written only after the server accepted the new account, so a stored flag always
            // comes with the password that was used to create it.
            editor.commit();
        }
        else {
            // setup connection config
            XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                    .setServiceName("chat-host.example")
                    .setHost("chat-host.example")
                    .setPort(5222)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();

            connection = new XMPPTCPConnection(conf);
            // connect to the server
            try {
                connection.connect();
            } catch (SmackException | IOException | XMPPException e) {
                endActivity();
                return;
            }
        }

        // login to the chat server now
        try {
            // A failed login shows a toast and finishes, but execution continues to the setup
            // below.
            connection.login(fbId, chatPassword);
        } catch (XMPPException e) {
            e.printStackTrace();
            Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
            failure.show();
            finish();
        }
        catch (SmackException e) {
            e.printStackTrace();
            Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
            failure.show();
            finish();
        }
        catch (IOException e) {
            e.printStackTrace();
            Toast failure = Toast.makeText(context, "Error Connecting -_- ", Toast.LENGTH_SHORT);
            failure.show();
            finish();
        }

        // State manager and chat listener are attached to this connection; the chat field itself
        // is not set in this method.
        stateManager = ChatStateManager.getInstance(connection);
        ChatManager.getInstanceFor(connection).addChatListener(new ChatManagerListenerImpl(context, connection, chatContainer, inviteContainer, spinner, receiver));

    }

}
