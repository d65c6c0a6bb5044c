/*
 * Shows a paged list of media items loaded as JSON, and opens an item screen when a license check
 * returns "200". onViewCreated clears items, reads pageType and a search word from its arguments,
 * installs a scroll listener and asks for the first page at offset 0 through AppPrefs.searchMedia,
 * or AppPrefs.loadFilterList when pageType is 1. Every response reaches onJsonResult, which moves
 * to the UI thread and tells requests apart by url. List pages go to parseMediaList, which appends
 * rows, updates hasMore, rebuilds the adapter and restores the scroll position; loadingMore and
 * footerView keep paging to one request at a time.
 */
package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.base.core.list.AbstractListFragment;
import app.cache.AppState;
import app.config.ServerUrl;
import app.model.Episode;
import app.model.Label;
import app.model.MediaItem;
import app.net.callback.JsonCallback;
import app.ui.adapter.MediaListAdapter;
import common.prefs.AppPrefs;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment passes itself to AppPrefs as the JsonCallback, so the first page, later pages and
 * the license check all come back through onJsonResult.
 */
public class MediaListFragment extends AbstractListFragment implements JsonCallback {

    /**
     * Set in onCreate, onViewCreated and onResume and cleared in onPause. The scroll listener
     * passes it, not the listener's outer this, as the callback for later pages.
     */
    public static MediaListFragment instance;

    public ListView productList;

    /**
     * Either "normal" or "search". onViewCreated sets "search" when the search box has text, and
     * onScroll reads it to decide whether later pages carry the search word.
     */
    public  String listMode = "normal";
    /**
     * Starts true so the first scroll to the bottom may ask for more. parseMediaList sets it false
     * when a page has fewer than 10 rows: a page of 7 rows stops further requests, and a page of
     * 10 keeps them going.
     */
    public boolean hasMore = true;

    public LinearLayout emptyLayout;
    public LinearLayout listLayout;

    /**
     * Cleared only in onViewCreated. Its size is the offset for the next page: after two full
     * pages of 10, the next request starts at 20.
     */
    public ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * True from the moment a page is requested until parseMediaList removes the footer. It keeps
     * onScroll from sending a second request for the same page. A failed page only removes the
     * footer, and the user's next scroll clears this, so the list's own layout does not ask again.
     */
    public boolean loadingMore = false;
    /**
     * Inflated once in onViewCreated and added to the list only while a later page is loading, so
     * it can be added and removed many times.
     */
    public View footerView;
    /**
     * With value 1, requests go through AppPrefs.loadFilterList with no search word or sort, and
     * backAction becomes 5 instead of 0.
     */
    public int pageType = 0;

