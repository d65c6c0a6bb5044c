/*
 * Shows a media item's episodes in a spinner and loads the episode picked from the drop-down.
 * getView builds the closed spinner's row. When the number after the colon in the episode's label
 * equals the row position, it also selects that position on the active item screen's episode
 * spinner. getDropDownView builds each open row with a click handler that looks up the episode and
 * posts a load request for its id and number. The reply goes to the active item screen, or to the
 * main fragment when there is none.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import java.util.List;

import org.json.JSONObject;

import app.cache.AppState;
import app.config.DialogRequestTask;
import app.config.ServerUrl;
import app.model.Episode;
import app.net.callback.JsonCallback;
import app.screens.MediaItemFragment;
import common.prefs.AppPrefs;

public class PartListAdapter extends ArrayAdapter {
    public LayoutInflater inflater;
    public final List<Episode> parts;

    public PartListAdapter(Activity context, int resourceId,
                           int textViewResourceId, List<Episode> episodes) {
        super(context, resourceId, textViewResourceId, episodes);
        inflater = context.getLayoutInflater();
        this.parts = episodes;
    }

    @Override
    public Object getItem(int position) {
        return parts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public View getDropDownView(final int position, View view, ViewGroup parent) {
        // Each call inflates a fresh row; the passed view is never reused.
        View row = inflater.inflate(R.layout.item_part_adapter, null, true);
        try {
            TextView partNumberText = row.findViewById(R.id.partNumber_texView);
            TextView partTitleText = row.findViewById(R.id.partTitle_textView);
            LinearLayout partLayout = row.findViewById(R.id.part_linearLayout);
            String number = AppState.localizeDigits(String.valueOf(parts.get(position).partNumber));

            partLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The episode is read at click time from the active screen's part adapter, not
                    // from this adapter's list, so the two lists must line up by position.
                    Episode episode = MediaItemFragment.activeInstance.partAdapter.parts.get(position);
                    long partNumber = episode.partNumber;
                    long mediaPartId = episode.episodeId;
                    // Ids and numbers are sent as strings, converted from their long fields here.
                    loadMediaPart(MainActivity.instance, String.valueOf(mediaPartId), String.valueOf(partNumber));
                }
            });
            partNumberText.setText(number);
            partNumberText.setTextColor(Color.GRAY);
            partTitleText.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View row = inflater.inflate(R.layout.item_part_adapter, null, true);
        try {
            TextView partNumberText = row.findViewById(R.id.partNumber_texView);
            String label = parts.get(position).label;
            String number = String.valueOf(parts.get(position).partNumber);
            number = AppState.localizeDigits(number);
            // Example: label "Part: 3" splits into "Part" and " 3", spaces are removed to give
            // "3", and at position 3 the spinner is set to 3. A label with no colon or a
            // non-numeric value throws before the number is set, and the row stays blank.
            String[] labelParts = label.split(":");
            if (labelParts != null) {
                String value = labelParts[1].replace(" ", "");
                if (value != null) {
                    int labelNumber = Integer.valueOf(value);
                    if (labelNumber == position) {
                        MediaItemFragment.activeInstance.episodeSpinner.setSelection(position);
                    }
                }
            }
            partNumberText.setText(number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }

    /**
     * Builds a JSON body with the part number, part id and the phone stored under
     * "GOLEYAS"/"phone". It adds url-prefixed keys for the method, both timeouts, the content type
     * and the target url, then runs a DialogRequestTask with it.
     */
    private void loadMediaPart(final MainActivity context, String mediaPartId, String partNumber) {
        try {
            JSONObject params = new JSONObject();
            String phoneNumber = AppPrefs.getString(context, "GOLEYAS", "phone");
            params.put("PartNumber", partNumber);
            params.put("MediaPartID", mediaPartId);
            params.put("PhoneNumber", phoneNumber);
            params.put("urlMethod", "POST");
            params.put("urlReadTimeout", 50000);
            params.put("urlConnectTimeout", 50000);
            params.put("urlRequestProperty", "application/json");
            String url = ServerUrl.buildUrl(context, ServerUrl.ApiEndpoint.LOAD_MEDIA_PART);
            params.put("urlType", url);

            // The active item screen receives the reply when it exists, otherwise the main
            // fragment does.
            JsonCallback callback = MediaItemFragment.activeInstance;
            if (callback == null)
                callback = MainFragment.instance;
            DialogRequestTask task = new DialogRequestTask(callback, params, context, true);
            // The same params go both to the constructor and, serialized, as the task's single
            // argument.
            task.execute(new String[]{params.toString()});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
