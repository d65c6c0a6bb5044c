/*
 * Receives a list of strings with its request id and arguments.
 */
package app.net.callback;

import java.util.List;

public interface ListCallback {
    void onListResult(String requestId, List<String> items, String[] args);
}
