/*
 * Hostname verifier whose verify method returns true for every hostname and session it is given.
 */
package com.telvafen.mdm.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
