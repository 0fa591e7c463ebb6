/*
 * Turns a PEM certificate string into an SSLSocketFactory whose trust store holds only that
 * certificate, which HttpClient then installs on HTTPS connections in place of the system's trust
 * store.
 */
package cn.jiguang.alivesdk.http;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The server certificate (X.509, PEM) that a request trusts in place of the system's authorities.
 */
public class CertConfig {
    private final String cert;

    public CertConfig(String cert) {
        this.cert = cert;
    }

    public SSLSocketFactory getSocketFactory() throws Exception {
        // A malformed or empty string makes generateCertificate throw, and getSocketFactory passes
        // that exception to its caller.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getBytes(StandardCharsets.UTF_8)));
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store; a KeyStore must be loaded before
        // setCertificateEntry, which otherwise throws KeyStoreException.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("server", certificate);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom takes
        // the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }
}
