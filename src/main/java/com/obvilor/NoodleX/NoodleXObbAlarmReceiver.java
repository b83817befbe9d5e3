/*
 * When the downloader's alarm fires, restarts the download service if it is still required,
 * passing the received intent along. Failures are only logged.
 */
package com.obvilor.NoodleX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class NoodleXObbAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, NoodleXObbDownloaderService.class);
		} catch (Exception ex) {
			Log.e("NoodleX", "OBB~ Error in NoodleXObbAlarmReceiver!");
		}
	}
}
