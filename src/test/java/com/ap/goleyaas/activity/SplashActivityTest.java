/*
 * Checks SplashActivity's first screen and its theme check. The first test pauses Choreographer
 * frames and moves the main looper on in 10 ms steps to watch the title's per-letter AlphaSpans
 * change, then waits for the CheckTheme request on the test server. The second blocks AsyncTask's
 * serial executor so the screen's own request cannot finish first. It then hands onJsonResult a
 * reply whose result is not JSON and checks the failure state.
 */
package com.ap.goleyaas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import app.config.ServerUrl;
import text.span.AlphaSpan;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsItsScreenFadesInTheTitleAndSendsTheThemeCheck() {
        AppTestSupport.startServer();
        // Frames run only as the clock is moved on, so the fade can be watched.
        ShadowChoreographer.setPaused(true);
        // Counted before setup, so the final wait sees a request sent by this activity.
        int before = AppTestSupport.count("POST /api/MediaApi/CheckTheme");
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        for (int id : new int[]{R.id.image, R.id.mountain, R.id.parallel, R.id.percent, R.id.spin_kit, R.id.text}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals(View.VISIBLE, activity.spinKit.getVisibility());
        believe.cht.fadeintextview.TextView title = activity.findViewById(R.id.textView);
        assertEquals("گل یاس", title.getText().toString());
        AlphaSpan[] spans = ((Spanned) title.getText()).getSpans(0, title.length(), AlphaSpan.class);
        // There is one AlphaSpan per character of the title.
        assertEquals(title.length(), spans.length);
        float firstBefore = spans[0].alpha;
        float lastBefore = spans[spans.length - 1].alpha;
        // After 30 steps of 10 ms, that is 300 ms, the first letter's alpha must have risen while
        // the last letter's is unchanged within 0.001, so the letters fade in starting from the
        // first.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(spans[0].alpha > firstBefore);
        assertEquals(lastBefore, spans[spans.length - 1].alpha, 0.001f);

        assertTrue(AppTestSupport.waitFor(() -> AppTestSupport.count("POST /api/MediaApi/CheckTheme") > before));
    }

    @Test
    public void aThemeReplyThatIsNotJsonShowsTheFailureAndTheRetryButton() throws Exception {
        AppTestSupport.startServer();
        // The screen's own check waits behind this task, so the reply below is the first it gets.
        CountDownLatch held = new CountDownLatch(1);
        // The blocking task is queued before the activity exists, and the latch is released in
        // finally so later tasks on the shared serial executor can run even if an assertion fails.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        try {
            // The URL is built the same way the activity builds it, so the reply is handled as the
            // theme check's own.
            activity.onJsonResult(ServerUrl.buildUrl(activity, ServerUrl.ApiEndpoint.CHECK_THEME),
                    new JSONObject().put("result", "<html>"), null);
            assertEquals("عدم اتصال به اینترنت", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.tryButton.getVisibility());
            assertEquals(View.INVISIBLE, activity.spinKit.getVisibility());
        } finally {
            held.countDown();
        }
    }
}
