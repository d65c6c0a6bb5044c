/*
 * Shows a paged list of channel items fetched from the server. onViewCreated clears items and
 * requests the first page. When the list is scrolled to its last row, the scroll listener shows a
 * footer and requests the next page. onJsonResult switches to the UI thread through MainActivity
 * and passes the JSON array to parseChannels. parseChannels appends the items, updates hasMore and
 * loadingMore, removes the footer and rebuilds the adapter. onPause releases the audio player held
 * by the active channel adapter.
 */
package app.screens;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cache.AppState;
import app.config.ServerUrl;
import app.model.ChannelItem;
import app.net.callback.JsonCallback;
import app.ui.adapter.ChannelListAdapter;
import common.prefs.AppPrefs;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelFragment extends Fragment implements JsonCallback {

    public static ChannelFragment instance;
    public ListView listView;
    public boolean hasMore = true;// whether another page may be loaded
    public ArrayList<ChannelItem> items = new ArrayList<>();
    public View footerView;
    public LinearLayout emptyLayout, listLayout;
    /**
     * True from the moment a next-page request is sent until parseChannels appends its items;
     * while it is true, further scroll events send no request.
     */
    public boolean loadingMore = false;
    public ChannelListAdapter adapter;

    public ChannelFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                   Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_channel, container, false);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

    }

    @Override
    public void onResume() {

        try {
            super.onResume();
            instance = this;
            AppState.backAction = 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        instance = this;
        // The items field belongs to the fragment and outlives its view, so it is cleared here to
        // keep a recreated view from showing items twice.
        items.clear();
        try {
            listView = view.findViewById(R.id.productList_listView);
            emptyLayout = view.findViewById(R.id.emptyList_linearLayout);
            listLayout = view.findViewById(R.id.list_linearLayout);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // footer shown while the next page is loading
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_footer_layout, null, false);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                //check user scroll to end of list and has more items so need to load more items
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0) {

                    if (!loadingMore && hasMore) {


                        // loadingMore is set before the request so that repeated scroll callbacks
                        // during it send nothing. items.size() is passed here, where the first
                        // request below passes 0.
                        loadingMore = true;
                        listView.addFooterView(footerView);//add progress
                        AppPrefs.loadChannel(MainActivity.instance, ChannelFragment.this, items.size(), true);


                    }

                }
            }
        });
        AppPrefs.loadChannel(MainActivity.instance, this, 0, true);
    }

    @Override
    public void onJsonResult(String tag, JSONObject result, String[] args) {

        try {
            // Views may only be changed on the UI thread, so all handling runs inside a Runnable
            // posted through MainActivity.instance.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listView.setVisibility(View.VISIBLE);
                        if (tag == null) return;
                        // A null or empty response shows a connection-error toast and stops. A
                        // null tag is ignored, but only after the list has been made visible.
                        if (result == null || result.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();


                            return;
                        }
                        String res = result.getString("result");

                        // Only responses whose tag equals the LOAD_CHANNEL URL are parsed. The
                        // text "500" in result marks a server error; anything else must be JSON
                        // array text.
                        if (tag.equals(ServerUrl.buildUrl(getContext(),
                                ServerUrl.ApiEndpoint.LOAD_CHANNEL))) {

                            if (res.equals("500")) {
                                Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();

                            } else {
                                JSONArray channelArray = new JSONArray(res);
                                parseChannels(ChannelFragment.this, channelArray);


                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and given the fragment explicitly, so it fills whichever ChannelFragment it receives.
     * Parsed items are appended to fragment.items, so earlier pages are kept.
     */
    public static void parseChannels(ChannelFragment fragment, JSONArray jsonArray) {
        try {

            // A page of fewer than 10 items is taken as the last one. Example: a first page of 10
            // keeps hasMore true; a next page of 4 sets it false, leaving 14 items and sending no
            // further requests.
            if (jsonArray.length() == 0) {
                fragment.hasMore = false;
            } else if (jsonArray.length() < 10) {
                fragment.hasMore = false;
            } else if (jsonArray.length() >= 10) {
                fragment.hasMore = true;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject channelObject = jsonArray.getJSONObject(i);
                long id = channelObject.getLong("id");

                String title = channelObject.getString("title");

                boolean isVoice = channelObject.getBoolean("isVoice");

                String comments = channelObject.getString("comments");
                String img = channelObject.getString("imageUrl");
                String url = channelObject.getString("url");
                // Example: a\Image\b.jpg becomes a/Image/b.jpg and then a/ImagesChannel/b.jpg.
                img = img.replace("\\", "/");
                img = img.replace("/Image/", "/ImagesChannel/");

                String date = channelObject.getString("date");
                String pathFile = channelObject.getString("pathFile");
                // lengthTime is optional and defaults to 00:00:00; every other key read here is
                // required. A missing required key throws and ends the loop. Items parsed before
                // it are kept, but the footer removal and adapter update below are skipped.
                String lengthTime = "00:00:00";
                if (channelObject.has("lengthTime")) {
                    lengthTime = channelObject.getString("lengthTime");
                    if (lengthTime == null) {

                        lengthTime = "00:00:00";
                    }
                }

                ChannelItem item = new ChannelItem();
                item.title = title;
                item.url = url;
                item.comments = comments;
                item.pathFile = pathFile;
                item.isVoice = isVoice;
                item.id = id;
                item.date = date;
                item.lengthTime = AppState.parseDuration(lengthTime);
                item.imageUrl = img;
                fragment.items.add(item);
            }
            if (fragment.loadingMore) {
                fragment.listView.removeFooterView(fragment.footerView);
                fragment.loadingMore = false;
            }
            if (fragment.items.size() > 0) {
                fragment.emptyLayout.setVisibility(View.GONE);
                fragment.listLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyLayout.setVisibility(View.VISIBLE);
                fragment.listLayout.setVisibility(View.GONE);
            }
            // After every page, a new adapter is built over the whole items list, so the list
            // shows all pages loaded so far.
            fragment.adapter = new ChannelListAdapter(fragment.getContext(), fragment.items);

            fragment.listView.setAdapter(fragment.adapter);
            fragment.listView.setDivider(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clearing instance marks this screen as no longer in front, so code that reaches it
        // through the static field must check for null.
        instance = null;
        // release the audio player of the active adapter
        ChannelListAdapter activeAdapter = ChannelListAdapter.activeInstance;
        MediaPlayer player = activeAdapter != null ? activeAdapter.mediaPlayer : null;
        if (player != null) {
            // A released MediaPlayer cannot be used again, so the adapter's reference is set to
            // null to keep it from being reused.
            player.release();
            activeAdapter.mediaPlayer = null;
        }
    }
}
