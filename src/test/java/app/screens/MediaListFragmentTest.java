package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.MediaItem;
import app.ui.DownloadDialog;
import common.prefs.AppPrefs;

@RunWith(RobolectricTestRunner.class)
public class MediaListFragmentTest {
    static final String LIST = "POST /api/MediaApi/LoadMediaList";
    static final String FILTER_LIST = "POST /api/MediaApi/LoadMediaFilterList";
    static final String LICENSE = "POST /api/MediaApi/CheckCategoryLicense";

    MainActivity activity;

    @Before
    public void reset() {
        // These screens are static and outlive a test. They are cleared so waits do not find an
        // earlier test's screen.
        MediaListFragment.instance = null;
        MediaItemFragment.activeInstance = null;
        MainFragment.instance = null;
        // Toast count and latest text start empty, so the toast checks see only this test.
        ShadowToast.reset();
        activity = AppTestSupport.launchMain();
    }

    /** Waits for the list screen's first page and returns the list. */
    static MediaListFragment shownList() {
        // A row count above zero means the first page arrived, not only that the screen exists.
        assertTrue(AppTestSupport.waitFor(() -> MediaListFragment.instance != null
                && MediaListFragment.instance.productList != null && MediaListFragment.instance.productList.getCount() > 0));
        return MediaListFragment.instance;
    }

    /**
     * In list order, so the order asserts check the server's order.
     */
    static List<Long> ids(MediaListFragment list) {
        List<Long> ids = new ArrayList<>();
        for (MediaItem m : list.items) {
            ids.add(m.id);
        }
        return ids;
    }

    /** Scrolls the row into view as a user does and taps it. */
    static void tapRow(MediaListFragment list, int position) {
        ListView view = list.productList;
        // The row may not be laid out at once, so this waits until it is within the visible range.
        // Children are indexed from the first visible row: position 12 with row 8 first is child
        // 4.
        view.setSelection(position);
        assertTrue(AppTestSupport.waitFor(() -> view.getFirstVisiblePosition() <= position
                && position <= view.getLastVisiblePosition()));
        view.getChildAt(position - view.getFirstVisiblePosition()).findViewById(R.id.media_linearLayout).performClick();
    }

    /**
     * paid true finds the first item with noneFree set, false the first without. None fails the
     * test.
     */
    static int firstRow(MediaListFragment list, boolean paid) {
        for (int i = 0; i < list.items.size(); i++) {
            if (list.items.get(i).noneFree == paid) {
                return i;
            }
        }
        throw new AssertionError("no row");
    }

