/*
 * Shows one media item, video or audio, with its details, tags, related sections and playback
 * controls, and reacts to server replies about it. onCreate copies the static currentMedia and
 * AppState.backAction into instance fields. onViewCreated binds views and wires the listeners.
 * Each onResume redraws everything from currentMedia: for audio it prepares a MediaPlayer on a
 * background task, and for video it hands the stream to the video view through UiUpdateTask. It
 * also starts a one-second refresh on uiHandler that onPause stops. onJsonResult dispatches
 * replies by tag to fill the related sections, swap in a chosen part and redraw, or open a new
 * instance of this screen.
 */
package app.screens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.core.list.AbstractListFragment;
import app.ui.DownloadDialog;
import app.cache.AppState;
import app.config.DownloadTask;
import app.config.IndicatorClickListener;
import app.config.ServerUrl;
import app.model.Episode;
import app.model.Label;
import app.model.MediaItem;
import app.model.Section;
import app.net.callback.JsonCallback;
import app.net.callback.ListCallback;
import app.ui.adapter.PartListAdapter;
import app.ui.adapter.QualityListAdapter;
import app.ui.adapter.SectionAdapter;

import com.ap.goleyaas.Plugins.universalvideoview.UniversalMediaController;
import com.ap.goleyaas.Plugins.universalvideoview.UniversalVideoView;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import common.prefs.AppPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to the audio player for buffering and seek events and to the video view for playback and
 * fullscreen changes, and receives list and JSON replies. The static fields below are shared by
 * every instance and by other code, so the order in which instances read and write them matters.
 */
