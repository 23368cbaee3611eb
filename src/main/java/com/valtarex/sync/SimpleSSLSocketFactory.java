/*
 * Adapts the Apache client's SSLSocketFactory so that its sockets come from a TLS context built on
 * the platform's default trust managers. Both createSocket overrides delegate to whatever factory
 * the sslFactory field holds when they are called.
 */
package com.valtarex.sync;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SimpleSSLSocketFactory extends SSLSocketFactory {

    /**
     * The field starts as the default HttpsURLConnection factory, and it stays in use if the
     * constructor's setup throws.
     */
    private javax.net.ssl.SSLSocketFactory sslFactory = HttpsURLConnection
            .getDefaultSSLSocketFactory();

    public SimpleSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super((KeyStore) null);

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Trust only the platform's default certificate authorities
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Null key managers mean no client certificate is offered. The trust managers come
            // from the factory initialized just above.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());

            sslFactory = sslContext.getSocketFactory();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return sslFactory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslFactory.createSocket();
    }
}
