/*
 * Shows video categories in a list, or an empty-state layout when there are none. onViewCreated
 * binds the views, empties categories and asks AppPrefs.loadCategories to fetch them with this
 * fragment as the JsonCallback. The reply arrives in onJsonResult, which moves to the UI thread
 * through MainActivity.instance and checks the tag and the "result" field. It then hands the
 * parsed array to showCategories, which fills categories, sets visibility and attaches a fresh
 * CategoryAdapter. onPause and onResume both reset AppState.backAction to 0.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import app.cache.AppState;
import app.config.ServerUrl;
import app.model.ItemInfo;
import app.net.callback.JsonCallback;
import app.ui.adapter.CategoryAdapter;

import androidx.fragment.app.Fragment;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import common.prefs.AppPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests categories in onViewCreated and renders them when the categories response arrives
 * through onJsonResult.
 */
public class VideoCategoriesFragment extends Fragment implements JsonCallback {

    public ListView categoriesList;
    /**
     * The list is shared with the adapter. The fields are public because the static showCategories
     * reaches them through the fragment argument.
     */
    public ArrayList<ItemInfo> categories = new ArrayList<>();
    public LinearLayout emptyListLayout, listLayout;

    /**
     * Appends to the list, which onViewCreated empties before it asks for the categories. An item
     * missing "id" or "name" throws. Items before it stay in the list, but
     * visibility and the adapter are not updated. An empty array shows the empty-list layout.
     */
    public static void showCategories(VideoCategoriesFragment fragment, JSONArray categoryArray) {
        try {
            // Each object becomes one ItemInfo; {"id":7,"name":"A"} gives id 7 and title "A".
            for (int i = 0; i < categoryArray.length(); i++) {
                ItemInfo item = new ItemInfo();
                JSONObject categoryObject = categoryArray.getJSONObject(i);
                long id = categoryObject.getLong("id");
                item.title = categoryObject.getString("name");
                item.id = id;
                fragment.categories.add(item);
            }

            // Visibility follows the list size after appending, not the length of this array
            // alone.
            if (fragment.categories.size() > 0) {
                fragment.emptyListLayout.setVisibility(View.GONE);
                fragment.listLayout.setVisibility(View.VISIBLE);
            } else {
                fragment.emptyListLayout.setVisibility(View.VISIBLE);
                fragment.listLayout.setVisibility(View.GONE);
            }

            // A new adapter is built over the same list object on every call.
            CategoryAdapter categoryAdapter = new CategoryAdapter(fragment.getContext(), fragment.categories);
            fragment.categoriesList.setAdapter(categoryAdapter);
            // A null divider removes the separators between rows.
            fragment.categoriesList.setDivider(null);


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onJsonResult(String tag, final JSONObject response, final String[] args) {
        try {
            // The reply work is posted to the UI thread because it touches views.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The list is made visible before any check, so it shows even for a null
                        // tag or a failed response.
                        categoriesList.setVisibility(View.VISIBLE);

                        if (tag == null) return;

                        // A null or empty response shows a connection toast and loads nothing.
                        if (response == null || response.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // "result" carries either the category array as a JSON string or "500". A
                        // response without it throws and is dropped by the catch.
                        String result = response.getString("result");
                        // Only a tag equal to the built LOAD_CATEGORIES URL is handled; replies
                        // under other tags are ignored.
                        if (tag.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_CATEGORIES))) {
                            if (result.equals("500")) {
                                Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray categoryArray = new JSONArray(result);
                            showCategories(VideoCategoriesFragment.this, categoryArray);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
            AppState.backAction = 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            AppState.backAction = 0;
            super.onResume();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            categoriesList = view.findViewById(R.id.categoriesList_listView);
            emptyListLayout = view.findViewById(R.id.emptyList_linearLayout);
            listLayout = view.findViewById(R.id.list_linearLayout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Separate try block, so loading starts even if a view lookup above failed. A view made
        // again on back loads the categories again, in place of the former ones.
        try {
            categories.clear();
            // MainActivity.instance serves as the context, and this fragment receives the reply in
            // onJsonResult.
            AppPrefs.loadCategories(MainActivity.instance, this, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_categotries, container, false);
    }
}
