package com.ap.goleyaas.adminmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/**
 * Receives the "restartservice" broadcast that MainActivity.onDestroy and YourService.onDestroy
 * send, and starts YourService again so message polling goes on. From Android 8 a service started
 * while the app is in the background must be a foreground one, which YourService makes itself in
 * onCreate.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calls startForegroundService from Android 8 and startService before. The started service
        // must call startForeground within a few seconds, or the system stops the app.
        ContextCompat.startForegroundService(context, new Intent(context, YourService.class));
    }
}
