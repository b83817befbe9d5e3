/*
 * Follows the expansion-file download when no OBB is present and the licence check fails. The test
 * grants storage permission, binds the app to a NoodleXObbDownloaderService built by Robolectric,
 * registers three callbacks and calls prepareObb, then delivers the start intent to the service by
 * hand. It checks the error state, the failure dialog, the callback order once the dialog closes,
 * and that the alarm receiver starts the service again.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvilor.riven.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** With no OBB, prepareObb starts the download, whose licence check is refused. */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {
    private final List<String> ran = new ArrayList<String>();


    @Test
    public void refusedLicenceFailsTheDownloadAndExitRunsTheCallbacks() {
        App.launch();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The system's part: the download service, which the app binds to.
        NoodleXObbDownloaderService service = Robolectric.buildService(NoodleXObbDownloaderService.class).create().get();
        // Binding returns this service's own binder, so the app's bind call reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NoodleXObbDownloaderService.class), service.onBind(null));
        NoodleXBridge.setObbDownloadStartedCallback(App.record(ran, "started"));
        NoodleXBridge.setObbDownloadCompleteCallback(App.record(ran, "complete"));
        NoodleXBridge.setObbPreparedCallback(App.record(ran, "prepared"));

        NoodleXBridge.prepareObb();
        // The started callback fires inside prepareObb, before the service runs.
        assertEquals("[started]", ran.toString());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NoodleXObbDownloaderService.class.getName(), start.getComponent().getClassName());
        // The first idle completes the bind; onStartCommand with start id 1 runs the download, and
        // the second idle delivers its failure to the UI.
        ShadowLooper.idleMainLooper();
        service.onStartCommand(start, 0, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(NoodleXBridge.NOODLEX_ERROR, NoodleXBridge.getObbDownloadState());
        // Progress stays 0 because nothing was downloaded.
        assertEquals(0, NoodleXBridge.getObbDownloadProgress());
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download failed", shadowOf(failure).getTitle().toString());
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the dialog runs complete and then prepared, although obbReady stays false:
        // prepared marks that the attempt ended, not that it succeeded.
        assertEquals("[started, complete, prepared]", ran.toString());
        assertFalse(NoodleXBridge.obbReady());

        // Passing the same start intent, the receiver starts the download service again.
        new NoodleXObbAlarmReceiver().onReceive(app, start);
        assertEquals(NoodleXObbDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
