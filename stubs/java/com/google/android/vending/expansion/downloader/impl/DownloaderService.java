/*
 * Unlike the library's service, onStartCommand ignores the intent and its PendingIntent. A client
 * that binds before any start gets no reply, since reportState holds back the initial state 0.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the downloader library's download service. Before a download it asks the licence
 * server, here LicenceServer, which refuses every app: each start ends in
 * STATE_FAILED_UNLICENSED, which goes to the connected client, and no file is downloaded.
 */
public abstract class DownloaderService extends Service {
    private int state;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                client = msg.replyTo;
                reportState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LicenceServer.allows(getPackageName(), getPublicKey(), getSALT())) {
            Log.e("Downloader", "Licence check refused for " + getPackageName());
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
            reportState();
        }
        return START_NOT_STICKY;
    }

    private void reportState() {
        if (client == null || state == 0) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e("Downloader", "Could not reach the client: " + e);
        }
    }
}
