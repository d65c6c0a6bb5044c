/*
 * Shows the app's home screen: a banner slider above a vertical list of media sections, both
 * filled from the server's main-data response. onViewCreated sets up the slider and reads the
 * "loading" argument. onResume then, when that flag is true, asks AppPrefs to load main data with
 * the last message id and the free/paid filter. onJsonResult receives the server replies on the UI
 * thread. For the main-data reply it runs, in order, the settings, admin-message, banner,
 * media-type and video-category parsers, which fill this fragment's public lists and map. For the
 * license-check reply it either shows a toast or opens the media item stored in
 * MediaItemFragment.tappedMedia by a banner tap.
 */
package com.ap.goleyaas.fragment;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.R;
import com.ap.goleyaas.Plugins.Slider.SliderLayout;
import com.ap.goleyaas.Plugins.loading.AVLoadingIndicatorView;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.adminmessage.MessageDialog;

import app.cache.AppState;
import app.config.ServerUrl;
import app.image.slider.ItemProvider;
import app.image.slider.animation.SlideAnimation;
import app.image.slider.pager.SlidePager;
import app.image.slider.views.DefaultSlideView;
import app.image.slider.views.SlideView;
import app.messages.db.MessageDao;
import app.model.Episode;
import app.model.ItemInfo;
import app.model.Label;
import app.model.MediaItem;
import app.model.Section;
import app.net.callback.JsonCallback;
import app.screens.AdminMessageFragment;
import app.base.core.list.AbstractListFragment;
import app.screens.MediaItemFragment;
import app.ui.adapter.SectionAdapter;

