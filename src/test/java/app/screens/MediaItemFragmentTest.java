/*
 * Tests MediaItemFragment, the screen for one media item, reached by tapping cards in nested
 * RecyclerViews of sections and cards. setUp clears the static activeInstance and the fullscreen
 * flag, makes every MediaPlayer report a two-minute source that prepares at once, and then
 * launches the activity. row(), card() and open() scroll until a holder is laid out, find a card
 * by item id, tap it, and wait for a new resumed instance showing that item with its related list.
 * The tests cover the video ad, qualities and fullscreen; voice playback, seeking and parts; tag
 * lists; and the expandable description.
 */
package app.screens;

import static app.screens.MediaItemFragment.activeInstance;
import static app.screens.MediaItemFragment.currentMedia;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.cache.AppState;
import app.model.MediaItem;
import app.ui.adapter.CardAdapter;
import common.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MediaItemFragmentTest {
    MainActivity activity;
    String files;

    @Before
    public void setUp() {
        MediaItemFragment.activeInstance = null;
        AppState.isFullscreen = false;
        // Any source plays 2 minutes; a call the real player refuses in its state breaks it.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        activity = AppTestSupport.launchMain();
        // The prefix every media URL is checked against; a quality folder and a file name are
        // appended to it.
        files = AppTestSupport.server.baseUrl() + "/Files/";
    }

    public static void await(BooleanSupplier c) {
        // Tries waitFor up to three times and stops at the first success, so the assertion fails
        // only if all three time out.
        assertTrue(AppTestSupport.waitFor(c) || AppTestSupport.waitFor(c) || AppTestSupport.waitFor(c));
    }

    public static RecyclerView.ViewHolder row(RecyclerView list, int i) {
        // A late answer may give the list a new adapter and layout manager, which show the top
        // again, so the scroll is asked for until the row is laid out.
        await(() -> {
            list.scrollToPosition(i);
            idle(0);
            return list.findViewHolderForAdapterPosition(i) != null;
        });
        // Fetched again after the wait, so the holder returned is the one bound now.
        return list.findViewHolderForAdapterPosition(i);
    }

    /** An item's card in a list of sections. */
    public static CardAdapter.CardHolder card(RecyclerView sections, long id) {
        // Scrolls each section into view, then each card in it, and compares the CardAdapter items
        // by id. The first match is scrolled to and returned; no match fails the test.
        for (int s = 0; s < sections.getAdapter().getItemCount(); s++) {
            RecyclerView cards = row(sections, s).itemView.findViewById(R.id.recycler_view_list);
            for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
                if (((CardAdapter) cards.getAdapter()).items.get(i).id == id) {
                    return (CardAdapter.CardHolder) row(cards, i);
                }
            }
        }
        throw new AssertionError("no card " + id);
    }

    /** Taps an item's card in a list of sections and waits for its screen and related list. */
    public static MediaItemFragment open(RecyclerView sections, long id) {
        // Kept so the wait demands a new instance, not the screen already showing.
        MediaItemFragment before = activeInstance;
        card(sections, id).container.performClick();
        // Waiting also for the related list's adapter lets callers use typesRecycler at once.
        await(() -> activeInstance != before && activeInstance != null
                && activeInstance.isResumed() && currentMedia.id == id
                && activeInstance.typesRecycler.getAdapter() != null);
        return activeInstance;
    }

    static void pick(ArrayAdapter adapter, ViewGroup spinner, int position, int row) {
        // Builds the spinner's drop-down row for position and clicks its row view, which makes the
        // choice without opening the drop-down.
        adapter.getDropDownView(position, null, spinner).findViewById(row).performClick();
    }

    static String text(TextView t) {
        return t.getText().toString();
    }

    static void visibility(int expected, View... views) {
        for (View v : views) assertEquals(expected, v.getVisibility());
    }

    static void idle(int ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; idle(0) runs only
        // what is due already.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void opensAFreeVideoWithDetailsPreviewQualitiesAndFullscreen() {
        MediaItemFragment f = open(MainFragment.instance.typeMediaRecyclerView, 1001);
        assertEquals("سخنرانی درباره صبر", text(f.titleText).trim());
        assertEquals("1402/01/15", text(f.yearText));
        assertEquals("سخنرانی", text(f.categoryText));

        // An ad frame comes first. 300 ms lets its seek bar reach at least 5 before the skip
        // button is tapped.
        visibility(View.VISIBLE, f.adFrame);
        idle(300);
        assertTrue(f.adSeekBar.getProgress() >= 5);
        f.adButton.performClick();
        visibility(View.GONE, f.adFrame, f.loadingLayout);

        // Lowest quality first; each quality plays its folder.
        assertEquals(files + "Video_144/v1001.mp4", shadowOf(f.videoView).getVideoURIString());
        String[] folders = {"Video_144", "Video_440", "Video_720", "Video"};
        // The order 2, 1, 3, 0 starting from index 0 makes every pick change quality, so each wait
        // sees a new source begin.
        for (int i : new int[]{2, 1, 3, 0}) {
            pick(f.qualityAdapter, f.qualitySpinner, i, R.id.quality_linearLayout);
            String url = files + folders[i] + "/v1001.mp4";
            await(() -> url.equals(shadowOf(f.videoView).getVideoURIString()) && f.videoView.isPlaying());
        }
        f.mediaController.playPauseButton.performClick();
        assertFalse(f.videoView.isPlaying());
        f.mediaController.playPauseButton.performClick();
        assertTrue(f.videoView.isPlaying());

        // Fullscreen on and off by the controller, then on and off by back.
        int height = f.videoLayout.getLayoutParams().height;
        // Both heights are saved so that each round can check they come back exactly.
        int videoHeight = f.videoView.getLayoutParams().height;
        // Round 0 leaves fullscreen with the controller button and round 1 with back; both must
        // restore the saved heights and visibility.
        for (int round = 0; round < 2; round++) {
            f.mediaController.fullscreenButton.performClick();
            assertTrue(AppState.isFullscreen);
            assertEquals(activity.getResources().getDisplayMetrics().heightPixels, f.videoLayout.getLayoutParams().height);
            visibility(View.GONE, activity.toolbar, activity.bottomFrame, f.bottomLayout);
            if (round == 0) f.mediaController.fullscreenButton.performClick();
            else activity.onBackPressed();
            assertFalse(AppState.isFullscreen);
            assertFalse(f.videoView.isFullscreen());
            assertEquals(height, f.videoLayout.getLayoutParams().height);
            assertEquals(videoHeight, f.videoView.getLayoutParams().height);
            visibility(View.VISIBLE, activity.toolbar, activity.bottomFrame, f.bottomLayout);
        }
    }

    @Test
    public void playsVoiceWithQualitiesSeekAndTimeThenChoosesAPart() {
        MediaItemFragment f = open(MainFragment.instance.typeMediaRecyclerView, 1008);
        // The seek bar works in seconds here: 120 for the two-minute source.
        await(() -> f.mediaPlayer.isPlaying() && f.playerSeekBar.getMax() == 120);
        // The total-time text differs from the player's two minutes, so it is not taken from the
        // player's duration.
        assertEquals("۴۲:۰۵", text(f.totalTimeText));
        idle(3000);
        // The refresh ticks once a second from the screen's resume, not from the start of
        // playback, so it shows the time the player had at its last tick, less than a second ago.
        int played = f.mediaPlayer.getCurrentPosition() / 1000;
        int shown = f.playerSeekBar.getProgress();
        // For example, 3 seconds played may show 3 or 2.
        assertTrue(played >= 3 && (shown == played || shown == played - 1));
        // The seconds are formatted as 00:SS and passed through localizeDigits, so 3 becomes the
        // localized form of 00:03.
        assertEquals(AppState.localizeDigits(String.format("00:%02d", shown)), text(f.currentTimeText));
        f.playPauseButton.performClick();
        assertFalse(f.mediaPlayer.isPlaying());
        f.playPauseButton.performClick();
        assertTrue(f.mediaPlayer.isPlaying());
        // Five seconds back and forward, clamped at both ends.
        int[][] seeks = {{3, R.id.backward, 0}, {50, R.id.backward, 45}, {50, R.id.forward, 55}, {118, R.id.forward, 120}};
        // Each entry is start second, button, expected second: 3 back gives 0, 50 back gives 45,
        // 50 forward gives 55, and 118 forward stops at 120.
        for (int[] s : seeks) {
            f.playerSeekBar.setProgress(s[0]);
            f.rootView.findViewById(s[1]).performClick();
            idle(0);
            assertEquals(s[2], f.mediaPlayer.getCurrentPosition() / 1000);
        }
        // 128 plays Voice_130, 320 the source folder.
        String[] folders = {"Voice_130", "Voice"};
        for (int i : new int[]{0, 1}) {
            // Zeroing the max lets the wait below tell that the new source has prepared and set it
            // again.
            f.playerSeekBar.setMax(0);
            pick(f.qualityAdapter, f.qualitySpinner, i, R.id.quality_linearLayout);
            DataSource source = DataSource.toDataSource(files + folders[i] + "/a1008.mp3");
            await(() -> f.mediaPlayer.isPlaying() && source.equals(shadowOf(f.mediaPlayer).getDataSource())
                    && f.playerSeekBar.getMax() == 120);
        }

        // A related item opens in place of this one, and its second part redraws the screen.
        android.media.MediaPlayer first = f.mediaPlayer;
        MediaItemFragment g = open(f.typesRecycler, 1015);
        // Opening the related item stops the first item's player.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals("تفسیر سوره حمد قسمت ۱", text(g.titleText));
        pick(g.partAdapter, g.episodeSpinner, 1, R.id.part_linearLayout);
        // Part index 1 is item 1016, which becomes currentMedia.
        await(() -> currentMedia.id == 1016 && g.mediaPlayer != null && g.mediaPlayer.isPlaying());
        assertEquals("تفسیر سوره حمد قسمت ۲", text(g.titleText));
        assertEquals(DataSource.toDataSource(files + "Voice/a1016.mp3"), shadowOf(g.mediaPlayer).getDataSource());
        // A tag's list in place of the screen ends its audio and position refresh; back starts
        // them again.
        android.media.MediaPlayer part = g.mediaPlayer;
        // Chips sit in the first section's inner list; tapping one opens a tag list in place of
        // the screen.
        RecyclerView chips = row(g.tagsRecycler, 0).itemView.findViewById(R.id.recycler_view_list);
        ((CardAdapter.CardHolder) row(chips, 0)).tagText.performClick();
        await(() -> !g.isResumed() && MediaListFragment.instance != null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(part).getState());
        // Message 0 on uiHandler is the position refresh; none is left pending while the tag list
        // shows.
        assertFalse(g.uiHandler.hasMessages(0));
        activity.onBackPressed();
        await(() -> activeInstance == g && g.mediaPlayer != null && g.mediaPlayer.isPlaying() && g.uiHandler.hasMessages(0));
        // Back leaves the related item's screen, then the first one.
        activity.onBackPressed();
        await(() -> activeInstance != g && activeInstance != null);
        // The third back reaches the main screen, where activeInstance is null.
        activity.onBackPressed();
        await(() -> activeInstance == null && MainFragment.instance != null);
    }

    @Test
    public void readsMoreAndLessShowsARefusedPartAndListsATag() {
        // Item 1003 is taken from the main screen's loaded sections, so the fragment gets the same
        // object the lists hold.
        MediaItem series = MainFragment.instance.mediaTypes.stream().flatMap(s -> s.mediaItems.stream())
                .filter(m -> m.id == 1003).findFirst().get();
        String line = "A line of the description, long enough for the link text: ";
        series.comments = line + "1\n" + line + "2\n" + line + "3\n" + line + "4\n" + line + "5";
        // Setting currentMedia and adding the fragment directly skips the card taps; the fragment
        // shows 1003 as set here.
        currentMedia = series;
        activity.getSupportFragmentManager().beginTransaction().add(R.id.your_placeholder, new MediaItemFragment()).commit();
        await(() -> activeInstance != null && activeInstance.isResumed());
        MediaItemFragment f = activeInstance;
        TextView d = f.descriptionText;
        await(() -> text(d).endsWith(" مشاهده بیشتر"));
        assertTrue(text(d).startsWith(line + "1\n" + line + "2\n") && !text(d).contains("4"));
        ((Spanned) d.getText()).getSpans(0, d.length(), ExpandToggleListener.class)[0].onClick(d);
        // Expanded, it shows the whole comment followed by the read-less label.
        await(() -> text(d).equals(series.comments + " مشاهده متن کمتر"));
        ((Spanned) d.getText()).getSpans(0, d.length(), ExpandToggleListener.class)[0].onClick(d);
        await(() -> text(d).endsWith(" .. مشاهده بیشتر") && !text(d).contains("4"));

        // The paid second part is refused for a phone never confirmed at the stand-in (a sign-in
        // test may have confirmed the usual one).
        AppPrefs.putString(activity, "GOLEYAS", "phone", "09350000506");
        pick(f.partAdapter, f.episodeSpinner, 1, R.id.part_linearLayout);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("جهت مشاهده این محتوا ابتدا وارد پروفایل"));
        // The refused part leaves currentMedia on the first part.
        assertEquals(1003, currentMedia.id);

        RecyclerView chips = row(f.tagsRecycler, 0).itemView.findViewById(R.id.recycler_view_list);
        ((CardAdapter.CardHolder) row(chips, 1)).tagText.performClick();
        // Tapping the second chip sends a filter request and stores the tag text and the type
        // "TagItem" in AppState.
        await(() -> AppTestSupport.count("POST /api/MediaApi/LoadMediaFilterList") > 0);
        assertEquals("خانواده", AppState.filterValue);
        assertEquals("TagItem", AppState.filterType);
    }
}