    static void awaitToast(String text) {
        // The expected text is also the failure message.
        assertTrue(text, AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void searchButtonAsksForAWordThenListsTheMatchesAndAFreeRowOpensItsItem() {
        int lists = AppTestSupport.count(LIST);
        activity.searchButton.performClick();
        awaitToast("لطفا مورد جستجو را وارد نمایید");
        assertNull(MediaListFragment.instance);
        // An empty search only warns: no list screen and no list request.
        assertEquals(lists, AppTestSupport.count(LIST));

        activity.searchEditText.setText("کویر");
        activity.searchButton.performClick();
        MediaListFragment list = shownList();

        assertEquals(Arrays.asList(1022L, 1021L, 1020L), ids(list));
        assertEquals("کویر", activity.searchEditText.getText().toString());
        TextView name = list.productList.getChildAt(0).findViewById(R.id.name_textView);
        assertEquals("مستند کویر لوت", name.getText().toString());

        // Even a free row asks for its licence once, and shows no toast.
        int before = AppTestSupport.count(LICENSE);
        int toasts = ShadowToast.shownToastCount();
        tapRow(list, firstRow(list, false));
        assertTrue(AppTestSupport.waitFor(() -> MediaItemFragment.activeInstance != null
                && MediaItemFragment.activeInstance.titleText != null
                && MediaItemFragment.activeInstance.titleText.getText().toString().startsWith("مستند کویر لوت")));
        assertEquals(before + 1, AppTestSupport.count(LICENSE));
        assertEquals(1020L, MediaItemFragment.currentMedia.id);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void allVideosPagesByTenUntilAShortPage() {
        // Pages of 10: 10, then 20, then a short page of 8 gives 28, which ends paging. That makes
        // three list requests.
        int before = AppTestSupport.count(LIST);
        activity.findViewById(R.id.nav_all_video).performClick();
        MediaListFragment list = shownList();
        assertEquals(10, list.items.size());
        assertTrue(list.hasMore);

        list.productList.setSelection(9);
        assertTrue(AppTestSupport.waitFor(() -> list.items.size() == 20 && !list.loadingMore));
        assertTrue(list.hasMore);
        list.productList.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.items.size() == 28 && !list.loadingMore));
        assertFalse(list.hasMore);
        // No id repeats across pages.
        assertEquals(28, new HashSet<>(ids(list)).size());
        assertEquals(0, list.productList.getFooterViewsCount());

        // Reaching the last row once paging has ended asks for nothing more.
        list.productList.setSelection(27);
        assertTrue(AppTestSupport.waitFor(() -> list.productList.getLastVisiblePosition() == 27));
        assertFalse(list.loadingMore);
        assertEquals(before + 3, AppTestSupport.count(LIST));
        assertEquals(28, list.items.size());

        // A search from the open list replaces its rows with the matches.
        activity.searchEditText.setText("کویر");
        activity.searchButton.performClick();
        assertTrue(AppTestSupport.waitFor(() -> list.productList.getCount() == 3));
        assertEquals(Arrays.asList(1022L, 1021L, 1020L), ids(list));

        // A search with more than a page of matches pages on with its word.
        activity.searchEditText.setText("و");
        activity.searchButton.performClick();
        // This word has 25 matches, paged as 10, 10 and 5.
        assertTrue(AppTestSupport.waitFor(() -> list.items.size() == 10 && list.productList.getCount() == 10));
        list.productList.setSelection(9);
        assertTrue(AppTestSupport.waitFor(() -> list.items.size() == 20 && !list.loadingMore));
        list.productList.setSelection(19);
        assertTrue(AppTestSupport.waitFor(() -> list.items.size() == 25 && !list.loadingMore));
        assertEquals(25, new HashSet<>(ids(list)).size());

        // "All videos" again, with the list open, shows a fresh full first page.
        activity.searchEditText.setText("");
        activity.findViewById(R.id.nav_all_video).performClick();
        assertEquals(10, shownList().items.size());
    }

    @Test
    public void aSectionsMoreThenAKeyboardSearchThenATagChipListTheirItems() {
        RecyclerView sections = MainFragment.instance.typeMediaRecyclerView;
        // Section 5 has no holder until it is scrolled into view.
        sections.scrollToPosition(5);
        assertTrue(AppTestSupport.waitFor(() -> sections.findViewHolderForAdapterPosition(5) != null));
        View section = sections.findViewHolderForAdapterPosition(5).itemView;
        assertEquals("پویانمایی", ((TextView) section.findViewById(R.id.itemTitle)).getText().toString());
        int filtered = AppTestSupport.count(FILTER_LIST);
        section.findViewById(R.id.btnMore).performClick();
        assertEquals(Arrays.asList(1028L, 1026L, 1025L, 1027L), ids(shownList()));
        // "More" sends exactly one filter request.
        assertEquals(filtered + 1, AppTestSupport.count(FILTER_LIST));

        // Back home, a search is not narrowed by the section left behind.
        activity.onBackPressed();
        assertTrue(AppTestSupport.waitFor(() -> MediaListFragment.instance == null));
        activity.searchEditText.setText("کویر");
        // The keyboard's Done action searches as the button does.
        activity.searchEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        MediaListFragment list = shownList();
        assertEquals(Arrays.asList(1022L, 1021L, 1020L), ids(list));

        // The free item's screen shows its tag; the chip lists the items with that tag.
        activity.searchEditText.setText("");
        tapRow(list, 2);
        assertTrue(AppTestSupport.waitFor(() -> MediaItemFragment.activeInstance != null
                && MediaItemFragment.activeInstance.tagsRecycler.getChildCount() > 0));
        RecyclerView chips = MediaItemFragment.activeInstance.tagsRecycler.getChildAt(0).findViewById(R.id.recycler_view_list);
        // The item has one tag, so one chip.
        assertTrue(AppTestSupport.waitFor(() -> chips.getChildCount() == 1));
        TextView chip = chips.getChildAt(0).findViewById(R.id.item_text);
        assertEquals("طبیعت", chip.getText().toString());
        chip.performClick();
        // The chip opens a new list screen, not the one already shown.
        assertTrue(AppTestSupport.waitFor(() -> MediaListFragment.instance != list && MediaListFragment.instance != null
                && MediaListFragment.instance.productList != null && MediaListFragment.instance.productList.getCount() > 0));
        assertEquals(Arrays.asList(1022L, 1021L, 1020L, 1018L, 1027L), ids(MediaListFragment.instance));
    }

    @Test
    public void aCardOrRowTapShowsTheLicenceRefusalsAndErrors() throws Exception {
        // A paid card on the home screen, for a phone never confirmed with the server.
        AppPrefs.putString(activity, "GOLEYAS", "phone", "09350000506");
        RecyclerView sections = MainFragment.instance.typeMediaRecyclerView;
        RecyclerView cards = sections.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_view_list);
        assertTrue(AppTestSupport.waitFor(() -> cards.findViewHolderForAdapterPosition(1) != null));
        int before = AppTestSupport.count(LICENSE);
        cards.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_linearLayout).performClick();
        awaitToast("جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید");
        assertEquals(before + 1, AppTestSupport.count(LICENSE));
        // The refused card is recorded as tapped, while the current item stays the one shown
        // before.
        assertEquals(1026L, MediaItemFragment.tappedMedia.id);
        assertNotEquals(1026L, MediaItemFragment.currentMedia.id);

