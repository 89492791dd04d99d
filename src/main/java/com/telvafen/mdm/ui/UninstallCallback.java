/*
 * Receives the boolean answer of a confirm dialog when it closes.
 */
package com.telvafen.mdm.ui;

public interface UninstallCallback
{
    void onUninstallResult(boolean result) ;
}
