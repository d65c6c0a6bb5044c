/*
 * Shows a quality picker for downloading the current media item and reports how the download
 * ended. The isVoice flag given at construction selects one of two layouts, and onCreate wires
 * only that layout's radio buttons, so the other set of radio fields stays null. A click maps the
 * button to a path segment. startDownload rewrites the item's server path with that segment and
 * starts a DownloadTask with this dialog as its ListCallback. onListResult turns the result list
 * it receives into a toast, or into one restart at the source quality.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.Toast;

import com.ap.goleyaas.R;
import com.ap.goleyaas.activity.MainActivity;

import app.config.DownloadTask;
import app.config.ServerUrl;
import app.net.callback.ListCallback;
import app.screens.MediaItemFragment;

import java.io.File;
import java.util.List;

public class DownloadDialog extends Dialog implements android.view.View.OnClickListener, ListCallback {

    public RadioButton radioFullHd, radioHd, radioMobile, radioMini;
    public RadioButton radioVoiceHd, radioVoiceMobile;
    /**
     * Fixed by the constructor. onCreate reads it to pick the layout, and onListResult reads it to
     * pick the source marker it checks and retries with.
     */
    public boolean isVoice = false;
    public File saveDirectory;
    /**
     * Holds the item's full server path while startDownload runs, then the bare file name once the
     * path is split. Each call overwrites both this and saveDirectory.
     */
    public String fileName;

    public DownloadTask downloadTask;

    public DownloadDialog(Activity activity, boolean isVoice) {
        super(activity);
        this.isVoice = isVoice;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (isVoice) {
            setContentView(R.layout.dialog_download_v);
            radioVoiceHd = findViewById(R.id.v_hd);
            radioVoiceMobile = findViewById(R.id.v_mobile);
            radioVoiceHd.setOnClickListener(this);
            radioVoiceMobile.setOnClickListener(this);
        } else {
            setContentView(R.layout.dialog_download_p);
            radioFullHd = findViewById(R.id.p_full_hd);
            radioHd = findViewById(R.id.p_hd);
            radioMobile = findViewById(R.id.p_mobile);
            radioMini = findViewById(R.id.p_mini);
            radioFullHd.setOnClickListener(this);
            radioHd.setOnClickListener(this);
            radioMobile.setOnClickListener(this);
            radioMini.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        String rate = "";
        // Each quality button passes the segment that replaces the source marker; for example,
        // p_hd turns "/Video/" into "/Video_720/". The dialog is dismissed after any click,
        // including ids outside the switch.
        switch (v.getId()) {
            case R.id.p_full_hd:
                rate = "/Video/";
                startDownload(rate);
                break;
            case R.id.p_hd:
                rate = "/Video_720/";
                startDownload(rate);
                break;
            case R.id.p_mobile:
                rate = "/Video_440/";
                startDownload(rate);
                break;
            case R.id.p_mini:
                rate = "/Video_144/";
                startDownload(rate);
                break;
            case R.id.v_hd:
                rate = "/Voice/";
                startDownload(rate);
                break;
            case R.id.v_mobile:
                rate = "/Voice_130/";
                startDownload(rate);
                break;
            default:
                break;
        }
        dismiss();
    }

    public void startDownload(String rate) {
        fileName = MediaItemFragment.currentMedia.filePath;
        String folder = MediaItemFragment.currentMedia.fileName;

        String subFolder = null;
        // Backslashes become slashes first, so the marker checks below match paths stored with
        // either separator.
        String path = fileName.replace("\\", "/");
        // saveDirectory and subFolder are set only when the path holds one of these two markers.
        if (path.contains("/Video/")) {
            saveDirectory = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Videos");
            path = path.replace("/Video/", rate);
            subFolder = "GoleYas/Media/Videos/";
        } else if (path.contains("/Voice/")) {
            saveDirectory = new File(Environment.getExternalStorageDirectory(), "GoleYas/Media/Voices");
            path = path.replace("/Voice/", rate);
            subFolder = "GoleYas/Media/Voices/";
        }
        // Trace: filePath "media\Video\a.mp4" with rate "/Video_720/" becomes
        // "media/Video_720/a.mp4", and the part after the rate segment is "a.mp4". If the rate is
        // absent, the original path is kept. split() takes a regex, and these segments hold no
        // regex metacharacters.
        String shortName = path.contains(rate) ?
                path.split(rate)[1] :
                fileName;

        // The URL is the rewritten relative path appended to the server address, and the local
        // file goes directly into saveDirectory under the short name.
        String fileUrl = ServerUrl.serverAddress + path;
        fileName = shortName;
        String filePath = saveDirectory.getPath() + File.separator + shortName;
        // This dialog is passed as the callback, so the task's result comes back through
        // onListResult. folder comes from the item's fileName field, and subFolder is the storage
        // subpath chosen above.
        downloadTask = new DownloadTask(MainActivity.instance, this, folder, subFolder);
        downloadTask.execute(fileUrl, filePath);
    }

    @Override
    public void onListResult(String tag, List<String> result, String[] params) {
        try {
            Toast toast = null;
            // Checks run in order and the first match wins. List.contains compares whole elements,
            // so a result holding both "exist" and "error" gets the already-downloaded message. A
            // null result, or a "1" or "2" entry, counts as a server connection error.
            if (result == null || result.contains("1") || result.contains("2")) {
                toast = Toast.makeText(getContext(), "خطا در اتصال برنامه به سرور", Toast.LENGTH_SHORT);
            } else if (result.contains("exist")) {
                toast = Toast.makeText(getContext(), "این فایل قبلا دریافت شده است", Toast.LENGTH_SHORT);
            } else if (result.contains("error")) {
                toast = Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            } else if (result.contains("urlError") || (result.contains("error1")
                    && result.get(0).contains(isVoice ? "/Voice/" : "/Video/"))) {
                // Reached on "urlError", or on "error1" when the first element already contains
                // the source marker.
                toast = Toast.makeText(getContext(), "خطا در دریافت اطلاعات", Toast.LENGTH_SHORT);
            } else {
                // These outcomes show no toast. "error1" restarts with the source marker, which
                // replace() leaves unchanged, so the original quality is fetched; a failure at
                // the source quality itself shows the error above instead of retrying again.
                if (result.contains("error1")) {
                    // retry with the source quality
                    startDownload(isVoice ? "/Voice/" : "/Video/");
                }
                return;
            }
            // Every branch that falls through to here has assigned a toast; the outcomes without
            // one return earlier.
            toast.show();
        } catch (Exception e) {
            // Any exception while building or showing the toast is only printed, so the user sees
            // no message.
            e.printStackTrace();
        }
    }
}