        // On an item's screen, a refused related card does not become the item the screen downloads.
        ShadowToast.reset();
        MediaItemFragment item = MediaItemFragmentTest.open(sections, 1003);
        MediaItemFragmentTest.card(item.typesRecycler, 1005).container.performClick();
        awaitToast("جهت مشاهده این محتوا ابتدا وارد پروفایل خود شوید و سپس حق اشتراک را تهیه نمایید");
        // Counted before the download, so only the shown item's file may be asked for, not the
        // refused card's.
        int paidFile = AppTestSupport.count("HEAD /Files/Video_144/v1005.mp4");
        int ownFile = AppTestSupport.count("HEAD /Files/Video_144/v1003.mp4");
        item.downloadButton.performClick();
        DownloadDialog choice = (DownloadDialog) ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.p_mini).performClick();
        awaitToast("فایل مدیا دریافت شد");
        assertTrue(AppTestSupport.waitFor(() -> !choice.downloadTask.progressDialog.isShowing()));
        assertEquals(1003L, MediaItemFragment.currentMedia.id);
        assertEquals(paidFile, AppTestSupport.count("HEAD /Files/Video_144/v1005.mp4"));
        assertEquals(ownFile + 1, AppTestSupport.count("HEAD /Files/Video_144/v1003.mp4"));
        activity.onBackPressed();
        assertTrue(AppTestSupport.waitFor(() -> MediaItemFragment.activeInstance == null));

        activity.findViewById(R.id.nav_all_video).performClick();
        MediaListFragment list = shownList();
        int paid = firstRow(list, true);

        // A paid row, for a phone confirmed with the server.
        String phone = "09350000504";
        // Registering makes the server issue a code, and confirming with it marks the phone
        // registered.
        AppPrefs.registerUser(activity, (u, r, a) -> { }, phone, false);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.server.codeFor(phone) != null));
        AppPrefs.confirmUser(activity, (u, r, a) -> { }, phone, AppTestSupport.server.codeFor(phone), false);
        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.server.isRegistered(phone)));
        AppPrefs.putString(activity, "GOLEYAS", "phone", phone);
        tapRow(list, paid);
        awaitToast("دریافت این فایل نیازمند حق اشتراک است");

        // A row whose item the server does not know.
        MediaItem gone = list.items.get(0);
        // Changed in place on the shown item; invalidateViews redraws the rows with the new title.
        gone.id = 999999;
        gone.title = "حذف شده";
        list.productList.invalidateViews();
        list.productList.setSelection(0);
        assertTrue(AppTestSupport.waitFor(() -> "حذف شده".equals(((TextView) list.productList.getChildAt(0)
                .findViewById(R.id.name_textView)).getText().toString())));
        tapRow(list, 0);
        awaitToast("خطا در دریافت اطلاعات");

        // With the server down, the row tap only warns and opens no screen. The server is started
        // again for the tests that follow.
        AppTestSupport.serverDown();
        tapRow(list, firstRow(list, false));
        awaitToast("خطا در اتصال برنامه به سرور");
        assertNull(MediaItemFragment.activeInstance);
        AppTestSupport.startServer();
    }

    @Test
    public void aFailedPageTakesItsFooterAwayAndTheNextScrollAsksForItAgain() {
        activity.findViewById(R.id.nav_all_video).performClick();
        MediaListFragment list = shownList();
        AppTestSupport.serverDown();
        ShadowToast.reset();
        list.productList.setSelection(9);
        awaitToast("خطا در اتصال برنامه به سرور");
        // About a second with nothing to wait for, so a repeated request from the list's own
        // layout would show a second toast.
        long settled = System.currentTimeMillis() + 1000;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        // Asked once, not again by the list's own layout.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(0, list.productList.getFooterViewsCount());

        AppTestSupport.startServer();
        list.productList.setSelection(0);
        assertTrue(AppTestSupport.waitFor(() -> list.productList.getFirstVisiblePosition() == 0));
        // Scrolled down as a user does, frame by frame.
        list.productList.smoothScrollToPosition(9);
        assertTrue(AppTestSupport.waitFor(() -> {
            MediaItemFragmentTest.idle(20);
            return list.items.size() == 20 && !list.loadingMore;
        }));
        assertEquals(0, list.productList.getFooterViewsCount());
    }
}
