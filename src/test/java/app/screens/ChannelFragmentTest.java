/*
 * Exercises the channel screen opened from the drawer: ChannelFragment's ListView, filled page by
 * page by ChannelListAdapter, shows each post as a video, voice or image row. openChannel() resets
 * the two static instance fields, launches the activity and waits for the first ten rows. row()
 * then scrolls a position into view and returns its child. The tests cover paging, saving
 * downloads to external storage and opening them in the gallery, the adapter's single shared
 * MediaPlayer and its handler ticks, the read-more spans on long comments, and the video's
 * fullscreen height. Time passes only when the tests idle Robolectric's main looper.
 */
package app.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.Plugins.universalvideoview.UniversalVideoView;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.GalleryActivity;
import com.ap.goleyaas.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.config.ServerUrl;
import app.ui.adapter.ChannelListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ChannelFragmentTest {
    /**
     * The request key counted to tell how many channel pages were asked for.
     */
    static final String PAGES = "POST /api/MediaApi/LoadChannelList";

    MainActivity activity;
    ListView list;

    /** Opens the channel from the drawer and waits for its first page. */
    void openChannel() {
        // Cleared before the launch, so the wait below can only see instances made by this launch.
        ChannelFragment.instance = null;
        ChannelListAdapter.activeInstance = null;
        activity = AppTestSupport.launchMain();
        activity.findViewById(R.id.nav_channel).performClick();
        // Ten rows is a full first page. The wait also makes sure listView exists before it is
        // stored.
        assertTrue(AppTestSupport.waitFor(() -> ChannelFragment.instance != null
                && ChannelFragment.instance.listView.getCount() == 10));
        list = ChannelFragment.instance.listView;
    }

    /** Scrolls the list so that the row at position shows first, and returns that row. */
    View row(int position) {
        // setSelection asks for position at the top, and idling lets the list lay it out.
        // Subtracting the first visible position still finds the right child near the end of the
        // list: with 13 rows, row 12 cannot scroll to the top.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int shown(View row, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE, for comparison with the expected constant.
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void listsThePostsShowsEachByItsPathAndPagesOnAtTheLastRow() {
        // Taken before opening, so the first page's request is what makes before + 1 below.
        int before = AppTestSupport.count(PAGES);
        openChannel();
        // Newest first: 13 a video with a link, 12 a voice, 10 an image.
        View video = row(0);
        assertEquals("تیزر مجموعه اخلاق در خانواده", text(video, R.id.name_textView));
        assertEquals(View.VISIBLE, shown(video, R.id.video_layout));
        assertEquals(View.VISIBLE, shown(video, R.id.videoView));
        assertEquals(View.VISIBLE, shown(video, R.id.media_item_thumbnail));
        assertEquals(View.GONE, shown(video, R.id.media_imageView));
        assertEquals(View.GONE, shown(video, R.id.voiceController_linearLayout));
        assertEquals("https://www.example.com/goleyaas/akhlagh", text(video, R.id.url_textView));
        assertEquals(View.VISIBLE, shown(video, R.id.url_textView));
        // Rows not yet downloaded are dimmed to 0.4 alpha and show the download button. The
        // download test sees the image row reach 1 once its file is saved.
        assertEquals(0.4f, video.findViewById(R.id.video_layout).getAlpha(), 0.01f);
        assertEquals(View.VISIBLE, shown(video, R.id.download_imageView));
        View voice = row(1);
        assertEquals(View.VISIBLE, shown(voice, R.id.voiceController_linearLayout));
        assertEquals(View.GONE, shown(voice, R.id.video_layout));
        assertEquals(View.GONE, shown(voice, R.id.media_imageView));
        // The total time appears as minutes and seconds in Persian digits.
        assertEquals("۰۵:۴۰", text(voice, R.id.totalTime));
        assertEquals(View.GONE, shown(voice, R.id.url_textView));
        View image = row(3);
        assertEquals("عکس‌نوشته امید", text(image, R.id.name_textView));
        assertEquals(View.VISIBLE, shown(image, R.id.media_imageView));
        assertEquals(View.GONE, shown(image, R.id.video_layout));
        assertEquals(View.GONE, shown(image, R.id.voiceController_linearLayout));
        assertEquals(0.4f, image.findViewById(R.id.media_imageView).getAlpha(), 0.01f);
        // Showing rows 0 to 3 has not asked for another page.
        assertEquals(before + 1, AppTestSupport.count(PAGES));

        // A voice row has been shown; the last row showing still brings the next page.
        row(9);
        // Showing row 9, the last of the first page, sends the second request. It returns three
        // posts, so the list reaches 13 rows.
        assertTrue(AppTestSupport.waitFor(() -> list.getCount() == 13));
        assertEquals(before + 2, AppTestSupport.count(PAGES));
        assertEquals("پوستر ویژه محرم", text(row(12), R.id.name_textView));
        assertEquals(View.VISIBLE, shown(row(12), R.id.media_imageView));
        assertEquals("گزارش تصویری همایش", text(row(11), R.id.name_textView));

        // The second page was short: reaching its end asks for nothing more.
        row(12);
        // After the short page there is no load in progress, no footer is left, and no third
        // request is sent.
        assertFalse(ChannelFragment.instance.loadingMore);
        assertEquals(before + 2, AppTestSupport.count(PAGES));
        assertEquals(13, list.getCount());
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void downloadFetchesTheFileShowsTheRowFullyAndOpensItInTheGallery() throws Exception {
        openChannel();
        // The expected save path is the channel images folder under external storage, with the
        // file name the server uses.
        File file = new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Images/c10.png");
        View image = row(3);
        image.findViewById(R.id.item_linearLayout).performClick();
        // Before the download, tapping the row starts no gallery activity.
        assertNull(galleryStarted());

        image.findViewById(R.id.download_imageView).performClick();
        // The row shows the file as soon as it is made, and the message comes with the last part
        // just before that part is written: wait for both.
        assertTrue(AppTestSupport.waitFor(() -> "فایل مدیا دریافت شد".equals(ShadowToast.getTextOfLatestToast())));
        // The expected bytes come from the server's own file directory, so the saved copy is
        // compared byte for byte.
        byte[] expected = Files.readAllBytes(AppTestSupport.server.dir().resolve("files/Files/ImagesChannel/c10.png"));
        // Waiting on the length first avoids reading a file that is still being written.
        assertTrue(AppTestSupport.waitFor(() -> file.length() == expected.length));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        assertEquals(1f, row(3).findViewById(R.id.media_imageView).getAlpha(), 0.01f);
        // Fetched again after the list redraws, so the download button is checked on the view as
        // currently bound.
        image = row(3);
        assertEquals(View.GONE, shown(image, R.id.download_imageView));

        image.findViewById(R.id.item_linearLayout).performClick();
        // galleryStarted() drains the queue of started intents, so it returns only an intent
        // started since the last check.
        Intent intent = galleryStarted();
        assertNotNull(intent);
        assertEquals(file.getPath(), intent.getStringExtra("path"));
        // Building GalleryActivity from that intent checks that the saved file opens as an image.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, gallery.imageView.getVisibility());
        assertNotNull(gallery.imageView.getDrawable());

        // A voice post sent with no picture (a JSON null reads as "null") downloads too.
        ChannelFragment.instance.items.get(4).imageUrl = "null";
        // Reset so the toast from the first download cannot satisfy the next wait.
        ShadowToast.reset();
        row(4).findViewById(R.id.download_imageView).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "فایل مدیا دریافت شد".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(AppTestSupport.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "GoleYas/Channel/Voices/c09.mp3").length()
                == AppTestSupport.server.dir().resolve("files/Files/VoiceChannel/c09.mp3").toFile().length()));
    }

    Intent galleryStarted() {
        Intent next;
        // Pops started intents in order until one targets GalleryActivity, discarding the others.
        // Null means no such intent remained.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(GalleryActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void voicePlayerPlaysShowsItsTimeSeeksPausesAndIsReleasedOnLeaving() {
        openChannel();
        for (String name : new String[]{"c09", "c06"}) {
            // Both voice files get a 250-second duration and a preparation delay of 0, so
            // preparing finishes as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerUrl.serverAddress + "/Files/VoiceChannel/" + name + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(250000, 0));
        }
        // Post 9, with a video row bound after it.
        View voice = row(4);
        assertEquals("شعرخوانی کوتاه", text(voice, R.id.name_textView));
        voice.findViewById(R.id.play_puase).performClick();
        // The adapter holds a single player, read through activeInstance right after the tap.
        MediaPlayer player = ChannelListAdapter.activeInstance.mediaPlayer;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // row(4) put the voice post at the top, so child 0 is its view after the rebind.
        voice = list.getChildAt(0);
        assertEquals("۰۰:۰۳", text(voice, R.id.currentTime));
        SeekBar seekBar = voice.findViewById(R.id.seekBar);
        // The seek bar's max is the duration in milliseconds: 250000 for 250 seconds.
        assertEquals(250000, seekBar.getMax());

        // Fires the listener as a user drag to 120000 ms. One second later the player is at or
        // past it, and the shown time starts at two minutes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.getCurrentPosition() >= 120000);
        assertTrue(text(list.getChildAt(0), R.id.currentTime).startsWith("۰۲:۰"));

        // Another voice post toggles the same player.
        row(7).findViewById(R.id.play_puase).performClick();
        // Post 7 is another voice post. Tapping it keeps the same MediaPlayer object and stops
        // playback instead of making a second player.
        assertSame(player, ChannelListAdapter.activeInstance.mediaPlayer);
        assertFalse(player.isPlaying());

        activity.onBackPressed();
        assertTrue(AppTestSupport.waitFor(() -> ChannelListAdapter.activeInstance.mediaPlayer == null));
        // Leaving the screen clears the field and releases the player, which ends in State.END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void longCommentsAreCutToThreeLinesWithReadMoreAndLess() {
        openChannel();
        // The stand-in's comments are one line each; two posts get five-line comments here.
        String full = "خط یکم این نوشته\nخط دوم این نوشته\nخط سوم این نوشته\nخط چهارم نوشته\nخط پنجم نوشته";
        ChannelFragment.instance.items.get(1).comments = full;
        ChannelFragment.instance.items.get(6).comments = "میلاد\n" + full;
        // Forces the rows to rebind so they pick up the replaced comments.
        ChannelFragment.instance.adapter.notifyDataSetChanged();
        TextView comment = row(1).findViewById(R.id.comment_textView);
        // Five lines are cut to three plus the read-more label; the third line is shortened so the
        // label fits.
        assertEquals("خط یکم این نوشته\nخط دوم این نوشته\nخط سوم مشاهده بیشتر", comment.getText().toString());
        TextView short0 = row(0).findViewById(R.id.comment_textView);
        assertEquals("به زودی: قسمت‌های تازه مجموعه اخلاق در خانواده.", short0.getText().toString());

        comment = row(1).findViewById(R.id.comment_textView);
        clickLabel(comment);
        assertEquals(full + " مشاهده متن کمتر", comment.getText().toString());
        clickLabel(comment);
        // Collapsing after an expand cuts at a different point and puts " .. " before the label,
        // so this text differs from the first rendering.
        assertEquals("خط یکم این نوشته\nخط دوم این نوشته\nخط  .. مشاهده بیشتر", comment.getText().toString());

        // A row reused for a later post expands to that post's own comment.
        TextView reused = row(6).findViewById(R.id.comment_textView);
        // Post 6's comment starts with an extra line. The expanded text must be that post's own
        // comment, not one left in the recycled view.
        clickLabel(reused);
        assertEquals("میلاد\n" + full + " مشاهده متن کمتر", reused.getText().toString());
    }

    /** The voice tickers waiting on the adapter's handler. */
    static int tickers() {
        // Walks the main looper's queue through its private mMessages and next fields and counts
        // the messages whose target is the adapter's handler.
        int n = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == ChannelListAdapter.activeInstance.handler) n++;
        }
        return n;
    }

    @Test
    public void voiceTapPreparesWithoutBlockingRecoversFromAFailedSourceAndRebindsAddNoTickers() {
        openChannel();
        DataSource c09 = DataSource.toDataSource(ServerUrl.serverAddress + "/Files/VoiceChannel/c09.mp3");
        // The first try never gets ready and then fails, as a dropped connection does.
        ShadowMediaPlayer.addMediaInfo(c09, new ShadowMediaPlayer.MediaInfo(250000, -1));
        // The -1 preparation delay registered just above means preparing never completes, so the
        // failure comes from invoking the error listener by hand.
        row(4).findViewById(R.id.play_puase).performClick();
        MediaPlayer failed = ChannelListAdapter.activeInstance.mediaPlayer;
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        View voice = row(4);
        // After the error the play control shows again and the loading layout is hidden.
        assertEquals(View.VISIBLE, shown(voice, R.id.playplayer));
        assertEquals(View.GONE, shown(voice, R.id.voiceLoading_layout));

        // The next tap tries again. It returns while the source takes two seconds to get ready.
        ShadowMediaPlayer.addMediaInfo(c09, new ShadowMediaPlayer.MediaInfo(250000, 2000));
        // With a 2000 ms preparation delay, the click returns while the player is still preparing:
        // a new player, not playing, loading shown.
        voice.findViewById(R.id.play_puase).performClick();
        MediaPlayer player = ChannelListAdapter.activeInstance.mediaPlayer;
        assertNotSame(failed, player);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, shown(voice, R.id.voiceLoading_layout));
        // Three simulated seconds cover the two-second preparation, after which playback starts
        // and the seek bar gets its max.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(player.isPlaying());
        assertEquals(250000, ((SeekBar) list.getChildAt(0).findViewById(R.id.seekBar)).getMax());

        // Binding the rows again keeps one ticker per row.
        int tickers = tickers();
        // Three rebinds of every row: if each bind posted a new ticker, the count would grow.
        for (int i = 0; i < 3; i++) {
            ChannelFragment.instance.adapter.notifyDataSetChanged();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(tickers, tickers());
    }

    @Test
    public void videoFullscreenOffPutsBackTheVideoHeight() {
        openChannel();
        // Binding row 0, the video post, makes the adapter set its videoView.
        row(0);
        ChannelListAdapter adapter = ChannelListAdapter.activeInstance;
        UniversalVideoView video = adapter.videoView;
        int height = video.getLayoutParams().height;
        video.setFullscreen(true);
        // In fullscreen the video is the screen height less 40 pixels, for example 760 on an
        // 800-pixel display.
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels - 40, video.getLayoutParams().height);
        video.setFullscreen(false);
        // Leaving fullscreen restores the height the layout had before.
        assertEquals(height, video.getLayoutParams().height);
    }

    static void clickLabel(TextView view) {
        // Exactly one ClickableSpan is expected. Its onClick is called directly, then the looper
        // is idled so the rewritten text applies.
        ClickableSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
