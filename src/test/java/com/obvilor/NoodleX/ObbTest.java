/*
 * Exercises the NoodleXBridge expansion-file (OBB) calls under Robolectric. The first test writes
 * a real zip at the main OBB path, prepares it, and reads entries back as bytes, as a stream, at a
 * raw file offset and by extraction, then deletes the file. The second test walks the
 * storage-permission refusal dialog through retry and then cancel. The third feeds raw downloader
 * state codes and a progress record to NoodleXOBB, then checks the bridge's state and progress
 * getters, toasts, dialogs and callbacks. Callback runs are recorded by name in the ran list.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.obvilor.riven.App;
import com.obvilor.riven.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** An OBB that is there, a permission that is denied, and the download states. */
@RunWith(RobolectricTestRunner.class)
public class ObbTest {
    /**
     * Callback names in the order they ran. JUnit creates a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> ran = new ArrayList<String>();


    /**
     * Writes one uncompressed entry. For STORED entries, ZipOutputStream needs the size and CRC
     * set before putNextEntry, or it throws a ZipException. Stored bytes lie unchanged in the
     * archive, and readsFilesFromThePreparedObb relies on this when it reads an entry straight
     * from the file at its offset.
     */
    private static void storeEntry(ZipOutputStream zip, String name, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void readsFilesFromThePreparedObb() throws Exception {
        // getObbPath is asserted to return exactly this path, so the folder and file name must
        // match what the bridge looks for.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.obvilor.riven/main.141.com.obvilor.riven.obb");
        obb.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        storeEntry(zip, "data/intro.txt", "Welcome");
        storeEntry(zip, "cards/1.txt", "One");
        // new char[5000] holds 5000 NUL characters, and replacing each with "card " gives 25000
        // ASCII bytes. This entry keeps the default DEFLATED method, so the byte comparison also
        // covers a compressed entry.
        byte[] deck = new String(new char[5000]).replace("\0", "card ").getBytes(StandardCharsets.UTF_8);
        zip.putNextEntry(new ZipEntry("cards/deck.txt"));
        zip.write(deck);
        zip.closeEntry();
        zip.close();
        MainActivity activity = App.launch().get();
        // The permission is granted before prepareObb, so preparation goes ahead without the
        // refusal dialog that deniedPermissionOffersRetryOrCancel covers.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        NoodleXBridge.setObbPreparedCallback(App.record(ran, "prepared"));
        NoodleXBridge.prepareObb();
        // The prepared callback has already run exactly once when prepareObb returns.
        assertEquals("[prepared]", ran.toString());
        assertTrue(NoodleXBridge.obbReady());
        assertTrue(NoodleXBridge.obbExists());
        assertEquals(obb.getPath(), NoodleXBridge.getObbPath());

        assertArrayEquals("Welcome".getBytes(StandardCharsets.UTF_8), NoodleXBridge.getObbBytesForFile("data/intro.txt"));
        assertArrayEquals(deck, NoodleXBridge.getObbBytesForFile("cards/deck.txt"));
        // The stream starts at the entry's first byte, the 'O' of "One".
        InputStream in = NoodleXBridge.getObbInputStreamForFile("cards/1.txt");
        assertEquals('O', in.read());
        in.close();
        RandomAccessFile raw = new RandomAccessFile(obb, "r");
        // getObbOffsetForFile gives the position of the entry's data inside the OBB file. Reading
        // 7 bytes there yields "Welcome" only because that entry is stored, not compressed.
        raw.seek(NoodleXBridge.getObbOffsetForFile("data/intro.txt"));
        byte[] intro = new byte[7];
        raw.readFully(intro);
        raw.close();
        assertEquals("Welcome", new String(intro, StandardCharsets.UTF_8));

        File out = Files.createTempDirectory("obb").toFile();
        // extractObbFile returns the file it wrote, so its content can be read directly.
        assertEquals("One", read(NoodleXBridge.extractObbFile("cards/1.txt", new File(out, "one.txt").getPath())));
        // The whole-archive extraction recreates the entry folders data and cards under the target
        // directory.
        NoodleXBridge.extractEntireObb(new File(out, "all").getPath());
        assertEquals("Welcome", read(new File(out, "all/data/intro.txt")));
        assertEquals("One", read(new File(out, "all/cards/1.txt")));

        // After deletion, both the file system and the bridge report the OBB as absent.
        NoodleXBridge.deleteObb();
        assertFalse(obb.exists());
        assertFalse(NoodleXBridge.obbExists());
    }

    @Test
    public void deniedPermissionOffersRetryOrCancel() {
        // No permission is granted here, so prepareObb makes Robolectric record a permission
        // request instead of preparing.
        ActivityController<MainActivity> controller = App.launch();
        NoodleXBridge.setObbPreparedCallback(App.record(ran, "prepared"));
        NoodleXBridge.prepareObb();
        // The first request is kept so a later request can be told apart from it by identity.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        // The dialog is looked up only after a pause and resume, the cycle a system permission
        // prompt causes.
        controller.pause().resume();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(popup).getTitle().toString());
        assertEquals("Riven needs access to storage to run.", shadowOf(popup).getMessage().toString());
        // The positive button retries: a new permission request is made and the prepared callback
        // does not run.
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
        assertTrue(ran.isEmpty());

        controller.pause().resume();
        // The negative button cancels. The prepared callback still runs once, but obbReady stays
        // false, so a caller must check obbReady instead of treating the callback as success.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[prepared]", ran.toString());
        assertFalse(NoodleXBridge.obbReady());
    }