public class MediaItemFragment extends AbstractListFragment
        implements View.OnClickListener, ListCallback, JsonCallback
        , MediaPlayer.OnSeekCompleteListener, android.widget.AdapterView.OnItemSelectedListener, View.OnTouchListener, MediaPlayer.OnBufferingUpdateListener,
        UniversalVideoView.VideoViewCallback {
    public LinearLayout videoLayout;
    public LinearLayout bottomLayout;
    public ImageView thumbnailImage;
    /**
     * The item the next created or resumed screen draws. onCreate reads it. parseMediaItem and the
     * "200" license reply write it, and onViewCreated and onResume set it back from shownMedia.
     */
    public static MediaItem currentMedia = new MediaItem();
    /** The item last tapped to open; it becomes currentMedia when the licence check answers "200". */
    public static MediaItem tappedMedia;
    /** The item this screen shows: the one it was opened with, or the part chosen on it. */
    public MediaItem shownMedia;
    /** The back mode this screen was opened with, put back when it resumes. */
    public int shownBackAction;
    public ImageView adImage;
    public FrameLayout adFrame;
    public FrameLayout thumbnailFrame;
    public Button adButton;
    public View rootView;
    public FrameLayout downloadButton;
    public boolean isDarkTheme;
    public TextView titleText;
    public TextView titleText2;
    public Spinner episodeSpinner;
    public TextView yearText;
    public TextView categoryText;
    public TextView descriptionText;
    public RecyclerView typesRecycler;
    public RecyclerView tagsRecycler;
    /**
     * Holds one name, so the loading indicator list shows exactly one indicator.
     */
    public static final String[] indicatorTypes = {"BallPulseIndicator"};
    public ScrollView scrollView;
    /**
     * Points at the resumed screen. It is set in onViewCreated and onResume and cleared in
     * onPause.
     */
    public static MediaItemFragment activeInstance;
    public RecyclerView loadingIndicatorRecycler;
    public UniversalVideoView videoView;
    public UniversalMediaController mediaController;
    public FrameLayout playPauseButton;
    public ImageView playButtonImage;
    public LinearLayout voiceControllerLayout;
    public LinearLayout voiceLoadingLayout;
    public LinearLayout forwardButton;
    public LinearLayout backwardButton;
    public TextView totalTimeText;
    public TextView currentTimeText;
    public Spinner qualitySpinner;
    public LinearLayout loadingLayout;
    public SeekBar playerSeekBar;
    public SeekBar adSeekBar;
    /**
     * Built in onResume as ServerUrl.serverAddress plus the item's filePath with slashes
     * normalized. For audio it is replaced by the downloaded file's path when one exists, and for
     * video it is rewritten to the 144 folder.
     */
    public String streamUrl;
    /**
     * The video url last loaded. The quality list reloads the video only for a different url.
     */
    public String lastUrl;
    /**
     * savedPosition is in milliseconds. savedVideoHeight holds the pre-fullscreen layout height,
     * savedVideoViewHeight the video view's own.
     */
    public int savedPosition = 0, savedVideoHeight, savedVideoViewHeight;
    /**
     * After resolveLocalPath, holds the server path below its Video or Voice folder. onPause uses
     * it to find a partial download.
     */
    public String localFilePath;
    /**
     * Full path of the downloaded copy of the item, or null when resolveLocalPath finds none.
     */
    public String localPath = null;
    /**
     * Audio only. Created in onResume, prepared by PlayerPrepareTask, and released in
     * onDestroyView, before a part redraw and before leaving for another item.
     */
    public MediaPlayer mediaPlayer = null;
    public String thumbnailUrl;
    public String pendingMediaUrl = null;
    /**
     * Read from the "pageType" argument. A value of 2 makes onResume set AppState.backAction to 6.
     */
    public int pageType = 0;
    public ArrayList<Section> mediaTypes = new ArrayList<>();
    /**
     * Copied from currentMedia on each onResume and passed to the download dialog.
     */
    public boolean isVoice = false;
    /**
     * Set by resolveLocalPath only when the path names a Video or Voice folder. Otherwise it keeps
     * its earlier value, which starts out null.
     */
    public File mediaDirectory;
    /**
     * Incremented once per ad-timer tick and used as the ad seek bar's progress. Nothing in this
     * class resets it.
     */
    public int progressTicks = 0;
    public static MediaItemFragment lastCreatedInstance;
    public List<Episode> parts = new ArrayList<>();
    public PartListAdapter partAdapter;
    public List<String> qualityOptions = new ArrayList<>();
    public QualityListAdapter qualityAdapter;
    /**
     * True only when entering fullscreen hid a visible thumbnail, so leaving fullscreen shows it
     * again. Any player info event resets it to false.
     */
    public boolean wasThumbnailHidden = false;


    /**
     * Deletes depth first: every child is removed before its directory. It stops at the first
     * child that fails and returns false, leaving the remaining entries in place. A null or
     * nonexistent file returns false. Example: a directory holding files a and b deletes a, then
     * b, then itself, and returns the result of that last delete.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
            return file.delete();
        } else if (file != null && file.isFile()) {
            return file.delete();
        } else {
            return false;
        }
    }


    /**
     * Captures the shared item and back mode at creation, before a later screen can overwrite the
     * statics, so onViewCreated and onResume can restore them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shownMedia = currentMedia;
        shownBackAction = AppState.backAction;
    }

    /**
     * Inflates without attaching to the container. The views are bound in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_media_item, container, false);
    }

    /**
     * Turns the reply's "mediaTypes" array into Section objects. Each entry supplies a title and a
     * "mediaModel" array of items that are parsed like parseMediaItem. If a required key is
     * missing or has the wrong type, the exception is caught and logged: sections built so far
     * stay in mediaTypes and the adapter is never set.
     */
    private void parseMediaTypes(JSONObject jsonObject) {
        try {
            if (jsonObject.has("mediaTypes")) {
                // The field gets a new list, so whatever bindTags stored there is dropped.
                mediaTypes = new ArrayList<Section>();
                JSONArray mediaTypeArray = jsonObject.getJSONArray("mediaTypes");
                if (mediaTypeArray.length() != 0) {

                    for (int i = 0; i < mediaTypeArray.length(); i++) {

                        ArrayList<MediaItem> mediaItemList = new ArrayList<MediaItem>();
                        JSONObject typeObject = mediaTypeArray.getJSONObject(i);
                        String typeTitle = typeObject.getString("title");
                        JSONArray mediaModelArray = typeObject.getJSONArray("mediaModel");
                        // A type with an empty item list adds no Section at all, so it never
                        // appears as an empty header.
                        if (mediaModelArray.length() != 0) {
                            for (int j = 0; j < mediaModelArray.length(); j++) {

                                ArrayList<Label> tagList = new ArrayList<>();
                                JSONObject mediaModelObject = mediaModelArray.getJSONObject(j);
                                long id = mediaModelObject.getLong("id");

                                String title = mediaModelObject.getString("title");
                                String gifPath = mediaModelObject.getString("pathVideoGif");
                                boolean isVoice = mediaModelObject.getBoolean("isVoice");
                                boolean isLock = mediaModelObject.getBoolean("noneFree");
                                String category = mediaModelObject.getString("categoryTitle");
                                // Backslash paths become URL paths, for example "img\a.jpg"
                                // becomes "img/a.jpg".
                                String thumbUrl = mediaModelObject.getString("imageUrl").replace("\\", "/");
                                String description = mediaModelObject.getString("comments");
                                long viewCount = mediaModelObject.getLong("viewerCount");
                                String date = mediaModelObject.getString("date");
                                String fileName = mediaModelObject.getString("fileName");
                                String streamPath = mediaModelObject.getString("pathFile");
                                // Every part built below copies this label, so all parts of one
                                // item share it.
                                String partLabel = mediaModelObject.getString("partModel");
                                if (partLabel == "null") {
                                    partLabel = "";
                                }
                                JSONArray tagsArray = mediaModelObject.getJSONArray("tags");
                                for (int k = 0; k < tagsArray.length(); k++) {

                                    Label tag = new Label();
                                    JSONObject tagObject = tagsArray.getJSONObject(k);
                                    long tagId = tagObject.getLong("id");
                                    String tagName = tagObject.getString("name");
                                    tag.id = tagId;
                                    tag.name = tagName;
                                    tagList.add(tag);
                                }
                                ArrayList<Episode> episodeList = new ArrayList<Episode>();
                                // With org.json a JSON null reads as the text "null" through
                                // getString, and that case leaves the part list empty.
                                if (mediaModelObject.has("partListModel")) {

                                    if (!mediaModelObject.getString("partListModel").equals("null")) {
                                        JSONArray episodeArray = mediaModelObject.getJSONArray("partListModel");

                                        for (int m = 0; m < episodeArray.length(); m++) {

                                            Episode episode = new Episode();
                                            JSONObject episodeObject = episodeArray.getJSONObject(m);
                                            long episodeId = episodeObject.getLong("partMediaID");
                                            long partNumber = episodeObject.getLong("partNumber");
                                            episode.episodeId = episodeId;
                                            episode.partNumber = partNumber;
                                            episode.label = partLabel;
                                            episodeList.add(episode);
                                        }
                                    }
                                }
                                String duration;
                                // A missing "lengthTime" stores "00:00:00", the value onResume
                                // treats as unknown and leaves the total time text unset for.
                                if (mediaModelObject.has("lengthTime")) {
                                    duration = mediaModelObject.getString("lengthTime");
                                    if (duration == null) {
                                        duration = "00:00:00";
                                    }
                                } else {
                                    duration = "00:00:00";
                                }
                                MediaItem item = new MediaItem();
                                item.gifPath = gifPath;
                                item.title = title;
                                item.parts = episodeList;
                                item.comments = description;
                                item.categoryTitle = category;
                                item.noneFree = isLock;
                                item.filePath = streamPath;
                                item.date = date;
                                item.id = id;
                                item.partModel = partLabel;
                                item.tags = tagList;
                                item.fileName = fileName;
                                item.isVoice = isVoice;
                                // Stored through AppState.localizeDigits. onResume passes the
                                // hours field through delocalizeDigits before comparing it with
                                // "00".
                                item.length = AppState.localizeDigits(duration);
                                item.imageUrl = thumbUrl;
                                mediaItemList.add(item);
                            }
                            Section mediaType = new Section();
                            mediaType.title = typeTitle;
                            mediaType.mediaItems = mediaItemList;
                            mediaTypes.add(mediaType);
                        }
                    }
                    // Runs once after all types are parsed. The adapter flag is false here and
                    // true for the tag section in bindTags.
                    typesRecycler.setHasFixedSize(true);
                    SectionAdapter adapter = new SectionAdapter(getContext(), mediaTypes, false);
                    typesRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                    typesRecycler.setAdapter(adapter);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a single item from the top level of a part reply, with the same keys as one
     * "mediaModel" entry. Both statics are assigned only at the end, so any thrown exception
     * leaves the current item unchanged.
     */
    private void parseMediaItem(JSONObject jsonObject) {
        try {
            ArrayList<Label> tagList = new ArrayList<Label>();
            long id = jsonObject.getLong("id");
            String title = jsonObject.getString("title");
            boolean isVoice = jsonObject.getBoolean("isVoice");
            String category = jsonObject.getString("categoryTitle");
            String thumbUrl = jsonObject.getString("imageUrl").replace("\\", "/");
            String gifPath = jsonObject.getString("pathVideoGif");
            boolean isLock = jsonObject.getBoolean("noneFree");
            String fileName = jsonObject.getString("fileName");
            String description = jsonObject.getString("comments");
            long viewCount = jsonObject.getLong("viewerCount");
            String date = jsonObject.getString("date");
            String streamPath = jsonObject.getString("pathFile");
            String partLabel = jsonObject.getString("partModel");
            if (partLabel == "null") {
                partLabel = "";
            }
            JSONArray tagsArray = jsonObject.getJSONArray("tags");
            for (int k = 0; k < tagsArray.length(); k++) {

                Label tag = new Label();
                JSONObject tagObject = tagsArray.getJSONObject(k);
                long tagId = tagObject.getLong("id");
                String tagName = tagObject.getString("name");
                tag.id = tagId;
                tag.name = tagName;
                tagList.add(tag);
            }
            String duration;
            if (jsonObject.has("lengthTime")) {
                duration = jsonObject.getString("lengthTime");
                if (duration == null) {
                    duration = "00:00:00";
                }
            } else {
                duration = "00:00:00";
            }
            ArrayList<Episode> episodeList = new ArrayList<Episode>();
            if (jsonObject.has("partListModel")) {

                if (!jsonObject.getString("partListModel").equals("null")) {
                    JSONArray episodeArray = jsonObject.getJSONArray("partListModel");

                    for (int m = 0; m < episodeArray.length(); m++) {

                        Episode episode = new Episode();
                        JSONObject episodeObject = episodeArray.getJSONObject(m);
                        long episodeId = episodeObject.getLong("partMediaID");
                        long partNumber = episodeObject.getLong("partNumber");
                        episode.episodeId = episodeId;
                        episode.partNumber = partNumber;
                        episode.label = partLabel;
                        episodeList.add(episode);
                    }
                }
            }
            MediaItem item = new MediaItem();
            item.title = title;
            item.gifPath = gifPath;
            item.comments = description;
            item.parts = episodeList;
            item.categoryTitle = category;
            item.filePath = streamPath;
            item.isVoice = isVoice;
            item.id = id;
            item.noneFree = isLock;
            item.fileName = fileName;
            item.date = date;
            item.partModel = partLabel;
            item.tags = tagList;
            item.length = AppState.localizeDigits(duration);
            item.imageUrl = thumbUrl;
            // Setting shownMedia too makes later resumes of this screen, after returning from
            // another one, redraw the chosen part instead of the item it opened with.
            currentMedia = shownMedia = item;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Copies each label's id and name into new Label objects and wraps them in one Section with a
     * fixed title, shown in tagsRecycler. mediaTypes is replaced with this one-section list. An
     * empty list still gives a section with no labels, and a null list throws, which is logged.
     */
    public final void bindTags(List<Label> tagList) {
        try {
            ArrayList<Label> labelList = new ArrayList<Label>();
            mediaTypes = new ArrayList<>();

            for (Label tag : tagList) {
                long id = tag.id;
                String name = tag.name;
                Label newLabel = new Label();
                newLabel.id = id;
                newLabel.name = name;
                labelList.add(newLabel);
            }
            Section mediaType = new Section();
            mediaType.title = "برچسب ها";
            mediaType.labels = labelList;
            mediaTypes.add(mediaType);

            tagsRecycler.setHasFixedSize(true);
            SectionAdapter adapter = new SectionAdapter(this.getContext(), mediaTypes, true);
            tagsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            tagsRecycler.setAdapter(adapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Works out where a downloaded copy would be and toggles the download button. For example
     * "Up\Voice\a\x.mp3" normalizes to "Up/Voice/a/x.mp3": the folder is Voices under external
     * storage and localFilePath becomes "a/x.mp3". The file checked is that folder plus fileName.
     * It returns that path when the file exists and null otherwise. An exception shows the
     * download button and returns null.
     */
    public String resolveLocalPath() {
        try {
            MediaItem item = currentMedia;
            localFilePath = item.filePath;
            String fileName = item.fileName;
            String normalized = localFilePath.replace("\\", "/");
            if (normalized.contains("/Video/")) {
                mediaDirectory = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Videos");
                // Keeps the piece after the folder marker, the relative name onPause uses for
                // partial downloads.
                normalized = normalized.split("/Video/")[1];
                localFilePath = normalized;
            } else if (normalized.contains("/Voice/")) {
                mediaDirectory = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Voices");
                normalized = normalized.split("/Voice/")[1];
                localFilePath = normalized;
            }
            // The existence check uses the item's fileName, not the relative server path computed
            // above.
            File mediaFile = new File(mediaDirectory.getPath() + File.separator + fileName);
            if (mediaFile.exists()) {
                downloadButton.setVisibility(View.GONE);
                return mediaDirectory.getPath() + File.separator + fileName;
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            downloadButton.setVisibility(View.VISIBLE);
        }
        return null;
    }

    /**
     * Marks the first occurrence of readMoreText as a clickable ExpandToggleListener span.
     * Example: text "Hello more" with readMoreText "more" puts the span over characters 6 to 10.
     * Text without the marker comes back plain.
     */
    public final SpannableStringBuilder buildLinkSpannable(String text, TextView target, String readMoreText, boolean showUnderline) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (text.contains(readMoreText)) {
            final ExpandToggleListener span = new ExpandToggleListener(this, false, showUnderline, target);
            final int start = text.indexOf(readMoreText);
            final int end = text.indexOf(readMoreText) + readMoreText.length();
            builder.setSpan(span, start, end, 0);
        }
        return builder;
    }

    /**
     * Saves the full text in the view's tag only once, so repeated calls never store a shortened
     * version. The line counts only exist after layout, so the work waits for the next global
     * layout pass. The listener removes itself first and therefore runs once.
     */
    public void appendReadMore(final int maxLines, String readMoreText, boolean showUnderline) {
        try {
            if (descriptionText.getTag() == null) {
                descriptionText.setTag(descriptionText.getText());
            }
            descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            try {
                                descriptionText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                // Text of one or two lines is left as it is, with no link,
                                // whatever maxLines is.
                                if (descriptionText.getLineCount() < 3) {
                                    descriptionText.setText(descriptionText.getText());
                                } else if (maxLines == 0) {
                                    // maxLines 0 cuts at the end of the first line. Keeping
                                    // lineEnd minus the link length plus one characters leaves
                                    // room for the space and link: with lineEnd 120 and a
                                    // 12-character link, 109 characters are kept.
                                    final int lineEndIndex = descriptionText.getLayout().getLineEnd(0);
                                    String text = descriptionText.getText().subSequence(0, lineEndIndex - readMoreText.length() + 1) + " " + readMoreText;
                                    descriptionText.setText(text);
                                    // Without LinkMovementMethod the span would draw but taps on
                                    // it would do nothing.
                                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                                    descriptionText.setText(buildLinkSpannable(text, descriptionText, readMoreText, showUnderline), TextView.BufferType.SPANNABLE);
                                } else if (maxLines > 0 && descriptionText.getLineCount() >= maxLines) {
                                    // Cuts at the end of line maxLines. With maxLines 3 that is
                                    // the end of the third line, index 2.
                                    final int lineEndIndex = descriptionText.getLayout().getLineEnd(maxLines - 1);
                                    String text = descriptionText.getText().subSequence(0, lineEndIndex - readMoreText.length() + 1) + " " + readMoreText;
                                    descriptionText.setText(text);
                                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                                    descriptionText.setText(buildLinkSpannable(text, descriptionText, readMoreText, showUnderline), TextView.BufferType.SPANNABLE);

                                } else {
                                    // Reached when the text has at least 3 lines but fewer than
                                    // maxLines. It keeps the whole text and only appends the link.
                                    final int lineEndIndex = descriptionText.getLayout().getLineEnd(descriptionText.getLayout().getLineCount() - 1);
                                    String text = descriptionText.getText().subSequence(0, lineEndIndex) + " " + readMoreText;
                                    descriptionText.setText(text);
                                    descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
                                    descriptionText.setText(buildLinkSpannable(text, descriptionText, readMoreText, showUnderline), TextView.BufferType.SPANNABLE);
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

    /**
     * Shows or hides the loading indicator list and gives it a fresh adapter each call. The
     * adapter is a single-column grid with one cell per indicatorTypes entry. It is called with
     * true when the view is created and with false once the related sections arrive.
     */
    public void setupIndicators(RecyclerView container, boolean isVideo) {
        try {
            if (isVideo) {
                container.setVisibility(View.VISIBLE);
            } else {
                container.setVisibility(View.GONE);
            }

            container.setLayoutManager(new GridLayoutManager(MediaItemFragment.this.getContext(), 1));
            container.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

                    MainFragment.IndicatorViewHolder vh = (MainFragment.IndicatorViewHolder) holder;
                    // Each cell takes its indicator name from indicatorTypes at its position.
                    vh.indicator.setIndicator(indicatorTypes[position]);

                    vh.indicator.setOnClickListener(new IndicatorClickListener(this));

                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = MediaItemFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_indicator, parent, false);
                    MainFragment.IndicatorViewHolder holder = new MainFragment.IndicatorViewHolder(view);
                    return holder;
                }

                @Override
                public int getItemCount() {
                    return indicatorTypes.length;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up every view from the given root. onResume calls it again with rootView, so the
     * fields are refreshed to the same views after a resume. Any missing view throws, and the
     * exception is logged and the remaining lookups are skipped.
     */
    public final void bindViews(View v) {

        try {
            videoLayout = v.findViewById(R.id.video_layout);
            bottomLayout = v.findViewById(R.id.bottom_layout);


            thumbnailImage = v.findViewById(R.id.media_item_thumbnail);
            adImage = v.findViewById(R.id.media_advertise_imageView);
            adFrame = v.findViewById(R.id.advertise_frameLayuout);
            thumbnailFrame = v.findViewById(R.id.thumnail_framelayout);
            adButton = v.findViewById(R.id.advertise_btn);
            downloadButton = v.findViewById(R.id.download_media_btn);
            titleText = v.findViewById(R.id.media_title);
            titleText2 = v.findViewById(R.id.media_title_2);
            episodeSpinner = v.findViewById(R.id.media_episode);
            yearText = v.findViewById(R.id.media_product_year);
            categoryText = v.findViewById(R.id.media_category);
            descriptionText = v.findViewById(R.id.media_describe);
            typesRecycler = v.findViewById(R.id.typeMedia_recycleView);
            tagsRecycler = v.findViewById(R.id.tagsMedia_recycleView);
            loadingIndicatorRecycler = v.findViewById(R.id.typesMedialoading_recycle);
            playPauseButton = v.findViewById(R.id.play_puase);
            backwardButton = v.findViewById(R.id.backward);
            forwardButton = v.findViewById(R.id.forward);
            voiceControllerLayout = v.findViewById(R.id.voiceController_linearLayout);
            playerSeekBar = v.findViewById(R.id.seekBar);
            adSeekBar = v.findViewById(R.id.advertise_seekbar);
            videoView = v.findViewById(R.id.videoView);
            mediaController = v.findViewById(R.id.media_controller);
            // The controller starts hidden. onResume makes it visible only for video.
            mediaController.setVisibility(View.GONE);
            videoView.setMediaController(mediaController);
            mediaController.show(UniversalMediaController.DEFAULT_TIMEOUT);
            mediaController.hide();
            videoView.setVideoViewCallback(this);
            playButtonImage = v.findViewById(R.id.playplayer);
            scrollView = v.findViewById(R.id.scroller);
            totalTimeText = v.findViewById(R.id.totalTime);
            currentTimeText = v.findViewById(R.id.currentTime);
            loadingLayout = v.findViewById(R.id.loading_layout);
            voiceLoadingLayout = v.findViewById(R.id.voiceLoading_layout);

            qualitySpinner = v.findViewById(R.id.spinner_play_media_btn);
            // The fragment itself receives the quality spinner's selection events.
            qualitySpinner.setOnItemSelectedListener(this);
            // The spinner tint follows the dark-theme preference: white on dark, tangerine
            // otherwise.
            isDarkTheme = AppPrefs.getBoolean(this.getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER");
            if (isDarkTheme) {
                qualitySpinner.getBackground().setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            } else {
                qualitySpinner.getBackground().setColorFilter(this.getResources().getColor(R.color.tangerine), PorterDuff.Mode.SRC_ATOP);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        try {

            // A view made again on back draws this screen's own item, and its related list below
            // is that item's.
            currentMedia = shownMedia;
            // Both statics point at the newest view, so other code holding them sees this screen.
            activeInstance = this;
            lastCreatedInstance = this;
            Bundle args = getArguments();
            // With no arguments pageType stays 0. The license reply opens new screens exactly this
            // way.
            if (args != null) {
                pageType = args.getInt("pageType");
            }
            rootView = v;
            bindViews(v);
            setupIndicators(loadingIndicatorRecycler, true);
            // Touching the video view before playback clears its background image. Returning false
            // lets the touch reach the view and its controller.
            videoView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (!videoView.isPlaybackActive()) {
                            videoView.setBackgroundResource(0);
                            videoView.setBackground(null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            });

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    // An info listener is attached on every prepare. Any info event hides the
                    // thumbnail and stores the current position in milliseconds in savedPosition.
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            thumbnailImage.setVisibility(View.GONE);
                            wasThumbnailHidden = false;
                            // Buffering start and end show and hide the loading layout. Other info
                            // codes leave it as it is.
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                                loadingLayout.setVisibility(View.VISIBLE);
                            }
                            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                                loadingLayout.setVisibility(View.GONE);
                            }
                            if (videoView != null) {
                                savedPosition = videoView.getCurrentPosition();
                            }
                            return false;
                        }
                    });
                }
            });

            // Returning false tells MediaPlayer the error was not handled, so the completion
            // listener is also called.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    loadingLayout.setVisibility(View.GONE);
                    return false;
                }
            });

            // Registers the buffering and seek listeners on each tap. Starting keeps the loading
            // view up until onBufferingUpdate or onSeekComplete hides it, while pausing restores
            // the play image at once.
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        playButtonImage.setVisibility(View.GONE);
                        voiceLoadingLayout.setVisibility(View.VISIBLE);
                        mediaPlayer.setOnBufferingUpdateListener(MediaItemFragment.this);
                        mediaPlayer.setOnSeekCompleteListener(MediaItemFragment.this);
                        if (!mediaPlayer.isPlaying()) {
                            playButtonImage.setBackgroundResource(R.drawable.pauseplayer);
                            mediaPlayer.start();

                        } else {

                            playButtonImage.setVisibility(View.VISIBLE);
                            voiceLoadingLayout.setVisibility(View.GONE);
                            mediaPlayer.pause();
                            playButtonImage.setBackgroundResource(R.drawable.playplayer);

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // Progress is in seconds, because onBufferingUpdate sets the bar's max to the duration
            // in seconds, so the seek target is progress times 1000 ms. Only user drags seek,
            // since the refresh loop also moves the bar.
            playerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    try {

                        if (mediaPlayer != null && fromUser) {
                            playButtonImage.setVisibility(View.GONE);
                            voiceLoadingLayout.setVisibility(View.VISIBLE);

                            mediaPlayer.seekTo(progress * 1000);
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {


                }
            });

            // Seeks back 5 seconds and clamps at the start. Progress 40 seeks to 35000 ms.
            // Progress 3 gives -2 and seeks to 0, and exactly 0 takes the same branch.
            backwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (mediaPlayer != null) {
                            playButtonImage.setVisibility(View.GONE);
                            voiceLoadingLayout.setVisibility(View.VISIBLE);
                            int backProgress = playerSeekBar.getProgress() - 5;
                            if (backProgress > 0) {
                                mediaPlayer.seekTo(backProgress * 1000);
                            } else {
                                mediaPlayer.seekTo(0);
                            }
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // Seeks forward 5 seconds and clamps at the bar's max. With max 200, progress 120
            // seeks to 125000 ms, and progress 197 gives 202 and seeks to 200000 ms.
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (mediaPlayer != null) {
                            playButtonImage.setVisibility(View.GONE);
                            voiceLoadingLayout.setVisibility(View.VISIBLE);
                            int forwardProgress = playerSeekBar.getProgress() + 5;
                            if (forwardProgress < playerSeekBar.getMax()) {
                                mediaPlayer.seekTo(forwardProgress * 1000);
                            } else {
                                mediaPlayer.seekTo(playerSeekBar.getMax() * 1000);
                            }
                        }
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Passes the category of the item restored just above. It runs once per view, not on
            // every resume.
            AppPrefs.loadMainData(MainActivity.instance, currentMedia.categoryTitle, null, null, false);

            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isVoice holds the value from the last onResume, so the dialog is told
                    // whether the item is audio or video.
                    DownloadDialog dialog = new DownloadDialog(MainActivity.instance, isVoice);
                    dialog.show();
                }
            });


            // Returning false from onCreateActionMode cancels the selection action mode, so
            // selecting description text opens no copy menu.
            descriptionText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                }

            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

            // Hides the ad at once. The countdown started in onResume keeps running and hides an
            // already hidden frame.
            adButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adFrame.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Remove a partially downloaded file: it has the server's name, localFilePath, in the
            // media folder
            if (DownloadTask.running && !DownloadTask.done) {
                // A failing check counts as no file. For example a null localFilePath throws
                // inside the check, and nothing is deleted.
                boolean fileExists = true;
                try {
                    if (!new File(mediaDirectory, localFilePath).exists()) {
                        fileExists = false;
                    }
                } catch (Exception ex) {
                    fileExists = false;
                }
                if (fileExists) {
                    new File(mediaDirectory, localFilePath).delete();
                }
            }
            // The position refresh stops with the screen; onResume starts it again.
            uiHandler.removeCallbacksAndMessages(null);
            // Stays null until onResume sets it again.
            activeInstance = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The audio player goes with the view it plays for; a view made again prepares a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting the field to null makes the next onResume create and prepare a new player.
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failing step is logged and skips the rest of the redraw, including the quality list,
        // the description and the refresh loop.
        try {
            // Back to this screen makes its own item and back mode current again.
            currentMedia = shownMedia;
            AppState.backAction = shownBackAction;
            activeInstance = this;
            // Rebinds from the view kept in onViewCreated, since onResume has no view parameter.
            bindViews(rootView);
            // Runs after the saved back mode is restored, so pageType 2 always wins with 6.
            if (pageType == 2) {
                AppState.backAction = 6;
            }
            isVoice = currentMedia.isVoice;
            // For video the loading layout shows until onPlaybackStart hides it.
            if (!isVoice) {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            isDarkTheme = AppPrefs.getBoolean(getContext(), "GOLEYAS", "IS_DARK_THEME_SERVER");
            if (isDarkTheme) {
                titleText.setTextColor(getContext().getResources().getColor(R.color.un_selected_indicator_color));
                scrollView.setBackgroundResource(R.drawable.ic_bg_all2);
            } else {
                titleText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                titleText2.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                yearText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                categoryText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
                descriptionText.setTextColor(getContext().getResources().getColor(R.color.text_h3_color));
            }
            // A null part list hides the episode spinner below, just as an empty one does.
            parts = currentMedia.parts;
            Context appContext = MainActivity.instance;
            try {
                // Empties the whole app cache directory on every resume. A failure is only logged.
                deleteRecursively(appContext.getCacheDir());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String title = currentMedia.title;
            // Colons are dropped before the label is shown after the title: "Part:2" becomes
            // "Part2".
            String episode = currentMedia.partModel.replace(":", "");
            episode = AppState.localizeDigits(episode);
            titleText.setText(title + " " + episode);
            AppState.refresh();
            // Also sets the download button's visibility. A non-null result means a local copy
            // exists.
            localPath = resolveLocalPath();

            String description = currentMedia.comments;
            if (parts != null && parts.size() > 0) {

                if (isDarkTheme) {
                    episodeSpinner.getBackground().setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                } else {
                    episodeSpinner.getBackground().setColorFilter(this.getResources().getColor(R.color.tangerine), PorterDuff.Mode.SRC_ATOP);
                }
                partAdapter = new PartListAdapter(MainActivity.instance, R.layout.item_part_adapter, R.id.title, parts);
                episodeSpinner.setAdapter(partAdapter);
            } else {

                episodeSpinner.setVisibility(View.GONE);
            }
            // A JSON null comment reads as "null". It hides the description and is shown as empty
            // text.
            if (description.equals("null")) {
                descriptionText.setVisibility(View.GONE);
                description = "";
            } else {
                descriptionText.setVisibility(View.VISIBLE);
            }

            String thumbUrl = currentMedia.imageUrl;
            bindTags(currentMedia.tags);

            // Example: serverAddress plus "Media\Video\a.mp4" gives serverAddress plus
            // "Media/Video/a.mp4".
            streamUrl = ServerUrl.serverAddress + currentMedia.filePath.replace("\\", "/");
            String category = currentMedia.categoryTitle;
            categoryText.setText(category);
            String year = currentMedia.date;
            yearText.setText(year);
            // Shown for every item here. The audio branch hides it again, and for video the
            // countdown or the ad button hides it.
            adFrame.setVisibility(View.VISIBLE);

            // Audio gets two quality labels, for 128 and 320. Video gets four, from 144 to 1080.
            if (isVoice) {
                qualityOptions.clear();
                qualityOptions.add("کیفیت 128");
                qualityOptions.add("کیفیت 320");
                videoView.setVisibility(View.GONE);
                mediaController.setVisibility(View.GONE);
                voiceControllerLayout.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                adFrame.setVisibility(View.GONE);
                thumbnailImage.setVisibility(View.VISIBLE);
                // The thumbnail frame loses its margins for audio, where it fills the space the
                // video view would take.
                final ViewGroup.MarginLayoutParams thumbMargins = (ViewGroup.MarginLayoutParams) thumbnailFrame.getLayoutParams();
                thumbMargins.setMargins(0, 0, 0, 0);

                if (isDarkTheme) {
                    AppState.imageLoader.display(thumbUrl, thumbnailImage, R.drawable.ic_music_white, false);
                } else {
                    AppState.imageLoader.display(thumbUrl, thumbnailImage, R.drawable.ic_music, false);
                }

                String duration = currentMedia.length;
                // A known duration drops a zero hours field: "00:03:25" shows as "03:25", while
                // "01:03:25" stays whole. Digits are delocalized before the compare, so localized
                // zeros also match.
                if (!duration.equals("00:00:00")) {
                    String[] timeParts = duration.split(":");
                    if (timeParts != null && timeParts.length > 2) {
                        if (AppState.delocalizeDigits(timeParts[0]).equals("00")) {
                            duration = timeParts[1] + ":" + timeParts[2];
                        }
                    }
                    totalTimeText.setText(AppState.localizeDigits(duration));
                }

                currentTimeText.setText(AppState.localizeDigits("00:00"));
                // A downloaded copy replaces the remote URL, so the player reads the file path
                // instead of streaming.
                if (localPath != null) {
                    File localFile = new File(localPath);
                    Uri localUri = Uri.fromFile(localFile);
                    streamUrl = localUri.getPath();
                }
                playButtonImage.setVisibility(View.GONE);
                voiceLoadingLayout.setVisibility(View.VISIBLE);
                // The player is created and prepared only once per view. Later calls that find
                // mediaPlayer already set skip preparation, and the loading view stays up until a
                // buffering or seek callback hides it.
                if (mediaPlayer == null) {
                    // A null stream returns from onResume at once, skipping the quality list, the
                    // description and the refresh loop.
                    playButtonImage.setVisibility(View.GONE);
                    if (streamUrl == null) {
                        return;
                    }
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }
                    // prepare() blocks until the source is ready, so it runs on the task's
                    // background thread rather than the UI thread.
                    PlayerPrepareTask playerTask = new PlayerPrepareTask();
                    playerTask.execute(new String[0]);
                    playButtonImage.setBackgroundResource(R.drawable.pauseplayer);
                }
            } else {
                // Video items use their gif path as the ad image. Without one, only the ad button
                // is hidden and the frame waits for the ad button.
                thumbnailUrl = currentMedia.gifPath;
                if (thumbnailUrl == null || thumbnailUrl.equals("null")) {
                    adButton.setVisibility(View.GONE);
                } else {
                    thumbnailUrl = thumbnailUrl.replace("\\", "/");
                    AppState.imageLoader.display(thumbnailUrl, adImage, 0, false);
                    Drawable thumb = adSeekBar.getThumb().mutate();
                    thumb.setAlpha(0);
                    // Ticks every 30 ms for up to 10 s. The frame hides as soon as the ad bar's
                    // progress reads 100, or when the timer finishes. Starting from a
                    // progressTicks of 0, the hundredth tick comes after about 3 s.
                    new CountDownTimer(10000, 30) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            adSeekBar.setProgress(++progressTicks);
                            if (adSeekBar.getProgress() == 100) {
                                adFrame.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFinish() {
                            adFrame.setVisibility(View.GONE);
                        }
                    }.start();
                }
                qualityOptions.clear();
                qualityOptions.add("کیفیت 144");
                qualityOptions.add("کیفیت 440");
                qualityOptions.add("کیفیت 720");
                qualityOptions.add("کیفیت 1080");
                // Every video starts at the 144 folder: ".../Video/a.mp4" becomes
                // ".../Video_144/a.mp4". A path without "/Video/" throws here and skips the rest
                // of onResume.
                String[] streamParts = streamUrl.split("/Video/");
                streamUrl = streamParts[0] + "/Video_144/" + streamParts[1];
                videoView.setVisibility(View.VISIBLE);
                mediaController.setVisibility(View.VISIBLE);
                voiceControllerLayout = rootView.findViewById(R.id.voiceController_linearLayout);
                voiceControllerLayout.setVisibility(View.GONE);
                thumbnailImage.setVisibility(View.VISIBLE);

                // Records the loaded URL, which the quality list compares against before loading
                // another.
                lastUrl = streamUrl;
                // The task only posts VideoLoader back to the UI thread, so the actual loading
                // runs there.
                UiUpdateTask uiTask = new UiUpdateTask();
                uiTask.execute(new String[0]);
                if (isDarkTheme) {
                    AppState.imageLoader.display(thumbUrl, thumbnailImage, R.drawable.ic_video, false);
                } else {
                    AppState.imageLoader.display(thumbUrl, thumbnailImage, R.drawable.video, false);
                }
            }

            // Built from qualityOptions, which the branch above filled for audio or video.
            qualityAdapter = new QualityListAdapter(MainActivity.instance, R.layout.item_quality_adapter, R.id.title, qualityOptions);
            qualitySpinner.setAdapter(qualityAdapter);

            descriptionText.setText(description);
            // Collapses the description to 3 lines with a link to expand it.
            appendReadMore(3, "مشاهده بیشتر", true);
            // Refresh the audio position once a second, in place of any refresh a former call
            // started
            uiHandler.removeCallbacksAndMessages(null);
            // The first run happens at once when onResume is on the UI thread. Later runs come
            // from uiHandler.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (isVoice) {
                            if (mediaPlayer != null) {
                                // Milliseconds become whole seconds for the bar and the text.
                                // Example: 125000 ms gives 125, shown as "02:05". Minutes are not
                                // capped at 60, so 3725 s shows as "62:05".
                                int currentPosition = mediaPlayer.getCurrentPosition() / 1000;
                                playerSeekBar.setProgress(currentPosition);
                                String currentPlayerPositionText = String.format(Locale.ENGLISH, "%02d:%02d", currentPosition / 60, currentPosition % 60);
                                currentPlayerPositionText = AppState.localizeDigits(currentPlayerPositionText);
                                currentTimeText.setText(currentPlayerPositionText);
                                // Playback running means buffering or seeking has finished, so the
                                // loading view gives way to the play image.
                                if (mediaPlayer.isPlaying()) {
                                    playButtonImage.setVisibility(View.VISIBLE);
                                    voiceLoadingLayout.setVisibility(View.GONE);
                                }
                            }
                        }

                        // Each run reschedules itself on uiHandler after 1000 ms, even when the
                        // item is video and the body does nothing. An exception before this line
                        // ends the chain. Each call of this method starts the chain anew, and
                        // onPause ends it.
                        uiHandler.postDelayed(this, 1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    public final Handler uiHandler = new Handler();

    /**
     * The video view reports playback start. The controller's own view appears and the loading
     * layout goes away.
     */
    @Override
    public void onPlaybackStart(MediaPlayer player) {

        try {
            if (videoView != null) {
                mediaController.controllerView.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBufferingBegin(MediaPlayer player) {
    }

    @Override
    public void onBufferingFinish(MediaPlayer player) {
    }

    /**
     * When the video view reports a pause, active playback is suspended rather than only paused.
     */
    @Override
    public void onPlaybackPause(final MediaPlayer player) {

        try {
            if (videoView != null) {
                if (videoView.isPlaybackActive()) {
                    videoView.suspendPlayback();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the video view before the quality list loads another url. The audio player is stopped
     * and released by the quality list itself.
     */
    public void stopPlayback() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Enter saves both heights before resizing, then fills the screen: the layout gets the full
     * display height and the video view gets 40 pixels less, so 1920 becomes 1920 and 1880.
     * Toolbar, bottom frame and details are hidden and the scroll padding is zeroed. Leave
     * restores the saved heights and sets a 120-pixel bottom padding.
     */
    @Override
    public void onFullscreenChange(boolean isFullscreen) {

        AppState.isFullscreen = isFullscreen;
        MainActivity mainActivity = MainActivity.instance;

        if (isFullscreen) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;

            ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
            savedVideoHeight = layoutParams.height;

            layoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = screenHeight;
            videoLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams videoLayoutParams = videoView.getLayoutParams();
            savedVideoViewHeight = videoLayoutParams.height;
            videoLayoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = screenHeight - 40;
            videoView.setLayoutParams(videoLayoutParams);

            bottomLayout.setVisibility(View.GONE);
            mainActivity.toolbar.setVisibility(View.GONE);

            // Only a thumbnail that was visible is flagged. onInfo clears the flag, so once video
            // has played the thumbnail stays hidden after leaving fullscreen.
            if (thumbnailImage.getVisibility() == View.VISIBLE) {
                thumbnailImage.setVisibility(View.GONE);
                wasThumbnailHidden = true;
            }

            mainActivity.bottomFrame.setVisibility(View.GONE);
            scrollView.setPadding(0, 0, 0, 0);

        } else {

            ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
            layoutParams.width  = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = savedVideoHeight;
            videoLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams videoLayoutParams = videoView.getLayoutParams();
            videoLayoutParams.height = savedVideoViewHeight;
            videoView.setLayoutParams(videoLayoutParams);

            bottomLayout.setVisibility(View.VISIBLE);
            mainActivity.toolbar.setVisibility(View.VISIBLE);
            mainActivity.bottomFrame.setVisibility(View.VISIBLE);

            if (wasThumbnailHidden) {
                thumbnailImage.setVisibility(View.VISIBLE);
            }

            scrollView.setPadding(0, 0, 0, 120);
        }
    }

    /**
     * Its background step only posts a VideoLoader to the UI thread, so the loading work itself
     * runs there. The fragment field gives the loader access to this screen.
     */
    public class UiUpdateTask extends AsyncTask {
        public final MediaItemFragment fragment = MediaItemFragment.this;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            try {
                MainActivity.instance.runOnUiThread(new VideoLoader(this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Runs only after onResume has just created the player, so the data source is set once. It
     * then prepares and starts playback off the UI thread. Any failure is logged, the loading view
     * stays up and the updater is never posted.
     */
    public class PlayerPrepareTask extends AsyncTask {
        public final MediaItemFragment fragment = MediaItemFragment.this;

        @Override
        public void onPreExecute() {
        }

        @Override
        public Object doInBackground(Object[] params) {
            try {
                mediaPlayer.setDataSource(streamUrl);
                mediaPlayer.prepare();
                mediaPlayer.start();
                // Posted only after start() returns, so the updater runs with playback already
                // begun.
                MainActivity.instance.runOnUiThread(new VideoProgressUpdater(this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }


    /**
     * Each buffering update hides the loading view and sets the bar's max to the duration in
     * seconds. For example 245000 ms gives 245, which the seek handlers multiply back by 1000.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {

        try {

            playButtonImage.setVisibility(View.VISIBLE);
            voiceLoadingLayout.setVisibility(View.GONE);
            int maxLengthOfAudio = mediaPlayer.getDuration();
            int maxLengthOfAudioInSecond = maxLengthOfAudio / 1000;
            playerSeekBar.setMax(maxLengthOfAudioInSecond);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * A finished seek, from the bar or the skip buttons, hides the loading view.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

        try {

            playButtonImage.setVisibility(View.VISIBLE);
            voiceLoadingLayout.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Checks the list in order: null, "1" or "2" is a connection error, then "exist", then
     * "error". A list without "urlError" shows nothing, and "urlError" shows the same text as
     * "error". Example: ["exist","error"] shows only the "exist" message.
     */
    @Override
    public void onListResult(String tag, List<String> resultList, String[] params) {

        try {

            Toast toast;
            if ((resultList == null) || (resultList.contains("1")) || (resultList.contains("2"))) {
                toast = Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT);
            } else if (resultList.contains("exist")) {
                toast = Toast.makeText(getContext(), "این فایل قبلا دریافت شده است", Toast.LENGTH_SHORT);
            } else if (resultList.contains("error")) {
                toast = Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            } else if (!(resultList.contains("urlError"))) {
                return;
            } else {

                toast = Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            }
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * All handling happens on the UI thread. The tag is compared with URLs built by
     * ServerUrl.buildUrl for three endpoints, and any other tag is ignored. On success "result" is
     * itself JSON text that is parsed a second time. A missing "result" key throws, and the
     * exception is logged with no message shown.
     */
    @Override
    public void onJsonResult(String tag, JSONObject jsonObject, String[] params) {

        try {

            MainActivity.instance.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // A null tag is dropped before the JSON check, so it shows no message.
                        if (tag == null) {
                            return;
                        }
                        if (jsonObject == null || jsonObject.length() == 0) {
                            Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String result = jsonObject.getString("result");
                        Toast toast;
                        if (tag.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MAIN))) {
                            if (result.equals("1")) {
                                toast = Toast.makeText(getContext(), "خطا در ارسال اطلاعات", Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            } else {
                                // Any non-"1" result hides the loading indicator before parsing. A
                                // failed parse leaves the indicator hidden and no sections shown.
                                setupIndicators(loadingIndicatorRecycler, false);
                                JSONObject mediaJson = new JSONObject(result);
                                parseMediaTypes(mediaJson);
                            }

                        } else if (tag.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.LOAD_MEDIA_PART))) {

                            // Codes 1, 500, 504, 505 and 506 each show their own message. Any
                            // other result is taken as the part's JSON.
                            if (result.equals("1")) {
                                toast = Toast.makeText(getContext(), "خطا در ارسال اطلاعات", Toast.LENGTH_SHORT);
                            } else if (result.equals("500")) {
                                toast = Toast.makeText(getContext(), "آیتم انتخاب شده در سیستم یافت نشد", Toast.LENGTH_SHORT);
                            } else if (result.equals("506")) {
                                toast = Toast.makeText(getContext(), "جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید", Toast.LENGTH_SHORT);
                            } else if (result.equals("505")) {
                                toast = Toast.makeText(getContext(), "حق اشتراک شما به اتمام رسیده است", Toast.LENGTH_SHORT);
                            } else if (result.equals("504")) {
                                toast = Toast.makeText(getContext(), "دریافت این فایل نیازمند حق اشتراک است", Toast.LENGTH_SHORT);
                            } else {


                                JSONObject mediaItemModel = new JSONObject(result);
                                parseMediaItem(mediaItemModel);
                                // The redraw prepares a new audio player only when none is set.
                                if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
                                // Calls onResume directly to redraw from the new currentMedia.
                                // That also restores the back mode and restarts the refresh loop.
                                onResume();
                                return;
                            }
                            toast.show();
                            return;


                        } else if (tag.equals(ServerUrl.buildUrl(getContext(), ServerUrl.ApiEndpoint.CHECK_LICENSE_CATEGORY))) {

                            // 200 opens the item, 500 and 504 to 506 show a message, and any other
                            // code does nothing.
                            if (result.equals("500")) {
                                toast = Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
                            } else if (result.equals("506")) {
                                toast = Toast.makeText(getContext(), "جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید", Toast.LENGTH_SHORT);
                            } else if (result.equals("505")) {
                                toast = Toast.makeText(getContext(), "حق اشتراک شما به اتمام رسیده است", Toast.LENGTH_SHORT);
                            } else if (result.equals("504")) {
                                toast = Toast.makeText(getContext(), "دریافت این فایل نیازمند حق اشتراک است", Toast.LENGTH_SHORT);
                            } else if (result.equals("200")) {

                                MainActivity mainActivity = MainActivity.instance;
                                if (mainActivity != null) {

                                    // Must be set before the new fragment is created, because its
                                    // onCreate reads currentMedia.
                                    currentMedia = tappedMedia;
                                    // The audio of the item being left stops with its screen.
                                    if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
                                    // The new screen captures 0 as its back mode in onCreate.
                                    AppState.backAction = 0;
                                    FragmentManager manager = mainActivity.getSupportFragmentManager();
                                    mainActivity.fragmentTransaction = manager.beginTransaction();
                                    // The new fragment gets no arguments, so its pageType stays 0.
                                    // It takes the item from the static currentMedia when it is
                                    // created, not through anything passed here.
                                    mainActivity.fragmentTransaction.replace(R.id.your_placeholder, new MediaItemFragment());
                                    // Going back returns here, and this screen's onResume redraws
                                    // its own item from shownMedia.
                                    mainActivity.fragmentTransaction.addToBackStack(null);
                                    mainActivity.resetNavHighlights();
                                    mainActivity.setStatusBarColor(R.color.status_bar_back);
                                    mainActivity.fragmentTransaction.commit();

                                }
                                return;
                            } else {
                                return;
                            }
                            // Reached only for 500, 504, 505 and 506.
                            toast.show();
                            return;
                        } else {
                            return;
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


}
