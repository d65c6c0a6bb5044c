/*
 * Preferences are SharedPreferences files named by the group, and writes go out with apply. Each
 * request builder starts from a JSON body: phoneBody with the saved number or, for registering and
 * confirming, the number passed in. It adds its endpoint's fields and hands the body to send,
 * which adds the connection settings and URL and runs a DialogRequestTask with the callback. The
 * home-data and license builders choose that callback themselves from static fragment instances at
 * call time. Every builder catches and only logs its exceptions, so a body that cannot be built
 * sends nothing and calls nobody back.
 */
package common.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ap.goleyaas.fragment.MainFragment;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

import app.cache.AppState;
import app.config.DialogRequestTask;
import app.config.ServerUrl;
import app.config.PlatformTrustManager;
import app.net.callback.JsonCallback;
import app.screens.MediaItemFragment;
import app.screens.MediaListFragment;

/**
 * Preferences stored under a group name, and one request method per server endpoint. Each request
 * method builds the JSON body with its connection settings and runs it in a DialogRequestTask.
 */
public class AppPrefs {

    public static String getString(Context context, String group, String key) {
        // Returns null when the key was never saved; phoneBody relies on that for a user not yet
        // registered.
        return context.getSharedPreferences(group, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String group, String key, String value) {
        // apply writes to disk in the background, but a following getString in this process
        // already sees the new value.
        context.getSharedPreferences(group, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String group, String key) {
        // A missing key reads as false.
        return context.getSharedPreferences(group, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String group, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(group, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value).apply();
    }

    /**
     * A TLS context that checks server certificates with the platform's trust manager;
     * DialogRequestTask uses it for the API.
     */
    public static SSLContext getSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered. On failure the catch
            // below returns null to the caller instead of a context.
            sslContext.init(null, new TrustManager[]{new PlatformTrustManager()}, new SecureRandom());
            return sslContext;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds the connection settings to body and sends it to endpoint; the answer goes to callback.
     */
    public static void send(Activity activity, Context context, JsonCallback callback, JSONObject body,
                            ServerUrl.ApiEndpoint endpoint, boolean dialog) {
        try {
            body.put("urlMethod", "POST");
            // Both timeouts are in milliseconds, 30 seconds each. DialogRequestTask works from
            // these same keys, as the request test shows by building them by hand.
            body.put("urlReadTimeout", 30000);
            body.put("urlConnectTimeout", 30000);
            body.put("urlRequestProperty", "application/json");
            // The full URL travels in the body, and LoginActivity recognises the answer by
            // rebuilding this same value.
            body.put("urlType", ServerUrl.buildUrl(context, endpoint));
            DialogRequestTask task = new DialogRequestTask(callback, body, activity, dialog);
            // The task receives the body both in its constructor and as the execute argument.
            task.execute(body.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject phoneBody(Context context) throws Exception {
        JSONObject body = new JSONObject();
        // For a user not yet saved the value is null. org.json removes a key put with null, so the
        // body is then empty.
        body.put("PhoneNumber", getString(context, "GOLEYAS", "phone"));
        return body;
    }

    public static void checkTheme(Activity activity, JsonCallback callback, boolean dialog) {
        try {
            send(activity, activity, callback, phoneBody(activity), ServerUrl.ApiEndpoint.CHECK_THEME, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The home data; with a category it is the related list of the open media item.
     */
    public static void loadMainData(Activity activity, String category, String lastMessageId, String mediaType, boolean dialog) {
        try {
            JSONObject body = phoneBody(activity);
            body.put("LastMessageId", lastMessageId);
            body.put("MediaType", mediaType);
            body.put("Category", category);
            // A non-null category sends the answer to the open media item screen. A null category
            // is also left out of the body, by the same null rule as phoneBody.
            JsonCallback callback = category != null ? MediaItemFragment.activeInstance : MainFragment.instance;
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.LOAD_MAIN, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the media item may be opened; the answer goes to the screen the user is on.
     */
    public static void checkLicense(Activity activity, Context context, long mediaId, boolean dialog) {
        try {
            JSONObject body = phoneBody(context);
            body.put("MediaId", mediaId);
            // Checked at call time in this order: the open media item screen, then the media list,
            // then the home fragment.
            JsonCallback callback = MediaItemFragment.activeInstance != null ? MediaItemFragment.activeInstance
                    : (MediaListFragment.instance != null ? MediaListFragment.instance : MainFragment.instance);
            // Here the activity and the context may differ: the context supplies the saved phone
            // and the URL, the activity goes to the task.
            send(activity, context, callback, body, ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadChannel(Activity activity, JsonCallback callback, int offset, boolean dialog) {
        try {
            JSONObject body = phoneBody(activity);
            body.put("Offset", offset);
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.LOAD_CHANNEL, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items of the selected category, year and kind (video or voice).
     */
    public static void loadFilterList(Activity activity, JsonCallback callback, int offset, boolean dialog) {
        try {
            JSONObject body = phoneBody(activity);
            body.put("Offset", offset);
            // Read from AppState when the request is built, so the server sees the selection made
            // last before this call.
            body.put("CategoryId", AppState.selectedCategoryId);
            body.put("YearId", AppState.selectedSeasonId);
            body.put("IsVoice", AppState.isVoice);
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.LOAD_MEDIA_FILTER_LIST, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches the media; with a tag or section filter set it asks for the filtered list.
     */
    public static void searchMedia(Activity activity, JsonCallback callback, int offset, String searchTerm,
                                   String sortField, String sortOrder, boolean dialog) {
        try {
            JSONObject body = phoneBody(activity);
            body.put("Offset", offset);
            body.put("SearchWord", searchTerm);
            body.put("SortField", sortField);
            body.put("SortOrder", sortOrder);
            ServerUrl.ApiEndpoint endpoint = ServerUrl.ApiEndpoint.LOAD_MEDIA_LIST;
            // Example: with filterType set, the same search fields plus FilterType and FilterValue
            // go to LOAD_MEDIA_FILTER_LIST instead of LOAD_MEDIA_LIST.
            if (AppState.filterType != null) {
                body.put("FilterType", AppState.filterType);
                body.put("FilterValue", AppState.filterValue);
                endpoint = ServerUrl.ApiEndpoint.LOAD_MEDIA_FILTER_LIST;
            }
            send(activity, activity, callback, body, endpoint, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadYears(Activity activity, JsonCallback callback, long categoryId, boolean dialog) {
        try {
            JSONObject body = phoneBody(activity);
            body.put("CategoryId", categoryId);
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.LOAD_YEARS, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadCategories(Activity activity, JsonCallback callback, boolean dialog) {
        try {
            send(activity, activity, callback, phoneBody(activity), ServerUrl.ApiEndpoint.LOAD_CATEGORIES, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void registerUser(Activity activity, JsonCallback callback, String phone, boolean dialog) {
        try {
            // A fresh body, not phoneBody, because the number comes from the login screen before
            // anything is saved.
            JSONObject body = new JSONObject();
            body.put("PhoneNumber", phone);
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.USER_REGISTER, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void confirmUser(Activity activity, JsonCallback callback, String phone, String code, boolean dialog) {
        try {
            JSONObject body = new JSONObject();
            body.put("PhoneNumber", phone);
            body.put("Code", code);
            send(activity, activity, callback, body, ServerUrl.ApiEndpoint.CONFIRM_USER, dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
