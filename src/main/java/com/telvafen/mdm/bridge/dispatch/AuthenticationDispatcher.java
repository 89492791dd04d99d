package com.telvafen.mdm.bridge.dispatch;

/** Lets only sessions that logged in with the remote-control user name and password through. */
public final class AuthenticationDispatcher {
    /** The session property that is "true" once the session logged in. */
    public static final String authKey = "authenticated";
}
