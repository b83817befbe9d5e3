/*
 * Drives NoodleXBridge through MainActivity under Robolectric and checks what reaches Android:
 * launch state, share and view intents, dialogs and toasts, permission requests, window flags and
 * debug logging. App.launch returns a controller for a launched MainActivity, App.record returns a
 * callback that appends its label to a list, and App.logged checks the captured log for a tag and
 * text. Dialog work is posted to the main looper, so tests idle it before reading a dialog and
 * again after a click.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.riven.App;
import com.obvilor.riven.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The bridge as the engine calls it once MainActivity has started. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Labels appended by App.record callbacks in the order they ran; JUnit makes a new instance
     * per test, so each test starts with an empty list.
     */
    private final List<String> ran = new ArrayList<String>();


    private static void click(int button) {
        // The first idle lets the posted dialog appear; the second lets the clicked button's
        // callback run before the caller checks.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent chosen(MainActivity activity) {
        // The started activity is a wrapper whose EXTRA_INTENT holds the intent the bridge built.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainActivityStartsEveryModule() {
        App.launch();

        assertTrue(NoodleXBridge.IsInitialized());
        // The count starts from zero in each test, so one launch gives 1 and two launches give 2.
        assertEquals(1, NoodleXBridge.getLaunchCount());
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.obvilor.riven");
        // The main OBB name is main.<version code>.<package>.obb, here with version code 141.
        assertEquals(new File(obbFolder, "main.141.com.obvilor.riven.obb").getPath(), NoodleXBridge.getObbPath());
        assertEquals("OK", NoodleXBridge.getLocalizedMessage("NC_OK"));
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
        assertNotNull(NoodleNewsClient.getSupportIdentifier());
    }

    @Test
    public void everyLaunchCountsOneMore() {
        App.launch();
        App.launch();
        assertEquals(2, NoodleXBridge.getLaunchCount());
    }

    @Test
    public void sharesTextAndImage() {
        MainActivity activity = App.launch().get();

        NoodleXBridge.shareText("I escaped!");
        assertEquals("I escaped!", chosen(activity).getStringExtra(Intent.EXTRA_TEXT));

        NoodleXBridge.shareImageWithText("/sdcard/shot.png", "Look");
        Intent image = chosen(activity);
        assertEquals(Uri.parse("file:///sdcard/shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look", image.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageSharingKeepsAFileUriAndSendsNoEmptyText() {
        MainActivity activity = App.launch().get();
        // A path that is already a file URI is kept as it is, and empty text adds no EXTRA_TEXT.
        NoodleXBridge.shareImageWithText("file:///sdcard/shot.png", "");
        Intent image = chosen(activity);
        assertEquals(Uri.parse("file:///sdcard/shot.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(image.hasExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensUrl() {
        MainActivity activity = App.launch().get();
        NoodleXBridge.openURL("https://www.example.com/riven");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/riven", view.getDataString());
    }

    @Test
    public void photosDirectory() {
        App.launch();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(), NoodleXBridge.getPhotosDirectory());
    }

    @Test
    public void versionFromManifest() {
        App.launch();
        assertEquals("1.4.1", NoodleXBridge.getVersionNumber());
        assertEquals(141, NoodleXBridge.getVersionCode());
    }

    @Test
    public void popupButtonsRunTheirOwnCallbacks() {
        App.launch();
        NoodleXBridge.showOneButtonPopup("Title", "Message", "OK", App.record(ran, "one"));
        click(DialogInterface.BUTTON_POSITIVE);
        NoodleXBridge.showTwoButtonPopup("Title", "Message", "Retry", "Cancel", App.record(ran, "retry"), App.record(ran, "cancel"));
        click(DialogInterface.BUTTON_NEGATIVE);
        NoodleXBridge.showTwoButtonPopup("Title", "Message", "Retry", "Cancel", App.record(ran, "retry"), App.record(ran, "cancel"));
        click(DialogInterface.BUTTON_POSITIVE);
        NoodleXBridge.showThreeButtonPopup("Title", "Message", "A", "B", "C", App.record(ran, "a"), App.record(ran, "b"), App.record(ran, "c"));
        click(DialogInterface.BUTTON_NEUTRAL);
        // Trace: the one button gives "one", negative gives "cancel", positive gives "retry", and
        // neutral on the three-button popup gives "b", so the middle button is the neutral one.
        assertEquals("[one, cancel, retry, b]", ran.toString());

        NoodleXBridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNullCallbackOnlyCloses() {
        App.launch();
        // With a null callback the positive button just closes the dialog and records nothing.
        NoodleXBridge.showTwoButtonPopup("Title", "Message", "Retry", "Cancel", null, App.record(ran, "cancel"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(ran.isEmpty());
    }

    @Test
    public void permissionIsAskedForAndTheCallbackRunsOnTheNextResume() {
        ActivityController<MainActivity> controller = App.launch();
        assertFalse(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));
        // The callback is set before the request, since the bridge runs it when the request
        // completes.
        NoodleXBridge.setPermissionCompleteCallback(App.record(ran, "done"));
        NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing runs while the system request is pending.
        assertTrue(ran.isEmpty());

        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant, the callback runs on the next resume.
        controller.pause().resume();
        assertEquals("[done]", ran.toString());
        assertTrue(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));
        // A second resume does not run it again: each request completes once.
        controller.pause().resume();
        assertEquals("[done]", ran.toString());
    }

    @Test
    public void unsupportedOrGrantedPermissionCompletesAtOnce() {
        MainActivity activity = App.launch().get();
        NoodleXBridge.setPermissionCompleteCallback(App.record(ran, "done"));
        assertFalse(NoodleXBridge.havePermission(3));
        // Code 3 has no permission and triggers no system request, yet the callback runs at once.
        NoodleXBridge.requestPermission(3);
        assertEquals("[done]", ran.toString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
        assertEquals("[done, done]", ran.toString());
        // Neither the unsupported code nor the already granted permission made a system request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void screenSettingsComeBackOnResumeAndFocus() {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        NoodleXBridge.setImmersiveMode();
        NoodleXBridge.keepScreenOn();
        int immersive = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Only bit 0x1000 of the visibility flags is checked.
        assertEquals(0x1000, immersive & 0x1000);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Clearing the flags by hand stands for the system dropping them; resume and focus gain
        // must each apply them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.windowFocusChanged(true);
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void debugSwitchesDebugLogging() {
        App.launch();
        // With debug on, the bridge logs under tag "NoodleX" with a "NATIVE~" prefix; with it off,
        // that line is not written.
        NoodleXBridge.setDebug(true);
        NoodleXBridge.getVersionCode();
        assertTrue(App.logged("NoodleX", "NATIVE~ Version code: 141"));

        ShadowLog.clear();
        NoodleXBridge.setDebug(false);
        NoodleXBridge.getVersionCode();
        assertFalse(App.logged("NoodleX", "NATIVE~ Version code"));
    }
}
