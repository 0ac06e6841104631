/*
 * Keeps the device able to receive Twilio calls: each start reads the stored callAvailability flag
 * and, through the shared IncomingSingleton, either creates a device, refreshes its capability
 * token, or puts the existing device into listening mode. When Twilio is not yet initialized, the
 * same decision is deferred to onInitialized, which this service receives as its own init
 * listener. A broadcast of the disconnectIncoming action tears the device down and stops the
 * service, and a partial wake lock is held from onCreate until onDestroy.
 */
package com.privifen.yipp.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

import com.privifen.yipp.custom.IncomingSingleton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.twilio.client.Device;
import com.twilio.client.Twilio;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class IncomingService extends Service implements Twilio.InitListener {

    Context appContext;
    String capabilityToken;
    Device incomingDevice;
    private PowerManager.WakeLock mWakeLock;
    IncomingSingleton incomingHandler;

    /**
     * Disconnects every connection on the singleton's device, drops both references and stops the
     * service; if incomingHandler is already null, the broadcast does nothing.
     */
    private final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            if (incomingHandler != null){
                if (incomingHandler.incomingDevice != null){
                    incomingHandler.incomingDevice.disconnectAll();
                    incomingHandler.incomingDevice=null;
                }
                if (incomingHandler != null){
                    incomingHandler=null;
                }
                stopSelf();
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.privifen.yipp.incoming.disconnectIncoming");
        registerReceiver(disconnectReceiver, filter);
        // The singleton is handed this service as its context; onStartCommand and onInitialized
        // set it again whenever they fetch the instance.
        appContext = this;
incomingHandler = IncomingSingleton.getInstance();
        incomingHandler.appContext=appContext;
        PowerManager mgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mgr.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK,  "DebuggingTag" );
        mWakeLock.acquire();
        capabilityToken="";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences localStore = getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
        // callAvailability defaults to 0 when it was never stored, and only the value 1 allows
        // creating, updating or listening on a device.
        final int callAvailability = localStore.getInt("callAvailability",0);
        super.onStartCommand(intent, flags, startId);

        if (!Twilio.isInitialized()) {
            
            Twilio.initialize(appContext, this);
        } else{
            // Three cases follow: no device yet, a device whose capability token is no longer
            // valid, or a device with a valid token.
            List<Device> incomingDevices = Twilio.listDevices();
            // The disconnect receiver may have set incomingHandler to null, so it is fetched again
            // before use.
            if (incomingHandler == null){
                incomingHandler = IncomingSingleton.getInstance();
                incomingHandler.appContext=appContext;
            }
            if (incomingDevices == null || incomingDevices.isEmpty()){
                if (callAvailability == 1) {
                  incomingHandler.createDeviceWithCapToken();
                }

            }
            else //Device already created
            {
                if (!incomingHandler.isCapTokenValidForDevice())
                {
                    if (callAvailability == 1){
                        incomingHandler.updateDeviceWithCapToken();
                    }


                }
                else
                {//Valid capability token
                    // listen() and the presence request share one try block, so if listen()
                    // throws, the presence report is skipped and the exception is dropped.
                    try{
                        if (callAvailability == 1)
                            incomingHandler.incomingDevice.listen();
                        // The presence report is sent whenever the token is valid, even when
                        // callAvailability is not 1, and its result is ignored.
                        String urls = "https://backend.example/home/reportPresence/";
                        AsyncHttpClient client = new AsyncHttpClient();


                        PersistentCookieStore myCookieStore = new PersistentCookieStore(
                                appContext);

                        client.setCookieStore(myCookieStore);
                        client.get(urls, new AsyncHttpResponseHandler() {


                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                            }


                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                            }
                        });
                    }
                    catch (Exception exception){

                    }

                }



            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
mWakeLock.release();
        unregisterReceiver(disconnectReceiver);
    }

    @Override
    public void onError(Exception error) {

    }

    /**
     * Runs once Twilio.initialize succeeds and repeats the device decision from onStartCommand,
     * but without the presence report.
     */
    @Override
    public void onInitialized() {
        final SharedPreferences localStore = getSharedPreferences("com.privifen.yipp.user", Context.MODE_PRIVATE);
        final int callAvailability = localStore.getInt("callAvailability", 0);
        List<Device> incomingDevices = Twilio.listDevices();
        incomingHandler = IncomingSingleton.getInstance();
        incomingHandler.appContext=appContext;

        if (incomingDevices == null || incomingDevices.isEmpty()){
            if (callAvailability == 1) {
                incomingHandler.createDeviceWithCapToken();
            }
        }
else
        {
            if (!incomingHandler.isCapTokenValidForDevice())
            {
                if (callAvailability == 1){
                    incomingHandler.updateDeviceWithCapToken();
                }
            }
            else{
                try{

                    if (callAvailability == 1)
                        incomingHandler.incomingDevice.listen();


                } catch (Exception exception){
                }

            }
        }

    }


}
