/*
 * Fetches an instance ID token and posts it to the backend, recording in the
 * "com.privifen.yipp.user" preferences whether the upload succeeded and, on success, the token
 * itself. The work runs on the IntentService worker thread, and SyncHttpClient runs the request
 * and its callbacks on that same thread before onHandleIntent returns.
 */
package com.privifen.yipp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

public class RegistrationService extends IntentService {

    private static final String TAG = "RegistrationService";

    public RegistrationService() {
        super(TAG);
    }
    SharedPreferences localStore;
    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before the request because the response handlers write through this field.
        localStore = getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sendRegistrationToServer(token);


        } catch (Exception e) {

            // Any exception while getting or sending the token records gcmTokenSent as false.
            SharedPreferences.Editor editor = localStore.edit();
            editor.putBoolean("gcmTokenSent",false);
            editor.commit();
            stopSelf();

        }
    }

    /**
     * Posts the token as the "token" form field and sends the cookies saved by earlier requests.
     */
    private void sendRegistrationToServer(final String token) {
        SyncHttpClient client = new SyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(
                this);

        client.setCookieStore(myCookieStore);
        RequestParams params =  new RequestParams();
        params.put("token",token);
        client.post("https://backend.example/home/gcmToken", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String str="NS";
                SharedPreferences.Editor editor = RegistrationService.this.localStore.edit();
                try {
                    // If decoding fails, false is committed here and str stays "NS", so the branch
                    // below commits false again.
                    str = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    editor.putBoolean("gcmTokenSent",false);
                    editor.commit();
                    stopSelf();
                }
                // Only a body of exactly "OK" counts as success; in that case the token is stored
                // along with gcmTokenSent = true.
                if (str.equals("OK")){
                    editor.putBoolean("gcmTokenSent", true);
                    editor.putString("gcmToken",token);
                }
                else{
                    editor.putBoolean("gcmTokenSent",false);
                }
                editor.commit();

                stopSelf();
            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response,
                                  Throwable e) {
                // A transport failure or a non-2xx status records gcmTokenSent as false.
                SharedPreferences.Editor editor = RegistrationService.this.localStore.edit();
                editor.putBoolean("gcmTokenSent",false);
                editor.commit();
                stopSelf();
            }

        });
    }
}
