/*
 * Binds a list of media items to rows and handles the licence-check reply that opens a tapped
 * item. getView inflates or reuses a row, points the shared view fields at that row's children
 * through bindViews, and fills them from the item. It also attaches a click handler that starts
 * the licence check and stores the item as the tapped media. The reply reaches onJsonResult, which
 * runs on the UI thread; only a "200" from the licence-category endpoint promotes the tapped item
 * to current media and replaces the placeholder with an item screen. Codes 500, 504, 505 and 506
 * show a toast and leave the screen as it is.
 */
package app.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import common.prefs.AppPrefs;

import com.ap.goleyaas.Plugins.RoundRectCornerImageView;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import java.util.List;

import org.json.JSONObject;

import app.cache.AppState;
import app.config.ServerUrl;
import app.model.MediaItem;
import app.net.callback.JsonCallback;
import app.screens.MediaItemFragment;
import app.screens.MediaListFragment;

public class MediaListAdapter extends BaseAdapter implements JsonCallback {

    /**
     * These view fields are shared by all rows and hold whatever row bindViews last saw, so they
     * are only meaningful inside the getView call that set them.
     */
    public LinearLayout mediaLayout;
    public LinearLayout itemLayout;
    public TextView nameView;
    public TextView categoryView;
    public TextView lengthView;
    public TextView timeView;
    public RoundRectCornerImageView mediaImage;
    public ImageView freeImage;
    public final List<MediaItem> items;
    public final Context context;
    /**
     * Static, so each new adapter replaces the inflater that every instance's getView uses.
     */
    public static LayoutInflater inflater = null;

