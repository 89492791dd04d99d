package com.telvafen.mdm.bridge.helpers;

/** Helpers of the remote-control bridge. */
public final class Utils {

    private Utils() {
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
