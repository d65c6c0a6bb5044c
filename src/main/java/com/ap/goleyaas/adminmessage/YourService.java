package com.ap.goleyaas.adminmessage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import common.prefs.AppPrefs;
import app.net.callback.JsonCallback;
import app.service.MessagePollTask;
import app.config.ServerUrl;
import app.messages.db.MessageDao;
import app.screens.AdminMessageFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class YourService extends Service implements JsonCallback {

    public Timer timer;
    public TimerTask pollTask;

    /**
     * Stores each message not yet saved, posts a notification for each of those messages, then
     * resets LAST_ID_MESSAGE to "0". A missing key or wrong type in any element throws to the
     * outer catch, which ends the batch and skips that reset.
     */
    public static void saveMessages(YourService service, JSONArray messages) {
        try {
        Context context = service.getApplicationContext();

            // save messages to database
            MessageDao.MessageDbHelper messageHelper = new MessageDao.MessageDbHelper(context);
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                String messageId = message.getString("id");
                String title = message.getString("titleMessage");
                String text = message.getString("textMessage");
                int type = message.getInt("typeMessage");

                // Check if the message already exists in the database
                boolean messageExists = false;

                try {
                    SQLiteDatabase db = messageHelper.getWritableDatabase();
                    // A message counts as stored when the same Title and Message pair exists. m_id
                    // is not compared, so two ids with identical text keep only one row.
                    Cursor cursor = db.rawQuery("SELECT * FROM messageTable WHERE Title = ?  AND Message = ? ", new String[]{title, text});
                    if (cursor != null && cursor.getCount() > 0) {
                        messageExists = true;
                    }
                    cursor.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // This stays 0 when the message already exists or the insert threw, and db.insert
                // returns -1 on failure. In either case the > 0 test below skips the fragment
                // reload.
                long newRowId = 0;
                if (!messageExists) {
                    try {
                        // Insert the message into the database
                        SQLiteDatabase db = messageHelper.getWritableDatabase();

                        ContentValues values = new ContentValues();
                        values.put("Title", title);
                        values.put("m_id", messageId);
                        values.put("Message", text);
                        values.put("IsRead", 0);

                        newRowId = db.insert("messageTable", null, values);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (!messageExists) {
                    // Show a notification for the message
                    service.showNotification(service.getApplicationContext(), title, text, new Intent(service.getApplicationContext(), MainActivity.class));
                    // Notify the AdminMessageFragment that the messages have been updated
                    if (messages.length() > 0 && newRowId > 0  && AdminMessageFragment.instance!=null) {

                        AdminMessageFragment.instance.loadMessages();
                    }
                }
            }
            try {
                SQLiteDatabase db = messageHelper.getWritableDatabase();

                String[] projection = {
                        "_id",
                        "m_id"
                };

                Cursor cursor = db.query(
                        "messageTable",
                        projection,
                        null,
                        null,
                        null,
                        null,
                        null
                );

                cursor.moveToLast();
                cursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            AppPrefs.putString(context, "GOLEYAS", "LAST_ID_MESSAGE", "0");
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void showNotification(Context context, String title, String message, Intent intent) {
        try {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // notification channel ID is required for Android 8.0
        // (API 26) or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id of the channel.
            String id = "channel-01";

            // The user-visible name of the channel.
            CharSequence name = "Channel Name";

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance);

            notificationManager.createNotificationChannel(channel);
        }
        // On API 26+ the channel must exist before notify; re-creating an existing channel id does
        // not reset the user's settings for it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01");
        // small icon
        builder.setSmallIcon(R.mipmap.ic_launcher);
        // content title
        builder.setContentTitle(title);
        // content text; the builder itself cuts it at 5120 characters
        builder.setContentText(message);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);
        intent.putExtra("GoToAdminMsg", true);
        // FLAG_UPDATE_CURRENT with request code 0 overwrites the extras of any earlier pending
        // intent from here, so taps always carry the latest intent.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setAutoCancel(true);
        // content intent
        builder.setContentIntent(resultPendingIntent);
        notificationManager.notify(1, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This is only called when SDK_INT is 26 or above, since NotificationChannel needs API 26.
     */
    public final void startForegroundNotification(){
        try {
        // Make a channel.
        String CHANNEL_ID = "goleyaas";
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "My Background Service", NotificationManager.IMPORTANCE_NONE);
        // Set the color of the notification light.
        channel.setLightColor(Color.BLUE);
        // Hide the notification's content on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "goleyaas");
        // Make the notification an ongoing notification so the user cannot dismiss it
        notification.setOngoing(true);
        notification.setSmallIcon(R.drawable.ic_logo_nofit);
        notification.setContentTitle("");

        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Id 2 keeps the ongoing notification apart from message notifications, which use id 1.
        startForeground(2, notification.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public int startCount=0;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // We want this service to continue running until it is explicitly
            // stopped, so return sticky.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        pollTask = new MessagePollTask(this);

        // The first poll runs after 1000 ms, then every 10000 ms. Each start command cancels the
        // earlier Timer and creates a new one.
        timer.schedule(pollTask, 1000, 10000);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // Sticky means that after the system kills the process, it recreates the service and calls
        // this again with a null intent.
        return (START_STICKY);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        try {
            super.onCreate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification();
            } else {
                startForeground(1, new Notification());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            try {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is sent on every destroy, after the timer is cancelled.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("restartservice").setPackage(getPackageName());
            this.sendBroadcast(broadcastIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onJsonResult(String fullUrl, JSONObject jsonObj, String[] args) {
        try {
            // Work is posted to the main thread, whether or not MainActivity is open. Only LOAD_MESSAGES
            // responses are handled: result "1" shows the error toast, and anything else must be a
            // JSON array string.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {


                        if (fullUrl != null) {

                            if (jsonObj == null || jsonObj.length() == 0) {
                                Toast.makeText(getApplicationContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();


                            } else {
                                String result = null;

                                    result = jsonObj.getString("result");


                                if (fullUrl.equals(ServerUrl.buildUrl(getApplicationContext(), ServerUrl.ApiEndpoint.LOAD_MESSAGES))) {
                                    if (result.equals("1"))
                                        Toast.makeText(getApplicationContext(), "خطا در ارسال اطلاعات", Toast.LENGTH_SHORT).show();

                                    else {
                                        // parse messages from response
                                        JSONArray messages = new JSONArray(result);

                                        saveMessages(YourService.this, messages);
                                    }
                                }



                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
