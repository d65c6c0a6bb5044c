/*
 * Robolectric tests for DownloadTask and DialogRequestTask over real HTTPS. One server is the one
 * AppTestSupport starts, whose files match copies under stubs/server/files; the other is built
 * here and never sends a length. Outcomes are read from the list the task hands its callback, from
 * files in the external GoleYas/Media/Videos folder and from the latest toast. The tests poll with
 * MediaItemFragmentTest.await because tasks finish off the test thread. Static fields such as
 * ServerUrl.serverAddress and DownloadTask.running are changed along the way.
 */
package app.config;

import static app.screens.MediaItemFragmentTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;
import com.ap.goleyaas.fragment.MainFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.screens.MediaItemFragment;
import app.screens.MediaItemFragmentTest;
import app.ui.DownloadDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    File videos = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Videos");
    /**
     * Set by the download callback and cleared before each run, so null means no answer has
     * arrived yet.
     */
    List<String> result;

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    void toast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting matters because consecutive steps expect the same text; a stale toast would
        // satisfy the next wait at once.
        ShadowToast.reset();
    }

    @Test
    public void downloadsFromTheMediaScreenPlaysTheCopyAndReportsFailures() throws Exception {
        MainActivity activity = AppTestSupport.launchMain();
        // 1006 is saved under its fileName, not the server file's name.
        MediaItemFragment f = MediaItemFragmentTest.open(MainFragment.instance.typeMediaRecyclerView, 1006);
        f.downloadButton.performClick();
        DownloadDialog choice = (DownloadDialog) ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.p_mobile).performClick();
        toast("فایل مدیا دریافت شد");
        await(() -> !choice.downloadTask.progressDialog.isShowing());
        File copy = new File(videos, "adab-ramazan.mp4");
        File partial = new File(videos, "v1006.mp4");
        // The bytes match the Video_440 file, and nothing is left under the server's file name
        // after the rename.
        assertArrayEquals(read(new File("stubs/server/files/Files/Video_440/v1006.mp4")), read(copy));
        assertFalse(partial.exists());
        assertEquals("100 %", choice.downloadTask.percentText.getText().toString());
        assertEquals(View.GONE, f.downloadButton.getVisibility());
        assertEquals(copy.getPath(), f.localPath);
        // The item's screen now plays the copy.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.your_placeholder, new MediaItemFragment()).commit();
        // Passes only once the new fragment has replaced the old one and its video view was given
        // the copy's file URI.
        await(() -> MediaItemFragment.activeInstance != f && MediaItemFragment.activeInstance != null
                && Uri.fromFile(copy).toString().equals(shadowOf(MediaItemFragment.activeInstance.videoView).getVideoURIString()));

        // A whole file under the server's name is not fetched again.
        Files.copy(copy.toPath(), partial.toPath());
        choice.startDownload("/Video_440/");
        toast("این فایل قبلا دریافت شده است");
        // A quality the server lacks is tried once at the source quality, whose failure is shown.
        MediaItemFragment.currentMedia.filePath = "\\Files\\Video\\none.mp4";
        choice.startDownload("/Video_720/");
        toast("خطا در دریافت اطلاعات");
        // Exactly one HEAD for this path shows that the backslash path was turned into URL slashes
        // and tried only once.
        assertEquals(1, AppTestSupport.count("HEAD /Files/Video/none.mp4"));
        // An address that cannot be used gives the same error toast. The reset in the toast helper
        // is what keeps this wait from passing on the earlier toast.
        ServerUrl.serverAddress = "nowhere";
        choice.startDownload("/Video_720/");
        toast("خطا در دریافت اطلاعات");
        AppTestSupport.startServer();
        // Leaving the screen while a download is unfinished removes its partial file.
        Files.write(partial.toPath(), new byte[10]);
        // These static flags make the fragment treat the download as unfinished. They are set back
        // afterwards so later tests do not see a running task.
        DownloadTask.running = true;
        DownloadTask.done = false;
        activity.getSupportFragmentManager().beginTransaction().remove(MediaItemFragment.activeInstance).commit();
        await(() -> !partial.exists());
        DownloadTask.running = false;
    }

    List<String> download(Activity activity, String fileName, String url, String name) {
        result = null;
        // The third argument is the final file name and the fourth the folder. execute takes pairs
        // of URL and destination path.
        DownloadTask task = new DownloadTask(activity, (u, list, a) -> result = list, fileName, "GoleYas/Media/Videos/");
        task.execute(url, videos + "/" + name);
        // A null fileName marks the cancel case: the progress dialog is cancelled, the cancel
        // toast is awaited and the result stays null.
        if (fileName == null) {
            task.progressDialog.cancel();
            toast("درخواست دریافت اطلاعات از سرور لغو شد");
            await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        } else {
            await(() -> result != null);
        }
        return result;
    }

    @Test
    public void resumesAPartialFileAndAnswersExistErrorStatusBadUrlAndCancel() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        String url = AppTestSupport.startServer().baseUrl() + "/Files/Video/";
        File files = new File("stubs/server/files/Files/Video");
        videos.mkdirs();
        // The 500 bytes on disk are kept and only the rest is asked for; then the file is renamed.
        Files.write(new File(videos, "v1003.mp4").toPath(), new byte[500]);
        assertEquals(Arrays.asList(url + "v1003.mp4", "success"), download(a, "renamed.mp4", url + "v1003.mp4", "v1003.mp4"));
        byte[] expected = read(new File(files, "v1003.mp4"));
        Arrays.fill(expected, 0, 500, (byte) 0);
        assertArrayEquals(expected, read(new File(videos, "renamed.mp4")));

        Files.write(new File(videos, "v1006.mp4").toPath(), read(new File(files, "v1006.mp4")));
        // A complete local copy answers exist without downloading.
        assertEquals(Arrays.asList(url + "v1006.mp4", "exist"), download(a, "x", url + "v1006.mp4", "v1006.mp4"));
        // An HTTP failure reports error1 followed by the status line's message; an unparsable URL
        // reports urlError with no message.
        assertEquals(Arrays.asList(url + "none.mp4", "error1", "Server returned HTTP 404 Not Found"),
                download(a, "x", url + "none.mp4", "none.mp4"));
        assertEquals(Arrays.asList("nowhere", "urlError"), download(a, "x", "nowhere", "x.mp4"));
        // In a batch, each finished pair's own file is renamed, even when the screen shows its
        // 100 percent only after the next pair is done.
        result = null;
        DownloadTask batch = new DownloadTask(a, (u, list, b) -> result = list, "batch.mp4", "GoleYas/Media/Videos/");
        batch.execute(url + "v1002.mp4", videos + "/v1002.mp4", url + "v1006.mp4", videos + "/v1006.mp4");
        // get waits for the background work. The callback still needs the await because AsyncTask
        // delivers results on the main thread.
        batch.get(10, TimeUnit.SECONDS);
        await(() -> result != null);
        // Results are flat, a URL and then a status for each pair, in the order given.
        assertEquals(Arrays.asList(url + "v1002.mp4", "success", url + "v1006.mp4", "exist"), result);
        assertArrayEquals(read(new File(files, "v1002.mp4")), read(new File(videos, "batch.mp4")));
        assertTrue(new File(videos, "v1006.mp4").exists());
        // Cancelling the progress dialog stops the task: no result comes back.
        assertNull(download(a, null, url + "v1007.mp4", "v1007.mp4"));
    }

    /** A server on this machine that sends no length: files come chunked, and HEAD has no size. */
    static HttpsServer serveWithoutLength(byte[] file, String answer) throws Exception {
        // The server's key and certificate come from the PKCS12 store in the stubs folder.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            boolean head = ex.getRequestMethod().equals("HEAD");
            // With HttpServer, length 0 means a chunked body of unknown size and -1 means no body
            // at all, which is what HEAD needs.
            ex.sendResponseHeaders(200, head ? -1 : 0);
            if (!head)
                ex.getResponseBody().write(ex.getRequestMethod().equals("POST") ? answer.getBytes(StandardCharsets.UTF_8) : file);
            ex.close();
        });
        server.start();
        return server;
    }

    @Test
    public void fetchesAFileOfUnknownSizeAndReadsAnAnswerOverSeveralLines() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        byte[] file = read(new File("stubs/server/files/Files/Video/v1003.mp4"));
        // The answer is split over three lines, so performRequest must join every line for the
        // JSON to parse.
        HttpsServer server = serveWithoutLength(file, "{\n  \"id\": 7\n}");
        String url = "https://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals(Arrays.asList(url + "/v.mp4", "success"), download(a, "sized.mp4", url + "/v.mp4", "v.mp4"));
            assertArrayEquals(file, read(new File(videos, "sized.mp4")));
            JSONObject body = new JSONObject().put("urlType", url + "/api").put("urlMethod", "POST")
                    .put("urlRequestProperty", "application/json").put("urlReadTimeout", 30000).put("urlConnectTimeout", 30000);
            HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
            // performRequest is called directly, with no callback and no dialog, and returns the
            // response text.
            assertEquals(7, new JSONObject(new DialogRequestTask(null, body, a, false).performRequest()).getInt("id"));
            // A request leaves the platform's host name check in place for later connections.
            assertSame(platform, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            server.stop(0);
        }
    }
}
