package com.privifen.yipp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privifen.yipp.services.ChatService;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTest {

    /** The other phone's chat client: registers the peer on the XMPP server and logs in, as Chat does. */
    static XMPPTCPConnection xmpp(Peer peer) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(config());
        connection.connect();
        AccountManager.getInstance(connection).createAccount(peer.fbId, "password");
        connection.login(peer.fbId, "password");
        return connection;
    }

    static XMPPTCPConnectionConfiguration config() {
        return XMPPTCPConnectionConfiguration.builder().setServiceName("chat-host.example").setHost("chat-host.example")
                .setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required).build();
    }

    /** Keeps every message body the other side hears on the chat. */
    static ChatMessageListener hears(BlockingQueue<String> heard) {
        return (chat, message) -> {
            if (message.getBody() != null) {
                heard.add(message.getBody());
            }
        };
    }

    static <T> FutureTask<T> background(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task;
    }

    private Peer me;
    private Peer inviter;
    private FutureTask<String> request;

    /** Another user nearby asks this phone's user for a chat; the backend holds the request. */
    private void invited() throws Exception {
        me = Peer.signInApp(app);
        Location here = place();
        me.available(here);
        inviter = Peer.signUp().available(here);
        request = background(() -> inviter.get("/home/chat?long=" + here.getLongitude() + "&lat=" + here.getLatitude() + "&sex=0"));
        await(() -> me.get("/home/reportChatPresence/").contains("OK"));
    }

    private static Intent chatIntent(String userId, int receiver) {
        return new Intent().putExtra("userId", userId).putExtra("receiver", receiver);
    }

    @Test
    public void receiverAcceptsLogsInAndDrawsTheOtherSidesMessage() throws Exception {
        invited();
        XMPPTCPConnection other = xmpp(inviter);
        ChatManager.getInstanceFor(other).addChatListener((chat, local) -> chat.addMessageListener((c, message) -> {
            if ("chatCreated".equals(message.getBody())) {
                try {
                    c.sendMessage("hello from nearby");
                } catch (SmackException.NotConnectedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }));

        Robolectric.buildService(ChatService.class).create().startCommand(0, 1);
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = opened(Chat.class)) != null);
        assertEquals(1, opened[0].getIntExtra("receiver", -1));
        Chat chat = Robolectric.buildActivity(Chat.class, opened[0]).setup().get();
        chat.findViewById(R.id.acceptBtn).performClick();

        LinearLayout messages = chat.findViewById(R.id.messagesList);
        await(() -> messages.getChildCount() == 1);
        assertEquals("hello from nearby", ((TextView) messages.getChildAt(0).findViewById(R.id.messageBody)).getText().toString());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chatContainer).getVisibility());
        assertEquals("{\"status\":\"OK\",\"userId\":\"" + me.fbId + "\"}", request.get(10, TimeUnit.SECONDS));
        chat.connection.disconnect();
        other.disconnect();
    }

    @Test
    public void receiverDeclineAnswersTheBackendAndGoesHome() throws Exception {
        invited();

        Chat chat = Robolectric.buildActivity(Chat.class, chatIntent(inviter.fbId, 1)).setup().get();
        chat.findViewById(R.id.declineBtn).performClick();
        await(chat::isFinishing);
        assertTrue(wentHome());
        assertEquals("{\"status\":\"DECLINED\"}", request.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void unansweredInvitationGoesHomeAfterElevenSeconds() {
        Chat chat = Robolectric.buildActivity(Chat.class, chatIntent("fb0", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(chat.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(chat.isFinishing());
        assertTrue(wentHome());
    }

    @Test
    public void leavingPausesTheInvitationsRingAndEachReturnRingsForElevenSecondsMore() {
        ActivityController<Chat> screen = Robolectric.buildActivity(Chat.class, chatIntent("fb0", 1)).setup();
        Chat chat = screen.get();
        assertTrue(chat.mediaPlayer.isPlaying());
        screen.pause().stop();
        assertFalse(chat.mediaPlayer.isPlaying());
        screen.restart().resume();
        assertTrue(chat.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.pause().resume();
        // The return gives the invitation eleven seconds more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(chat.isFinishing());
    }

    @Test
    public void failedChatRegistrationIsNotStoredAsDone() throws Exception {
        me = Peer.signInApp(app);
        // The account already exists on the server, so creating it fails.
        xmpp(me).disconnect();
        Chat chat = Robolectric.buildActivity(Chat.class, chatIntent(Peer.signUp().fbId, 0)).setup().get();
        assertTrue(chat.isFinishing());
        assertEquals("Unable To Register. Try Again. -_- ", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("registeredToChat", false));
    }

    @Test
    public void initiatorShowsTheChatWhenTheOtherSideJoinsAndSendsAndHears() throws Exception {
        me = Peer.signInApp(app);
        Peer invitee = Peer.signUp();
        XMPPTCPConnection other = xmpp(invitee);
        Chat chat = Robolectric.buildActivity(Chat.class, chatIntent(invitee.fbId, 0)).setup().get();

        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        org.jivesoftware.smack.chat.Chat otherChat = ChatManager.getInstanceFor(other)
                .createChat(me.fbId + "@chat-host.example", hears(heard));
        otherChat.sendMessage("chatCreated");
        await(() -> chat.findViewById(R.id.chatContainer).getVisibility() == View.VISIBLE);
        assertEquals("Connected! Start Chatting ", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.connection.isSecureConnection());
        // The account has a password of its own, not one that every account shares.
        assertTrue(prefs().getBoolean("registeredToChat", false));
        XMPPTCPConnection intruder = new XMPPTCPConnection(config());
        intruder.connect();
        assertThrows(SASLErrorException.class, () -> intruder.login(me.fbId, "password"));
        intruder.disconnect();

        EditText field = chat.findViewById(R.id.messageText);
        shadowOf(chat).setCurrentFocus(field);
        field.setText("hi there");
        chat.findViewById(R.id.sendButton).performClick();
        LinearLayout messages = chat.findViewById(R.id.messagesList);
        assertEquals(1, messages.getChildCount());
        assertEquals("hi there", heard.poll(10, TimeUnit.SECONDS));

        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("Cannot send empty message -_- ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, messages.getChildCount());

        ChatStateManager.getInstance(other).setCurrentState(ChatState.composing, otherChat);
        await(() -> "Typing...".equals(chat.getTitle().toString()));
        ChatStateManager.getInstance(other).setCurrentState(ChatState.gone, otherChat);
        await(() -> !field.isEnabled());
        chat.connection.disconnect();
        other.disconnect();
    }
}
