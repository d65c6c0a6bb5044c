package app.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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
 * Paged media list. Pages are appended to items, and the list is rebuilt with every row each time
 * a page arrives.
 */
public class MediaListFragment extends AbstractListFragment implements JsonCallback {

    /**
     * Set in onCreate, onViewCreated and onResume and cleared in onPause. The scroll listener
     * passes it, not the listener's outer this, as the callback for later pages.
     */
    public static MediaListFragment instance;

    public ListView productList;

    /**
     * Either "normal" or "search". Only "search" sends the current search text with later pages.
     */
    public  String listMode = "normal";
    /**
     * Becomes false once a page returns fewer than 10 rows, which stops further page requests.
     */
    public boolean hasMore = true;

    public LinearLayout emptyLayout;
    public LinearLayout listLayout;

    /**
     * Cleared only in onViewCreated. Its size is the offset for the next page: after two full
     * pages of 10, the next request starts at 20.
     */
    public ArrayList<MediaItem> items = new ArrayList();
    /**
     * True from the moment a page is requested until parseMediaList removes the footer. It keeps
     * onScroll from sending a second request for the same page. A failed page only removes the
     * footer, and the user's next scroll clears this, so the list's own layout does not ask again.
     */
    public boolean loadingMore = false;
    public View footerView;
    /**
     * With value 1, requests go through AppPrefs.loadFilterList with no search word or sort, and
     * backAction becomes 5 instead of 0.
     */
    public int pageType = 0;

