/*
 * Runs a two-minute countdown while the service exists, broadcasting the remaining milliseconds
 * every second and a completion flag at the end. Both broadcasts use the same action, so receivers
 * tell them apart by their extras. The timer starts in onCreate, so repeated start requests do not
 * restart it, and onDestroy cancels it.
 */
package com.ap.goleyaas;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

public class CountDownBroadcastService extends Service {

    public Intent tickIntent = new Intent("com.ap.goleyaas.countdown_br");
    public Intent finishIntent = new Intent("com.ap.goleyaas.countdown_br");
    public CountDownTimer timer = null;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("BroadcastService", "Starting timer...");
        // 120000 ms in total with 1000 ms ticks: the first tick reports about 120 seconds, and
        // later ticks count down toward zero.
        timer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.i("BroadcastService", "Countdown seconds remaining: " + millisUntilFinished / 1000);
                // The same intent object is reused, so each tick overwrites the previous value
                // under this key.
                tickIntent.putExtra("millisUntilFinished", millisUntilFinished);
                sendBroadcast(tickIntent);
            }

            public void onFinish() {
                finishIntent.putExtra("millsFinished", true);
                sendBroadcast(finishIntent);
                Log.i("BroadcastService", "Timer finished");
            }

        };
        timer.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BroadcastService", "service start");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // onCreate always runs before onDestroy, so timer is set here.
        timer.cancel();
        Log.i("BroadcastService", "Timer cancelled");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
