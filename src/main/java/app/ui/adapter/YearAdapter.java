/*
 * Lists seasons as year rows in a ListView-style adapter. Each row shows the year in localized
 * digits after fixed Persian text. Tapping a row shows the fragment tagged "media_type" or adds a
 * MediaTypeFragment through MainActivity.instance, then stores the season id in
 * AppState.selectedSeasonId. The inflater is static and set by each constructor. titleView and
 * itemLayout hold the views of the row bound last, and are found again on every getView.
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
import app.model.Season;
import app.screens.MediaTypeFragment;

import common.prefs.AppPrefs;

import java.util.List;
import java.util.Objects;

public class YearAdapter extends BaseAdapter {
    public final Context context;
    /**
     * Replaced by each new adapter; getView in every instance uses the latest one.
     */
    public static LayoutInflater inflater;
    /**
     * Holds the row bound most recently; each getView looks these up again from its own row before
     * use.
     */
    public TextView titleView;
    public LinearLayout itemLayout;


    public final List<Season> items;

    public YearAdapter(Context context, List<Season> items) {
        this.items = items;
        this.context = context;
        inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        // items must not be null.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the Season.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        try {
            // A recycled row is reused; a new one is inflated without a parent.
            if (view == null)
                view = inflater.inflate(R.layout.list_catergort, null);

            try {
                this.titleView = view.findViewById(R.id.title_textView);

                this.itemLayout = view.findViewById(R.id.item_linearLayout);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Captured by the click listener below, so each row keeps its own season id.
            long seasonId = items.get(position).seasonId;
            long year = items.get(position).year;


            // The year's digits go through AppState.localizeDigits before the fixed prefix is
            // added.
            this.titleView.setText("محتوی سال " + AppState.localizeDigits(String.valueOf(year)));


            this.itemLayout.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    // Needs MainActivity.instance to be set; the new transaction is kept in the
                    // activity's field.
                    MainActivity mainActivity = MainActivity.instance;
                    mainActivity.fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();

                    // If a fragment tagged "media_type" already exists and is added, that fragment
                    // is shown. Otherwise a new MediaTypeFragment is added under the same tag.
                    if (mainActivity.getSupportFragmentManager().findFragmentByTag("media_type") != null &&
                            Objects.requireNonNull(mainActivity.getSupportFragmentManager().findFragmentByTag("media_type")).isAdded()) {
                        mainActivity.fragmentTransaction.show(Objects.requireNonNull(mainActivity.getSupportFragmentManager().findFragmentByTag("media_type")));
                    }
                    else mainActivity.fragmentTransaction.add(R.id.your_placeholder, MediaTypeFragment.class, null, "media_type");

                    // Back undoes the show or add.
                    mainActivity.fragmentTransaction.addToBackStack(null);
                    mainActivity.fragmentTransaction.setReorderingAllowed(true);
                    // commit only schedules the transaction on the main thread, so the season id
                    // set below is in place when the fragment's transaction runs.
                    mainActivity.fragmentTransaction.commit();

                    // Clears the activity's nav highlights, sets the status bar colour and shows
                    // the toolbar.
                    mainActivity.resetNavHighlights();
                    mainActivity.setStatusBarColor(R.color.status_bar_back);

                    mainActivity.toolbar.setVisibility(View.VISIBLE);

                    AppState.selectedSeasonId = seasonId;

                }
            });

          
            // Applied on every bind because rows are reused and the preference may change.
            if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                   
                    
                    this.titleView
                        .setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                    
                    this.itemLayout
                        .setBackgroundResource(R.drawable.background_dark);
                } else {
                   
                    this.titleView
                        .setTextColor(context.getResources().getColor(R.color.tangerine));
                    
                    this.itemLayout
                        .setBackgroundResource(R.drawable.background_white);
                }
                    
                    
            
        } catch (Exception e) {
            // The row is still returned, or null if inflation itself failed.
            e.printStackTrace();
        }

        return view;
    }
}