    @Override
    public void onJsonResult(final String url, final JSONObject response, final String[] arguments) {
        try {
            // All view work runs inside this Runnable on the UI thread.
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 0 is View.VISIBLE. The list is shown even when url is null.
                        productList.setVisibility(0);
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
                            // The response is routed by comparing url with the built endpoint
                            // URLs. A response for any other URL is dropped.
                            if (!url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MEDIA_FILTER_LIST)) && !url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MEDIA_LIST))) {
                                if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY))) {

                                    // "500" shows a fetch-error toast. 504, 505 and 506 each show
                                    // their own message, 200 opens the item screen, and any other
                                    // code does nothing.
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
                                                // The new transaction is kept on the activity field,
                                                // not in a local.
                                                mainActivity.fragmentTransaction = fragmentManager.beginTransaction();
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
                                                mainActivity.fragmentTransaction.addToBackStack(null);
                                                mainActivity.fragmentTransaction.setReorderingAllowed(true);
                                                mainActivity.fragmentTransaction.commit();
                                                // Set only after the transaction is issued.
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

                            // Any result other than "500" is parsed as a JSON array string. A
                            // malformed string throws, and the exception is only logged.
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
                        productList.removeFooterView(footerView);
                    }
                }
            });
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Appends one MediaItem per row of data. A missing required key throws and ends the page; rows
     * already added stay in items, and the footer goes.
     */
    public static void parseMediaList(final MediaListFragment f, JSONArray data) {
        ArrayList<Episode> parts;
        long id;
        String categoryTitle;
        try {
            String lengthTime;
            long tagId;
            ArrayList<Label> tagItems = new ArrayList();
            if (data.length() == 0) {
                f.hasMore = false;
            } else {
                // A full page of 10 keeps hasMore true. A page of 7, or an empty page, ends
                // paging.
                f.hasMore = data.length() >= 10;
            }
            for (int i = 0; i < data.length(); i++) {
                // A fresh list for every row, so items never share tag lists.
                tagItems = new ArrayList();
                ArrayList<Episode> episodeItems = new ArrayList();
                JSONObject c = data.getJSONObject(i);
                id = c.getLong("id");
                String title = c.getString("title");
                boolean isVoice = c.getBoolean("isVoice");
                categoryTitle = c.getString("categoryTitle");
                // Backslashes in the image path become forward slashes.
                String image = c.getString("imageUrl").replace("\\", "/");
                String video_preview_gif = c.getString("pathVideoGif");
                boolean noneFree = c.getBoolean("noneFree");
                String fileName = c.getString("fileName");
                String comments = c.getString("comments");
                long viewer = c.getLong("viewerCount");
                String date = c.getString("date");
                String pathFile = c.getString("pathFile");
                String partModel = c.getString("partModel");
                // getString returns the text "null" for a JSON null, so that text is turned into
                // an empty label.
                if ("null".equals(partModel)) {
                    partModel = "";
                }

                // When the list is absent or null, the item gets an empty episode list, never
                // null.
                if (!c.has("partListModel") || c.getString("partListModel").equals("null")) {
                    parts = episodeItems;
                } else {

                    JSONArray vGroup = c.getJSONArray("partListModel");
                    int index = 0;
                    while (true) {
                        if (index >= vGroup.length()) {
                            break;
                        }
                        Episode episode = new Episode();
                        JSONObject vGrp = vGroup.getJSONObject(index);
                        long partMediaId = vGrp.getLong("partMediaID");
                        long duration = vGrp.getLong("partNumber");
                        episode.episodeId = partMediaId;
                        episode.partNumber = duration;
                        // Every episode carries its parent's partModel as its label.
                        episode.label = partModel;
                        episodeItems.add(episode);
                        index++;
                    }
                    parts = episodeItems;
                }

                // "tags" is required. If it is absent, getJSONArray throws.
                JSONArray targetTags = c.getJSONArray("tags");
                for (int j = 0; j < targetTags.length(); j++) {
                    Label targetTag = new Label();
                    JSONObject aTag = targetTags.getJSONObject(j);
                    tagId = aTag.getLong("id");
                    String tagTitle = aTag.getString("name");
                    targetTag.id = tagId;
                    targetTag.name = tagTitle;
                    tagItems.add(targetTag);
                }
                // "00:00:00" is used when the key is absent.
                if (!c.has("lengthTime")) {
                    lengthTime = "00:00:00";
                } else {
                    lengthTime = c.getString("lengthTime");
                    if (lengthTime == null)
                        lengthTime = "00:00:00";
                }
                MediaItem tmpMedia = new MediaItem();
                tmpMedia.title = title;
                tmpMedia.gifPath = video_preview_gif;
                tmpMedia.parts = parts;
                tmpMedia.comments = comments;
                tmpMedia.categoryTitle = categoryTitle;
                tmpMedia.filePath = pathFile;
                tmpMedia.isVoice = isVoice;
                tmpMedia.id = id;
                tmpMedia.noneFree = noneFree;
                tmpMedia.fileName = fileName;
                tmpMedia.date = date;
                tmpMedia.partModel = partModel;
                tmpMedia.tags = tagItems;
                tmpMedia.length = AppState.parseDuration(lengthTime);
                tmpMedia.imageUrl = image;
                f.items.add(tmpMedia);
            }
            // The footer is removed before the rebuild so the next page can add it again.
            if (f.loadingMore) {
                f.productList.removeFooterView(f.footerView);
                f.loadingMore = false;
            }
            // The position is read before setAdapter, because setting a new adapter scrolls the
            // list back to the top.
            int postion = f.productList.getFirstVisiblePosition();
            if (f.items.size() > 0) {
                // 8 is View.GONE. The empty view shows only when no rows have arrived at all.
                f.emptyLayout.setVisibility(8);
                f.listLayout.setVisibility(0);
            } else {
                f.emptyLayout.setVisibility(0);
                f.listLayout.setVisibility(8);
            }
            // A new adapter is built over the full accumulated list on every page.
            MediaListAdapter innerAdapter = new MediaListAdapter(f.getContext(), (ArrayList) f.items);
            f.productList.setAdapter(innerAdapter);
            f.productList.setDivider(null);
            // The restore is posted so the selection is applied after the new adapter's layout
            // pass.
            new Handler().post(new ScrollSelectRunnable(f, postion));
        } catch (Exception e2) {
            e2.printStackTrace();
            f.productList.removeFooterView(f.footerView);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        instance = this;
        // Clearing here makes a recreated view start again from offset 0.
        items.clear();
        if (getArguments() != null) {
            pageType = getArguments().getInt("pageType");
            String searchWord = getArguments().getString("searchWord");
            MainActivity.instance.searchBox.setText(searchWord);
        }
        try {
            productList = (ListView) view.findViewById(R.id.productList_listView);
            ImageView backImg = (ImageView) view.findViewById(R.id.back_imageView);
            emptyLayout = (LinearLayout) view.findViewById(R.id.emptyList_linearLayout);
            listLayout = (LinearLayout) view.findViewById(R.id.list_linearLayout);
            RecyclerView rcLoading = (RecyclerView) view.findViewById(R.id.typesMedialoading_recycle);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inflated once per view. The same footer is added and removed for every page.
        footerView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_footer_layout, null, false);

        productList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView lw, int firstItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the last row becomes visible
                if (firstItem + visibleItemCount == totalItemCount && totalItemCount != 0 && !loadingMore && hasMore) {
                    // Set before the request, because onScroll fires repeatedly while the last row
                    // is still visible.
                    loadingMore = true;
                    productList.addFooterView(footerView);
                    String searchWord="";
                    if (listMode.equals("normal")) {
                        if (pageType != 1)
                            AppPrefs.searchMedia(MainActivity.instance, instance, items.size(), null, AppState.sortField, AppState.sortOrder, true);
                        else
                            AppPrefs.loadFilterList(MainActivity.instance, instance, items.size(), true);
                    } else if (listMode.equals("search")) {
                        if (pageType != 1) {
                            // The search text is read at scroll time, so later pages use whatever
                            // the box holds now.
                            searchWord = MainActivity.instance.searchEditText.getText().toString();
                            AppPrefs.searchMedia(MainActivity.instance, instance, items.size(), searchWord, AppState.sortField, AppState.sortOrder, true);
                        }
                        else
                            AppPrefs.loadFilterList(MainActivity.instance, instance, items.size(), true);
                    }
                }
            }

            public void onScrollStateChanged(AbsListView lw, int scrollState) {
                // A page that failed took its footer away; scrolling asks for it again.
                if (loadingMore && productList.getFooterViewsCount() == 0) {
                    loadingMore = false;
                }
            }
        });
        // Non-empty search text when the view is set up puts the list in search mode. The first
        // page is requested at offset 0.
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
            // Clearing the static reference means the scroll listener passes null as the callback
            // after this point.
            instance = null;
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
