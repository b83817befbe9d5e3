package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** Stand-in for the downloader service as the client sees it. */
public interface IDownloaderService {
    /** Hands the service the client's messenger; the service answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
