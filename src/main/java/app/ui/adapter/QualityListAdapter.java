/*
 * Lists quality labels in the item screen's quality spinner and switches the stream when one is
 * picked. getView and getDropDownView both show the label with its digits localized, but only
 * drop-down rows get a click handler. The handler rebuilds the stream url from the server address
 * and the current media's file path, then swaps its folder according to the position. It then
 * restarts playback on the active item screen: video through stopPlayback and UiUpdateTask, voice
 * through a new MediaPlayer and PlayerPrepareTask. The order of the quality list must match the
 * handler's mapping: positions 0 to 3 for video, 0 and 1 for voice.
 */
package app.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ap.goleyaas.R;

import java.util.List;

import app.cache.AppState;
import app.config.ServerUrl;
import app.screens.MediaItemFragment;

public class QualityListAdapter extends ArrayAdapter {
    public LayoutInflater inflater;
    public final List<String> qualities;

    public QualityListAdapter(Activity context, int resourceId,
                              int textViewResourceId, List<String> qualities) {
        super(context, resourceId, textViewResourceId, qualities);
        inflater = context.getLayoutInflater();
        this.qualities = qualities;
    }

    @Override
    public Object getItem(int position) {
        return qualities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return qualities.size();
    }

    @Override
    public View getDropDownView(final int position, View view, ViewGroup parent) {
        // Each call inflates a fresh row, and the label's digits are localized only for display.
        View row = inflater.inflate(R.layout.item_quality_adapter, null, true);
        try {
            TextView qualityTitleText = row.findViewById(R.id.qualityTitle_textView);
            LinearLayout qualityLayout = row.findViewById(R.id.quality_linearLayout);
            String quality = qualities.get(position);
            quality = AppState.localizeDigits(quality);
            qualityTitleText.setText(quality);
            qualityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaItemFragment fragment = MediaItemFragment.activeInstance;
                    try {
                        // The url is rebuilt from scratch on every pick, and backslashes become
                        // slashes so the split below can find the folder. Example: a file path
                        // "\Video\a.mp4" gives ".../Video/a.mp4"; position 0 then gives
                        // ".../Video_144/a.mp4".
                        fragment.streamUrl = ServerUrl.serverAddress + MediaItemFragment.currentMedia.filePath.replace("\\", "/");
                        if (!fragment.isVoice) {
                            // Quality index selects the matching video folder on the server
                            String[] urlParts = fragment.streamUrl.split("/Video/");
                            if (position == 0) {
                                fragment.streamUrl = urlParts[0] + "/Video_144/" + urlParts[1];
                                fragment.qualitySpinner.setSelection(position);
                            } else if (position == 1) {
                                fragment.streamUrl = urlParts[0] + "/Video_440/" + urlParts[1];
                                fragment.qualitySpinner.setSelection(position);
                            } else if (position == 2) {
                                fragment.streamUrl = urlParts[0] + "/Video_720/" + urlParts[1];
                                fragment.qualitySpinner.setSelection(position);
                            } else if (position == 3) {
                                fragment.streamUrl = urlParts[0] + "/Video/" + urlParts[1];
                                fragment.qualitySpinner.setSelection(position);
                            }
                            // Picking the quality that is already loaded leaves the url equal to
                            // lastUrl, so nothing restarts.
                            if (!fragment.streamUrl.equals(fragment.lastUrl)) {
                                fragment.lastUrl = fragment.streamUrl;
                                // The old video stops before the new url loads, so the old stream
                                // does not keep running.
                                fragment.stopPlayback();
                                if (fragment.loadingLayout.getVisibility() != View.VISIBLE) {
                                    // The loading overlay is shown until the update task replaces
                                    // the stream.
                                    fragment.loadingLayout.setVisibility(View.VISIBLE);
                                }
                                // UiUpdateTask is an inner class of the fragment, so it is created
                                // through that fragment instance.
                                fragment.new UiUpdateTask().execute(new String[0]);
                            }
                        } else {
                            fragment.playButtonImage.setVisibility(View.GONE);
                            fragment.voiceLoadingLayout.setVisibility(View.VISIBLE);
                            // Position 0 selects the Voice_130 folder and 1 the plain Voice
                            // folder; any other position keeps the path built above.
                            String[] urlParts = fragment.streamUrl.split("/Voice/");
                            if (position == 0) {
                                fragment.streamUrl = urlParts[0] + "/Voice_130/" + urlParts[1];
                            } else if (position == 1) {
                                fragment.streamUrl = urlParts[0] + "/Voice/" + urlParts[1];
                            }
                            // The old player is stopped and released before the new one is
                            // created, so its resources are freed and two players never run at
                            // once.
                            if (fragment.mediaPlayer != null) {
                                fragment.mediaPlayer.stop();
                                fragment.mediaPlayer.release();
                                fragment.mediaPlayer = null;
                            }
                            fragment.mediaPlayer = new MediaPlayer();
                            fragment.voiceLoadingLayout.setVisibility(View.VISIBLE);
                            fragment.playButtonImage.setVisibility(View.GONE);
                            if (!fragment.mediaPlayer.isPlaying()) {
                                fragment.playButtonImage.setBackgroundResource(R.drawable.pauseplayer);
                                // PlayerPrepareTask, started below, plays the new player once it
                                // is prepared.
                            } else {
                                fragment.playButtonImage.setVisibility(View.VISIBLE);
                                fragment.voiceLoadingLayout.setVisibility(View.GONE);
                                fragment.mediaPlayer.pause();
                                fragment.playButtonImage.setBackgroundResource(R.drawable.playplayer);
                            }
                            fragment.new PlayerPrepareTask().execute(new String[0]);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even when the switch threw, so the spinner still shows the picked row;
                    // passing true animates the change.
                    fragment.qualitySpinner.setSelection(position, true);
                }
            });
            qualityTitleText.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The closed spinner row gets the same label and no click handler, so only a drop-down row
        // can change the stream.
        View row = inflater.inflate(R.layout.item_quality_adapter, null, true);
        try {
            TextView qualityTitleText = row.findViewById(R.id.qualityTitle_textView);
            String quality = qualities.get(position);
            quality = AppState.localizeDigits(quality);
            qualityTitleText.setText(quality);
            qualityTitleText.setTextColor(Color.BLACK);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return row;
    }
}
