package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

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

/**
 * List of years. Each row's yearID is stored as seasonId, and its year as year.
 */
public class YearListFragment extends Fragment implements JsonCallback {

    public ListView categoriesList;

    public LinearLayout emptyLayout;
    public LinearLayout listLayout;

    /**
     * Appended to by parseYears. onViewCreated clears it before it asks for the years.
     */
    public ArrayList<Season> years = new ArrayList();

    @Override
    public void onJsonResult(final String url, final JSONObject response, final String[] arguments) {
        try {

            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // View.VISIBLE is applied even when url is null.
                        categoriesList.setVisibility(View.VISIBLE);
                        if (url == null) {
                            return;
                        }
                        if (response == null || response.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                        } else {
                            String result = response.getString("result");
                            // Only responses for LOAD_YEARS are handled. Responses for any other
                            // URL are dropped without a message.
                            if (url.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_YEARS))) {
                                // "500" and "404" each show an error toast. Any other result is
                                // parsed as a JSON array string.
                                if (result.equals("500")) {
                                    Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                } else if (result.equals("404")) {
                                    Toast.makeText(getContext(), "خطا در دریافت اطلاعات سال ها", Toast.LENGTH_SHORT).show();
                                } else {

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
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Adds one Season per row, then shows either the list or the empty view. A row missing yearID
     * or year throws, which skips the view and adapter update.
     */
    public static void parseYears(final YearListFragment f, JSONArray data) {
        try {
            for (int i = 0; i < data.length(); i++) {

                Season item = new Season();
                JSONObject aCategory = data.getJSONObject(i);
                long year_id = aCategory.getLong("yearID");
                long year = aCategory.getLong("year");
                item.year = year;
                item.seasonId =year_id;
                f.years.add(item);
            }
            // The empty view is shown only when years is still empty after parsing.
            if (f.years.size() > 0) {
                f.emptyLayout.setVisibility(View.GONE);
                f.listLayout.setVisibility(View.VISIBLE);
            } else {
                f.emptyLayout.setVisibility(View.VISIBLE);
                f.listLayout.setVisibility(View.GONE);
            }
            // The adapter is rebuilt over the whole years list.
            YearAdapter innerAdapter = new YearAdapter(f.getContext(), (ArrayList)f.years);
            f.categoriesList.setAdapter(innerAdapter);
            f.categoriesList.setDivider(null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            categoriesList = (ListView) view.findViewById(R.id.categoriesList_listView);

            emptyLayout = (LinearLayout) view.findViewById(R.id.emptyList_linearLayout);
            listLayout = (LinearLayout) view.findViewById(R.id.list_linearLayout);
            RecyclerView rcLoading = (RecyclerView) view.findViewById(R.id.typesMedialoading_recycle);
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
