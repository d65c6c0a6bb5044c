/*
 * Drives SplashActivity the way the launcher would and follows the activity it starts. With no
 * sign-in stored, the splash must start LoginActivity and finish. After AppTestSupport.signIn, it
 * must start MainActivity, whose home list then shows text served by the test server. launch
 * builds the activity, nextStarted waits for and consumes the next started intent, and texts
 * flattens a view tree into lines for matching. A second test takes the server down, checks the
 * failure state, and checks that the retry button sends exactly one more theme-check request.
 */
package com.ap.goleyaas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.fragment.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launch as Android does it: splash, theme check against the stand-in, then sign-in or home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The intent carries MAIN and LAUNCHER so the splash gets what a home-screen tap would give
     * it, and setup runs it through create, start and resume.
     */
    static SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    static Intent nextStarted(SplashActivity splash) {
        // Peeks until an intent exists, then getNextStartedActivity removes it from the queue, so
        // a second call on the same splash waits for a later start.
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null));
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Walks the tree depth-first, and each TextView adds its text plus a newline, so a title can
     * be matched whole by searching for it followed by '\n'.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void newPhoneReachesSignInAndSignedInPhoneReachesHome() {
        AppTestSupport.startServer();
        SplashActivity splash = launch();
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        AppTestSupport.signIn(RuntimeEnvironment.getApplication());
        // Cleared so the wait below sees the fragment of the new MainActivity rather than one left
        // from the first launch.
        MainFragment.instance = null;
        Intent home = nextStarted(launch());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        StringBuilder shown = new StringBuilder();
        // Polls until the home fragment and its recycler exist, rebuilding the text from empty on
        // every pass so rows seen on an earlier pass do not count.
        assertTrue(AppTestSupport.waitFor(() -> {
            if (MainFragment.instance == null || MainFragment.instance.typeMediaRecyclerView == null) {
                return false;
            }
            shown.setLength(0);
            texts(MainFragment.instance.typeMediaRecyclerView, shown);
            // The stand-in's newest section and one of its media titles.
            return shown.toString().contains("تازه\u200cترین\u200cها\n")
                    && shown.toString().contains("قصه صوتی برای کودکان\n");
        }));
    }

    @Test
    public void serverDownShowsTheFailureAndRetryRepeatsTheCheck() {
        AppTestSupport.startServer();
        AppTestSupport.serverDown();
        SplashActivity splash = launch();
        assertTrue(AppTestSupport.waitFor(() -> splash.tryButton.getVisibility() == View.VISIBLE));
        assertEquals("عدم اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, splash.spinKit.getVisibility());
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        // Counted before the server is restarted, so the last assertion shows the click caused
        // exactly one new theme-check request.
        int before = AppTestSupport.count("POST /api/MediaApi/CheckTheme");
        AppTestSupport.startServer();
        splash.tryButton.performClick();
        // Checked right after the click and before any wait: the spinner returns as soon as retry
        // is pressed.
        assertEquals(View.VISIBLE, splash.spinKit.getVisibility());
        assertEquals(LoginActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertEquals(before + 1, AppTestSupport.count("POST /api/MediaApi/CheckTheme"));
    }
}
