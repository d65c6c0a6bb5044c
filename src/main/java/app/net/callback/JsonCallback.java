/*
 * Receives a JSON response with its request id and arguments.
 */
package app.net.callback;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonResult(String requestId, JSONObject response, String[] args);
}
