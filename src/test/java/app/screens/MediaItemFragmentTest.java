package app.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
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
import app.ui.adapter.SectionAdapter;

@RunWith(RobolectricTestRunner.class)
public class MediaItemFragmentTest {
    MainActivity activity;

    @Before
    public void setUp() {
        MediaItemFragment.activeInstance = null;
        MediaItemFragment.lastCreatedInstance = null;
        AppState.isFullscreen = false;
        // Any source plays for two minutes; a call in a state the real player refuses breaks it.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        activity = AppTestSupport.launchMain();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(BooleanSupplier c) {
        assertTrue(AppTestSupport.waitFor(c) || AppTestSupport.waitFor(c) || AppTestSupport.waitFor(c));
    }

    /** The card of a media item in a list of sections, scrolled into view. */
    static View card(RecyclerView sections, long id) {
        for (int s = 0; s < sections.getAdapter().getItemCount(); s++) {
            sections.scrollToPosition(s);
            idle();
            RecyclerView row = sections.findViewHolderForAdapterPosition(s).itemView.findViewById(R.id.recycler_view_list);
            CardAdapter cards = (CardAdapter) row.getAdapter();
            for (int i = 0; i < cards.items.size(); i++) {
                if (cards.items.get(i).id == id) {
                    row.scrollToPosition(i);
                    idle();
                    return ((CardAdapter.CardHolder) row.findViewHolderForAdapterPosition(i)).container;
                }
            }
        }
        throw new AssertionError("no card " + id);
    }

