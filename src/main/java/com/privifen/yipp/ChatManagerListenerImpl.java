/*
 * Reacts to a newly created XMPP chat in one of two roles, chosen by the receiver flag given to
 * the constructor. With 1 (invitation received), it waits two seconds and then sends the plain
 * text "chatCreated" through the new chat. With 0 (invitation sent), it stores the chat on the
 * Chat activity, swaps the invite view for the chat view, and attaches one listener. That listener
 * turns chat states into title and input-field changes and draws incoming text. The "chatCreated"
 * notice is one of the bodies that listener drops, so the notice never appears as a message.
 */
package com.privifen.yipp;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;

class ChatManagerListenerImpl implements ChatManagerListener {
    Chat appContext;
    RelativeLayout cInviteContainer;
    XMPPTCPConnection connection;
    RelativeLayout cChatContainer;
    ProgressBar cSpinner;
    /**
     * Only 1 and 0 are acted on; any other value makes chatCreated do nothing at all.
     */
    int cReceiver;

    public ChatManagerListenerImpl(Chat app, XMPPTCPConnection connect, RelativeLayout chatContainer, RelativeLayout inviteContainer, ProgressBar spinner, int receiver){
        this.appContext = app;
        this.connection = connect;
        this.cChatContainer = chatContainer;
        this.cInviteContainer = inviteContainer;
        this.cSpinner = spinner;
        this.cReceiver = receiver;
    }
    public void chatCreated(final org.jivesoftware.smack.chat.Chat chat, final boolean createdLocally) {
        //Invitation Received
        if(this.cReceiver == 1){
            try {
                try {
                    // Blocks the calling thread for 2000 ms before the notice is sent; if
                    // interrupted, the stack trace is printed and the notice is still sent.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A NotConnectedException is only printed, so the notice is lost with no retry.
                chat.sendMessage("chatCreated");//send notice we are S-E-T to chat
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }

        //Invitation Sent
        if(this.cReceiver == 0) {
            // Assigned synchronously, before the UI switch below is posted, so the chat is already
            // stored when the chat view becomes visible.
            appContext.chat = chat;
            appContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cChatContainer.setVisibility(RelativeLayout.VISIBLE);
                    cInviteContainer.setVisibility(RelativeLayout.GONE);
                    cSpinner.setVisibility(ProgressBar.GONE);
                    //Toast Confirm Pairing
                    Toast success = Toast.makeText(appContext, "Connected! Start Chatting ", Toast.LENGTH_SHORT);
                    success.show();
                }
            });
            // The ChatStateListener passed here receives both chat-state changes and ordinary
            // messages, through its two callbacks below.
            chat.addMessageListener(new ChatStateListener(){
                public void stateChanged(org.jivesoftware.smack.chat.Chat chat, ChatState state) {
                    // Only gone, composing and active are handled; any other state leaves the
                    // title and input field as they are.
                    if (state.equals(ChatState.gone)) {
                        //user disconnected
                        appContext.runOnUiThread(new Runnable() {
                            public void run() {
                                // Turning off focus, touch focus and enabled stops further typing,
                                // and the chat stays blocked for the rest of the screen's life.
                                appContext.sendField.setFocusable(false);
                                appContext.sendField.setFocusableInTouchMode(false);
                                appContext.sendField.setEnabled(false);
                                Toast failure = Toast.makeText(appContext, "User Disconnected. Press Back Button To Leave.", Toast.LENGTH_LONG);
                                failure.show();
                            }
                        });
                    } else if (state.equals(ChatState.composing)) {
                        appContext.runOnUiThread(new Runnable() {
                            public void run() {
                                appContext.setTitle("Typing...");
                            }
                        });
                    } else if (state.equals(ChatState.active)) {
                        appContext.runOnUiThread(new Runnable() {
                            public void run() {
                                appContext.setTitle("Chat");
                            }
                        });
                    }
                }


                @Override
                public void processMessage(org.jivesoftware.smack.chat.Chat chat, Message message) {
                    final String messageBody = message.getBody();
                    // Null and empty bodies are skipped, as is the "chatCreated" notice the
                    // invited side sends, so only real text reaches drawMessage.
                    if(messageBody != null && !messageBody.equals("chatCreated") && !messageBody.equals("")) {
                        //draw incoming message
                        appContext.runOnUiThread(new Runnable() {
                            public void run() {
                                //draw incoming message
                                appContext.drawMessage(messageBody, "", 0, true);
                            }
                        });
                    }
                }



            });
        }
    }
}
