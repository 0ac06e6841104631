/*
 * When a broadcast arrives and either the Wi-Fi or the mobile network reports itself available,
 * schedules two repeating wake-up alarms that each send a heartbeat broadcast, then starts Twilio
 * initialization if it has not already run. Nothing is done when neither network type is
 * available.
 */
package com.privifen.yipp.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.twilio.client.Twilio;

public class ConnectivityReceiver extends BroadcastReceiver {
    Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context, which outlives this onReceive call, backs the PendingIntents
        // and Twilio.
        appContext = context.getApplicationContext();

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Devices without a Wi-Fi or mobile radio report no NetworkInfo for that type
        if ((networkInfo != null && networkInfo.isAvailable()) || (mobile != null && mobile.isAvailable())){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

            Intent mcsintent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
            Intent gtalkintent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");

            // Both PendingIntents use request code 0 but differ by action, so they are two
            // separate alarms; on later broadcasts the same intents match again, and AlarmManager
            // replaces the earlier schedule instead of adding another.
            PendingIntent mcsPendIntent = PendingIntent.getBroadcast(appContext, 0, mcsintent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent gtalkPendIntent = PendingIntent.getBroadcast(appContext, 0, gtalkintent, PendingIntent.FLAG_UPDATE_CURRENT);

            // 1000 * 60 * 2 = 120000 ms, so the first alarm is due about two minutes from now and
            // then repeats roughly every two minutes, with inexact timing.
            int interval = 1000 * 60 * 2;

            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+interval,interval, mcsPendIntent);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, gtalkPendIntent);
            Log.e("AlarmCalled","AlarmCalled");
            if (!Twilio.isInitialized()){
                Twilio.initialize(appContext, new Twilio.InitListener(){
                    @Override
                    public void onInitialized() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }
    }
}
