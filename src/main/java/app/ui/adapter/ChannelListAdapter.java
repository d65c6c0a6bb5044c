/*
 * Fills a list with channel posts, one row per ChannelItem, and lets each row show, download and
 * play its media. getView inflates or reuses a row and calls bindViews to point the shared view
 * fields at it. It then asks getLocalPath whether the item's file already sits in the matching
 * Videos, Voices or Images folder under external storage, and that answer sets the row's alpha,
 * the download button and whether playback reads the local file or the server URL. downloadMedia
 * hands a server URL and a target path to DownloadTask with this adapter passed in, and
 * onListResult turns a result list into a toast. Voice rows share one MediaPlayer field and a
 * one-second ticker on the shared Handler, while video rows use UniversalVideoView with this
 * adapter receiving its fullscreen callbacks.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ap.goleyaas.Plugins.RoundRectCornerImageView;
import com.ap.goleyaas.Plugins.universalvideoview.UniversalMediaController;
import com.ap.goleyaas.Plugins.universalvideoview.UniversalVideoView;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.GalleryActivity;
import com.ap.goleyaas.activity.MainActivity;

import app.cache.AppState;
import app.config.DownloadTask;
import app.config.ServerUrl;
import app.model.ChannelItem;
import app.net.callback.ListCallback;
import app.screens.ChannelFragment;
import common.prefs.AppPrefs;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for channel posts. Each row shows an image, a video or a voice player, chosen by the
 * folder segment in the item's path. The view fields below always refer to the row bound most
 * recently, because bindViews rewrites them on every getView. Callbacks such as onFullscreenChange and
 * onSeekComplete therefore act on that row.
 */
@SuppressLint("AppCompatCustomView")
public class ChannelListAdapter extends BaseAdapter implements MediaPlayer.OnSeekCompleteListener, UniversalVideoView.VideoViewCallback, ListCallback
{
    /**
     * Used for preferences, colors, toasts and starting GalleryActivity.
     */
    public final Context context;
    /**
     * Backing list. getCount returns its size, and getView and the download button index it by
     * position.
     */
    public final List<ChannelItem> items;

    /**
     * Created on the thread that builds the adapter. It carries the voice ticker's repeated posts
     * and the removal of an earlier ticker.
     */
    public final Handler handler = new Handler();
    /**
     * One player shared by all voice rows. It is null until the first play tap creates it, and it
     * becomes null again after its error listener releases it.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Side output of getLocalPath: the file name after the folder segment, or the raw path when no
     * segment matches.
     */
    public String localFileName;

    /**
     * Set by every constructor, so it holds the adapter built last.
     */
    public static ChannelListAdapter activeInstance;

    /**
     * Heights of videoLayout and videoView from before fullscreen, written on entering and read
     * back on leaving.
     */
    public int savedHeight, savedVideoHeight;
    /**
     * True only when entering fullscreen hid a visible thumbnail, so leaving fullscreen shows it
     * again. The video info listener resets it to false once playback reports.
     */
    public boolean thumbnailHidden = false;

    public UniversalMediaController mediaController;

    /**
     * Written by both getLocalPath and downloadMedia, so it holds whichever folder was chosen by
     * the last call to either.
     */
    public File mediaDir;

    public LinearLayout itemLayout;
    public LinearLayout loadingLayout;
    public LinearLayout videoLayout;
    public LinearLayout voiceLayout;

    public FrameLayout wallLayout;
    public FrameLayout playPauseLayout;
    public TextView nameText, urlText, commentText, dateText, currentTimeText, totalTimeText;
    public RoundRectCornerImageView mediaImage;
    public LinearLayout voiceLoadingLayout;
    public ImageView downloadButton,thumbnailView,playButton;
    public SeekBar seekBar;


    public UniversalVideoView videoView;
    /**
     * Static and replaced by each constructor with the inflater from that adapter's context.
     */
    public static LayoutInflater inflater=null;
    /**
     * The list is kept as given, not copied, so later changes to it show after
     * notifyDataSetChanged.
     */
    public ChannelListAdapter(Context context, List<ChannelItem> items)
    {
        this.items = items;
        this.context = context;
        ChannelListAdapter.activeInstance = this;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return items.size(); }

