/*
 * Binds sections as vertical rows, each with a title, a horizontal card list and a "more" button.
 * Normally a row's cards come from the section's media items; with showAll set they come from the
 * section's labels, and the more button is hidden. category is adapter-wide state that each bind
 * overwrites with the first item's category title. YearClickListener copies it when it is created,
 * so each button keeps the value from its own bind.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import common.prefs.AppPrefs;

import com.ap.goleyaas.R;

import java.util.ArrayList;

import app.model.MediaItem;
import app.model.Section;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionViewHolder> {

    public final Context context;
    public boolean showAll = false;
    public String category = null;
    public final ArrayList<Section> sections;

    public SectionAdapter(Context context, ArrayList<Section> sections, boolean showAll) {
        this.sections = sections;
        this.context = context;
        this.showAll = showAll;
    }

    @NonNull
    @Override
    public SectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, null);
        return new SectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SectionViewHolder holder, int position) {
        try {
            String sectionName = sections.get(position).title;
            ArrayList<MediaItem> mediaItems = sections.get(position).mediaItems;
            // Built first for the normal mode; under showAll it is replaced below.
            CardAdapter itemAdapter = new CardAdapter(context, mediaItems, null, false);
            // Made visible on every bind, so a recycled holder does not keep the GONE left by
            // showAll mode.
            holder.moreButton.setVisibility(View.VISIBLE);
            try {
                // A null item list leaves category as an earlier bind set it. An empty list throws
                // on get(0); this is logged and also leaves category unchanged, so that section's
                // button gets a stale value.
                if (sections.get(position).mediaItems != null)
                    category = sections.get(position).mediaItems.get(0).categoryTitle;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            holder.titleView.setText(sectionName);
            if (showAll) {
                holder.moreButton.setVisibility(View.GONE);
                ArrayList sectionLabel = sections.get(position).labels;
                itemAdapter = new CardAdapter(context, sectionLabel, sectionLabel, true);
            }

            // A new layout manager and adapter are set on every bind, so a recycled holder always
            // shows the current section's cards.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(
                    context, RecyclerView.HORIZONTAL, false));
            holder.recyclerView.setAdapter(itemAdapter);
            holder.recyclerView.setNestedScrollingEnabled(false);
            // The listener keeps category as this section set it, not as a later bind leaves it.
            holder.moreButton.setOnClickListener(new YearClickListener(this, sectionName));

            if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER"))
                holder.titleView.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
            else
                holder.titleView.setTextColor(context.getResources().getColor(R.color.text_h3_color));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null section list counts as zero rows.
        return sections != null ? sections.size() : 0;
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public RecyclerView recyclerView;
        public TextView moreButton;

        public SectionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.itemTitle);
            recyclerView = view.findViewById(R.id.recycler_view_list);
            moreButton = view.findViewById(R.id.btnMore);
        }
    }
}
