/*
 * A TimerTask that, on each run, asks the server for messages after the last stored message id,
 * but only while the app-running flag in preferences is false. It reads the id and the phone
 * number from the GOLEYAS preferences and builds a JSON body that also carries the request's HTTP
 * settings. It then hands that body, as a string, to DialogRequestTask.
 */
package app.service;

import android.content.Context;
import android.util.Log;

import com.ap.goleyaas.adminmessage.YourService;

import app.config.DialogRequestTask;
import app.config.ServerUrl;

import common.prefs.AppPrefs;

import java.util.TimerTask;

import org.json.JSONObject;

public class MessagePollTask extends TimerTask {
    public final YourService service;

    public MessagePollTask(YourService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The post-increment logs the count before raising it, so the first run logs the service's
        // starting value.
        Log.i("Count", "=========  " + (service.startCount++));
        final String lastMessageId = AppPrefs.getString(service, "GOLEYAS", "LAST_ID_MESSAGE");

        final boolean running = AppPrefs.getBoolean(service.getApplicationContext(), "GOLEYAS", "APP_IS_RUNNING");

        // When the flag is true, the run does nothing beyond logging.
        if (!running) {
            final Context context = service.getApplicationContext();
            try {
                JSONObject body = new JSONObject();
                String phone = AppPrefs.getString(context, "GOLEYAS", "phone");
                body.put("LastMessageId", lastMessageId);
                body.put("PhoneNumber", phone);
                body.put("urlMethod", "POST");
                body.put("urlReadTimeout", 10000);
                body.put("urlConnectTimeout", 10000);
                body.put("urlRequestProperty", "application/json");
                body.put("urlType", ServerUrl.buildUrl(context, ServerUrl.ApiEndpoint.LOAD_MESSAGES));
                final DialogRequestTask requestTask = new DialogRequestTask(service, body, null, false);
                requestTask.execute(body.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
