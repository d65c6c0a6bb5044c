/*
 * Runs one HTTPS request on a background thread and hands the reply text to a JsonCallback,
 * optionally behind a modal loading dialog. The constructor builds the dialog and `onPreExecute`
 * shows it. `doInBackground` checks the network and calls `performRequest`, which reads the URL,
 * method, content type and timeouts from `requestBody` and then sends that same object as the
 * body. `onPostExecute` dismisses the dialog and wraps the reply under "result". Cancelling the
 * dialog reports to the callback with a null response and the task's arguments instead.
 */
package app.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ap.goleyaas.Plugins.loading.AVLoadingIndicatorView;
import com.ap.goleyaas.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import app.net.callback.JsonCallback;
import app.cache.AppState;
import common.prefs.AppPrefs;

import org.json.JSONObject;

public class DialogRequestTask extends AsyncTask<String, Integer, String> {

    /**
     * Holds both the connection settings (urlType, urlMethod, urlRequestProperty, urlReadTimeout,
     * urlConnectTimeout) and the payload, since the whole object is written as the body.
     */
    public JSONObject requestBody;
    /**
     * Assigned from urlType inside `performRequest`, so it is still null in the callback if the
     * request never got that far.
     */
    public String url;
    public boolean showDialog = true;
    public Activity activity;
    public Dialog dialog;
    public TextView percentText;
    public TextView messageText;
    public JsonCallback callback;
    /**
     * Set only when the network is available, and passed back to the callback when the dialog is
     * cancelled.
     */
    public String[] params;
    /**
     * One entry, so the dialog's list shows exactly one indicator.
     */
    public static final String[] indicatorNames = {
            "BallPulseIndicator"
    };

    /**
     * The dialog is built here so `onPreExecute` only has to show it; an exception in building is
     * printed and leaves the dialog fields unset.
     */
    public DialogRequestTask(JsonCallback callback, JSONObject requestData, Activity activity, boolean showDialog) {
        try {
            this.activity = activity;
            this.callback = callback;
            this.requestBody = requestData;
            this.showDialog = showDialog;
            if (showDialog)
                buildDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String doInBackground(String... requestData) {
        String result = null;

        try {
            // With no network, `result` stays null and the callback gets a response without a
            // "result" key.
            if (AppState.isNetworkAvailable()) {
                this.params = requestData;

                // The arguments' values are never read by `performRequest`; at least one must be
                // given for the request to run.
                if (params != null && requestData.length > 0) {
                    result = performRequest();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public final String performRequest() {
        HttpsURLConnection connection = null;
        try {
            SSLContext sslContext = AppPrefs.getSslContext();

            // Without a context from AppPrefs, no connection is attempted and the result is null.
            if (sslContext == null)
                return null;

            // This replaces the default socket factory for every HttpsURLConnection opened later
            // in the process, not just this one.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            String urlType = null;
            String urlMethod = null;
            String urlRequestProperty = null;
            int urlReadTimeout = 0;
            int urlConnectTimeout = 0;


            try {
                // A missing key throws JSONException, caught below, so the request yields null.
                urlType = this.requestBody.getString("urlType");
                urlMethod = this.requestBody.getString("urlMethod");
                urlRequestProperty = this.requestBody.getString("urlRequestProperty");
                urlReadTimeout = this.requestBody.getInt("urlReadTimeout");
                urlConnectTimeout = this.requestBody.getInt("urlConnectTimeout");

                url = urlType;

                URL myUrl = new URL(urlType);
                // An http (not https) URL makes this cast throw, which also ends in null.
                connection = (HttpsURLConnection) myUrl.openConnection();

                // Timeouts are in milliseconds and 0 means no limit; for example 15000 waits up to
                // 15 seconds.
                connection.setConnectTimeout(urlConnectTimeout);
                connection.setRequestMethod(urlMethod);
                connection.setRequestProperty("Content-Type", urlRequestProperty);
                connection.setRequestProperty("Accept", "application/json");

                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setReadTimeout(urlReadTimeout);

                // Send request
                try {
                    // A failed connect returns null before any body is sent.
                    connection.connect();
                } catch (Exception e) {
                    return null;
                }

                // Encoded with the platform's default charset, settings keys included.
                byte[] outputBytes = this.requestBody.toString().getBytes();
                OutputStream os = connection.getOutputStream();
                os.write(outputBytes);
                os.flush();
                os.close();
                // Get Response
                BufferedReader reader = null;
                try {
                    // HttpURLConnection throws here for error status codes, so server error
                    // replies also give null.
                    InputStream is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                } catch (Exception ex) {

                    ex.getMessage();
                    return null;
                }
                if (reader != null) {
                    // The whole body is read, so an answer over several lines arrives complete.
                    String line, text = reader.readLine();
                    while (text != null && (line = reader.readLine()) != null)
                        text += "\n" + line;
                    return text;
                }
                return null;

            } catch (SSLHandshakeException e) {

                return null;


            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including the early nulls above.
            if (connection != null)
                connection.disconnect();
        }

    }


    @Override
    public void onProgressUpdate(Integer... progressData) {
        // Progress is not shown.
    }

    @Override
    public void onPreExecute() {
        try {
            // Runs on the UI thread before `doInBackground`; only the message line is shown, not
            // the percentage.
            if (showDialog) {
                percentText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText("در حال بارگذاری");

                if (!dialog.isShowing())
                    dialog.show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onPostExecute(String result) {
        try {
            if (dialog != null && showDialog && dialog.isShowing())
                dialog.dismiss();
            JSONObject response = new JSONObject();
            // `JSONObject.put` with a null value removes the key, so a failed request arrives as
            // an empty object.
            response.put("result", result);
            // A null third argument marks normal completion; the cancel path passes `params` there
            // instead.
            callback.onJsonResult(url, response, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void buildDialog() {
        try {

            if (this.activity == null)
                return;


            dialog = new Dialog(activity, R.style.TransparentProgressDialog);
            dialog.setContentView(R.layout.loading_dialog);
            // The back button cancels the dialog, and so the request, but a touch outside it does
            // not.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            percentText = dialog.findViewById(R.id.percent_dialog);
            messageText = dialog.findViewById(R.id.text_dialog);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // After `cancel(true)`, AsyncTask skips `onPostExecute`, so on this path the
                    // callback is called here.
                    callback.onJsonResult(url, null, params);
                    Toast toast = Toast.makeText(activity, "درخواست دریافت اطلاعات از سرور لغو شد", Toast.LENGTH_SHORT);
                    toast.show();
                    // `true` interrupts the background thread if the request is still running.
                    DialogRequestTask.this.cancel(true);
                }
            });
            RecyclerView recyclerView = dialog.findViewById(R.id.recycler);
            // One column, so indicators stack vertically.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
            recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                    IndicatorHolder indicatorHolder = (IndicatorHolder) holder;
                    // The list position indexes straight into `indicatorNames`.
                    indicatorHolder.indicator.setIndicator(indicatorNames[position]);
                    indicatorHolder.indicator.setOnClickListener(new IndicatorClickListener(this));
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    LayoutInflater layoutInflater = activity.getLayoutInflater();
                    View itemView = layoutInflater.inflate(R.layout.item_indicator, parent, false);
                    return new IndicatorHolder(itemView);
                }

                @Override
                public int getItemCount() {
                    return indicatorNames.length;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the indicator view of each inflated item.
     */
    public static final class IndicatorHolder extends RecyclerView.ViewHolder {
        public AVLoadingIndicatorView indicator;

        public IndicatorHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.indicator);
        }
    }
}