import common.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends AbstractListFragment
        implements JsonCallback, SlideView.OnSlideClickListener, SlidePager.OnPageChangeListener {
    /**
     * Static handle that other code uses to reach the fragment; it points here between onResume or
     * onViewCreated and the next onPause, and is null otherwise.
     */
    public static MainFragment instance;
    public SliderLayout slider;
    public RecyclerView typeMediaRecyclerView;
    /**
     * Holds the inner result string of the first successful main-data reply only; reloadSavedData
     * re-parses it.
     */
    public String savedResponse;
    /**
     * Sections shown in the RecyclerView; parseMediaTypes replaces this list with a new one on
     * each reply that has a "mediaTypes" key.
     */
    public ArrayList<Section> mediaTypes = new ArrayList<>();
    public ArrayList<ItemInfo> videoCategories = new ArrayList<>();
    /**
     * Maps a banner's "bannerUrl" link to the media item built from that banner, so onSliderClick
     * can find the item from the tapped slide's link; a repeated link keeps only the last banner's
     * item.
     */
    public HashMap<String, MediaItem> mediaItems = new HashMap<>();
    /**
     * Copied from the "loading" argument in onViewCreated; onResume asks for main data only when
     * it is true.
     */
    public boolean isLoading = false;
    /**
     * Stays true until the first successful main-data reply, so later replies never overwrite
     * savedResponse.
     */
    public boolean isFirstLoad = true;

    // ═══════════════════════════════════════════
    // Lifecycle
    // ═══════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // instance is cleared here and set again in onResume and onViewCreated; other code
        // reaches this fragment through it.
        instance = null;
    }

    @Override
    public void onResume() {
        // Any failure here, such as a null MainActivity.instance, is printed and the data request
        // is skipped; the fragment still resumes.
        try {
            instance = this;
            super.onResume();
            // onViewCreated runs before onResume and has already set isLoading from the arguments,
            // so a fragment created without "loading" true never requests data here.
            if (!isLoading) return;

            // آخرین ID پیام را از تنظیمات بخوان؛ اگر نبود صفر ذخیره کن
            Context context = getContext();
            MessageDao.MessageDbHelper db = new MessageDao.MessageDbHelper(context);
            // A stored id is passed on unchanged; only a missing one goes through the block below.
            String lastMessageId = AppPrefs.getString(MainActivity.instance, "GOLEYAS", "LAST_ID_MESSAGE");
            if (lastMessageId == null) {
                try {
                    // The cursor is opened and closed without reading a row, so lastMessageId
                    // becomes "0" whether the query succeeds or throws, and "0" is then saved so
                    // later resumes find a value.
                    SQLiteDatabase database = db.getWritableDatabase();
                    Cursor cursor = database.query("messageTable",
                            new String[]{"_id", "m_id"},
                            null, null, null, null, null);
                    cursor.moveToLast();
                    cursor.close();
                    db.close();
                    lastMessageId = "0";
                } catch (Exception e) {
                    e.printStackTrace();
                    lastMessageId = "0";
                }
                AppPrefs.putString(MainActivity.instance, "GOLEYAS", "LAST_ID_MESSAGE", lastMessageId);
            }

            // فیلتر بر اساس نوع محتوا انتخاب شده
            String mediaType = "-1";
            // Filter value sent to the server: "All" checked gives "-1", "Free" gives "2", "Paid"
            // gives "1"; if no radio is checked it stays "-1".
            if (!MainActivity.instance.allMediaRadio.isChecked()) {
                if (MainActivity.instance.freeMediaRadio.isChecked()) {
                    mediaType = "2";
                } else if (MainActivity.instance.paidMediaRadio.isChecked()) {
                    mediaType = "1";
                }
            }
            AppPrefs.loadMainData(MainActivity.instance, null, lastMessageId, mediaType, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        instance = this;
        // Locks the host activity to portrait each time this view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        typeMediaRecyclerView = view.findViewById(R.id.typeMedia_recycleView);

        // ── ساخت اسلایدر با تنظیم اندازه ──────────────────────────────
        try {
            // All slider setup sits in one try block, so a failure at any step is printed and the
            // rest of the setup, including sizing, is skipped.
            slider = view.findViewById(R.id.slider);
            slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            slider.setPresetIndicator(SliderLayout.IndicatorPosition.Center_Bottom);
            slider.setCustomAnimation(new SlideAnimation());
            // Each slide is shown for 5000 ms, that is 5 seconds, before auto-cycling to the next.
            slider.setDuration(5000L);
            SlidePager pager = slider.pager;
            // The check keeps the fragment from being registered twice when its view is created
            // again on the same slider.
            if (!pager.pageChangeListeners.contains(this)) {
                pager.pageChangeListeners.add(this);
            }
            slider.startAutoCycle();

            ViewGroup.LayoutParams params = slider.getLayoutParams();
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            params.width  = display.getWidth();
            // Height follows a fixed 1.6875:1 ratio to the full screen width; for example a 1080
            // px wide display gives 1080 / 1.6875 = 640 px.
            params.height = (int)(display.getWidth() / 1.6875);
            slider.setLayoutParams(params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resets the shared back-navigation state; the license-check 200 branch sets it to 0 when
        // it opens a media item.
        AppState.backAction = -1;

        // آیا لودینگ فعال است؟
        Bundle args = getArguments();
        if (args != null) {
            // A missing key reads as false, and with no arguments at all isLoading keeps its
            // previous value.
            isLoading = args.getBoolean("loading", false);
        }
    }

    // ═══════════════════════════════════════════
    // Parse Response
    // ═══════════════════════════════════════════

    @Override
    public void onJsonResult(String url, final JSONObject json, final String[] extras) {
        try {
            // Toasts, slider changes and adapter changes need the main thread, so all handling
            // runs in a Runnable posted through the activity; a null MainActivity.instance throws
            // here and is caught by the outer catch.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (url == null) return;

                        // بررسی پاسخ سرور
                        if (json == null || json.length() == 0) {
                            Toast.makeText(getContext(),
                                    "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A reply without a "result" key throws, and the catch below prints it
                        // with nothing shown.
                        String result = json.getString("result");

                        // ── بارگذاری داده‌های اصلی از سرور ──────────────────
                        if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MAIN))) {
                            // A result of exactly "1" is the only value treated as a failed
                            // main-data load; any other value must itself be JSON text.
                            if (result.equals("1")) {
                                Toast.makeText(getContext(), "خطا در ارسال اطلاعات", Toast.LENGTH_SHORT).show();
                            } else {
                                // ذخیره اولین پاسخ موفق
                                if (isFirstLoad) savedResponse = result;
                                isFirstLoad = false;

                                // The "result" field is a JSON document held as a string, so it is
                                // parsed a second time into its own object.
                                JSONObject serverData = new JSONObject(result);

                                // تنظیمات سرور: دارک تم / تاریخ انقضاء حق اشتراک / نسخه اپ
                                applyServerSettings(MainFragment.this, serverData);

                                // پیام‌های مدیریت — ذخیره در دیتابیس
                                saveAdminMessages(MainFragment.this, serverData);

                                // بنرهای اسلایدر — ذخیره در اسلایدر و حافظه لوکال
                                loadBanners(MainFragment.this, serverData);

                                // انواع محتوا — list از section ها
                                parseMediaTypes(serverData);

                                // دسته‌بندی‌ویدیو
                                parseVideoCategories(serverData);
                            }
                        }

                        // ── بررسی مجوز دسترسی به محتوا ────────────────
                        if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY))) {
                            if (result.equals("500")) {
                                Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                            } else if (result.equals("506")) {
                                Toast.makeText(getContext(),
                                        "جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید",
                                        Toast.LENGTH_SHORT).show();
                            } else if (result.equals("505")) {
                                Toast.makeText(getContext(), "حق اشتراک شما به اتمام رسیده است", Toast.LENGTH_SHORT).show();
                            } else if (result.equals("504")) {
                                Toast.makeText(getContext(),
                                        "دریافت این فایل نیازمند حق اشتراک است", Toast.LENGTH_SHORT).show();
                            } else if (result.equals("200")) {
                                // کاربر مجوز دارد — MediaItemFragment را نمایش بده
                                MainActivity activity = MainActivity.instance;
                                if (activity != null) {
                                    // tappedMedia was set by the banner tap that started the
                                    // license check; it becomes the item MediaItemFragment shows.
                                    MediaItemFragment.currentMedia = MediaItemFragment.tappedMedia;
                                    AppState.backAction = 0;
                                    activity.fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                                    // The fragment tagged "media_item" is reused only when its isAdded()
                                    // is true; otherwise a new MediaItemFragment is added under
                                    // that tag.
                                    if (activity.getSupportFragmentManager().findFragmentByTag("media_item") != null) {
                                        if (!activity.getSupportFragmentManager().findFragmentByTag("media_item").isAdded()) {
                                            activity.fragmentTransaction.add(R.id.your_placeholder, MediaItemFragment.class, null, "media_item");
                                        } else {
                                            activity.fragmentTransaction.show(activity.getSupportFragmentManager().findFragmentByTag("media_item"));
                                        }
                                    } else {
                                        activity.fragmentTransaction.add(R.id.your_placeholder, MediaItemFragment.class, null, "media_item");
                                    }
                                    // Adding to the back stack lets Back undo this transaction,
                                    // and the status bar and hidden toolbar are switched for the
                                    // full-screen media view.
                                    activity.fragmentTransaction.addToBackStack(null);
                                    activity.fragmentTransaction.setReorderingAllowed(true);
                                    activity.fragmentTransaction.commit();
                                    // The bottom-navigation highlight is cleared because the media
                                    // item screen belongs to no tab.
                                    activity.resetNavHighlights();
                                    activity.setStatusBarColor(R.color.status_bar_back);
                                    activity.toolbar.setVisibility(View.GONE);
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // تنظیمات سرور — دارک تم، تاریخ انقضاء، ورژن
    // ═══════════════════════════════════════════

    public static void applyServerSettings(MainFragment fragment, JSONObject jsonObject) {
        try {
            String version;
            // بررسی ورژن — اگر ورژن سرور فرق داشت، فقط ذخیره کن
            if (jsonObject.has("version")) {
                version = jsonObject.getString("version");
                String currentVersion = AppPrefs.getString(
                        fragment.getContext(), "GOLEYAS", "APP_VERSION_CURRENT");
                // The version is written only when a value is already stored and differs from the
                // server's; with nothing stored yet, for example on a first install, nothing is
                // written.
                if (currentVersion != null && !currentVersion.equals(version)) {
                    AppPrefs.putString(fragment.getContext(), "GOLEYAS", "APP_VERSION_CURRENT", version);
                }
            }

            // تنظیم دارک تم
            if (jsonObject.has("isDarkTheme")) {
                boolean isDark = jsonObject.getBoolean("isDarkTheme");
                // The server flag is saved first so that applyThemeColors, which runs right after
                // when the activity exists, can read the new value.
                AppPrefs.putBoolean(fragment.getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER", isDark);
                if (MainActivity.instance != null) {
                    MainActivity.instance.applyThemeColors();
                }
            }

            // بررسی تاریخ انقضاء حق اشتراک
            if (jsonObject.has("licenseModel")) {
                // licenseModel is fetched as text, so a JSON null arrives as the string "null" and
                // is skipped; otherwise the text is parsed into its own object.
                String licenseStr = jsonObject.getString("licenseModel");
                if (licenseStr != null && !licenseStr.equals("null")) {
                    JSONObject licenseObj = new JSONObject(licenseStr);
                    // hasLicense is read but not used below; a missing key still throws and ends
                    // the whole method through the outer catch.
                    boolean hasLicense = licenseObj.getBoolean("hasLicense");
                    String date = licenseObj.getString("date");

                    // The date decides the stored state: "-1" saves the not-purchased text with an
                    // empty end date, "0" saves the expired text with an empty end date, and any
                    // other value, such as a real end date, saves the paid text and keeps that
                    // date as LICENSE_END_DATE.
                    if (date.equals("-1")) {
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "HAS_LICENSE", "خریداری نشده");
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "LICENSE_END_DATE", "");
                    } else if (date.equals("0")) {
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "HAS_LICENSE", "به اتمام رسیده است");
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "LICENSE_END_DATE", "");
                    } else {
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "HAS_LICENSE", "پرداخت شده");
                        AppPrefs.putString(fragment.getContext(), "GOLEYAS", "LICENSE_END_DATE", date);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // پیام‌های مدیریت از سرور — ذخیره در دیتابیس
    // ═══════════════════════════════════════════

    public static void saveAdminMessages(MainFragment fragment, JSONObject jsonObject) {
        try {
            Context context = fragment.getContext();
            SQLiteOpenHelper dbHelper = new MessageDao.MessageDbHelper(context);

            if (jsonObject.has("adminMessages")) {
                JSONArray messages = jsonObject.getJSONArray("adminMessages");
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject item = messages.getJSONObject(i);
                    // Any missing field, or a typeMessage that is not an int, throws and ends the
                    // loop through the outer catch, so later messages in the array are not stored.
                    String id           = item.getString("id");
                    String titleMsg = item.getString("titleMessage");
                    String body     = item.getString("textMessage");
                    int    type    = item.getInt("typeMessage");

                    // پیام تکراری دوباره ذخیره نمی‌شود
                    boolean exists = false;
                    try {
                        SQLiteDatabase db    = dbHelper.getWritableDatabase();
                        // Duplicates are found by matching title and body, not by the server id,
                        // so the same text under a new id still counts as already stored.
                        Cursor   cursor      = db.rawQuery("SELECT * FROM messageTable WHERE Title = ?  AND Message = ? ", new String[]{titleMsg, body});
                        // If this query throws, exists stays false and the message is inserted.
                        exists       = cursor != null && cursor.getCount() > 0;
                        cursor.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // rowId stays 0 when the message already exists, and SQLiteDatabase.insert
                    // returns -1 when the insert fails, so only a newly inserted row passes the
                    // rowId > 0 check below.
                    long rowId = 0;
                    try {
                        if (!exists) {
                            SQLiteDatabase db = dbHelper.getWritableDatabase();
                            ContentValues cv = new ContentValues();
                            cv.put("Title", titleMsg);
                            cv.put("m_id", id);
                            cv.put("Message", body);
                            cv.put("IsRead", 0);
                            // New rows start with IsRead set to 0, unread.
                            rowId = db.insert("messageTable", null, cv);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // نمایش دیالوگ پیام مدیریت
                    if (messages.length() > 0 && rowId > 0) {
                        // If the admin-message screen is open its list is reloaded instead;
                        // otherwise the badge is shown and a MessageDialog is started, one for
                        // each newly inserted message.
                        if (AdminMessageFragment.instance != null) {
                            AdminMessageFragment.instance.loadMessages();
                        } else {
                            MainActivity.instance.badgeImage.setVisibility(View.VISIBLE);
                            Intent intent = new Intent(fragment.getContext(), MessageDialog.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("CancelBtnTxt", "بستن");
                            bundle.putString("Title", titleMsg);
                            bundle.putString("Message", body);
                            bundle.putBoolean("VisibleCloseBtn", true);
                            bundle.putBoolean("VisibleSecondBtn", false);
                            intent.putExtras(bundle);
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity be called from a context
                            // that is not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fragment.getContext().startActivity(intent);
                        }
                    }
                }
            }

            // آخرین ID پیام را صفر ذخیره کن
            MainActivity activity = MainActivity.instance;
            try {
                // The cursor is opened and closed without reading a row, and the stored last id is
                // set to "0" whether or not this query succeeds.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = db.query("messageTable",
                        new String[]{"_id", "m_id"},
                        null, null, null, null, null);
                cursor.moveToLast();
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppPrefs.putString(activity, "GOLEYAS", "LAST_ID_MESSAGE", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // بنرهای اسلایدر — از سرور به لوکال
    // ═══════════════════════════════════════════

    public static void loadBanners(MainFragment fragment, JSONObject jsonObject) {
        try {
            // With no "bannerUrl" key the current slides are kept; with the key present all slides
            // are removed first, so an empty array leaves the slider empty.
            if (!jsonObject.has("bannerUrl")) return;

            JSONArray banners = jsonObject.getJSONArray("bannerUrl");
            fragment.slider.removeAllSlides();

            for (int i = 0; i < banners.length(); i++) {
                JSONObject banner = banners.getJSONObject(i);
                boolean isDefault  = banner.getBoolean("isDefault");
                // Backslashes become forward slashes so the path can be appended to the server
                // address as a URL; for example "img\\a.jpg" becomes "img/a.jpg".
                String  imagePath = banner.getString("imageUrl").replace("\\", "/");
                String  bannerLink = banner.getString("bannerUrl");

                // بنرهای بدون mediaModel نمایش داده نمی‌شوند
                if (!banner.has("mediaModel")) continue;

                // The inner try limits a bad banner to itself: it is printed and the loop goes on
                // with the next banner.
                try {
                    // تفسیر مدل محتوای مرتبط
                    if (!banner.getString("mediaModel").equals("null")) {
                        JSONObject mediaObj = banner.getJSONObject("mediaModel");
                        if (mediaObj != null) {
                            ArrayList<Label> tags = new ArrayList<>();
                            long   mId        = mediaObj.getLong("id");
                            String mTitle      = mediaObj.getString("title");
                            boolean isVoice = mediaObj.getBoolean("isVoice");
                            boolean noneFree = mediaObj.getBoolean("noneFree");
                            String cat         = mediaObj.getString("categoryTitle");
                            String thumb  = mediaObj.getString("imageUrl").replace("\\", "/");
                            String desc  = mediaObj.getString("comments");
                            long   viewers        = mediaObj.getLong("viewerCount");
                            String date      = mediaObj.getString("date");
                            String filePath   = mediaObj.getString("pathFile");
                            String partLabel = mediaObj.getString("partModel");
                            // The text "null" is stored as an empty part label, and that label is
                            // copied into every episode below.
                            if (partLabel.equals("null")) partLabel = "";

                            // تگ‌ها
                            JSONArray tagsArr = mediaObj.getJSONArray("tags");
                            for (int j = 0; j < tagsArr.length(); j++) {
                                Label tag = new Label();
                                JSONObject tagObj = tagsArr.getJSONObject(j);
                                tag.id = tagObj.getLong("id");
                                tag.name = tagObj.getString("name");
                                tags.add(tag);
                            }

                            // سری / فصل‌های ویدیو
                            ArrayList<Episode> episodeList = new ArrayList<>();
                            // Episodes come from the banner's own "partListModel", not from
                            // mediaModel. Each one carries this item's partModel as its label and
                            // its partNumber.
                            if (banner.has("partListModel") && !banner.getString("partListModel").equals("null")) {
                                JSONArray partsArr = banner.getJSONArray("partListModel");
                                for (int k = 0; k < partsArr.length(); k++) {
                                    Episode episode = new Episode();
                                    JSONObject partObj = partsArr.getJSONObject(k);
                                    long partId    = partObj.getLong("partMediaID");
                                    long partNo   = partObj.getLong("partNumber");
                                    episode.episodeId = partId;
                                    episode.label     = partLabel;
                                    episode.partNumber  = partNo;
                                    episodeList.add(episode);
                                }
                            }

                            String len = "00:00:00";
                            // A missing lengthTime falls back to "00:00:00" before being passed to
                            // parseDuration.
                            if (!mediaObj.has("lengthTime") || (len = mediaObj.getString("lengthTime")) == null)
                                len = "00:00:00";

                            // ساختار داده MediaItem
                            MediaItem item = new MediaItem();
                            item.title           = mTitle;
                            item.comments          = desc;
                            item.categoryTitle        = cat;
                            item.noneFree           = noneFree;
                            item.parts               = episodeList;
                            item.filePath         = filePath;
                            item.date            = date;
                            item.id             = mId;
                            item.partModel            = partLabel;
                            item.tags                = tags;
                            item.isVoice             = isVoice;
                            item.length            = AppState.parseDuration(len);
                            item.imageUrl         = thumb;

                            // The item is stored under the banner link before the slide is built,
                            // so it stays in the map even if building the slide then fails.
                            fragment.mediaItems.put(bannerLink, item);
                        }
                    }
                    String  bannerTitle = banner.getString("title");
                    SlideView slideView = new DefaultSlideView(fragment.getContext());
                    slideView.description = bannerTitle;
                    // The image URL is the server address, a slash and the cleaned relative path.
                    slideView.imageUrl = ServerUrl.serverAddress + "/" + imagePath;
                    slideView.scaleType = SlideView.ScaleType.Fit;
                    slideView.link = bannerLink;
                    // Taps on this slide go to onSliderClick, which finds the item through link.
                    slideView.clickListener = fragment;
                    Bundle extra = new Bundle();
                    extra.putString("extra", bannerTitle);
                    slideView.extras = extra;
                    ItemProvider provider = fragment.slider.adapter;
                    // A slider without an adapter throws here, so this banner's slide is not added
                    // and its error is printed.
                    Objects.requireNonNull(provider);
                    slideView.provider = provider;
                    provider.slides.add(slideView);
                    // The provider is told of each slide as it is added, so the slider updates
                    // once per banner rather than once at the end.
                    provider.notifyChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // دسته‌بندی‌ویدیو — parse از پاسخ سرور
    // ═══════════════════════════════════════════

    public final void parseVideoCategories(JSONObject jsonObject) {
        // An exception part-way leaves only the categories parsed so far in videoCategories.
        try {
            // When the key is missing the earlier list is kept unchanged.
            if (jsonObject.has("videoCategory")) {
                JSONArray categories = jsonObject.getJSONArray("videoCategory");
                // Each call, including reloadSavedData, replaces the earlier set.
                videoCategories.clear();
                for (int i = 0; i < categories.length(); i++) {
                    ItemInfo cat = new ItemInfo();
                    JSONObject catObj = categories.getJSONObject(i);
                    String name = catObj.getString("name");
                    long catId = catObj.getLong("id");
                    cat.title = name;
                    cat.id = catId;
                    videoCategories.add(cat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // انواع محتوا — parse انواع محتوا از سرور
    // ═══════════════════════════════════════════

    public final void parseMediaTypes(JSONObject jsonObject) {
        try {
            // With no "mediaTypes" key both the list and the RecyclerView's current adapter are
            // kept.
            if (!jsonObject.has("mediaTypes")) return;
            mediaTypes = new ArrayList<>();
            JSONArray typesArr = jsonObject.getJSONArray("mediaTypes");
            // An empty array leaves mediaTypes as a new empty list but returns before a new
            // adapter is set, so the RecyclerView is not rebound.
            if (typesArr.length() == 0) return;

            for (int i = 0; i < typesArr.length(); i++) {
                ArrayList<MediaItem> mediaList = new ArrayList<>();
                JSONObject typeObj = typesArr.getJSONObject(i);
                String              title      = typeObj.getString("title");
                JSONArray           items     = typeObj.getJSONArray("mediaModel");

                // A section whose "mediaModel" array is empty is not added, so it never shows as
                // an empty row.
                if (items.length() != 0) {
                    for (int j = 0; j < items.length(); j++) {
                        ArrayList<Label> tags = new ArrayList<>();
                        JSONObject mediaObj = items.getJSONObject(j);
                        long   id = mediaObj.getLong("id");
                        String mTitle    = mediaObj.getString("title");
                        String fileName   = mediaObj.getString("fileName");
                        String pathVideo   = mediaObj.getString("pathVideoGif");
                        boolean isVoice = mediaObj.getBoolean("isVoice");
                        boolean noneFree = mediaObj.getBoolean("noneFree");
                        String cat         = mediaObj.getString("categoryTitle");
                        // Backslashes in the thumbnail path become forward slashes, as for banner
                        // images.
                        String thumb  = mediaObj.getString("imageUrl").replace("\\", "/");
                        String desc  = mediaObj.getString("comments");
                        long   viewers        = mediaObj.getLong("viewerCount");
                        String date      = mediaObj.getString("date");
                        String path   = mediaObj.getString("pathFile");
                        String partLabel   = mediaObj.getString("partModel");
                        if (partLabel.equals("null")) partLabel = "";

                        ArrayList<Episode> episodeList = new ArrayList<>();
                        // Here the episodes come from each media object's own "partListModel",
                        // unlike banners, which read it from the banner; each episode takes this
                        // item's part label.
                        if (mediaObj.has("partListModel") && !mediaObj.getString("partListModel").equals("null")) {
                            JSONArray partsArr = mediaObj.getJSONArray("partListModel");
                            for (int k = 0; k < partsArr.length(); k++) {
                                Episode episode = new Episode();
                                JSONObject partObj = partsArr.getJSONObject(k);
                                long partId    = partObj.getLong("partMediaID");
                                long partNo   = partObj.getLong("partNumber");
                                episode.episodeId = partId;
                                episode.label     = partLabel;
                                episode.partNumber  = partNo;
                                episodeList.add(episode);
                            }
                        }

                        // تگ‌های هر آیتم محتوا
                        JSONArray tagsArr = mediaObj.getJSONArray("tags");
                        for (int k = 0; k < tagsArr.length(); k++) {
                            Label tag = new Label();
                            JSONObject tagObj = tagsArr.getJSONObject(k);
                            long tagId = tagObj.getLong("id");
                            String tagName = tagObj.getString("name");
                            tag.id = tagId;
                            tag.name = tagName;
                            tags.add(tag);
                        }

                        // A missing lengthTime falls back to "00:00:00" before being passed to
                        // parseDuration.
                        String len = "00:00:00";
                        if (!mediaObj.has("lengthTime") || (len = mediaObj.getString("lengthTime")) == null)
                            len = "00:00:00";

                        MediaItem item = new MediaItem();
                        item.gifPath = pathVideo;
                        item.title        = mTitle;
                        item.comments       = desc;
                        item.categoryTitle     = cat;
                        item.noneFree        = noneFree;
                        item.filePath      = path;
                        item.date         = date;
                        item.id          = id;
                        item.partModel         = partLabel;
                        item.tags             = tags;
                        item.parts                 = episodeList;
                        item.isVoice          = isVoice;
                        item.fileName           = fileName;
                        item.length         = AppState.parseDuration(len);
                        item.imageUrl      = thumb;
                        mediaList.add(item);
                    }

                    Section section = new Section();
                    section.title      = title;
                    section.mediaItems = mediaList;
                    // Sections keep the order of the server array, minus any empty ones.
                    this.mediaTypes.add(section);
                }
            }

            // A new adapter and layout manager are set on each parse, so the list is rebuilt from
            // mediaTypes rather than updated in place.
            typeMediaRecyclerView.setHasFixedSize(true);
            SectionAdapter adapter = new SectionAdapter(getContext(), this.mediaTypes, false);
            typeMediaRecyclerView.setLayoutManager(
                    new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            typeMediaRecyclerView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ═══════════════════════════════════════════
    // بارگذاری مجدد از خروجی ذخیره شده
    // ═══════════════════════════════════════════

    public void reloadSavedData() {
        // A null or empty savedResponse, meaning no successful main-data reply yet, does nothing.
        if (savedResponse != null && !savedResponse.isEmpty()) {
            try {
                JSONObject json = new JSONObject(savedResponse);
                parseMediaTypes(json);
                parseVideoCategories(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A banner tap opens its media item the way a card tap does (MediaClickListener). Banners
     * without a media model have no item and open nothing.
     */
    @Override
    public void onSliderClick(SlideView slider) {
        // The slide's link is the key loadBanners used when it filled mediaItems.
        MediaItem media = mediaItems.get(slider.link);
        if (media == null) return;
        // The license check is requested with the item's id, and the item is kept in tappedMedia;
        // the 200 branch of onJsonResult then copies it into currentMedia and opens the media
        // screen.
        AppPrefs.checkLicense(MainActivity.instance, getContext(), media.id, true);
        MediaItemFragment.tappedMedia = media;
    }

    /**
     * The fragment is registered as a page-change listener in onViewCreated, but these three
     * callbacks do nothing.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    // ═══════════════════════════════════════════
    // Inner Classes
    // ═══════════════════════════════════════════

    // ViewHolder آیتم لودینگ
    public static final class IndicatorViewHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicator;

        /**
         * itemView must contain a view with R.id.indicator; otherwise indicator is null.
         */
        public IndicatorViewHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.indicator);
        }
    }

}