    public MediaListAdapter(Context context, List<MediaItem> items) {
        this.items = items;
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onJsonResult(final String url, final JSONObject response, String[] args) {
        // Toasts and fragment transactions belong on the UI thread, so the whole reply is handled
        // inside this posted Runnable and never on the caller's thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (url == null)
                        return;
                    // A reply that is null or has no keys shows the connection toast and stops
                    // before "result" is read. A reply that lacks "result" throws in getString;
                    // the catch below only logs it.
                    if (response == null ||
                            response.length() == 0) {
                        Toast.makeText(context, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0646\u0627\u0645\u0647 \u0628\u0647 \u0633\u0631\u0648\u0631", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String result = response.getString("result");
                    // The endpoint url is rebuilt for this context and compared as a string, so
                    // replies from any other url are ignored without a message.
                    String licenseCategoryUrl = ServerUrl.buildUrl(context, ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY);
                    if (url.equals(licenseCategoryUrl)) {
                        if (result.equals("500")) {
                            Toast.makeText(context, "\u062e\u0637\u0627 \u062f\u0631 \u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u0637\u0644\u0627\u0639\u0627\u062a", Toast.LENGTH_SHORT).show();
                        } else if (result.equals("506")) {
                            Toast.makeText(context, "\u062c\u0647\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u0627\u06cc\u0646 \u0645\u062d\u062a\u0648\u0627 \u0627\u0628\u062a\u062f\u0627 \u0648\u0627\u0631\u062f \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u062e\u0648\u062f \u0634\u0648\u06cc\u062f \u0648 \u0633\u067e\u0633 \u062d\u0642 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0631\u0627 \u062a\u0647\u06cc\u0647 \u0646\u0645\u0627\u06cc\u06cc\u062f", Toast.LENGTH_SHORT).show();
                        } else if (result.equals("505")) {
                            Toast.makeText(context, "\u062d\u0642 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0634\u0645\u0627 \u0628\u0647 \u0627\u062a\u0645\u0627\u0645 \u0631\u0633\u06cc\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                        } else if (result.equals("504")) {
                            Toast.makeText(context, "\u062f\u0631\u06cc\u0627\u0641\u062a \u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0646\u06cc\u0627\u0632\u0645\u0646\u062f \u062d\u0642 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
                        } else if (result.equals("200")) {
                            // With no activity instance, a "200" reply is dropped and tappedMedia
                            // is not promoted.
                            if (MainActivity.instance != null) {
                                // The item saved by the click handler becomes current only at this
                                // point, so a refused check leaves the previous current media in
                                // place.
                                MediaItemFragment.currentMedia = MediaItemFragment.tappedMedia;
                                AppState.backAction = 1;
                                MainActivity.instance.fragmentTransaction = MainActivity.instance.getSupportFragmentManager().beginTransaction();
                                // The page type is read from the list screen's static instance
                                // when the reply arrives and is handed to the item screen as the
                                // "pageType" argument.
                                final int pageType = MediaListFragment.instance.pageType;
                                Fragment mediaItem = new MediaItemFragment();
                                Bundle arguments = new Bundle();
                                arguments.putInt("pageType", pageType);
                                mediaItem.setArguments(arguments);
                                // The transaction is kept on the activity's field and committed
                                // only after nav highlights and the status bar colour are reset.
                                MainActivity.instance.fragmentTransaction.replace(R.id.your_placeholder, mediaItem);
                                MainActivity.instance.resetNavHighlights();
                                MainActivity.instance.setStatusBarColor(R.color.status_bar_back);
                                MainActivity.instance.fragmentTransaction.commit();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure during handling is only logged; the user sees no message for it.
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Each child is looked up again on every call. An id missing from the row layout leaves its
     * field null, and the later setter call throws into getView's catch.
     */
    public void bindViews(View row) {
        try {
            nameView = row.findViewById(R.id.name_textView);
            categoryView = row.findViewById(R.id.category_textView);
            mediaLayout = row.findViewById(R.id.media_linearLayout);
            itemLayout = row.findViewById(R.id.item_linearLayout);
            lengthView = row.findViewById(R.id.length_textView);
            timeView = row.findViewById(R.id.time_textView);
            mediaImage = row.findViewById(R.id.media_imageView);
            freeImage = row.findViewById(R.id.free_imageView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the MediaItem, so callers get an index.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        try {
            // Only a null view inflates list_media_layout; a recycled row is reused as it is.
            if (view == null) {
                view = inflater.inflate(R.layout.list_media_layout, null);
            }
            // Must run before any field is touched, because a recycled row may still be held from
            // another position; calling it every time re-points the shared fields at this row.
            bindViews(view);

            final MediaItem item = items.get(position);
            final long id = items.get(position).id;
            final String name = items.get(position).title;
            // Free is the inverse of noneFree. Setting GONE in the else branch also clears a badge
            // left on a recycled row.
            boolean free = !items.get(position).noneFree;
            boolean isVoice = items.get(position).isVoice;
            if (free) {
                freeImage.setVisibility(View.VISIBLE);
            } else {
                freeImage.setVisibility(View.GONE);
            }
            final String category = items.get(position).categoryTitle;
            String length = items.get(position).length;
            // Both a missing length and the literal string "null" show as 00:00:00 before digit
            // localizing.
            if (length == null || "null".equals(length))
                length = "00:00:00";


            String imagePath = items.get(position).imageUrl;
            try {
                // Voice items use the music drawable as placeholder and others the video drawable;
                // a loader failure is logged and the rest of the row still binds.
                if (isVoice)
                    AppState.imageLoader.display(imagePath, mediaImage, R.drawable.music, false);
                else
                    AppState.imageLoader.display(imagePath, mediaImage, R.drawable.video, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            nameView.setText(name);
            categoryView.setText(category);
            lengthView.setText(AppState.localizeDigits(length));
            nameView.setText(name);
            // The id and item are captured when the row is bound. The item waits as the tapped
            // item until the licence check answers "200".
            mediaLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity.instance.toolbar.setVisibility(View.VISIBLE);
                    AppPrefs.checkLicense(MainActivity.instance, context, id, true);
                    MediaItemFragment.tappedMedia = item;
                }
            });
            // Both branches set every colour and the background, so a recycled row never keeps the
            // other theme's look; the time view is tangerine either way.
            if (AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER")) {
                nameView.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                categoryView.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                lengthView.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                timeView.setTextColor(context.getResources().getColor(R.color.tangerine));
                itemLayout.setBackgroundResource(R.drawable.background_dark);
            } else {
                nameView.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                categoryView.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                this.lengthView.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                timeView.setTextColor(context.getResources().getColor(R.color.tangerine));
                itemLayout.setBackgroundResource(R.drawable.background_white);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The view is returned even if binding threw partway, so the row can show only part of its
        // data.
        return view;
    }
}
