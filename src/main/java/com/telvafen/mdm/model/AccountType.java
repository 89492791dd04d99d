/*
 * Enumerates the two account kinds, each with a fixed integer code: EMAIL is 0 and EXCHANGE is 1.
 */
package com.telvafen.mdm.model;

public enum AccountType {

    EMAIL(0), EXCHANGE(1);

    // Constructor
    AccountType(int code) {
        fCode = code;
    }

    // Instance variables
    private int fCode;

    // Getter
    public final int getCode() { return(fCode); }
}
