/*
 * Covers admin messages from storage to screen and notification. One test opens the message list
 * after LOAD_MAIN has stored three messages, checks that they are marked read and removed one at a
 * time, and then opens the MessageDialog intent captured at launch. Another checks that destroying
 * MainActivity or YourService broadcasts "restartservice" to the app's own package and restarts
 * YourService. A third checks that MessagePollTask asks the server for messages only while
 * APP_IS_RUNNING is false, stores new ones once and posts a notification. rows reads messageTable
 * directly through MessageDao's helper.
 */
package com.ap.goleyaas.adminmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

import app.messages.db.MessageDao;
import app.screens.AdminMessageFragment;
import app.service.MessagePollTask;
import common.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class AdminMessagesTest {
    /**
     * The request key that AppTestSupport.count tallies for the poller's message requests.
     */
    private static final String LOAD_MESSAGES = "POST /api/MediaApi/LoadMessages";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        AppTestSupport.startServer();
        AdminMessageFragment.instance = null;
        MainActivity.instance = null;
    }

    /**
     * The condition is inserted as raw SQL and returns the number of matching rows, with the
     * cursor closed before returning. As the assertions below use it, IsRead 0 means newly stored,
     * 1 means shown and 2 means removed.
     */
    private int rows(String where) {
        Cursor c = new MessageDao.MessageDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT _id FROM messageTable WHERE " + where, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String title(ListView list, int row) {
        // Reads attached children, so only rows the ListView has laid out can be read.
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleMessage_textView)).getText().toString();
    }

    @Test
    public void listsStoredMessagesMarksThemReadAndRemovesThemOneByOne() {
        MainActivity activity = AppTestSupport.launchMain();
        // LOAD_MAIN stored the stand-in's three messages, showed the badge and each message.
        assertEquals(View.VISIBLE, activity.badgeImage.getVisibility());
        // Taken now, before the list clicks, and opened at the end of the test.
        Intent shown = shadowOf(activity).getNextStartedActivity();

        activity.click(activity.findViewById(R.id.nav_adminMesage));
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.messageList) != null);
        ListView list = activity.findViewById(R.id.messageList);
        assertTrue(AppTestSupport.waitFor(() -> list.getChildCount() == 3));
        assertEquals("خوش آمدید", title(list, 0));
        assertEquals("به‌روزرسانی", title(list, 2));
        assertEquals(View.GONE, activity.badgeImage.getVisibility());
        // Showing the list hid the badge and marked all three rows read.
        assertEquals(3, rows("IsRead = 1"));

        list.getChildAt(0).findViewById(R.id.remove_imageView).performClick();
        assertTrue(AppTestSupport.waitFor(() -> list.getChildCount() == 2));
        assertEquals("برنامه ویژه محرم", title(list, 0));
        // A removed message stays in the table with IsRead 2 rather than being deleted.
        assertEquals(1, rows("IsRead = 2 AND m_id = '1'"));
        View empty = activity.findViewById(R.id.adminMessageList_linearLayout);
        assertEquals(View.GONE, empty.getVisibility());
        list.getChildAt(1).findViewById(R.id.remove_imageView).performClick();
        AppTestSupport.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.remove_imageView).performClick();
        // After the last removal the empty view shows and the list hides, and all three rows are
        // marked 2.
        assertTrue(AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(3, rows("IsRead = 2"));

        // The last message LOAD_MAIN opened: its title, text and close button, from the extras.
        MessageDialog dialog = Robolectric.buildActivity(MessageDialog.class, shown).setup().get();
        assertEquals("به‌روزرسانی", dialog.titleText.getText().toString());
        assertEquals("نسخه تازه برنامه با امکان دریافت فایل‌ها منتشر شد.", dialog.messageText.getText().toString());
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        assertEquals(View.GONE, dialog.secondButton.getVisibility());
        dialog.closeButton.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void messageDialogWithoutExtrasClosesShowingNoText() {
        MessageDialog dialog = Robolectric.buildActivity(MessageDialog.class).setup().get();
        // Without extras the dialog finishes at once, keeping the default title and an empty
        // message.
        assertTrue(dialog.isFinishing());
        assertEquals(app.getString(R.string.message_title), dialog.titleText.getText().toString());
        assertEquals("", dialog.messageText.getText().toString());
    }

    @Test
    public void mainActivityAndServiceDestroyRestartTheServiceThroughTheReceiver() {
        AppTestSupport.signIn(app);
        // Destroying a created MainActivity must request a service start and leave APP_IS_RUNNING
        // false.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertFalse(AppPrefs.getBoolean(app, "GOLEYAS", "APP_IS_RUNNING"));
        Robolectric.buildService(YourService.class).create().destroy();
        // Together with the service's own destroy, that makes two started services.
        AppTestSupport.waitFor(() -> shadowOf(app).getAllStartedServices().size() == 2);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        for (Intent broadcast : sent) {
            assertEquals("restartservice", broadcast.getAction());
            // From Android 8 a manifest receiver gets only broadcasts addressed to its app.
            assertEquals(app.getPackageName(), broadcast.getPackage());
            // Each broadcast is paired with one queued start of YourService.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(YourService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void pollerAsksOnlyWhileTheAppIsNotRunningStoresNewMessagesOnceAndNotifies() {
        AppTestSupport.startServer();
        AppTestSupport.signIn(app);
        ServiceController<YourService> controller = Robolectric.buildService(YourService.class).create().startCommand(0, 1);
        YourService service = controller.get();
        // The timer is cancelled so pollTask runs only when the test calls it.
        service.timer.cancel();
        assertTrue(service.pollTask instanceof MessagePollTask);
        int before = AppTestSupport.count(LOAD_MESSAGES);

        AppPrefs.putBoolean(app, "GOLEYAS", "APP_IS_RUNNING", true);
        // While APP_IS_RUNNING is true this run must send nothing, as the count below shows.
        service.pollTask.run();

        // Not running, and MainActivity.instance is null as after a restart in a new process.
        AppPrefs.putBoolean(app, "GOLEYAS", "APP_IS_RUNNING", false);
        service.pollTask.run();
        assertTrue(AppTestSupport.waitFor(() -> rows("IsRead = 0") == 3));
        // One request in all: the run while the app was running sent nothing.
        assertEquals(before + 1, AppTestSupport.count(LOAD_MESSAGES));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 carries the title of the last stored message.
        Notification note = shadowOf(nm).getNotification(1);
        assertEquals("به‌روزرسانی", note.extras.getString(Notification.EXTRA_TITLE));
        ShadowPendingIntent tap = shadowOf(note.contentIntent);
        // Its tap intent is immutable, and the last intent it opens is MainActivity.
        assertTrue(tap.isImmutable());
        Intent[] opens = tap.getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());

        nm.cancelAll();
        service.pollTask.run();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.count(LOAD_MESSAGES) == before + 2));
        // The reply's messages are all stored already, so none is notified again.
        CountDownLatch answered = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks in order, so this marker runs only after tasks queued before
        // it.
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        assertTrue(AppTestSupport.waitFor(() -> answered.getCount() == 0));
        AppTestSupport.waitFor(() -> true);
        assertNull(shadowOf(nm).getNotification(1));
        // Still three rows in all: the second reply added none.
        assertEquals(3, rows("1"));

        // A second start command stops the timer of the first.
        controller.startCommand(0, 2);
        Timer first = service.timer;
        controller.startCommand(0, 3);
        service.timer.cancel();
        // Timer.schedule throws IllegalStateException once a timer is cancelled, so this shows the
        // later start command cancelled the earlier timer.
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }
}
