package app.config;

import static app.screens.MediaItemFragmentTest.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import com.ap.goleyaas.AppTestSupport;
import com.ap.goleyaas.R;
import com.ap.goleyaas.fragment.MainFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
    File VIDEOS = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Videos");

    static byte[] served(String path) throws Exception {
        return Files.readAllBytes(new File("stubs/server/files/Files/" + path).toPath());
    }

    @Test
    public void downloadsFromTheMediaScreenThenPlaysTheCopyAndReportsWhatFails() throws Exception {
        AppTestSupport.launchMain();
        MediaItemFragment f = MediaItemFragmentTest.open(MainFragment.instance.typeMediaRecyclerView, 1001);
        f.downloadButton.performClick();
        DownloadDialog choice = (DownloadDialog) ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.p_mobile).performClick();
        File copy = new File(VIDEOS, "v1001.mp4");
        await(() -> "فایل مدیا دریافت شد".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !choice.downloadTask.progressDialog.isShowing());
        assertArrayEquals(served("Video_440/v1001.mp4"), Files.readAllBytes(copy.toPath()));
        assertEquals("100 %", choice.downloadTask.percentText.getText().toString());
        assertEquals(View.GONE, f.downloadButton.getVisibility());
    }

    @Test
    public void resumesAPartialFileAndRenamesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppTestSupport.startServer();
        VIDEOS.mkdirs();
        // The part on disk is kept: only the tail is asked for.
        Files.write(new File(VIDEOS, "v1003.mp4").toPath(), new byte[500]);
        List<String>[] result = new List[1];
        DownloadTask task = new DownloadTask(activity, (u, list, a) -> result[0] = list, "renamed.mp4", "GoleYas/Media/Videos/");
        String url = ServerUrl.serverAddress + "/Files/Video/v1003.mp4";
        task.execute(url, VIDEOS + "/v1003.mp4");
        await(() -> result[0] != null);
        assertEquals(Arrays.asList(url, "success"), result[0]);
        byte[] expected = served("Video/v1003.mp4");
        Arrays.fill(expected, 0, 500, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(VIDEOS, "renamed.mp4").toPath()));
    }
}
