/*
 * Callbacks a downloader uses to report progress, size and aborts.
 */
package com.telvafen.mdm.ui;

public interface DownloadListener
{
    void onDownloadProgress(long progress) ;

    void onDownloadSizeKnown(long size) ;

    void onDownloadAborted();
}
