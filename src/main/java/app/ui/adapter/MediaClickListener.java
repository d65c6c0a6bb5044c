package app.ui.adapter;

import android.view.View;

import common.prefs.AppPrefs;

import com.ap.goleyaas.activity.MainActivity;

import app.model.MediaItem;
import app.screens.MediaItemFragment;

/**
 * Card click handler. It captures the item at bind time and sets it aside as the tapped item; it
 * becomes current media only when the licence check answers "200".
 */
public class MediaClickListener implements View.OnClickListener {
    public final CardAdapter owner;
    public final long mediaId;
    public final MediaItem media;

    public MediaClickListener(final CardAdapter owner,
                              final long mediaId, MediaItem media) {
        this.owner = owner;
        this.mediaId = mediaId;
        this.media = media;
    }

    @Override
    public void onClick(final View view) {
        AppPrefs.checkLicense(MainActivity.instance, owner.context, mediaId, true);
        MediaItemFragment.tappedMedia = media;
    }
}
