/*
 * Starts a signed-in MainActivity before each test and checks where every navigation action and
 * back press leads. top reads the fragment in the placeholder container, awaitTop polls until a
 * given type is there and resumed, and back pairs one back press with that wait. The static
 * instances of several fragments are cleared first so waits cannot match fragments left by an
 * earlier test. Every media source is reported as 60 s long so playback can start. Tests cover the
 * drawer and bottom items, fullscreen playback, the category chain, search lists, tag and
 * related-item lists, the profile and logout.
 */
package com.ap.goleyaas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.fragment.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.cache.AppState;
import app.screens.AboutFragment;
import app.screens.AdminMessageFragment;
import app.screens.ChannelFragment;
import app.screens.MediaItemFragment;
import app.screens.MediaItemFragmentTest;
import app.screens.MediaListFragment;
import app.screens.MediaTypeFragment;
import app.screens.ProfileFragment;
import app.screens.VideoCategoriesFragment;
import app.screens.YearListFragment;
import app.ui.adapter.CardAdapter;
import app.ui.adapter.MediaClickListener;
import common.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    /**
     * Rebuilt by reset before every test.
     */
    MainActivity activity;

    @Before
    public void reset() {
        MainFragment.instance = null;
        MediaListFragment.instance = null;
        MediaItemFragment.activeInstance = null;
        MediaItemFragment.lastCreatedInstance = null;
        // For any source, MediaInfo(60000, 0) gives a duration of 60000 ms and a preparation delay
        // of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = AppTestSupport.launchMain();
    }

    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.your_placeholder);
    }

    void awaitTop(Class<?> type) {
        // Requiring isResumed means the fragment has finished coming up, not merely been found.
        // The failure message names whatever was on top instead.
        boolean shown = AppTestSupport.waitFor(() -> type.isInstance(top()) && top().isResumed());
        assertTrue("expected " + type.getSimpleName() + " on top, was " + top(), shown);
    }

    void back(Class<?> expectedTop) {
        activity.onBackPressed();
        awaitTop(expectedTop);
    }

    /** One back press on the home screen ends the activity. */
    void backExits() {
        activity.onBackPressed();
        AppTestSupport.waitFor(() -> true);
        assertTrue(activity.isFinishing());
    }

    /**
     * Only a ColorDrawable equal to colorAccent_light counts, so any other background, including a
     * non-colour drawable, reads as not highlighted.
     */
    boolean highlighted(int id) {
        View v = activity.findViewById(id);
        return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor()
                == activity.getResources().getColor(R.color.colorAccent_light);
    }

    void assertHome() {
        assertTrue(top() instanceof MainFragment);
        assertTrue(highlighted(R.id.nav_home));
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(View.VISIBLE, activity.bottomFrame.getVisibility());
    }

    ListView list(int id) {
        ListView list = top().getView().findViewById(id);
        // Waits for a non-empty adapter because the rows arrive from the server after the screen
        // is shown.
        assertTrue(AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    /** Taps the first row of a media list that carries the free badge. */
    void openFreeRow() {
        ListView list = list(R.id.productList_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convert view builds each row fresh without attaching it, which
            // is enough to read its badge and click its container.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.free_imageView).getVisibility() == View.VISIBLE) {
                row.findViewById(R.id.media_linearLayout).performClick();
                awaitTop(MediaItemFragment.class);
                return;
            }
        }
        // Reached only when no row shows the free badge.
        throw new AssertionError("no free row");
    }

    /**
     * Depth-first search for the first click listener that is a MediaClickListener for voice media
     * not marked noneFree. It returns null when the tree has none.
     */
    static MediaClickListener freeVoiceCard(View v) {
        View.OnClickListener l = shadowOf(v).getOnClickListener();
        if (l instanceof MediaClickListener && ((MediaClickListener) l).media.isVoice && !((MediaClickListener) l).media.noneFree) {
            return (MediaClickListener) l;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            MediaClickListener found = freeVoiceCard(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void eachNavItemShowsItsScreenAndBackReturnsHomeThenExits() {
        // item, screen, highlighted item (0: none), toolbar, bottom frame
        Object[][] items = {
                {R.id.nav_all_video, MediaListFragment.class, 0, View.VISIBLE, View.VISIBLE},
                {R.id.nav_video_categorise, VideoCategoriesFragment.class, R.id.nav_video_categorise, View.VISIBLE, View.VISIBLE},
                {R.id.nav_profile, ProfileFragment.class, R.id.nav_profile, View.GONE, View.GONE},
                {R.id.nav_bottom_profile, ProfileFragment.class, R.id.nav_profile, View.GONE, View.GONE},
                {R.id.nav_adminMesage, AdminMessageFragment.class, R.id.nav_adminMesage, View.GONE, View.GONE},
                {R.id.nav_channel, ChannelFragment.class, R.id.nav_channel, View.GONE, View.VISIBLE},
                {R.id.nav_about, AboutFragment.class, R.id.nav_about, View.GONE, View.GONE},
        };
        // For each row of the table: click the item, wait for its screen, check that only the
        // expected item is highlighted, check the toolbar and bottom frame, then press back and
        // check home.
        for (Object[] item : items) {
            activity.findViewById((int) item[0]).performClick();
            awaitTop((Class<?>) item[1]);
            for (int id : new int[]{R.id.nav_home, R.id.nav_video_categorise, R.id.nav_profile, R.id.nav_adminMesage, R.id.nav_channel, R.id.nav_about}) {
                // For nav_all_video the expected id is 0, which equals no view id, so every item
                // must be unhighlighted.
                assertEquals(id == (int) item[2], highlighted(id));
            }
            assertEquals(item[3], activity.toolbar.getVisibility());
            assertEquals(item[4], activity.bottomFrame.getVisibility());
            if (top() instanceof AboutFragment) {
                // Only the About screen has a version label to check.
                assertEquals("1.0", text(R.id.version_textView));
            }
            back(MainFragment.class);
            assertHome();
        }
        activity.findViewById(R.id.nav_profile).performClick();
        awaitTop(ProfileFragment.class);
        // Leaving the profile by the bottom home item must restore the same home state as back
        // does.
        activity.findViewById(R.id.nav_bottom_home).performClick();
        awaitTop(MainFragment.class);
        assertHome();
        backExits();
    }

    @Test
    public void backFromAMediaItemLeavesFullscreenFirstThenReleasesThePlayer() {
        MediaClickListener card = freeVoiceCard(top().getView());
        // The listener is invoked directly with a null view, as the shown listener accepts.
        card.onClick(null);
        awaitTop(MediaItemFragment.class);
        MediaItemFragment item = (MediaItemFragment) top();
        assertTrue(AppTestSupport.waitFor(() -> item.mediaPlayer != null && item.mediaPlayer.isPlaying()));
        MediaPlayer player = item.mediaPlayer;

        item.mediaController.fullscreenButton.performClick();
        assertTrue(AppState.isFullscreen);
        assertEquals(View.GONE, activity.bottomFrame.getVisibility());
        // Landscape is set by hand so the back press can be seen to restore portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The first back only leaves fullscreen: the same fragment stays on top, with the same
        // player still playing.
        back(MediaItemFragment.class);
        assertFalse(AppState.isFullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(View.VISIBLE, activity.bottomFrame.getVisibility());
        assertSame(player, item.mediaPlayer);
        assertTrue(player.isPlaying());

        // The second back leaves the item, so its player and video view fields are nulled and the
        // player reaches the END state.
        back(MainFragment.class);
        assertHome();
        assertNull(item.mediaPlayer);
        assertNull(item.videoView);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        backExits();
    }

    @Test
    public void backThroughTheCategoryChainAndItsListReturnsHome() {
        activity.findViewById(R.id.nav_video_categorise).performClick();
        awaitTop(VideoCategoriesFragment.class);
        ListView categories = list(R.id.categoriesList_listView);
        // Goes down the chain through the first category, then the first year, then the voice
        // type, to a media list and a free item in it.
        categories.getAdapter().getView(0, null, categories).findViewById(R.id.item_linearLayout).performClick();
        awaitTop(YearListFragment.class);
        ListView years = list(R.id.categoriesList_listView);
        years.getAdapter().getView(0, null, years).findViewById(R.id.item_linearLayout).performClick();
        awaitTop(MediaTypeFragment.class);
        top().getView().findViewById(R.id.voice_linearLayout).performClick();
        awaitTop(MediaListFragment.class);
        openFreeRow();

        // Each back press undoes exactly one step, in reverse order, before home.
        back(MediaListFragment.class);
        back(MediaTypeFragment.class);
        back(YearListFragment.class);
        back(VideoCategoriesFragment.class);
        back(MainFragment.class);
        assertHome();
        backExits();
    }

    @Test
    public void backFromTheSearchListAndFromAnItemOpenedThere() {
        activity.searchBox.setText("مستند");
        activity.searchButton.performClick();
        awaitTop(MediaListFragment.class);
        back(MainFragment.class);
        assertHome();

        activity.searchBox.setText("مستند");
        activity.searchButton.performClick();
        awaitTop(MediaListFragment.class);
        Fragment searchList = top();
        openFreeRow();
        // The text is set again before back, and the list shown afterwards must be a new one whose
        // searchWord argument is that text.
        activity.searchBox.setText("مستند");
        // From an item of the search list, back shows a new list for the search text.
        activity.onBackPressed();
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaListFragment && top() != searchList
                && top().isResumed()));
        assertEquals("مستند", top().getArguments().getString("searchWord"));
        assertEquals("مستند", activity.searchBox.getText().toString());
        back(MainFragment.class);
        assertHome();
        backExits();
    }

    @Test
    public void backFromATagListOrARelatedItemShowsTheItemItLeft() {
        // Opens media 1001 from the home recycler, then taps the first tag chip in the first row
        // of its tags.
        MediaItemFragment tagged = MediaItemFragmentTest.open(MainFragment.instance.typeMediaRecyclerView, 1001);
        RecyclerView chips = MediaItemFragmentTest.row(tagged.tagsRecycler, 0).itemView.findViewById(R.id.recycler_view_list);
        ((CardAdapter.CardHolder) MediaItemFragmentTest.row(chips, 0)).tagText.performClick();
        awaitTop(MediaListFragment.class);
        assertEquals("اخلاق", AppState.filterValue);
        back(MediaItemFragment.class);
        // assertSame: back shows the very fragment instance left, not a rebuilt one.
        assertSame(tagged, top());
        back(MainFragment.class);
        assertFalse(activity.isFinishing());

        MediaItemFragment item = MediaItemFragmentTest.open(MainFragment.instance.typeMediaRecyclerView, 1001);
        // Opens related media 1023 from the item's types list, and back must return to 1001 with
        // currentMedia reset to it.
        MediaItemFragmentTest.open(item.typesRecycler, 1023);
        activity.onBackPressed();
        // Also waits for the types adapter, so the title and currentMedia are read after the
        // screen has refilled.
        MediaItemFragmentTest.await(() -> top() == item && item.isResumed() && item.typesRecycler.getAdapter() != null);
        assertEquals(1001, MediaItemFragment.currentMedia.id);
        assertEquals("سخنرانی درباره صبر", item.titleText.getText().toString().trim());
        back(MainFragment.class);
        assertHome();
        assertFalse(activity.isFinishing());
        backExits();
    }

    @Test
    public void profileShowsTheStoredUserAndLicence() {
        // The licence values are written to prefs before the profile opens, and the screen reads
        // them as it is shown.
        AppPrefs.putString(activity, "GOLEYAS", "HAS_LICENSE", "پرداخت شده");
        AppPrefs.putString(activity, "GOLEYAS", "LICENSE_END_DATE", "1403/05/01");
        activity.findViewById(R.id.nav_profile).performClick();
        awaitTop(ProfileFragment.class);
        assertEquals("کاربر آزمون", text(R.id.name_tv));
        assertEquals(AppTestSupport.PHONE, text(R.id.phoneNumber_textView));
        assertEquals("تاریخ پایان اشتراک: ", text(R.id.subscription_tv));
        assertEquals("1403/05/01", text(R.id.days_tv));
        assertEquals(View.GONE, top().getView().findViewById(R.id.subscription_title_tv).getVisibility());
        back(MainFragment.class);

        // With HAS_LICENSE cleared, the profile shows the no-subscription text with an empty date,
        // and the subscription title becomes visible.
        AppPrefs.putString(activity, "GOLEYAS", "HAS_LICENSE", null);
        activity.findViewById(R.id.nav_profile).performClick();
        awaitTop(ProfileFragment.class);
        assertEquals("کاربر آزمون", text(R.id.name_tv));
        assertEquals("بدون اشتراک", text(R.id.subscription_tv));
        assertEquals("", text(R.id.days_tv));
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.subscription_title_tv).getVisibility());
    }

    @Test
    public void logoutNoClosesTheDialogAndYesSignsOutUntilTheNextSignIn() {
        activity.findViewById(R.id.nav_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // "No" only closes the dialog, leaving the activity and the sign-in untouched.
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(AppPrefs.getBoolean(activity, "GOLEYAS", "IS_REGISTARED"));

        activity.findViewById(R.id.nav_logout).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // "Yes" finishes the activity and clears IS_REGISTARED and the stored phone.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertFalse(AppPrefs.getBoolean(activity, "GOLEYAS", "IS_REGISTARED"));
        assertNull(AppPrefs.getString(activity, "GOLEYAS", "phone"));

        // A fresh splash then goes to LoginActivity, showing the sign-out was persisted.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
