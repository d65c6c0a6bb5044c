/*
 * Feeds a RecyclerView with either labels as tags or media items as cards, chosen once by
 * isTagMode. Creating, binding and counting all follow that flag. A card bind sets duration, name,
 * free badge and thumbnail through the shared image loader, picking a placeholder for "more",
 * voice or video. It also sets a click listener and theme colours. A tag bind sets the name, the
 * id as view tag, a colour and a listener. Each card bind also writes a fixed title into
 * AppState.sectionTitle. Exceptions in a bind are printed, leaving that holder partly bound.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.R;

import app.cache.AppState;
import app.model.Label;
import app.model.MediaItem;

import common.prefs.AppPrefs;

import java.util.ArrayList;

public class CardAdapter extends RecyclerView.Adapter {
    /**
     * Looks up only the views of its mode's layout; the other mode's fields stay null, so a holder
     * is bound only in the mode it was made in.
     */
    public class CardHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public ImageView freeBadge;
        public ImageView thumbnail;
        public LinearLayout container;

        public TextView tagText;

        public CardHolder(View view, boolean isTagMode) {
            super(view);
            if (isTagMode) {
                tagText = view.findViewById(R.id.item_text);
            } else {
                this.timeText = view.findViewById(R.id.mediaTimetextView);
                this.nameText = view.findViewById(R.id.mediaName_textView);

                this.container = view.findViewById(R.id.item_linearLayout);

                this.thumbnail = view.findViewById(R.id.media_imageView);
                freeBadge = view.findViewById(R.id.free_imageView);
            }
        }
    }

    public final boolean isTagMode;

    /**
     * Only the list of the active mode is read, so the other may be null.
     */
    public final ArrayList<MediaItem> items;
    public final ArrayList<Label> labels;

    public final Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardHolder card = (CardHolder) holder;
        try {


            if (isTagMode) {
                String tagTitle;
                Label label = labels.get(position);
                tagTitle = label.name;
                long id = label.id;

                card.tagText.setText(tagTitle);
                // The label id is kept on the view as its tag.
                card.tagText.setTag(id);

                // The theme preference is read again on every bind, so a recycled holder gets the
                // current colours.
                if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                    card.tagText.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                } else {
                    card.tagText.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                }

                // Each bind replaces the listener left from the holder's earlier position.
                card.tagText.setOnClickListener(new TagClickListener(this, tagTitle));
            } else {
                String time;
                String name;
                boolean free;
                long mediaId;
                String url;
                MediaItem media = items.get(position);
                time = media.length;
                name = media.title;
                // free is the inverse of noneFree; the badge shows only when free.
                free = !media.noneFree;
                mediaId = media.id;
                url = media.imageUrl;

                // A duration of exactly "00:00:00", in Latin or Persian digits, clears timeText
                // instead of setting it, so a recycled holder drops its earlier item's duration.
                if (!AppState.delocalizeDigits(time).equals("00:00:00")) {
                    card.timeText.setText(time);
                } else {
                    card.timeText.setText("");
                }
                card.nameText.setText(name);
                // Written on every card bind, into state shared across the app.
                AppState.sectionTitle = "موارد مشابه";

                if (free) {
                    card.freeBadge.setVisibility(View.VISIBLE);
                } else {
                    card.freeBadge.setVisibility(View.GONE);
                }

                // A null imageUrl throws here; the catch below prints it and the listener and
                // colours are skipped.
                if (url.equals("more")) {
                    // Caching is turned off on every call from this adapter.
                    AppState.imageLoader.display(url, card.thumbnail, R.drawable.ic_right_arrow_gray, false);
                } else {
                    // Other URLs get a music placeholder for voice items and a video placeholder
                    // otherwise.
                    if (media.isVoice) {

                        AppState.imageLoader.display(url, card.thumbnail, R.drawable.music, false);
                    } else {
                        AppState.imageLoader.display(url, card.thumbnail, R.drawable.video, false);
                    }
                }


                // The listener gets both the id and the whole item.
                card.container.setOnClickListener(new MediaClickListener(this, mediaId, media));

                if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                    card.timeText.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                    card.nameText.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                } else {
                    card.timeText.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                    card.nameText.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View view = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());


        if (isTagMode) {
            // Inflated without a parent, so this inflate call doesn't apply the layout root's
            // layout params.
            view = inflater.inflate(R.layout.item_tag, null);
        } else {
            view = inflater.inflate(R.layout.list_single_card, null);
        }

        // viewType is ignored; the mode alone picks layout and holder.
        return new CardHolder(view, isTagMode);
    }

    public CardAdapter(Context context, ArrayList<MediaItem> items, ArrayList<Label> labels, boolean isTagMode) {
        this.items = items;
        this.context = context;
        this.labels = labels;
        this.isTagMode = isTagMode;
    }

    @Override
    public int getItemCount() {
        // Counts the list of this adapter's mode; a null list gives an empty adapter.
        if (isTagMode)
            return labels != null ? labels.size() : 0;
        // In card mode only items is counted, whatever labels holds.
        return items != null ? items.size() : 0;
    }
}