    @Override
    public void onJsonResult(final String url, final JSONObject response, final String[] arguments) {
        try {
            // All view work runs inside this Runnable on MainActivity's UI thread. The outer catch
            // only covers posting it, for example when MainActivity.instance is null.
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The list is shown even when url is null.
                        productList.setVisibility(View.VISIBLE);
                        // A null url ends here, leaving the rows and any footer as they were.
                        if (url == null) {
                            return;
                        }
                        // A missing or empty response shows a connection-error toast and takes
                        // away the footer of a page being loaded; the rows stay as they were.
                        if (response == null || response.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                            productList.removeFooterView(footerView);
                        } else {
                            String result = response.getString("result");
                            // The url is compared with endpoints built by ServerUrl.buildUrl, so
                            // it must match exactly. A url that is neither list endpoint nor the
                            // license endpoint is ignored.
                            if (!url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MEDIA_FILTER_LIST)) && !url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MEDIA_LIST))) {
                                if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY))) {

                                    // "500" shows a data-error toast. "506", "505" and "504" each
                                    // show their own toast, and only "200" opens the item screen.
                                    // Any other code does nothing.
                                    if (!result.equals("500")) {
                                        if (result.equals("506")) {
                                            Toast.makeText(getContext(), "جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید", Toast.LENGTH_SHORT).show();
                                        } else if (result.equals("505")) {
                                            Toast.makeText(getContext(), "حق اشتراک شما به اتمام رسیده است", Toast.LENGTH_SHORT).show();
                                        } else if (result.equals("504")) {
                                            Toast.makeText(getContext(), "دریافت این فایل نیازمند حق اشتراک است", Toast.LENGTH_SHORT).show();
                                        } else if (result.equals("200")) {

                                            MainActivity mainActivity = MainActivity.instance;
                                            if (mainActivity != null) {
                                                FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
                                                mainActivity.fragmentTransaction = fragmentManager.beginTransaction();
                                                // The item screen's currentMedia is taken from
                                                // tappedMedia before the transaction is committed.
                                                MediaItemFragment.currentMedia = MediaItemFragment.tappedMedia;
                                                Bundle bundle = new Bundle();
                                                bundle.putInt("pageType", pageType);
                                                // An existing "media_item" fragment is used only
                                                // when isAdded() is true. Otherwise a new
                                                // MediaItemFragment is added with pageType in its
                                                // bundle.
                                                if (fragmentManager.findFragmentByTag("media_item") != null) {
                                                    if (fragmentManager.findFragmentByTag("media_item").isAdded())
                                                        mainActivity.fragmentTransaction.show(fragmentManager.findFragmentByTag("media_item"));
                                                    else
                                                        mainActivity.fragmentTransaction.add(R.id.your_placeholder, MediaItemFragment.class, bundle, "media_item");
                                                } else
                                                    mainActivity.fragmentTransaction.add(R.id.your_placeholder, MediaItemFragment.class, bundle, "media_item");
                                                // addToBackStack lets the back button pop this
                                                // transaction and return to the list.
                                                mainActivity.fragmentTransaction.addToBackStack(null);
                                                mainActivity.fragmentTransaction.setReorderingAllowed(true);
                                                mainActivity.fragmentTransaction.commit();
                                                // backAction 1 is set only after a commit. If
                                                // MainActivity.instance is null, nothing is opened
                                                // and backAction keeps its value.
                                                AppState.backAction = 1;
                                                mainActivity.resetNavHighlights();
                                                mainActivity.setStatusBarColor(R.color.status_bar_back);
                                            }

                                        }
                                    } else {
                                        Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                    }
                                    return;
                                }
                                return;
                            }

                            // For the list endpoints, result holds the JSON array as text, which
                            // is parsed here. "500" instead shows an error toast and takes away
                            // the footer.
                            if (!result.equals("500")) {

                                JSONArray data = new JSONArray(result);

                                MediaListFragment.parseMediaList(MediaListFragment.this, data);
                                return;
                            }
                            Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                            productList.removeFooterView(footerView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure also drops the footer, so loadingMore is cleared on the
                        // user's next scroll.
                        productList.removeFooterView(footerView);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Appends one MediaItem per row of data. A missing required key throws and ends the page; rows
     * already added stay in items, and the footer goes.
     */
    public static void parseMediaList(final MediaListFragment fragment, JSONArray data) {
        ArrayList<Episode> parts;
        long id;
        String categoryTitle;
        try {
            String lengthTime;
            long tagId;
            ArrayList<Label> tagItems = new ArrayList<>();
            // An empty page ends paging. Otherwise paging continues only for a full page: 10 rows
            // gives true and 9 gives false.
            if (data.length() == 0) {
                fragment.hasMore = false;
            } else {
                fragment.hasMore = data.length() >= 10;
            }
            for (int i = 0; i < data.length(); i++) {
                // A new tag list for each row, so rows do not share one list.
                tagItems = new ArrayList<>();
                ArrayList<Episode> episodeItems = new ArrayList<>();
                JSONObject mediaObject = data.getJSONObject(i);
                id = mediaObject.getLong("id");
                String title = mediaObject.getString("title");
                boolean isVoice = mediaObject.getBoolean("isVoice");
                categoryTitle = mediaObject.getString("categoryTitle");
                // Backslashes in the image path become forward slashes, so "a\b.jpg" is stored as
                // "a/b.jpg".
                String image = mediaObject.getString("imageUrl").replace("\\", "/");
                String gifPath = mediaObject.getString("pathVideoGif");
                boolean noneFree = mediaObject.getBoolean("noneFree");
                String fileName = mediaObject.getString("fileName");
                String comments = mediaObject.getString("comments");
                long viewer = mediaObject.getLong("viewerCount");
                String date = mediaObject.getString("date");
                String pathFile = mediaObject.getString("pathFile");
                String partModel = mediaObject.getString("partModel");
                // The literal text "null" is treated as no label. The label is copied onto every
                // episode of this row.
                if ("null".equals(partModel)) {
                    partModel = "";
                }

                // An absent or "null" partListModel gives the row an empty episode list. Otherwise
                // each element becomes one Episode, with its partMediaID and partNumber.
                if (!mediaObject.has("partListModel") || mediaObject.getString("partListModel").equals("null")) {
                    parts = episodeItems;
                } else {

                    JSONArray partArray = mediaObject.getJSONArray("partListModel");
                    for (int index = 0; index < partArray.length(); index++) {
                        Episode episode = new Episode();
                        JSONObject partObject = partArray.getJSONObject(index);
                        long partMediaId = partObject.getLong("partMediaID");
                        long partNumber = partObject.getLong("partNumber");
                        episode.episodeId = partMediaId;
                        episode.partNumber = partNumber;
                        episode.label = partModel;
                        episodeItems.add(episode);
                    }
                    parts = episodeItems;
                }

                // Unlike partListModel and lengthTime, tags is required: a row without it throws
                // and ends the page.
                JSONArray tagArray = mediaObject.getJSONArray("tags");
                for (int j = 0; j < tagArray.length(); j++) {
                    Label tag = new Label();
                    JSONObject tagObject = tagArray.getJSONObject(j);
                    tagId = tagObject.getLong("id");
                    String tagTitle = tagObject.getString("name");
                    tag.id = tagId;
                    tag.name = tagTitle;
                    tagItems.add(tag);
                }
                // A missing lengthTime counts as "00:00:00", which AppState.parseDuration turns
                // into the item's length.
                if (!mediaObject.has("lengthTime")) {
                    lengthTime = "00:00:00";
                } else {
                    lengthTime = mediaObject.getString("lengthTime");
                    if (lengthTime == null)
                        lengthTime = "00:00:00";
                }
                MediaItem item = new MediaItem();
                item.title = title;
                item.gifPath = gifPath;
                item.parts = parts;
                item.comments = comments;
                item.categoryTitle = categoryTitle;
                item.filePath = pathFile;
                item.isVoice = isVoice;
                item.id = id;
                item.noneFree = noneFree;
                item.fileName = fileName;
                item.date = date;
                item.partModel = partModel;
                item.tags = tagItems;
                item.length = AppState.parseDuration(lengthTime);
                item.imageUrl = image;
                fragment.items.add(item);
            }
            // Only a later page has a footer to remove. The first page is requested without one,
            // so loadingMore is false then.
            if (fragment.loadingMore) {
                fragment.productList.removeFooterView(fragment.footerView);
                fragment.loadingMore = false;
            }
            // The first visible row is saved before setAdapter moves the list back to the top.
            // Example: if row 8 is at the top when page 2 arrives, the adapter is rebuilt over 20
            // rows and the list returns to row 8.
            int position = fragment.productList.getFirstVisiblePosition();
            if (fragment.items.size() > 0) {
                // The empty view shows only when no rows have arrived at all.
                fragment.emptyLayout.setVisibility(View.GONE);
                fragment.listLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyLayout.setVisibility(View.VISIBLE);
                fragment.listLayout.setVisibility(View.GONE);
            }
            // A new adapter is built over the whole items list on each page, not just over the new
            // rows.
            MediaListAdapter adapter = new MediaListAdapter(fragment.getContext(), fragment.items);
            fragment.productList.setAdapter(adapter);
            fragment.productList.setDivider(null);
            // The Handler is made on the UI thread, so the selection runs after the current work,
            // once the new adapter is in place.
            new Handler().post(new ScrollSelectRunnable(fragment, position));
        } catch (Exception e) {
            e.printStackTrace();
            fragment.productList.removeFooterView(fragment.footerView);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        instance = this;
        // A new view starts from offset 0, so rows kept from an earlier view are not offset into
        // the next request.
        items.clear();
        if (getArguments() != null) {
            // The searchWord argument goes into MainActivity's searchBox, while the choice of
            // request below reads searchEditText.
            pageType = getArguments().getInt("pageType");
            String searchWord = getArguments().getString("searchWord");
            MainActivity.instance.searchBox.setText(searchWord);
        }
        try {
            productList = view.findViewById(R.id.productList_listView);
            emptyLayout = view.findViewById(R.id.emptyList_linearLayout);
            listLayout = view.findViewById(R.id.list_linearLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        footerView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer_layout, null, false);

        productList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView listView, int firstItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the last row becomes visible
                if (firstItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !loadingMore && hasMore) {
                    // Example: with firstItem 3, 7 rows visible and 10 in total, 3 + 7 equals 10
                    // and a page is asked for. The check that the total is not zero keeps an empty
                    // list from asking. The offset is items.size(), so the footer row is not
                    // counted.
                    loadingMore = true;
                    productList.addFooterView(footerView);
                    // In "normal" mode no search word is sent. In "search" mode the word is read
                    // from searchEditText at scroll time. With pageType 1, both modes make the
                    // same filter-list call.
                    String searchWord="";
                    if (listMode.equals("normal")) {
                        if (pageType != 1)
                            AppPrefs.searchMedia(MainActivity.instance, instance, items.size(), null, AppState.sortField, AppState.sortOrder, true);
                        else
                            AppPrefs.loadFilterList(MainActivity.instance, instance, items.size(), true);
                    } else if (listMode.equals("search")) {
                        if (pageType != 1) {
                            searchWord = MainActivity.instance.searchEditText.getText().toString();
                            AppPrefs.searchMedia(MainActivity.instance, instance, items.size(), searchWord, AppState.sortField, AppState.sortOrder, true);
                        }
                        else
                            AppPrefs.loadFilterList(MainActivity.instance, instance, items.size(), true);
                    }
                }
            }

            public void onScrollStateChanged(AbsListView listView, int scrollState) {
                // A page that failed took its footer away; scrolling asks for it again.
                if (loadingMore && productList.getFooterViewsCount() == 0) {
                    loadingMore = false;
                }
            }
        });
        // The first request follows the search box text. Setting listMode to "search" makes later
        // pages send the same word.
        if (MainActivity.instance.searchEditText.getText().toString().length() > 0) {
            String searchWord = MainActivity.instance.searchEditText.getText().toString();
            listMode = "search";
            if (pageType != 1)
                AppPrefs.searchMedia(MainActivity.instance, this, 0, searchWord, AppState.sortField, AppState.sortOrder, true);
            else
                AppPrefs.loadFilterList(MainActivity.instance, this, 0, true);
        } else {
            if (pageType != 1)
                AppPrefs.searchMedia(MainActivity.instance, this, 0, null, AppState.sortField, AppState.sortOrder, true);
            else
                AppPrefs.loadFilterList(MainActivity.instance, this, 0, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
    @Override
    public void onResume() {
        try {
            // Restored here because onPause clears it, and the scroll listener sends its requests
            // with it as the callback.
            instance = this;
            // backAction is 5 for pageType 1 and 0 otherwise. onPause sets the same value.
            if (pageType != 1)
                AppState.backAction = 0;
            else
                AppState.backAction = 5;
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            if (pageType != 1)
                AppState.backAction = 0;
            else
                AppState.backAction = 5;
            // While paused, instance is null. Pages requested from the scroll listener in that
            // time carry a null callback.
            instance = null;
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
