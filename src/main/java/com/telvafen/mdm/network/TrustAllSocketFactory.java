/*
 * Apache SSLSocketFactory subclass whose sockets come from its own TLS context, set up with a
 * FactoryTrustManager. As a result, the platform default trust manager checks server certificates.
 * Both createSocket overloads delegate to that context's socket factory.
 */
package com.telvafen.mdm.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * This field is initialized after super(keyStore) returns and before the constructor body
     * runs. getInstance can throw NoSuchAlgorithmException, which the constructor's throws clause
     * covers.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore keyStore) throws KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        super(keyStore);
        FactoryTrustManager trustManager = new FactoryTrustManager(this);
        // Null key managers mean no client certificate is offered, and a null SecureRandom uses
        // the default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }

    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // The layered form wraps an already connected socket for the given host and port;
        // autoClose decides whether closing it also closes the underlying socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public final Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
