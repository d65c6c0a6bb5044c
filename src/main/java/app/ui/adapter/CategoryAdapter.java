/*
 * Shows category titles in a list and opens the year list when a row is tapped. Each tap adds or
 * re-shows the fragment tagged "year" in the main activity's placeholder and pushes that change
 * onto the back stack. It then calls resetNavHighlights, sets the status bar colour, shows the
 * toolbar and stores the row's id in AppState.selectedCategoryId. Row colours follow the server
 * dark-theme preference.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import app.cache.AppState;
import app.model.ItemInfo;
import app.screens.YearListFragment;

import common.prefs.AppPrefs;

import java.util.List;
import java.util.Objects;

public class CategoryAdapter extends BaseAdapter {

    public final List<ItemInfo> categories;
    public final Context context;
    /**
     * Static, so constructing any adapter replaces the inflater that every instance uses.
     */
    public static LayoutInflater inflater = null;
    /**
     * These point at the views of the most recently bound row, not at any particular row.
     */
    public TextView titleView;
    public LinearLayout itemLayout;

    // constructor
    public CategoryAdapter(Context context, List<ItemInfo> categories) {
        this.categories = categories;
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ItemInfo at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Recycled rows keep their inflated layout; only the text, listener and colours are
            // rebound below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_catergort, null);
            }
            try {
                titleView = convertView.findViewById(R.id.title_textView);
                itemLayout = convertView.findViewById(R.id.item_linearLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Copied into a final local so that each row's listener keeps its own id.
            final long id = categories.get(position).id;
            String title = categories.get(position).title;

            titleView.setText(title);
            itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MainActivity.instance.fragmentTransaction = MainActivity.instance.getSupportFragmentManager().beginTransaction();
                    // Three cases: when no fragment is tagged "year", or one exists but is not
                    // added, a new YearListFragment is added under that tag; one already added is
                    // shown again.
                    if (MainActivity.instance.getSupportFragmentManager().findFragmentByTag("year") != null)
                        if (!Objects.requireNonNull(MainActivity.instance.getSupportFragmentManager().findFragmentByTag("year")).isAdded())
                            MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder, YearListFragment.class, null, "year");
                        else
                            MainActivity.instance.fragmentTransaction.show(Objects.requireNonNull(MainActivity.instance.getSupportFragmentManager().findFragmentByTag("year")));
                    else
                        MainActivity.instance.fragmentTransaction.add(R.id.your_placeholder, YearListFragment.class, null, "year");
                    MainActivity.instance.fragmentTransaction.addToBackStack(null);
                    MainActivity.instance.fragmentTransaction.setReorderingAllowed(true);
                    // commit() only schedules the transaction on the main thread, so the id stored
                    // at the end of this listener is already set when the year fragment is added
                    // or shown.
                    MainActivity.instance.fragmentTransaction.commit();
                    MainActivity.instance.resetNavHighlights();
                    MainActivity.instance.setStatusBarColor(R.color.status_bar_back);
                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);
                    AppState.selectedCategoryId = id;
                }
            });
            // The preference is read per row: dark uses the dark background, otherwise the row is
            // white with a tangerine title.
            if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                titleView.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                itemLayout.setBackgroundResource(R.drawable.background_dark);
            } else {
                titleView.setTextColor(context.getResources().getColor(R.color.tangerine));
                itemLayout.setBackgroundResource(R.drawable.background_white);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
