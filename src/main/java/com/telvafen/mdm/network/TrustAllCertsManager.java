/*
 * X509 trust manager that checks server chains with the platform's default trust manager, accepts
 * client chains without checks and returns null as the accepted issuers. It behaves the same way
 * XmlTrustManager does.
 */
package com.telvafen.mdm.network;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertsManager implements X509TrustManager {

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        XmlTrustManager.platform().checkServerTrusted(chain, authType);
    }
}
