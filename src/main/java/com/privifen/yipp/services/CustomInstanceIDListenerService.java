/*
 * When the instance ID token is refreshed, starts RegistrationService to fetch and upload a new
 * token, then stops this service.
 */
package com.privifen.yipp.services;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class CustomInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.e("Token","OnTokenRefreshCalled");
        Intent intent = new Intent(this, RegistrationService.class);
        startService(intent);
stopSelf();


    }
}
