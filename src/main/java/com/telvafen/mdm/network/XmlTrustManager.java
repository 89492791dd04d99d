/*
 * X509 trust manager that passes server chains to the platform's default trust manager and accepts
 * client chains without checks. Its static platform() method is also what FactoryTrustManager and
 * TrustAllCertsManager call for their server checks.
 */
package com.telvafen.mdm.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class XmlTrustManager implements X509TrustManager {

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // This returns null rather than an empty array.
        return null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform().checkServerTrusted(chain, authType);
    }

    /** The platform's own trust manager, over the device's trusted certificates. */
    static X509TrustManager platform() throws CertificateException {
        try {
            // A new factory is built on each call, so every server check repeats this setup.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // The cast expects the first manager from the default factory to be an
            // X509TrustManager.
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // Setup failures surface as CertificateException, the checked exception
            // checkServerTrusted declares, so callers see them as a rejected chain.
            throw new CertificateException(e);
        }
    }
}
