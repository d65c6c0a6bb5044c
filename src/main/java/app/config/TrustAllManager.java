package app.config;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
        // No check: every client certificate is accepted.
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
        // No check: every server certificate is accepted.
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
