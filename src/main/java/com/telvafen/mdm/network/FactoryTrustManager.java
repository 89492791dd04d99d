/*
 * TrustAllSocketFactory installs this trust manager in its SSL context. The platform's default
 * trust manager checks server chains, client chains are accepted without any check, and the
 * accepted-issuers list is null.
 */
package com.telvafen.mdm.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class FactoryTrustManager implements X509TrustManager {

    final TrustAllSocketFactory factory;

    FactoryTrustManager(TrustAllSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        XmlTrustManager.platform().checkServerTrusted(chain, authType);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