    /**
     * Returns the position itself, not the ChannelItem; code here reads items directly.
     */
    @Override
    public Object getItem(int position) { return position; }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * Builds a spannable copy of text and attaches an ExpandToggleListener span over the
     * first occurrence of linkText. For "abc more" with "more", the span covers 4 to 8. If
     * linkText is absent, the copy is returned without a span.
     */
    public static SpannableStringBuilder buildSpannable(ChannelListAdapter adapter, String text, TextView textView, final int maxLine, String linkText, boolean viewMore)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        if (text.contains(linkText))
        {
            ExpandToggleListener expandToggleListener = new ExpandToggleListener(adapter,false, viewMore, textView);
            int start = text.indexOf(linkText);
            int end = text.indexOf(linkText) + linkText.length();

            builder.setSpan(expandToggleListener, start, end, 0);
        }
        return builder;
    }


    /**
     * Builds the server URL and the local target for one item, then starts DownloadTask. The
     * download button passes type equal to the folder segment the path contains, so the replace
     * leaves url unchanged and the branch only selects the folder. Example: path
     * "\Files\VoiceChannel\a.mp3" with type "/VoiceChannel/" gives url
     * "/Files/VoiceChannel/a.mp3", fileUrl serverAddress plus that url, path "a.mp3", and filePath
     * "<storage>/.../Voices/a.mp3".
     */
    public void downloadMedia(String type,String path)
    {
        // Item paths use backslashes, and the segment tests below look for forward slashes, so
        // they are converted first.
        String url = path.replace("\\", "/");

        String subPath = null;
        if (url.contains("/VideoChannel/"))
        {
            mediaDir = new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Videos");
            subPath = "GoleYas/Channel/Videos/";
            url = url.replace("/VideoChannel/", type);
        }
        else if (url.contains("/VoiceChannel/"))
        {
            mediaDir = new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Voices");
            subPath = "GoleYas/Channel/Voices/";
            url = url.replace("/VoiceChannel/", type);
        }
        else  if (url.contains("/ImagesChannel/"))
        {
            mediaDir = new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Images");
            subPath = "GoleYas/Channel/Images/";
            url = url.replace("/ImagesChannel/", type);
        }

        // Built from the full url before path is cut down, so the server sees the whole folder
        // path.
        String fileUrl  = ServerUrl.serverAddress + url;

        // Keeps only the part after the segment, which becomes the file name. split takes a regex,
        // and the three segment strings contain no special characters. If the segment is absent,
        // path keeps its original value.
        if (url.contains(type))
        {
            path = url.split(type)[1];
        }

        String filePath = mediaDir.getPath() + File.separator + path;

        // Canonical paths resolve any ".." in the name. A target that lands outside mediaDir ends
        // the call with no download and no callback.
        if (!isInsideDir(mediaDir, new File(filePath)))
        {
            return;
        }

        // The folder must exist before the task writes into it. mkdirs returns false, without
        // throwing, when the folder is already there.
        mediaDir.mkdirs();
        // This adapter is passed in as the ListCallback whose onListResult shows the outcome; the
        // task gets the server URL first and the local file path second.
        DownloadTask downloadTask = new DownloadTask(MainActivity.instance,this,null, subPath);
        downloadTask.execute(new String[]{fileUrl, filePath});
    }

    /**
     * Returns the absolute path of the item's file in its local folder, or null if the file is
     * missing, resolves outside that folder, or any exception is thrown (for example a null
     * pathFile). Example: "\Files\VideoChannel\v.mp4" sets mediaDir to the Videos folder and
     * localFileName to "v.mp4", and the result is the Videos folder path plus "/v.mp4" when that
     * file exists.
     */
    public String getLocalPath(ChannelItem item)
    {
        try
        {
            String path = item.pathFile;
            localFileName = path;
            path = path.replace("\\", "/");

            if (path.contains("/VideoChannel/"))
            {
                mediaDir = new File(android.os.Environment.getExternalStorageDirectory(), "GoleYas/Channel/Videos");
                localFileName = path.split("/VideoChannel/")[1];
            }
            else if (path.contains("/VoiceChannel/"))
            {
                mediaDir = new File(android.os.Environment.getExternalStorageDirectory(), "GoleYas/Channel/Voices");
                localFileName = path.split("/VoiceChannel/")[1];
            }
            else  if (path.contains("/ImagesChannel/"))
            {
                mediaDir = new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Images");
                localFileName = path.split("/ImagesChannel/")[1];
            }

            File mediaFile = new File(mediaDir.getPath() + File.separator + localFileName);
            // Both checks are required: a file can exist yet lie outside mediaDir when its name
            // contains "..".
            if (mediaFile.exists() && isInsideDir(mediaDir, mediaFile))
            {
                return mediaDir.getPath() + File.separator + localFileName;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares canonical paths and requires the target to start with the folder plus a separator.
     * So the folder itself is rejected, and so is a sibling that shares a prefix: with base
     * ".../Videos", the target ".../Videos2/a" fails. An IOException while resolving either path
     * counts as outside.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Must run before any view field is used for a row, because the fields still point at the
     * previously bound row until then. It also attaches the row's controller and this adapter's
     * video callbacks. Any lookup failure is printed, and the fields keep whatever was assigned
     * before it.
     */
    public void bindViews(View view)
    {
        try
        {
            nameText = view.findViewById(R.id.name_textView);
            urlText = view.findViewById(R.id.url_textView);
            commentText = view.findViewById(R.id.comment_textView);
            dateText = view.findViewById(R.id.date_textView);

            itemLayout = view.findViewById(R.id.item_linearLayout);
            loadingLayout = view.findViewById(R.id.loading_layout);
            voiceLoadingLayout = view.findViewById(R.id.voiceLoading_layout);

            mediaImage = view.findViewById(R.id.media_imageView);
            downloadButton = view.findViewById(R.id.download_imageView);
            videoLayout = view.findViewById(R.id.video_layout);
            wallLayout = view.findViewById(R.id.wall_linearLayout);

            videoView = view.findViewById(R.id.videoView);
            mediaController = view.findViewById(R.id.media_controller);
            videoView.setMediaController(mediaController);
            // Showing and then hiding at once leaves every newly bound controller hidden.
            mediaController.show(UniversalMediaController.DEFAULT_TIMEOUT);
            mediaController.hide();
            videoView.setVideoViewCallback(this);
            thumbnailView = view.findViewById(R.id.media_item_thumbnail);
            voiceLayout = view.findViewById(R.id.voiceController_linearLayout);
            totalTimeText = view.findViewById(R.id.totalTime);
            currentTimeText = view.findViewById(R.id.currentTime);
            playPauseLayout = view.findViewById(R.id.play_puase);
            playButton = view.findViewById(R.id.playplayer);
            seekBar = view.findViewById(R.id.seekBar);
            // A reused row may still show the pause icon, so every bind resets it to play; getView
            // sets pause again while the shared player is playing.
            playButton.setBackgroundResource(R.drawable.playplayer);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds one row. It picks image, video or voice handling by the backslash segment in pathFile,
     * then wires the open and download clicks, the texts, the read-more link and the theme colors.
     * Any exception is printed and the row is returned partly bound.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        try
        {
            // Inflated with no parent, so the root's layout parameters come from the list when the
            // row is added.
            if (convertView == null)
                row = inflater.inflate(R.layout.list_channel_layout, null);

            bindViews(row);

            String name = items.get(position).title;
            String link = items.get(position).url;
            String date = items.get(position).date;
            String comment = items.get(position).comments;
            String path = items.get(position).pathFile;

            // Read once per bind; it selects the thumbnail placeholder and the text and background
            // colors.
            boolean isDarkTheme = AppPrefs.getBoolean(context, "GOLEYAS", "IS_DARK_THEME_SERVER");

            // Non-null only when the file was already downloaded. The click listeners below
            // capture this value from bind time.
            String fullFilePath = getLocalPath(items.get(position));

            // Tested with backslashes because pathFile arrives in that form, unlike downloadMedia
            // and getLocalPath, which convert first.
            if (path.contains("\\ImagesChannel\\"))
            {
                if (fullFilePath != null)
                {
                    // Full alpha with no download button marks a downloaded image; 0.4 alpha with
                    // the button marks one not yet downloaded.
                    mediaImage.setAlpha(1f);
                    downloadButton.setVisibility(View.GONE);
                    thumbnailView.setVisibility(View.GONE);
                }
                else
                {
                    mediaImage.setAlpha(0.4f);
                    downloadButton.setVisibility(View.VISIBLE);
                }

                String imagePath = items.get(position).imageUrl;
                mediaImage.setVisibility(View.VISIBLE);
                // The preview always comes from imageUrl through the shared loader. The local file
                // is used only when the row is tapped to open the gallery.
                AppState.imageLoader.display(imagePath, mediaImage, R.drawable.icon_text_black, false);
                videoLayout.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.GONE);
            }
            else if (path.contains("\\VideoChannel\\"))
            {
                // Repeats the controller wiring from bindViews for the video row.
                videoView.setMediaController(mediaController);
                mediaController.show(UniversalMediaController.DEFAULT_TIMEOUT);
                mediaController.hide();
                videoView.setVideoViewCallback(this);

                mediaImage.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.GONE);

                String thumbnailPath = items.get(position).imageUrl;
                // The thumbnail URL is the item's imageUrl with "ImagesChannel" replaced by
                // "Image".
                thumbnailPath = thumbnailPath.replace("ImagesChannel", "Image");

                // The streaming URL is the server address plus pathFile with forward slashes.
                String url = ServerUrl.serverAddress + items.get(position).pathFile.replace("\\", "/");
                videoView.setVisibility(View.VISIBLE);
                mediaController.setVisibility(View.VISIBLE);

                // A downloaded video plays from a file URI with the cover layer hidden. Otherwise
                // it streams from the server, dimmed to 0.4, with the cover and download button
                // shown.
                if (fullFilePath != null)
                {
                    thumbnailView.setVisibility(View.GONE);

                    Uri videoUri = Uri.fromFile(new File(fullFilePath));
                    videoView.setVideoURI(videoUri);
                    videoLayout.setAlpha(1f);
                    wallLayout.setVisibility(View.GONE);

                    videoLayout.setEnabled(true);
                    downloadButton.setVisibility(View.GONE);
                }
                else
                {
                    thumbnailView.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(url));
                    videoLayout.setAlpha(0.4f);
                    wallLayout.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                }

                loadingLayout.setVisibility(View.GONE);

                if (isDarkTheme)
                {
                    AppState.imageLoader.display(thumbnailPath, thumbnailView, R.drawable.ic_video, false);
                }
                else
                {
                    AppState.imageLoader.display(thumbnailPath, thumbnailView, R.drawable.video, false);
                }

                videoView.requestFocus();

                // The info listener can only be attached once the player exists, which is why it
                // is set inside onPrepared. Any info event hides the thumbnail and clears the
                // video background. Buffering start and end show and hide the loading layout, and
                // the listener returns false.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer)
                    {
                        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
                        {
                            @Override
                            public boolean onInfo(MediaPlayer mp, int what, int extra)
                            {
                                thumbnailView.setVisibility(View.GONE);
                                videoView.setBackgroundResource(0);
                                videoView.setBackground(null);
                                thumbnailHidden = false;

                                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                                    loadingLayout.setVisibility(View.VISIBLE);

                                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                                    loadingLayout.setVisibility(View.GONE);

                                return false;
                            }
                        });
                    }
                });

                // Only clears the loading indicator and returns false, leaving the error unhandled
                // here.
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
                {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra)
                    {
                        loadingLayout.setVisibility(View.GONE);

                        return false;
                    }
                });

                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {

                    }
                });
            }

            else if (path.contains("\\VoiceChannel\\"))
            {
                // This row's own views, for the listeners and the ticker below (the fields move on to later rows).
                final TextView currentTimeText = this.currentTimeText, totalTimeText = this.totalTimeText;
                final ImageView playButton = this.playButton;
                final LinearLayout voiceLoadingLayout = this.voiceLoadingLayout;
                final SeekBar seekBar = this.seekBar;
                if (fullFilePath != null)
                {
                    voiceLayout.setAlpha(1f);
                    wallLayout.setVisibility(View.GONE);

                    videoLayout.setEnabled(true);
                    downloadButton.setVisibility(View.GONE);
                }
                else
                {
                    voiceLayout.setAlpha(0.4f);
                    wallLayout.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.VISIBLE);
                }

                mediaImage.setVisibility(View.GONE);
                videoLayout.setVisibility(View.GONE);

                // imagePath is read and rewritten here but not used later in this branch.
                String imagePath = items.get(position).imageUrl;

                if (imagePath != null)
                    imagePath = imagePath.replace("ImagesChannel", "Image");

                voiceLayout.setVisibility(View.VISIBLE);
                // The stored length is shown until the player is prepared and replaces it with the
                // measured duration.
                String timeText = items.get(position).lengthTime;

                // Drops a zero hour part. For example, "00:03:25" becomes "03:25", but only when
                // there are at least three parts and delocalizeDigits of the first part gives "00".
                String[] timeParts = timeText.split(":");
                if ((timeParts != null) && (timeParts.length > 2))
                    if (AppState.delocalizeDigits(timeParts[0]).equals("00"))
                        timeText = timeParts[1] + ":" + timeParts[2];

                // Digits are converted for display only after the split above, which first passed
                // the hour part through delocalizeDigits.
                timeText = AppState.localizeDigits(timeText);
                totalTimeText.setText(timeText);
                // Each bind resets the shown position to zero; the ticker overwrites it within a
                // second if a player exists.
                String time = "00:00";
                timeText = AppState.localizeDigits(time);
                currentTimeText.setText(timeText);

                String url = ServerUrl.serverAddress + items.get(position).pathFile.replace("\\", "/");

                // The player is shared, so any voice row bound while it plays shows the pause
                // icon, not only the row that started it.
                if ((mediaPlayer != null) && mediaPlayer.isPlaying())
                {
                    playButton.setBackgroundResource(R.drawable.pauseplayer);
                }


                // The tap first pauses a playing video and leaves fullscreen, using videoView,
                // which refers to the last bound video row. It then handles three states: with no
                // player it builds one and prepares it; a paused player is started; a playing
                // player is paused.
                playPauseLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public  void  onClick(View v)
                    {
                        try
                        {
                            if(videoView.isPlaying())
                            {
                                videoView.setFullscreen(false);
                                videoView.pause();
                            }

                            if (mediaPlayer == null)
                            {
                                // The play button stays hidden behind the loading layout until the
                                // ticker sees the player playing or the error listener restores
                                // it.
                                playButton.setVisibility(View.GONE);
                                voiceLoadingLayout.setVisibility(View.VISIBLE);
                                if (url == null)
                                    return;

                                if (mediaPlayer == null)
                                    mediaPlayer = new MediaPlayer();

                                // A downloaded file is preferred; otherwise the server URL is
                                // streamed.
                                if (fullFilePath != null)
                                {
                                    mediaPlayer.setDataSource(fullFilePath);
                                }
                                else
                                {
                                    mediaPlayer.setDataSource(url);
                                }

                                // prepareAsync() returns at once and the player starts in
                                // onPrepared, so a remote source does not block the UI thread
                                // while the loading layout shows.
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                                {
                                    @Override
                                    public void onPrepared(MediaPlayer mediaPlayer)
                                    {
                                        // Milliseconds become mm:ss, for example 205000 ms gives
                                        // 205 s and "03:25". Locale.ENGLISH keeps ASCII digits for
                                        // localizeDigits to convert.
                                        int duration = mediaPlayer.getDuration()/1000;
                                        String time = String.format(Locale.ENGLISH,"%02d:%02d",duration/60,duration%60);
                                        time = AppState.localizeDigits(time);
                                        totalTimeText.setText(time);

                                        int currentTime = mediaPlayer.getCurrentPosition();
                                        duration = mediaPlayer.getDuration();
                                        // The seek bar works in milliseconds, the same unit as
                                        // seekTo and getCurrentPosition.
                                        seekBar.setMax(duration);
                                        seekBar.setProgress(currentTime);
                                        mediaPlayer.start();
                                        playButton.setBackgroundResource(R.drawable.pauseplayer);
                                        // Rebinds the visible rows so they pick up the playing
                                        // state.
                                        notifyDataSetChanged();
                                    }
                                });
                                // A source that fails leaves the player unusable, so it is
                                // released and the next tap builds a new one.
                                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
                                {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra)
                                    {
                                        mp.release();
                                        mediaPlayer = null;
                                        voiceLoadingLayout.setVisibility(View.GONE);
                                        playButton.setVisibility(View.VISIBLE);
                                        return true;
                                    }
                                });
                                mediaPlayer.prepareAsync();
                            }
                            else if (!mediaPlayer.isPlaying())
                            {
                                // The loading layout shows until the next tick finds the player
                                // playing and hides it.
                                voiceLoadingLayout.setVisibility(View.VISIBLE);
                                mediaPlayer.start();
                                playButton.setBackgroundResource(R.drawable.pauseplayer);
                            }
                            else
                            {
                                mediaPlayer.pause();
                                playButton.setBackgroundResource(R.drawable.playplayer);
                            }

                            // Set again on each tap so seeks report to onSeekComplete, which ends
                            // the loading state.
                            mediaPlayer.setOnSeekCompleteListener(ChannelListAdapter.this);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Runs after every tap, including a failed one, so visible rows rebind and
                        // show the current play icon.
                        notifyDataSetChanged();
                    }
                });

                // Refreshes the voice player's time and progress every second. The row's earlier
                // ticker, kept in its seek bar's tag, is removed first, so a rebind does not add
                // another chain.
                handler.removeCallbacks((Runnable) seekBar.getTag());
                // The first tick runs here, after any earlier chain for this seek bar has been
                // removed. Each tick stores itself in the seek bar's tag and reposts itself on the
                // handler one second later.
                MainActivity.instance.runOnUiThread(new Runnable()
                {
                    @Override
                    public  void run()
                    {
                        seekBar.setTag(this);
                        try{
                            if (mediaPlayer != null)
                            {
                                // Position in seconds as mm:ss, for example 65000 ms gives
                                // "01:05".
                                int duration = mediaPlayer.getCurrentPosition() / 1000;
                                String time = String.format(Locale.ENGLISH, "%02d:%02d", duration / 60, duration % 60);
                                time = AppState.localizeDigits(time);
                                currentTimeText.setText(time);

                                // The progress and loading state change only while the player is
                                // playing; a paused player keeps its last values.
                                if (mediaPlayer.isPlaying())
                                {
                                    playButton.setVisibility(View.VISIBLE);
                                    voiceLoadingLayout.setVisibility(View.GONE);
                                    int currentTime = mediaPlayer.getCurrentPosition();
                                    duration = mediaPlayer.getDuration();
                                    seekBar.setMax(duration);

                                    seekBar.setProgress(currentTime);
                                }
                            }
                            // The repost happens even when there is no player, so the chain runs
                            // until a later bind of the same seek bar removes it.
                            handler.postDelayed(this, 1000);}catch (Exception e){e.printStackTrace();}
                    }
                });

                // Only drags by the user seek, and only when a player exists. The loading layout
                // shows until onSeekComplete hides it, and an IllegalStateException from the
                // player is printed and ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {

                        try
                        {

                            if ((mediaPlayer != null) && (fromUser))
                            {
                                playButton.setVisibility(View.GONE);
                                voiceLoadingLayout.setVisibility(View.VISIBLE);
                                mediaPlayer.seekTo(progress);
                                int currentTime = mediaPlayer.getCurrentPosition();
                                int duration = mediaPlayer.getDuration();
                                seekBar.setMax(duration);
                                seekBar.setProgress(currentTime);
                            }
                        }
                        catch (IllegalStateException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            }

            else
            {
                // For a path with none of the three segments, only the image and video areas are
                // hidden.
                videoLayout.setVisibility(View.GONE);
                mediaImage.setVisibility(View.GONE);
            }

            // Tapping a row opens the gallery with the local path, but only if the file was
            // downloaded when the row was bound; otherwise the tap does nothing.
            itemLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (fullFilePath != null)
                    {
                        Intent intent = new Intent(context, GalleryActivity.class);
                        intent.putExtra("path", fullFilePath);
                        context.startActivity(intent);
                    }
                }
            });

            // Maps the path's backslash segment to the forward-slash type that downloadMedia
            // expects, then hides the button once the download is started. For an unknown segment
            // it returns and the button stays visible.
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (path.contains("\\ImagesChannel\\"))
                    {
                        String type = "/ImagesChannel/";
                        // Read at tap time from the position captured at bind.
                        String filePath = items.get(position).pathFile;

                        downloadMedia(type, filePath);
                    }
                    else if (path.contains("\\VideoChannel\\"))
                    {
                        String type = "/VideoChannel/";
                        String filePath = items.get(position).pathFile;

                        downloadMedia(type, filePath);
                    }
                    else if (path.contains("\\VoiceChannel\\"))
                    {
                        String type = "/VoiceChannel/";
                        String filePath = items.get(position).pathFile;

                        downloadMedia(type, filePath);
                    }
                    else
                    {
                        return;
                    }

                    downloadButton.setVisibility(View.GONE);
                }
            });

            nameText.setText(name);
            dateText.setText(AppState.localizeDigits(date));
            commentText.setText(comment);

            // The link row is hidden when the url is null or is the literal text "null".
            if (link != null && (!link.equals("null")))
            {
                this.urlText.setText(link);
                this.urlText.setVisibility(View.VISIBLE);
            }
            else
            {
                this.urlText.setVisibility(View.GONE);
            }

            commentText.setTag(null); // a recycled row still holds its earlier post's text
            // Trims this row's comment to three lines and appends the read-more text as a link.
            appendReadMore(3, "مشاهده بیشتر", true);


            nameText.setText(name);
            // The dark and light themes differ in the name and comment colors and the row
            // background; the date and link colors are the same in both.
            if (isDarkTheme)
            {
                nameText.setTextColor(context.getResources().getColor(R.color.un_selected_indicator_color));
                dateText.setTextColor(context.getResources().getColor(R.color.tangerine));
                commentText.setTextColor(context.getResources().getColor(R.color.white));
                itemLayout.setBackgroundResource(R.drawable.background_dark);
                this.urlText.setTextColor(context.getResources().getColor(R.color.linkColor));
            }
            else
            {
                nameText.setTextColor(context.getResources().getColor(R.color.text_h3_color));
                commentText.setTextColor(context.getResources().getColor(R.color.text_h4_color));
                dateText.setTextColor(context.getResources().getColor(R.color.tangerine));
                itemLayout.setBackgroundResource(R.drawable.background_white);
                this.urlText.setTextColor(context.getResources().getColor(R.color.linkColor));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return row;
    }

    /**
     * Works on the next global layout, because line counts and line end offsets exist only once
     * the text is laid out. The listener removes itself first so it runs only once. The tag
     * receives the untrimmed text only when it is empty, which getView ensures for each bind.
     */
    public void appendReadMore(final int maxLine, final String stringAppend, final boolean viewMoreFlag)
    {
        try
        {
            final TextView commentText = this.commentText;
            if (commentText.getTag() == null)
                commentText.setTag(commentText.getText());

            ViewTreeObserver vto = commentText.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {

                @Override
                public void onGlobalLayout()
                {
                    try
                    {
                        ViewTreeObserver obs = commentText.getViewTreeObserver();
                        obs.removeGlobalOnLayoutListener(this);
                        String shortText = null;

                        // With fewer than three lines the text is set again unchanged and no link
                        // is added.
                        if (commentText.getLineCount() < 3)
                        {
                            commentText.setText(commentText.getText());

                        }
                        else if (maxLine == 0)
                        {
                            int lineEndIndex = commentText.getLayout().getLineEnd(0);
                            // Cuts at the end of the first line, minus the append text's length
                            // plus one, then adds a space and the append text. Example: line end
                            // 40 and a 12-character append text keep characters 0 to 28 (29
                            // characters) and give 42 characters in all.
                            shortText = commentText.getText().subSequence(0, lineEndIndex - stringAppend.length() + 1) + " " + stringAppend;
                            commentText.setText(shortText);
                            // LinkMovementMethod is what lets the span created by buildSpannable
                            // receive taps.
                            commentText.setMovementMethod(LinkMovementMethod.getInstance());
                            commentText.setText(buildSpannable(ChannelListAdapter.this, shortText, commentText, maxLine, stringAppend,viewMoreFlag), TextView.BufferType.SPANNABLE);
                        }
                        else if (maxLine > 0 && commentText.getLineCount() >= maxLine)
                        {
                            // Cuts after line maxLine, counted from zero as maxLine - 1, so
                            // maxLine 3 keeps three lines less room for the appended text.
                            int lineEndIndex = commentText.getLayout().getLineEnd(maxLine - 1);
                            shortText = commentText.getText().subSequence(0, lineEndIndex - stringAppend.length() + 1) + " " + stringAppend;
                            commentText.setText(shortText);
                            commentText.setMovementMethod(LinkMovementMethod.getInstance());
                            commentText.setText(buildSpannable(ChannelListAdapter.this, shortText, commentText, maxLine, stringAppend,viewMoreFlag), TextView.BufferType.SPANNABLE);
                        }
                        else
                        {
                            // Reached when maxLine is negative or larger than the line count: the
                            // whole laid-out text is kept and the link follows it.
                            int lineEndIndex = commentText.getLayout().getLineEnd(commentText.getLayout().getLineCount() - 1);
                            String text = commentText.getText().subSequence(0, lineEndIndex) + " " + stringAppend;
                            commentText.setText(text);
                            commentText.setMovementMethod(LinkMovementMethod.getInstance());
                            commentText.setText(buildSpannable(ChannelListAdapter.this, text, commentText, maxLine, stringAppend, viewMoreFlag), TextView.BufferType.SPANNABLE);
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onFullscreenChange(boolean fullscreen) {

        AppState.isFullscreen = fullscreen;

        MainActivity mainActivity = MainActivity.instance;

        if (fullscreen)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenHeight = metrics.heightPixels;

            // Save off the view height as it was specified in your layout file.
            ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
            savedHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = screenHeight;
            videoLayout.setLayoutParams(params);

            params = videoView.getLayoutParams();
            savedVideoHeight = params.height;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The video view is sized 40 pixels shorter than its layout, which takes the full
            // screen height.
            params.height = screenHeight - 40;
            videoView.setLayoutParams(params);

            mainActivity.toolbar.setVisibility(View.GONE);

            // The thumbnail is hidden only if it was visible, and the flag records this so leaving
            // fullscreen shows it again.
            if (thumbnailView.getVisibility() == View.VISIBLE)
            {
                thumbnailView.setVisibility(View.GONE);
                thumbnailHidden = true;
            }

            mainActivity.bottomFrame.setVisibility(View.GONE);
        }
        else
        {
            // Restores the heights saved on entry. If fullscreen was never entered, these are the
            // fields' default of zero.
            ViewGroup.LayoutParams params = videoLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = savedHeight;
            videoLayout.setLayoutParams(params);

            params = videoView.getLayoutParams();
            params.height = savedVideoHeight;
            videoView.setLayoutParams(params);

            mainActivity.toolbar.setVisibility(View.VISIBLE);
            mainActivity.bottomFrame.setVisibility(View.VISIBLE);

            if (thumbnailHidden)
            {
                thumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onListResult(String key, final List<String> result, String[] params)
    {
        try
        {
            Toast toast = null;

            if ((result == null) || result.contains("1") || result.contains("2"))
            {
                toast = Toast.makeText(context, "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT);
            }
            else if (result.contains("exist"))
            {
                toast = Toast.makeText(context, "این فایل قبلا دریافت شده است", Toast.LENGTH_SHORT);
            }
            else if (result.contains("error"))
            {
                toast = Toast.makeText(context, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            }
            else if (result.contains("urlError"))
            {
                toast = Toast.makeText(context, "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            }
            else
            {
                return;
            }
            toast.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Playback and buffering events from the video view need no action here.
     */
    @Override
    public void onPlaybackStart(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onPlaybackPause(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onBufferingBegin(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onBufferingFinish(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        try
        {
            playButton.setVisibility(View.VISIBLE);
            voiceLoadingLayout.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
