package com.privifen.yipp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ChatRequestTest extends AppTest {

    private Button chatButton(Location here) throws Exception {
        Home home = HomeTest.homeAt(here);
        home.findViewById(R.id.connectChat).performClick();
        return home.findViewById(R.id.chatBtn);
    }

    /** Answers the invitation the backend holds for the peer once it shows, as the peer's phone would. */
    private void answer(Peer peer, String response) throws Exception {
        await(() -> peer.get("/home/reportChatPresence/").contains("OK"));
        peer.get("/home/respondToChat?response=" + response);
    }

    private void requestShows(Button chat, String toast) throws Exception {
        await(() -> chat.isEnabled() && toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Chat", chat.getText().toString());
    }

    @Test
    public void acceptedRequestOpensChatAsTheInitiator() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer other = Peer.signUp().available(here);
        Button chat = chatButton(here);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        answer(other, "accepted");
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = opened(Chat.class)) != null);
        assertEquals(other.fbId, opened[0].getStringExtra("userId"));
        assertEquals(0, opened[0].getIntExtra("receiver", -1));
    }

    @Test
    public void declinedIgnoredAndEmptyRequestsShowTheirToasts() throws Exception {
        Peer.signInApp(app);
        Location here = place();
        Peer other = Peer.signUp().available(here);
        Button chat = chatButton(here);

        chat.performClick();
        answer(other, "declined");
        requestShows(chat, "User Declined Chat Request :/");

        other.get("/stub/chatWait?ms=300");
        try {
            chat.performClick();
            requestShows(chat, "No Answer :/");
        } finally {
            other.get("/stub/chatWait?ms=20000");
        }

        other.get("/home/toggle_chat_availability?has_chat=0");
        chat.performClick();
        requestShows(chat, "No One Is Available To Chat Around You Right Now :/");
    }
}