    @Test
    public void downloadStatesMapToBridgeStatesAndPopups() {
        App.launch();
        NoodleXBridge.setObbDownloadCompleteCallback(App.record(ran, "complete"));
        NoodleXBridge.setObbPreparedCallback(App.record(ran, "prepared"));
        NoodleXOBB downloader = new NoodleXOBB();

        // Raw state codes are fed in. The asserts pin 2 to STARTING and 4 to IN_PROGRESS, and
        // IN_PROGRESS also shows a toast.
        downloader.onDownloadStateChanged(2);
        assertEquals(NoodleXBridge.NOODLEX_STARTING, NoodleXBridge.getObbDownloadState());
        downloader.onDownloadStateChanged(4);
        assertEquals(NoodleXBridge.NOODLEX_IN_PROGRESS, NoodleXBridge.getObbDownloadState());
        assertEquals("Downloading additional game data.\nCheck your notifications for progress.", ShadowToast.getTextOfLatestToast());

        // Fields are set directly on the record. The expected percent is progress over total: 100
        // / 400 = 0.25.
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 400;
        progress.mOverallProgress = 100;
        progress.mCurrentSpeed = 2.5f;
        progress.mTimeRemaining = 1200;
        downloader.onDownloadProgress(progress);
        assertEquals(100, NoodleXBridge.getObbDownloadProgress());
        assertEquals(400, NoodleXBridge.getObbDownloadTotal());
        assertEquals(0.25f, NoodleXBridge.getObbDownloadPercent(), 0);
        assertEquals(2.5f, NoodleXBridge.getObbDownloadSpeed(), 0);
        assertEquals(1200, NoodleXBridge.getObbDownloadTimeRemaining());

        // Code 7 maps to PAUSED. The dialog is checked only after the main looper idles, because
        // it is posted rather than shown inside the call.
        downloader.onDownloadStateChanged(7);
        ShadowLooper.idleMainLooper();
        assertEquals(NoodleXBridge.NOODLEX_PAUSED, NoodleXBridge.getObbDownloadState());
        assertEquals("Download paused", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Code 5 maps to SUCCESS. It fires the download-complete callback before the prepared
        // callback, and leaves the OBB ready.
        downloader.onDownloadStateChanged(5);
        assertEquals(NoodleXBridge.NOODLEX_SUCCESS, NoodleXBridge.getObbDownloadState());
        assertEquals("[complete, prepared]", ran.toString());
        assertTrue(NoodleXBridge.obbReady());
        assertEquals("Download complete. Preparing the first launch...", ShadowToast.getTextOfLatestToast());

        // An unknown code such as 42 leaves the last state, SUCCESS, unchanged.
        downloader.onDownloadStateChanged(42);
        assertEquals(NoodleXBridge.NOODLEX_SUCCESS, NoodleXBridge.getObbDownloadState());
    }
}
