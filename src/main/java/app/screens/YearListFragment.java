/*
 * Loads the years for AppState.selectedCategoryId and shows them in a list. onViewCreated finds
 * the views, clears years and asks AppPrefs.loadYears for the data with this fragment as the
 * callback. onJsonResult moves to the UI thread and handles only the LOAD_YEARS url. There "500"
 * and "404" each show a toast, and any other result is parsed as a JSON array and passed to
 * parseYears. parseYears appends one Season per element, switches between the empty and list
 * layouts and sets a new YearAdapter. AppState.backAction is 4 while this screen is resumed or
 * paused.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.cache.AppState;
import app.config.ServerUrl;
import app.model.Season;
import app.net.callback.JsonCallback;
import app.ui.adapter.YearAdapter;
import common.prefs.AppPrefs;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YearListFragment extends Fragment implements JsonCallback {

    public ListView categoriesList;

    public LinearLayout emptyLayout;
    public LinearLayout listLayout;

    /**
     * Appended to by parseYears. onViewCreated clears it before it asks for the years.
     */
    public ArrayList<Season> years = new ArrayList<>();

    @Override
    public void onJsonResult(final String url, final JSONObject response, final String[] arguments) {
        try {

            // View work runs on MainActivity's UI thread. The outer catch only covers posting the
            // Runnable.
            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        categoriesList.setVisibility(View.VISIBLE);
                        // A null url leaves the list visible and changes nothing else.
                        if (url == null) {
                            return;
                        }
                        // An empty or missing response shows a connection toast, and the current
                        // years stay on screen.
                        if (response == null || response.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                        } else {
                            String result = response.getString("result");
                            // Responses for any other url are ignored.
                            if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_YEARS))) {
                                if (result.equals("500")) {
                                    Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                } else if (result.equals("404")) {
                                    Toast.makeText(getContext(), "خطا در دریافت اطلاعات سال ها", Toast.LENGTH_SHORT).show();
                                } else {

                                    // For any result other than "500" and "404", the result text
                                    // itself is the array of years.
                                    final JSONArray data = new JSONArray(result);

                                    YearListFragment.parseYears(YearListFragment.this, data);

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


    public static void parseYears(final YearListFragment fragment, JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {

                Season item = new Season();
                JSONObject yearObject = data.getJSONObject(i);
                // yearID is stored as seasonId. A missing key throws, which keeps the rows already
                // appended but skips the layout switch and the adapter below.
                long yearId = yearObject.getLong("yearID");
                long year = yearObject.getLong("year");
                item.year = year;
                item.seasonId =yearId;
                fragment.years.add(item);
            }
            // An empty array shows the empty layout and hides the list.
            if (fragment.years.size() > 0) {
                fragment.emptyLayout.setVisibility(View.GONE);
                fragment.listLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyLayout.setVisibility(View.VISIBLE);
                fragment.listLayout.setVisibility(View.GONE);
            }
            // A new adapter over the whole years list is set on each parse.
            YearAdapter adapter = new YearAdapter(fragment.getContext(), fragment.years);
            fragment.categoriesList.setAdapter(adapter);
            fragment.categoriesList.setDivider(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            // A failed lookup is only logged. The request below still runs in its own try.
            categoriesList = view.findViewById(R.id.categoriesList_listView);

            emptyLayout = view.findViewById(R.id.emptyList_linearLayout);
            listLayout = view.findViewById(R.id.list_linearLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Wrapped on its own so a failed request does not stop view setup, which has already
            // finished. A view made again on back loads the years again, in place of the former
            // ones.
            years.clear();
            AppPrefs.loadYears(MainActivity.instance, this, AppState.selectedCategoryId, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_categotries, container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume() {
        try {
            // backAction is 4 in both onResume and onPause.
            AppState.backAction = 4;
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        try {
            AppState.backAction = 4;
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
