package com.ap.goleyaas.adminmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "restartservice" broadcast that MainActivity.onDestroy and YourService.onDestroy
 * send, and starts YourService again so message polling goes on.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, YourService.class));
    }
}