    static View text(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = text(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a card and waits for the media screen of that item with its related list. */
    public static MediaItemFragment open(RecyclerView sections, long id) {
        MediaItemFragment before = MediaItemFragment.activeInstance;
        card(sections, id).performClick();
        await(() -> MediaItemFragment.activeInstance != null && MediaItemFragment.activeInstance != before
                && MediaItemFragment.activeInstance.isResumed() && MediaItemFragment.currentMedia.id == id
                && MediaItemFragment.activeInstance.typesRecycler.getAdapter() != null);
        return MediaItemFragment.activeInstance;
    }

    static void pick(android.widget.ArrayAdapter adapter, ViewGroup spinner, int position, int row) {
        adapter.getDropDownView(position, null, spinner).findViewById(row).performClick();
    }

    @Test
    public void opensAFreeVideoWithDetailsPreviewQualitiesFullscreenAndTags() {
        int loads = AppTestSupport.count("POST /api/MediaApi/LoadMain");
        MediaItemFragment f = open(MainFragment.instance.typeMediaRecyclerView, 1001);
        assertEquals("سخنرانی درباره صبر", f.titleText.getText().toString().trim());
        assertEquals("1402/01/15", f.yearText.getText().toString());
        assertEquals("سخنرانی", f.categoryText.getText().toString());
        assertEquals("صبر در روزهای سخت و راه‌های به دست آوردن آرامش.", f.descriptionText.getText().toString());
        // Related items: the category's list, asked for by this screen.
        assertEquals(loads + 1, AppTestSupport.count("POST /api/MediaApi/LoadMain"));
        SectionAdapter related = (SectionAdapter) f.typesRecycler.getAdapter();
        assertEquals("سخنرانی", related.sections.get(0).title);
        assertTrue(related.sections.get(0).mediaItems.size() > 10);

        // The preview counts down and its button skips it.
        assertEquals(View.VISIBLE, f.adFrame.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(f.adSeekBar.getProgress() >= 5);
        f.adButton.performClick();
        assertEquals(View.GONE, f.adFrame.getVisibility());

        // The stream starts at the lowest quality; each quality swaps the folder.
        String base = AppTestSupport.server.baseUrl() + "/Files/";
        assertEquals(base + "Video_144/v1001.mp4", shadowOf(f.videoView).getVideoURIString());
        assertTrue(f.videoView.isPlaying());
        assertEquals(View.GONE, f.loadingLayout.getVisibility());
        String[] folders = {"Video_144", "Video_440", "Video_720", "Video"};
        for (int i : new int[]{2, 1, 3, 0}) {
            pick(f.qualityAdapter, f.qualitySpinner, i, R.id.quality_linearLayout);
            String url = base + folders[i] + "/v1001.mp4";
            await(() -> url.equals(shadowOf(f.videoView).getVideoURIString()) && f.videoView.isPlaying());
            assertEquals(i, f.qualitySpinner.getSelectedItemPosition());
        }

        // The controller pauses and plays.
        f.mediaController.playPauseButton.performClick();
        assertFalse(f.videoView.isPlaying());
        f.mediaController.playPauseButton.performClick();
        assertTrue(f.videoView.isPlaying());

        // Fullscreen on and off, then on again and left by back.
        int height = f.videoLayout.getLayoutParams().height;
        for (int round = 0; round < 2; round++) {
            f.mediaController.fullscreenButton.performClick();
            assertTrue(AppState.isFullscreen);
            assertEquals(activity.getResources().getDisplayMetrics().heightPixels, f.videoLayout.getLayoutParams().height);
            for (View v : new View[]{activity.toolbar, activity.bottomFrame, f.bottomLayout}) assertEquals(View.GONE, v.getVisibility());
            if (round == 0) f.mediaController.fullscreenButton.performClick();
            else activity.onBackPressed();
            assertFalse(AppState.isFullscreen);
            assertEquals(height, f.videoLayout.getLayoutParams().height);
            for (View v : new View[]{activity.toolbar, activity.bottomFrame, f.bottomLayout}) assertEquals(View.VISIBLE, v.getVisibility());
        }
    }

    @Test
    public void aTagChipListsThatTag() {
        MediaItemFragment f = open(MainFragment.instance.typeMediaRecyclerView, 1001);
        text(f.tagsRecycler, "اخلاق").performClick();
        await(() -> AppTestSupport.count("POST /api/MediaApi/LoadMediaFilterList") > 0);
        assertEquals("اخلاق", AppState.filterValue);
        assertEquals("TagItem", AppState.filterType);
    }

    @Test
    public void playsVoiceWithQualitiesSeekAndTimeThenChoosesAPart() {
        MediaItemFragment f = open(MainFragment.instance.typeMediaRecyclerView, 1008);
        String base = AppTestSupport.server.baseUrl() + "/Files/";
        await(() -> f.mediaPlayer.isPlaying() && f.playerSeekBar.getMax() == 120);
        assertEquals(View.VISIBLE, f.voiceControllerLayout.getVisibility());
        assertEquals("۴۲:۰۵", f.totalTimeText.getText().toString());
        // The running time once a second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("۰۰:۰۳", f.currentTimeText.getText().toString());
        assertEquals(3, f.playerSeekBar.getProgress());

        // Play and pause.
        f.playPauseButton.performClick();
        assertFalse(f.mediaPlayer.isPlaying());
        f.playPauseButton.performClick();
        assertTrue(f.mediaPlayer.isPlaying());
        // Back and forward five seconds, clamped at both ends.
        int[][] seeks = {{3, R.id.backward, 0}, {50, R.id.backward, 45}, {50, R.id.forward, 55}, {118, R.id.forward, 120}};
        for (int[] s : seeks) {
            f.playerSeekBar.setProgress(s[0]);
            f.rootView.findViewById(s[1]).performClick();
            idle();
            assertEquals(s[2], f.mediaPlayer.getCurrentPosition() / 1000);
        }

        // 128 plays Voice_130, 320 the source folder.
        String[] folders = {"Voice_130", "Voice"};
        for (int i : new int[]{0, 1}) {
            f.playerSeekBar.setMax(0);
            pick(f.qualityAdapter, f.qualitySpinner, i, R.id.quality_linearLayout);
            DataSource source = DataSource.toDataSource(base + folders[i] + "/a1008.mp3");
            await(() -> f.mediaPlayer.isPlaying() && source.equals(shadowOf(f.mediaPlayer).getDataSource())
                    && f.playerSeekBar.getMax() == 120);
        }

        // A related item of the category opens, and its second part redraws the screen.
        android.media.MediaPlayer first = f.mediaPlayer;
        MediaItemFragment g = open(f.typesRecycler, 1015);
        assertFalse(shadowOf(first).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("تفسیر سوره حمد قسمت ۱", g.titleText.getText().toString());
        assertEquals(2, g.episodeSpinner.getAdapter().getCount());
        await(() -> g.mediaPlayer.isPlaying());
        pick(g.partAdapter, g.episodeSpinner, 1, R.id.part_linearLayout);
        await(() -> MediaItemFragment.currentMedia.id == 1016 && g.mediaPlayer != null && g.mediaPlayer.isPlaying());
        assertEquals("تفسیر سوره حمد قسمت ۲", g.titleText.getText().toString());
        assertEquals("جلسه دوم تفسیر: آیه‌های دوم تا چهارم.", g.descriptionText.getText().toString());
        assertEquals(DataSource.toDataSource(base + "Voice/a1016.mp3"), shadowOf(g.mediaPlayer).getDataSource());
    }

    @Test
    public void readsMoreAndLessAndShowsARefusedPart() {
        MediaItem series = MainFragment.instance.mediaTypes.stream().flatMap(s -> s.mediaItems.stream())
                .filter(m -> m.id == 1003).findFirst().get();
        String line = "گفت‌وگو میان پدر و مادر و فرزندان در خانه و بیرون از آن، سطر ";
        series.comments = line + "۱\n" + line + "۲\n" + line + "۳\n" + line + "۴\n" + line + "۵";
        MediaItemFragment.currentMedia = series;
        activity.getSupportFragmentManager().beginTransaction().add(R.id.your_placeholder, new MediaItemFragment()).commit();
        await(() -> MediaItemFragment.activeInstance != null && MediaItemFragment.activeInstance.isResumed());
        TextView d = MediaItemFragment.activeInstance.descriptionText;
        await(() -> d.getText().toString().endsWith(" مشاهده بیشتر"));
        assertTrue(d.getText().toString().startsWith(line + "۱\n" + line + "۲\n"));
        assertFalse(d.getText().toString().contains("۴"));

        ((Spanned) d.getText()).getSpans(0, d.length(), ExpandToggleListener.class)[0].onClick(d);
        await(() -> d.getText().toString().equals(series.comments + " مشاهده متن کمتر"));
        ((Spanned) d.getText()).getSpans(0, d.length(), ExpandToggleListener.class)[0].onClick(d);
        await(() -> d.getText().toString().endsWith(" .. مشاهده بیشتر"));
        assertFalse(d.getText().toString().contains("۴"));

        // The second part is paid: the stand-in refuses it (this phone is not registered there) and the screen keeps the first.
        MediaItemFragment f = MediaItemFragment.activeInstance;
        pick(f.partAdapter, f.episodeSpinner, 1, R.id.part_linearLayout);
        String refused = "جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید";
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1003, MediaItemFragment.currentMedia.id);
    }
}
