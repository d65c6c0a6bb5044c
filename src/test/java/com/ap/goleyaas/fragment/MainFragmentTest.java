/*
 * Robolectric tests that launch the main activity through AppTestSupport and check its home screen
 * against the test server's answers. They cover the sections and banners, the free and paid
 * radios, stored admin messages, the licence and theme settings, the error toasts and the
 * permission flow. Each test reads state straight from the static instances the launch sets.
 * Helpers wait for a reload by comparing the LoadMain request count and the adapter object before
 * and after a click. They also drain started intents to read message popups and the settings
 * screen.
 */
package com.ap.goleyaas.fragment;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.adminmessage.MessageDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import app.config.ServerUrl;
import app.image.ImageLoader;
import app.messages.db.MessageDao;
import app.model.MediaItem;
import app.model.Section;
import app.screens.AdminMessageFragment;
import app.screens.MediaItemFragment;
import common.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * Robolectric's application, used for preferences, granted permissions, colours and strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // These static fields outlive a test, so they are cleared; MainFragment.instance and the
        // rest then point only at objects from this test's launch.
        MainActivity.instance = null;
        MainFragment.instance = null;
        MediaItemFragment.activeInstance = null;
        AdminMessageFragment.instance = null;
        // An empty memory cache makes the image waits below match a bitmap loaded during this
        // test, not one left from an earlier test.
        ImageLoader.memoryCache.bitmaps.clear();
    }

    @Test
    public void homeShowsTheSectionsAndBannersOfTheServerAndABannerTapOpensItsItem() {
        MainActivity activity = AppTestSupport.launchMain();
        MainFragment home = MainFragment.instance;

        View row = home.typeMediaRecyclerView.getChildAt(0);
        assertEquals("تازه‌ترین‌ها", ((TextView) row.findViewById(R.id.itemTitle)).getText().toString());
        assertEquals(6, home.typeMediaRecyclerView.getAdapter().getItemCount());
        assertEquals(4, home.videoCategories.size());
        RecyclerView cards = row.findViewById(R.id.recycler_view_list);
        assertTrue(cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            // Only the cards laid out are children, and a child's index may differ from its
            // adapter position, so the item is looked up by position.
            MediaItem item = home.mediaTypes.get(0).mediaItems.get(cards.getChildAdapterPosition(card));
            assertEquals(item.title, ((TextView) card.findViewById(R.id.mediaName_textView)).getText().toString());
            assertEquals(item.length, ((TextView) card.findViewById(R.id.mediaTimetextView)).getText().toString());
            assertEquals(item.noneFree ? View.GONE : View.VISIBLE, card.findViewById(R.id.free_imageView).getVisibility());
            ImageView image = card.findViewById(R.id.media_imageView);
            String address = ServerUrl.imageAddress + item.imageUrl;
            // The placeholder is a bitmap too: wait for the cached picture itself.
            assertTrue(AppTestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap() == ImageLoader.memoryCache.get(address)));
            // The disk cache names each file by the decimal hashCode of the full image address,
            // which may be negative.
            assertTrue(new File(ImageLoader.diskCache.dir, String.valueOf(address.hashCode())).exists());
        }

        assertEquals(3, home.slider.adapter.getCount());
        assertEquals("ویژه‌برنامه محرم", home.slider.adapter.slides.get(0).description);
        ViewGroup page = (ViewGroup) home.slider.pager.getChildAt(0);
        assertTrue(AppTestSupport.waitFor(() -> ((ImageView) page.getChildAt(0)).getDrawable() instanceof BitmapDrawable));
        assertTrue(ImageLoader.memoryCache.bitmaps.containsKey(ServerUrl.imageAddress + "/Files/Image/banner1.png"));
        // The slides move on by themselves every five seconds (each move takes one).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        // 6500 ms covers the first 5000 ms wait plus one 1000 ms move, but not a second wait, so
        // the pager stands on index 1.
        assertEquals(1, home.slider.pager.getCurrentItem());

        // A tap on the banner shown opens its media item.
        int position = home.slider.pager.getCurrentItem();
        for (int i = 0; i < home.slider.pager.getChildCount(); i++) {
            // Pages sit side by side, so the page shown is the child whose left edge is position
            // times the pager width; at a width of 480 px, position 1 is the child at left 480.
            if (home.slider.pager.getChildAt(i).getLeft() == position * home.slider.pager.getWidth()) {
                home.slider.pager.getChildAt(i).performClick();
            }
        }
        assertTrue(AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("media_item") != null));
        // The slide's link is the key into home.mediaItems. position % 3 keeps the index within
        // the three slides.
        assertEquals(home.mediaItems.get(home.slider.adapter.slides.get(position % 3).link).id, MediaItemFragment.currentMedia.id);
    }

    @Test
    public void theRadiosReloadTheHomeWithAllFreeOrPaidItems() {
        MainActivity activity = AppTestSupport.launchMain();
        // Before any radio is clicked, the sections hold both kinds of item.
        assertEquals("[F, P]", kinds());
        click(activity, R.id.freeMedia);
        assertEquals("[F]", kinds());
        click(activity, R.id.paidMedia);
        assertEquals("[P]", kinds());
        // The home, resumed, asks again for the kind of the checked radio.
        int before = AppTestSupport.count("POST /api/MediaApi/LoadMain");
        MainFragment home = MainFragment.instance;
        // Capping the lifecycle at STARTED and then lifting it to RESUMED pauses and resumes the
        // fragment, which starts a new load.
        home.getParentFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.STARTED).commitNow();
        home.getParentFragmentManager().beginTransaction().setMaxLifecycle(home, Lifecycle.State.RESUMED).commitNow();
        // The reload refills the list, so clearing it lets the wait tell the new answer from the
        // old data.
        home.mediaTypes.clear();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.count("POST /api/MediaApi/LoadMain") > before && !home.mediaTypes.isEmpty()));
        assertEquals("[P]", kinds());
        click(activity, R.id.allMedia);
        assertEquals("[F, P]", kinds());
    }

    @Test
    public void adminMessagesAreStoredOnceEachWithTheirPopupAndBadge() {
        // The server sends only the messages after the id the app sends.
        AppPrefs.putString(app, "GOLEYAS", "LAST_ID_MESSAGE", "1");
        MainActivity activity = AppTestSupport.launchMain();
        assertEquals(2, storedMessages());
        assertEquals(View.VISIBLE, activity.badgeImage.getVisibility());
        assertEquals("[برنامه ویژه محرم, به‌روزرسانی]", popups(activity));

        // The next load sends "0" and gets all three: only the first is new.
        activity.badgeImage.setVisibility(View.GONE);
        click(activity, R.id.allMedia);
        assertEquals(3, storedMessages());
        assertEquals("[خوش آمدید]", popups(activity));
        assertEquals(View.VISIBLE, activity.badgeImage.getVisibility());
    }

    @Test
    public void theLicenceStatusFollowsTheDateTheServerSends() throws Exception {
        AppTestSupport.launchMain();
        // With no licence model applied yet, the stored status is the not-bought text and the end
        // date is empty.
        assertEquals("خریداری نشده|", licence(null));
        assertEquals("به اتمام رسیده است|", licence("0"));
        // A fresh activity reads the stored status in onCreate, which shows the no-subscription
        // text.
        assertEquals("بدون اشتراک", Robolectric.buildActivity(MainActivity.class).create().get().subscriptionText.getText().toString());

        // A real date sets hasLicense true, and both the paid status and the date are stored.
        assertEquals("پرداخت شده|1403/12/29", licence("1403/12/29"));
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("1403/12/29", next.daysText.getText().toString());
        assertEquals("تاریخ پایان اشتراک: ", next.subscriptionText.getText().toString());
        assertEquals(View.GONE, next.subscriptionTitleText.getVisibility());
    }

    @Test
    public void theServerThemeFlagColoursTheScreenDarkOrLight() throws Exception {
        MainActivity activity = AppTestSupport.launchMain();
        MainFragment home = MainFragment.instance;
        // applyServerSettings stores the flag and recolours the views of the activity and the
        // home.
        MainFragment.applyServerSettings(home, new JSONObject().put("isDarkTheme", true));
        assertTrue(AppPrefs.getBoolean(app, "GOLEYAS", "IS_DARK_THEME_SERVER"));
        assertEquals(app.getColor(R.color.dark_red), ((ColorDrawable) activity.navView.getBackground()).getColor());
        assertEquals(app.getColor(R.color.white), activity.phoneNumberText.getCurrentTextColor());
        // The section title colour only changes once the rows are bound again, which the helper
        // forces.
        assertEquals(app.getColor(R.color.un_selected_indicator_color), firstSectionTitleColour(home));

        MainFragment.applyServerSettings(home, new JSONObject().put("isDarkTheme", false));
        assertEquals(app.getColor(R.color.white), ((ColorDrawable) activity.navView.getBackground()).getColor());
        assertEquals(app.getColor(R.color.background_app_main), ((ColorDrawable) activity.mainThemeLayout.getBackground()).getColor());
        assertEquals(app.getColor(R.color.text_h1_color), activity.phoneNumberText.getCurrentTextColor());
        assertEquals(app.getColor(R.color.text_h3_color), firstSectionTitleColour(home));
    }

    @Test
    public void anErrorAnswerAndNoAnswerShowTheirMessages() {
        MainActivity activity = AppTestSupport.launchMain();
        int before = AppTestSupport.count("POST /api/MediaApi/LoadMain");
        // The server answers "1" to a media type it does not know.
        AppPrefs.loadMainData(activity, null, "0", "5", true);
        assertTrue(AppTestSupport.waitFor(() -> "خطا در ارسال اطلاعات".equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one more request shows the error answer is not retried.
        assertEquals(before + 1, AppTestSupport.count("POST /api/MediaApi/LoadMain"));

        AppTestSupport.serverDown();
        activity.findViewById(R.id.freeMedia).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "خطا در اتصال برنامه به سرور".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void missingPermissionsAreAskedForAgainAndThenLeftToTheSettings() {
        // Storage is granted first, so the launch asks only for phone state and SMS, with code 10.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity activity = AppTestSupport.launchMain();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, asked.requestCode);
        assertEquals(Arrays.asList(READ_PHONE_STATE, READ_SMS), Arrays.asList(asked.requestedPermissions));
        // Draining the message popups here leaves only intents started from now on for started().
        popups(activity);

        // A storage denial asks again; while Android still explains the permission, nothing more.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        String[] all = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, READ_SMS};
        // Grant results use -1 for denied and 0 for granted, as in PackageManager, so only write
        // storage is granted here.
        activity.onRequestPermissionsResult(10, all, new int[]{-1, 0, -1, -1});
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertTrue(again != asked && Arrays.asList(again.requestedPermissions).contains(READ_EXTERNAL_STORAGE));
        // While the rationale is still shown, no settings screen opens.
        assertNull(started(activity));

        // The user has chosen not to be asked: the app's settings open with the message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, false);
        activity.onRequestPermissionsResult(10, all, new int[]{-1, 0, -1, -1});
        Intent settings = started(activity);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(app.getString(R.string.screen_permissions), ShadowToast.getTextOfLatestToast());

        // Everything granted: no more questions.
        shadowOf(app).grantPermissions(all);
        PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(10, all, new int[]{0, 0, 0, 0});
        // The same request object means no new request was made once everything was granted.
        assertSame(last, shadowOf(activity).getLastRequestedPermission());
        assertNull(started(activity));
    }

    /** Clicks a radio and waits for the reloaded home. */
    private static void click(MainActivity activity, int radio) {
        // The wait needs both a higher request count and a new adapter object, so it can pass
        // neither on the old list nor before the request is sent.
        int before = AppTestSupport.count("POST /api/MediaApi/LoadMain");
        RecyclerView.Adapter<?> adapter = MainFragment.instance.typeMediaRecyclerView.getAdapter();
        activity.findViewById(radio).performClick();
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.count("POST /api/MediaApi/LoadMain") > before
                && MainFragment.instance.typeMediaRecyclerView.getAdapter() != adapter));
    }

    /** F and P for the free and paid items of all sections. */
    private static String kinds() {
        // A TreeSet drops duplicates and sorts, so any mix of both kinds prints as "[F, P]".
        java.util.TreeSet<String> kinds = new java.util.TreeSet<>();
        for (Section section : MainFragment.instance.mediaTypes) {
            section.mediaItems.forEach(item -> kinds.add(item.noneFree ? "P" : "F"));
        }
        return kinds.toString();
    }

    private int storedMessages() {
        // queryNumEntries counts the rows of the message table on the app's own database.
        return (int) android.database.DatabaseUtils.queryNumEntries(
                new MessageDao.MessageDbHelper(app).getReadableDatabase(), "messageTable");
    }

    /** Titles of the message popups started since the last call. */
    private static String popups(MainActivity activity) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Reads started intents until none is left, and each one must be a MessageDialog.
        for (Intent i; (i = started(activity)) != null; ) {
            assertEquals(MessageDialog.class.getName(), i.getComponent().getClassName());
            titles.add(i.getStringExtra("Title"));
        }
        // Sorting makes the result independent of the order in which the popups were started.
        java.util.Collections.sort(titles);
        return titles.toString();
    }

    /** The next activity started, leaving out the system's permission questions. */
    private static Intent started(MainActivity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Robolectric records permission requests as started activities, so they are skipped here.
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
            i = shadowOf(activity).getNextStartedActivity();
        }
        return i;
    }

    /** Applies a licence model with this date (null: none) and gives the stored status|end date. */
    private String licence(String date) throws Exception {
        if (date != null) {
            // hasLicense is false only for the date "0". The model goes into the settings as a
            // JSON string, not a nested object.
            String model = new JSONObject().put("hasLicense", !date.equals("0")).put("date", date).toString();
            MainFragment.applyServerSettings(MainFragment.instance, new JSONObject().put("licenseModel", model));
        }
        return AppPrefs.getString(app, "GOLEYAS", "HAS_LICENSE") + "|" + AppPrefs.getString(app, "GOLEYAS", "LICENSE_END_DATE");
    }

    private static int firstSectionTitleColour(MainFragment home) {
        home.typeMediaRecyclerView.getAdapter().notifyDataSetChanged();
        // Idling the main looper lets the notified adapter rebind its rows before the title colour
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) home.typeMediaRecyclerView.getChildAt(0).findViewById(R.id.itemTitle)).getCurrentTextColor();
    }
}
