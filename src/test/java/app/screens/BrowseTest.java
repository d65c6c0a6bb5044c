/*
 * Drives the browse chain of the main activity under Robolectric. The drawer's category entry
 * opens VideoCategoriesFragment, a category row opens YearListFragment, a year row opens
 * MediaTypeFragment, and its video or voice choice opens MediaListFragment, whose rows open
 * MediaItemFragment. The helpers stack on each other: categories() feeds years(), years() feeds
 * chooser(), and list() taps a choice. Every step waits through AppTestSupport.waitFor for the
 * next fragment in the placeholder before it taps again. Rows are read by forcing a layout of the
 * ListView, and list requests are checked by counting FILTER calls recorded by AppTestSupport.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Browsing by category, year and type: drawer item, years, video / voice chooser, list, back. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The request key passed to AppTestSupport.count; list() expects exactly one such request each
     * time a media list opens on a short page.
     */
    static final String FILTER = "POST /api/MediaApi/LoadMediaFilterList";

    /**
     * Each test sets this from AppTestSupport.launchMain before any helper runs, because top() and
     * the helpers read it.
     */
    MainActivity activity;

    @Before
    public void reset() {
        // Static fields outlive a test in the same JVM, so they are cleared here to keep an
        // earlier test's instance from satisfying a wait or being asserted on.
        MediaListFragment.instance = null;
        MediaItemFragment.activeInstance = null;
    }

    /**
     * This is the fragment now shown in the activity's placeholder container. Every wait and cast
     * in this class goes through it, so the helpers follow the same back stack a user would.
     */
    Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.your_placeholder);
    }

    /** Lays the list out and returns its rows' texts of the view textId. */
    static List<String> rows(ListView list, int textId) {
        // A measure and layout at a fixed 480 by 4000 pixels make the ListView create child views
        // without a window. The lists here are short enough to be laid out in full, so child i is
        // row i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child must hold a view with textId; if one does not, findViewById returns null
            // and the test fails with an exception rather than an assertion.
            out.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    static void tapRow(ListView list, int textId, String text, int clickId) {
        // The row is found by its shown text. If no row matches, the assertion fails with that
        // text as its message instead of clicking at index -1.
        int row = rows(list, textId).indexOf(text);
        assertTrue(text, row >= 0);
        list.getChildAt(row).findViewById(clickId).performClick();
    }

    /**
     * The adapter is only set once the category request has answered, so waiting for it means
     * rows() will see real rows.
     */
    ListView categories() {
        activity.findViewById(R.id.nav_video_categorise).performClick();
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof VideoCategoriesFragment
                && ((VideoCategoriesFragment) top()).categoriesList.getAdapter() != null));
        return ((VideoCategoriesFragment) top()).categoriesList;
    }

    /**
     * Returns the year screen without waiting for its year list; callers wait for that adapter
     * themselves where they need it.
     */
    YearListFragment years(String category) {
        tapRow(categories(), R.id.title_textView, category, R.id.item_linearLayout);
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof YearListFragment));
        return (YearListFragment) top();
    }

    MediaTypeFragment chooser(String category, String year) {
        YearListFragment years = years(category);
        assertTrue(AppTestSupport.waitFor(() -> years.categoriesList.getAdapter() != null));
        // Year rows carry a fixed prefix before the year, so year is passed in the same digits the
        // row shows, for example "۱۴۰۱", and matched against the full row text.
        tapRow(years.categoriesList, R.id.title_textView, "محتوی سال " + year, R.id.item_linearLayout);
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaTypeFragment));
        return (MediaTypeFragment) top();
    }

    /** Taps video or voice and returns the titles the list shows. */
    List<String> list(View choice) {
        // Taken before the tap, so the later count can show that opening the list made exactly one
        // filter request.
        int before = AppTestSupport.count(FILTER);
        choice.performClick();
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaListFragment
                && ((MediaListFragment) top()).productList.getAdapter() != null));
        List<String> titles = rows(((MediaListFragment) top()).productList, R.id.name_textView);
        // Waits a fixed second after the rows appear, so any further page request the list might
        // start is recorded before counting. The waitFor result is ignored here because it only
        // spends time.
        long settled = System.currentTimeMillis() + 1000;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > settled);
        // A page shorter than ten rows is the last one: no further page is asked for.
        assertEquals(before + 1, AppTestSupport.count(FILTER));
        return titles;
    }

    void back(Class<?> expected) {
        // Back goes through the activity's own handling rather than the fragment manager, so
        // whatever the activity does on back is part of the test.
        activity.onBackPressed();
        assertTrue(expected.getSimpleName(), AppTestSupport.waitFor(() -> expected.isInstance(top())));
    }

    @Test
    public void browsesFromTheDrawerThroughCategoryYearAndTypeToTheItem() {
        activity = AppTestSupport.launchMain();
        ListView categories = categories();
        // The order is checked as well, because rows() returns the titles top to bottom.
        assertEquals(Arrays.asList("سخنرانی", "مداحی", "مستند", "پویانمایی"), rows(categories, R.id.title_textView));
        tapRow(categories, R.id.title_textView, "سخنرانی", R.id.item_linearLayout);
        // Years arrive by their own request, so the wait needs the year list's adapter and not
        // just the fragment.
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof YearListFragment
                && ((YearListFragment) top()).categoriesList.getAdapter() != null));
        assertEquals(Arrays.asList("محتوی سال ۱۴۰۰", "محتوی سال ۱۴۰۱", "محتوی سال ۱۴۰۲"),
                rows(((YearListFragment) top()).categoriesList, R.id.title_textView));
        tapRow(((YearListFragment) top()).categoriesList, R.id.title_textView, "محتوی سال ۱۴۰۲", R.id.item_linearLayout);
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaTypeFragment));
        MediaTypeFragment chooser = (MediaTypeFragment) top();
        List<String> titles = list(chooser.videoLayout);
        assertEquals(Arrays.asList("روضه و سخنرانی اربعین", "سخنرانی درباره صبر"), titles);

        MediaListFragment list = (MediaListFragment) top();
        // The list opened by the video choice carries pageType 1.
        assertEquals(1, list.pageType);
        tapRow(list.productList, R.id.name_textView, "سخنرانی درباره صبر", R.id.media_linearLayout);
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaItemFragment));
        // The item screen takes the tapped item from the static currentMedia, so its id must be
        // that row's.
        assertEquals(1001, MediaItemFragment.currentMedia.id);
    }

    @Test
    public void categoryWithoutYearsShowsItsMessageAndAFailedRequestItsOwn() {
        activity = AppTestSupport.launchMain();
        // This category has no years: an error toast appears and the year list stays empty.
        YearListFragment years = years("پویانمایی");
        assertTrue(AppTestSupport.waitFor(() -> "خطا در دریافت اطلاعات سال ها".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, years.years.size());

        // The server gone: the category screen says it cannot reach it.
        back(VideoCategoriesFragment.class);
        back(MainFragment.class);
        // After serverDown, reopening the categories gives the connection-error toast.
        AppTestSupport.serverDown();
        activity.findViewById(R.id.nav_video_categorise).performClick();
        assertTrue(AppTestSupport.waitFor(() -> "خطا در اتصال برنامه به سرور".equals(ShadowToast.getTextOfLatestToast())));
        // The failed request never gives the list an adapter.
        assertEquals(null, ((VideoCategoriesFragment) top()).categoriesList.getAdapter());
    }

    @Test
    public void videoAndVoiceOfOneYearListTheirOwnItems() {
        activity = AppTestSupport.launchMain();
        MediaTypeFragment chooser = chooser("مستند", "۱۴۰۱");
        // Duplicate titles are kept, because rows() lists each row: three rows with the same title
        // appear three times.
        assertEquals(Arrays.asList("مستند زندگی علما", "مستند کوه‌های زاگرس", "اخلاق در خانواده",
                "اخلاق در خانواده", "اخلاق در خانواده"), list(chooser.videoLayout));
        // Back returns to the same chooser instance, so its voice view, held from before, can be
        // tapped again.
        back(MediaTypeFragment.class);
        assertEquals(Arrays.asList("مستند صوتی تاریخ اصفهان"), list(chooser.voiceLayout));
    }

    @Test
    public void backWalksTheChainInReverse() {
        activity = AppTestSupport.launchMain();
        MediaTypeFragment chooser = chooser("مداحی", "۱۴۰۱");
        assertEquals(Arrays.asList("زمینه محرم", "نوحه تاسوعا"), list(chooser.voiceLayout));
        tapRow(((MediaListFragment) top()).productList, R.id.name_textView, "زمینه محرم", R.id.media_linearLayout);
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaItemFragment));
        // The item's tag list takes the place of the whole chain; back makes each view again.
        MediaItemFragment item = (MediaItemFragment) top();
        // The tag list is a RecyclerView of sections, each holding an inner RecyclerView of chips.
        // Both levels must have children before the first chip can be clicked.
        assertTrue(AppTestSupport.waitFor(() -> item.tagsRecycler.getChildCount() > 0 && ((RecyclerView) item.tagsRecycler
                .getChildAt(0).findViewById(R.id.recycler_view_list)).getChildCount() > 0));
        ((RecyclerView) item.tagsRecycler.getChildAt(0).findViewById(R.id.recycler_view_list)).getChildAt(0)
                .findViewById(R.id.item_text).performClick();
        assertTrue(AppTestSupport.waitFor(() -> top() instanceof MediaListFragment));
        // One back undoes the tag list and shows the item again.
        back(MediaItemFragment.class);

        // The remaining backs undo list, chooser and years in the reverse of the order they were
        // opened.
        back(MediaListFragment.class);
        back(MediaTypeFragment.class);
        back(YearListFragment.class);
        // Each year and category once.
        assertEquals(Arrays.asList("محتوی سال ۱۴۰۰", "محتوی سال ۱۴۰۱", "محتوی سال ۱۴۰۲"),
                rows(((YearListFragment) top()).categoriesList, R.id.title_textView));
        back(VideoCategoriesFragment.class);
        // The rebuilt category list also shows each category once.
        assertEquals(Arrays.asList("سخنرانی", "مداحی", "مستند", "پویانمایی"),
                rows(((VideoCategoriesFragment) top()).categoriesList, R.id.title_textView));
        back(MainFragment.class);
    }
}
