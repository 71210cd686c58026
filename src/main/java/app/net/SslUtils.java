/*
 * Builds a TLS context that trusts exactly the one certificate read from a stream. The context's
 * X.509 trust manager is also kept in a static field for callers that need it on its own. Each
 * createSslContext call replaces the kept trust manager, so getTrustManager returns null until the
 * first call.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS that trusts the bundled X.509 certificate.
 */
public class SslUtils {

    public static X509TrustManager trustManager;

    /**
     * Loads the certificate from in (and closes it) into a key store of its own, and returns a TLS
     * context whose trust manager, kept for getTrustManager, trusts it.
     */
    public static SSLContext createSslContext(InputStream in) throws CertificateException,
            IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException {
        Certificate certificate;
        try {
            // The finally closes the stream even when parsing fails, so the caller cannot reuse
            // the stream afterwards.
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null gives an empty store; setCertificateEntry fails on a key store that
        // was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, factory.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * The trust manager of the last context createSslContext made.
     */
    public static X509TrustManager getTrustManager() {
        return trustManager;
    }
}
