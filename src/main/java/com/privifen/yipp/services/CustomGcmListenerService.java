package com.privifen.yipp.services;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Receives the backend's push messages. A "chat" push starts ChatService, which asks for the
 * pending chat invitation; a "call" push starts IncomingService, which readies the device for the
 * incoming call.
 */
public class CustomGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String type = data.getString("type");
        if ("chat".equals(type)) {
            startService(new Intent(this, ChatService.class));
        } else if ("call".equals(type)) {
            startService(new Intent(this, IncomingService.class));
        }
    }
}
