/*
 * A hostname verifier that passes each check to HttpsURLConnection's default verifier, looked up
 * at call time; the task given to the constructor is ignored.
 */
package app.config;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class PlatformHostnameVerifier implements HostnameVerifier {
    public PlatformHostnameVerifier(DownloadTask task) {
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Delegate to the platform's default hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
