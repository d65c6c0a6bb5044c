/*
 * Downloads files over HTTPS in the background, resuming each from the bytes already saved at its
 * target path, while a dialog shows the percentage. doInBackground takes URL and path pairs,
 * probes each URL with HEAD, then sends a GET with a Range header starting at the current file
 * length and writes the body into the file at that offset. publishProgress sends the percentage
 * and path to onProgressUpdate, which calls updateProgress on the UI thread; at 100 that method
 * renames the file and refreshes the media and channel screens. onPostExecute gives the callback a
 * flat list of status entries. The constructor must build the dialog before execute, because
 * onPreExecute shows it.
 */
package app.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.Plugins.loading.AVLoadingIndicatorView;
import com.ap.goleyaas.R;

import app.net.callback.ListCallback;
import app.screens.ChannelFragment;
import app.screens.MediaItemFragment;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadTask extends AsyncTask
{
    /**
     * url, urlString and filePath are overwritten for each pair, so once the loop ends they hold
     * the last pair reached, including one that failed.
     */
    public URL url;
    public String folder;
    public String urlString, filePath, fileName;
    /**
     * These flags are static, so they are shared by every instance: running is set on every
     * progress update and cleared only when one reaches 100.
     */
    public static boolean done = false;
    public static boolean running = false;
    public Dialog progressDialog;
    public TextView messageText, percentText;
    public ListCallback callback;
    public Activity activity;
    /**
     * Holds the whole input array, paths included, and is passed to the callback as its third
     * argument; the local list in doInBackground hides it inside that method.
     */
    public String[] urls;


    /**
     * The dialog's grid shows one animated view per entry, since getItemCount returns this array's
     * length.
     */
    public static final String[] indicators = new String[]{
            "BallPulseIndicator"
    };

    /**
     * Runs on the UI thread through onProgressUpdate; a progress of 42 shows "42 %". Any
     * exception, such as from views that were never found, is only printed.
     */
    public final void updateProgress(int progress, String message, String filePath) {
        try {
            percentText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            percentText.setText(progress + " %");
            messageText.setText(message);
            done = false;
            running = true;

            // With a known size, integer division gives 100 only once total reaches fileSize (999
            // of 1000 bytes gives 99); with an unknown size, 100 is published once after the
            // stream ends.
            if (progress == 100) {
                done = true;
                running = false;
                // The rename happens before the media screen looks for its local copy and before
                // the channel list is redrawn, so both find the file under its final name.
                renameFile(filePath);
                MediaItemFragment mediaItemFragment = MediaItemFragment.activeInstance;
                if (mediaItemFragment != null) {
                    Toast.makeText(activity, "فایل مدیا دریافت شد", Toast.LENGTH_SHORT).show();
                    // The active media screen recomputes its local path, which now points at the
                    // renamed file.
                    mediaItemFragment.localPath = mediaItemFragment.resolveLocalPath();
                }
                ChannelFragment channelFragment = ChannelFragment.instance;
                if (channelFragment != null) {
                    Toast.makeText(activity, "فایل مدیا دریافت شد", Toast.LENGTH_SHORT).show();
                    channelFragment.adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object doInBackground(Object[] param) {
        try {
            // Callers pass the strings one by one, so they arrive in an Object[]. A parameter
            // that is not a String lands in the outer catch and yields null.
            String[] urlArray = java.util.Arrays.copyOf(param, param.length, String[].class);
            urls = urlArray;
            List<String> urls = new ArrayList<String>();
            int count;
            // One verifier instance is shared by the connections of every pair.
            PlatformHostnameVerifier hostnameVerifier = new PlatformHostnameVerifier(this);
            // Entries come in pairs: download URL followed by the local file path
            for (int i = 0; i < param.length; i+=2) {
                RandomAccessFile output = null;
                InputStream input = null;
                HttpsURLConnection connection = null;
                try {
                    urlString = urlArray[i];
                    try {
                        url = new URL(urlArray[i]);
                    } catch (Exception ex) {
                        // A malformed URL ends the whole run at once: the list holds the results
                        // so far plus this URL and "urlError", and later pairs are never tried.
                        Log.d("Download>>>>", String.valueOf(ex.getMessage()));
                        urls.add(urlString);
                        urls.add("urlError");
                        return urls;
                    }
                    filePath = urlArray[i+ 1];
                    // The resume offset is the length of whatever is already at the path; the long
                    // is cast to int.
                    int downloadedBytes = 0;
                    if (fileExists(filePath)) {
                        long fileLength = new File(filePath).length();
                        downloadedBytes = (int) fileLength;
                    }
                    // Installs the process-wide default socket factory again before each pair's
                    // connection.
                    initSslContext();
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestMethod("HEAD");
                    connection.setHostnameVerifier(hostnameVerifier);
                    // Any HEAD status other than 200, including 206 or a redirect, is recorded as
                    // "error1".
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        // This is -1 when the server sends no length. The file is then fetched all
                        // the same, and its size is what has arrived when the stream ends.
                        int fileSize = connection.getContentLength();
                        connection.disconnect();
                        // Example: the server reports 1000 bytes and 400 are on disk, so the GET
                        // asks for "bytes=400-"; with 1000 or more on disk the pair is recorded as
                        // "exist" without a GET.
                        if (fileSize < 0 || downloadedBytes < fileSize) {
                            connection = (HttpsURLConnection) url.openConnection();
                            connection.setRequestMethod("GET");
                            connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK || connection.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL) {
                                // A full response means the server ignored the range, so start over
                                if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                    if (fileExists(filePath)) {
                                        try {
                                            new File(filePath).delete();
                                        } catch (Exception e) {

                                        }
                                        downloadedBytes = 0;
                                    }
                                }
                                input = connection.getInputStream();
                                // The save folder is made on the first download into it.
                                new File(filePath).getParentFile().mkdirs();
                                // Mode "rw" does not truncate, so seeking to downloadedBytes keeps
                                // the earlier bytes and appends after them; after a restart the
                                // offset is 0.
                                output = new RandomAccessFile(filePath, "rw");
                                output.seek(downloadedBytes);
                                byte data[] = new byte[8192];
                                long total = downloadedBytes;
                                boolean cancel = false;
                                while ((count = input.read(data)) != -1) {
                                    // cancel(true) from the dialog is seen here once per chunk;
                                    // the bytes already written stay in the file for a later
                                    // resume.
                                    if (isCancelled()) {
                                        cancel = true;
                                        break;
                                    }
                                    total += count;
                                    output.write(data, 0, count);

                                    // Skipping this when the size is 0 avoids division by zero.
                                    // The chunk is on disk before its progress is shown, and the
                                    // pair's own path goes with it, as filePath moves on to the
                                    // next pair.
                                    if (fileSize > 0)
                                        publishProgress(new Object[]{(int) (total * 100 / fileSize), filePath});
                                }
                                if (fileSize < 0 && !cancel) {
                                    // An unknown size becomes the byte count received, so the
                                    // success check below compares total with itself.
                                    fileSize = (int) total;
                                    publishProgress(new Object[]{100, filePath});
                                }
                                if (cancel) {
                                    input.close();
                                    urls.add(url.toString());
                                    urls.add("cancel");
                                }
                                // Example: a stream that ends at 900 of 1000 bytes without
                                // cancelling adds no entry at all for this URL.
                                if (!cancel && total == fileSize) {
                                    urls.add(url.toString());
                                    urls.add("success");
                                }
                            } else if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                                urls.add(url.toString());
                                urls.add("error2");
                                urls.add("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                            }
                        } else {
                            urls.add(url.toString());
                            urls.add("exist");
                        }
                    } else {
                        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                            urls.add(url.toString());
                            urls.add("error1");
                            urls.add("Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                        }

                    }
                } catch (Exception e) {
                    Log.d("HHHHH", String.valueOf(e.getMessage()));
                    urls.add(urlArray[i]);
                    urls.add("error");
                    urlString = urlArray[i];

                    e.printStackTrace();
                } finally {
                    // Streams are closed before the connection is disconnected, whichever branch
                    // ran.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (Exception ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }
            }
            return urls;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when a parameter is not a String, as copyOf then throws.
        return null;
    }

    @Override
    public void onPostExecute(Object result) {
        // The result may be null; it is passed on unchecked. The dialog is dismissed only after
        // the callback returns without throwing.
        List<String> list = (List<String>) result;
        try {
            callback.onListResult(urlString, list, urls);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPreExecute() {
        // If the dialog was never built, the exception is printed and the task still runs without
        // a visible dialog.
        try {
            percentText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(Object[] params) {
        // params[0] is the Integer percentage and params[1] the path of the pair being downloaded.
        try {
            String message = "در حال دریافت";
            updateProgress((Integer) params[0], message, (String) params[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fileName is the final name renameFile gives the finished file, and folder is both the
     * directory under external storage and the text used to split the path. A failure in
     * initDialog is only printed, leaving dialog fields that may be null.
     */
    public DownloadTask(Activity activity, ListCallback cb, String fileName, String folder) {
        try {
            callback = cb;
            this.activity = activity;
            this.fileName = fileName;
            this.folder = folder;
            initDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the check throws as well as when the path is absent.
     */
    public static boolean fileExists(String fileName) {
        try {
            File file = new File(fileName);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The path is split on folder (as a regex) and the part after it names the file inside
     * external storage/folder. Example: folder "Media" and path
     * "/storage/emulated/0/Media/abc.tmp" give "/abc.tmp", which is renamed to Media/<fileName>.
     * Nothing is renamed when fileName is null, empty or the literal "null"; when folder is absent
     * from the path, pathParts[1] throws and is only printed.
     */
    public void renameFile(String filePath) {
        try {
            String[] pathParts = filePath.split(folder);
            if (pathParts != null && fileName != null && !fileName.isEmpty() && !fileName.equals("null")) {
                File sdcard = Environment.getExternalStorageDirectory();
                File tempFile = new File(sdcard + "/" + folder, pathParts[1]);
                File finalFile = new File(sdcard + "/" + folder, fileName);
                tempFile.renameTo(finalFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog can be cancelled with the back button but not by touching outside it; cancelling
     * shows a toast and calls cancel(true), which the read loop checks for between chunks.
     */
    public final void initDialog() {
        progressDialog = new Dialog(activity, R.style.TransparentProgressDialog);
        progressDialog.setContentView(R.layout.loading_dialog);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        percentText = progressDialog.findViewById(R.id.percent_dialog);
        messageText = progressDialog.findViewById(R.id.text_dialog);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Toast.makeText(activity, "درخواست دریافت اطلاعات از سرور لغو شد", Toast.LENGTH_SHORT).show();
                cancel(true);
            }
        });
        RecyclerView recyclerView = progressDialog.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        recyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                IndicatorViewHolder itemViewHolder = (IndicatorViewHolder) viewHolder;
                AVLoadingIndicatorView avLoadingIndicatorView = itemViewHolder.indicatorView;
                String indicatorName = indicators[position];
                avLoadingIndicatorView.setIndicator(indicatorName);
                // Setting a listener makes the view clickable, so taps on it are taken with no
                // action.
                itemViewHolder.indicatorView.setOnClickListener(new NoOpClickListener(this));
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
                View inflate = activity.getLayoutInflater().inflate(
                        R.layout.item_indicator, viewGroup, false);
                return new IndicatorViewHolder(inflate);
            }

            @Override
            public int getItemCount() {
                return DownloadTask.indicators.length;
            }
        });
    }

    /**
     * Null key and trust managers make the context use the platform defaults; as the default
     * factory it applies to every later HttpsURLConnection that does not set its own. On failure
     * the previous default stays in place.
     */
    public void initSslContext() {
        try {
            // Default trust managers, so server certificates are verified
            SSLContext sc;
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("error", e.toString());
        }
    }
    /**
     * Caches the indicator view of each grid item so onBindViewHolder can set its name.
     */
    public static final class IndicatorViewHolder extends RecyclerView.ViewHolder {

        public AVLoadingIndicatorView indicatorView;

        public IndicatorViewHolder(View view) {
            super(view);
            this.indicatorView = view.findViewById(R.id.indicator);
        }
    }
}
