/*
 * Started service that asks the backend for the chat presence of the stored session and, when the
 * answer's status is "OK", opens the Chat activity with the returned user id; the other outcomes
 * shown call stopSelf. A partial wake lock is taken in onCreate and released in onDestroy, so the
 * CPU stays awake for the service's whole life. The HTTP request is asynchronous, so
 * onStartCommand returns at once and the response handlers decide later whether to stop.
 */
package com.privifen.yipp.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.privifen.yipp.Chat;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatService extends Service
{
    private PowerManager.WakeLock mWakeLock;
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            stopSelf();
        }
    };
    XMPPTCPConnection connection;
    Context appContext;
    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        registerReceiver(disconnectReceiver, filter);

        appContext = getApplicationContext();

        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK,  "DebuggingTag" );
        mWakeLock.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Left empty; the default onStartCommand forwards to onStart, so the super call below reaches
     * this no-op.
     */
    @Override
    public void onStart(Intent intent, int startid)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("CHatServiceInitiated","CHatServiceInitiated");
        super.onStartCommand(intent, flags, startId);
        String urls = "https://backend.example/home/reportChatPresence/";
        AsyncHttpClient client = new AsyncHttpClient();

        // The cookie store is persisted in the app's preferences, so the request carries the
        // session cookies that earlier requests saved.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(
                getApplicationContext());

        client.setCookieStore(myCookieStore);
        client.get(urls, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, response keeps "NS", which is not valid JSON, so the parse
                // below fails too and the handler returns.
                String response="NS";
                try {
                    response = new String(responseBody,"UTF-8");
                    Log.e("response",response);
                } catch (UnsupportedEncodingException e) {
                    stopSelf();

                }
                JSONObject obj = null;
                try {
                    obj = new JSONObject(response);

                } catch (JSONException e) {

                    stopSelf();
                    return;
                }
                String status = null;
                try {
                    status = obj.getString("status");
                } catch (JSONException e) {

                    stopSelf();
                    return;

                }
                // Only the exact strings "NOT LOGGED IN" and "OK" are handled specially; any other
                // status, including a different letter case, falls through to stopSelf.
                if (status.equals("NOT LOGGED IN"))
                {
                    stopSelf();


                }
                else{
                    if (status.equals("OK"))
                    {

                        // If "userId" is missing, the default "0" is the value put into the extra.
                        String userid = "0";
                        try {

                                userid = obj.getString("userId");
                        } catch (JSONException e) {
                            stopSelf();
                        }

                        Intent dialogIntent = new Intent(appContext,Chat.class);
                        dialogIntent.putExtra("userId", userid);

                            dialogIntent.putExtra("receiver",1);


                        // NO_HISTORY keeps Chat out of the back stack once the user leaves it, and
                        // NEW_TASK is required because the activity is started from a service
                        // context rather than from an activity.
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(dialogIntent);
                    }
                    else{
                        stopSelf();
                    }
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                stopSelf();
            }
        });



        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until it is started again.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
mWakeLock.release();
        unregisterReceiver(disconnectReceiver);
    }


}
