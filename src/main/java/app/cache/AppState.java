package app.cache;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.image.ImageLoader;

import java.io.File;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * State shared by every screen: the image loader, the back-navigation state, the list filter,
 * the selected category and season, and small helpers for digits, durations and permissions.
 */
public class AppState {
    /**
     * Set by getInstance() on its first call and kept for the rest of the process.
     */
    public static AppState instance;
    public static ImageLoader imageLoader;

    public static boolean isFullscreen = false;
    public static boolean isVoice = false;
    public static String sortField;
    public static String sortOrder;
    public static String sectionTitle;
    /**
     * The screen that MainActivity.onBackPressed acts on; the screens set it when they show.
     */
    public static int backAction = 0;
    /**
     * Tag or section filter of the media list: "TagItem" with a tag name, or a section title with
     * its value. Null when the list is not filtered.
     */
    public static String filterType;
    public static String filterValue;
    /**
     * -1 means none chosen; init() sets it back to -1.
     */
    public static long selectedCategoryId = -1;
    public static long selectedSeasonId = -1;

    /**
     * The two strings line up: the character at index n of each is digit n. swapDigits relies on
     * this order and on the equal length.
     */
    public static final String LATIN_DIGITS = "0123456789";
    public static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Resets the navigation and list state at start-up.
     */
    public static void init() {
        // Makes sure the shared instance exists before the fields are reset.
        getInstance();
        isFullscreen = false;
        isVoice = false;
        backAction = 0;
        filterType = null;
        filterValue = null;
        sectionTitle = null;
        selectedCategoryId = -1;
        selectedSeasonId = -1;
    }

    /**
     * Leaves fullscreen when a new media item is drawn.
     */
    public static void refresh() {
        isFullscreen = false;
    }

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        // Any exception while listing the interfaces gives false, including the case where there
        // are none to list.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The storage, phone and SMS permissions not granted yet, or null when all are granted.
     */
    public static List<String> getMissingPermissions(Context context) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS};
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Returns null rather than an empty list, so callers test for null.
        return missing.isEmpty() ? null : missing;
    }

    /**
     * Deletes the files and folders inside dir; dir itself stays.
     */
    public static void clearCache(File dir) {
        // Null when dir is not a directory or cannot be read; nothing is deleted then.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The folder is emptied first, because a directory that still has content cannot
                // be deleted.
                clearCache(file);
            }
            file.delete();
        }
    }

    /**
     * Turns a server time such as "0:3:25" or "00:03:25.000" into "۰۰:۰۳:۲۵".
     */
    public static String parseDuration(String time) {
        // Everything after the first dot is dropped. Each part is turned into Latin digits, padded
        // to two digits and turned back. A part that already has two or more digits stays as it
        // is. Example: "1:5" gives "۰۱:۰۵".
        String[] parts = time.split("\\.")[0].split(":");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = delocalizeDigits(parts[i].trim());
            if (i > 0) {
                builder.append(':');
            }
            builder.append(part.length() < 2 ? "0" + part : part);
        }
        return localizeDigits(builder.toString());
    }

    public static String localizeDigits(String text) {
        return swapDigits(text, LATIN_DIGITS, PERSIAN_DIGITS);
    }

    public static String delocalizeDigits(String text) {
        return swapDigits(text, PERSIAN_DIGITS, LATIN_DIGITS);
    }

    /**
     * Each character found in from is replaced by the character at the same index in to; other
     * characters pass through. Null gives null.
     */
    public static String swapDigits(String text, String from, String to) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int index = from.indexOf(c);
            builder.append(index >= 0 ? to.charAt(index) : c);
        }
        return builder.toString();
    }
}
