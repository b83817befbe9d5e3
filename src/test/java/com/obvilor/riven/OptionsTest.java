/*
 * Tests OptionsActivity after App.launch has started the game. Pictures are PNGs in the app's
 * external files folder: currentImage.png for the current card and bookmarkN.png for bookmark slot
 * N, read when the screen is created. Dropping the current card on a bookmark asks for
 * confirmation, and confirming writes that slot's file. Dragging one bookmark onto another only
 * shares its bitmap. Seek bars and new game are checked through engine log lines, and help and
 * credits through started intents.
 */
package com.obvilor.riven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/** The options screen, which the engine opens once MainActivity has loaded it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * The external files folder, set in startGame before each test.
     */
    private File folder;

    /**
     * Writes a 4x4 PNG in a single colour. PNG is lossless and ignores the quality value, so pixel
     * (0, 0) reads back as exactly that colour.
     */
    private void picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Throws a ClassCastException if the view shows no BitmapDrawable, so empty slots are checked
     * with instanceof instead.
     */
    private static Bitmap shown(View view) {
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
    }

    /**
     * A long click starts the drag from the source view, and the drop is sent straight to the
     * target. The confirmation dialog must appear, and the given button answers it.
     */
    private static void drop(OptionsActivity options, View from, View on, int button) {
        from.performLongClick();
        on.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bookmark the current game?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Before
    public void startGame() {
        App.launch();
        folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @Test
    public void opensWithTheCurrentCardAndSavedBookmark() throws Exception {
        picture("currentImage.png", Color.RED);
        picture("bookmark3.png", Color.BLUE);
        // The activity is built after the pictures are written, because it loads them when it is
        // created.
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertEquals(Color.RED, shown(options.currentCardImage).getPixel(0, 0));
        assertEquals(Color.BLUE, shown(options.bookmarks.get(3)).getPixel(0, 0));
        // Slot 0 has no file, so it shows no bitmap.
        assertFalse(options.bookmarks.get(0).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void seekBarsReachTheEngine() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Both setProgress on the bars and the setter methods reach the engine with their values.
        options.transitionSeek.setProgress(40);
        options.interactionSeek.setProgress(25);
        options.setTransitionSeekbar(70);
        options.setInteractionSeekbar(10);
        assertTrue(App.logged("RivenEngine", "onTransitionSeek 40"));
        assertTrue(App.logged("RivenEngine", "onInteractionSeek 25"));
        assertTrue(App.logged("RivenEngine", "onTransitionSeek 70"));
        assertTrue(App.logged("RivenEngine", "onInteractionSeek 10"));
    }

    @Test
    public void newGameRestartsTheEngineAndCloses() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.newGameButton.performClick();
        assertTrue(App.logged("RivenEngine", "onRestartGame"));
        // Starting a new game also finishes the options screen.
        assertTrue(options.isFinishing());
    }

    @Test
    public void helpAndCreditsOpenTheirScreens() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.helpButton.performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        options.creditButton.performClick();
        assertEquals(CreditsActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // onOpenHelp and onOpenCredits start the same screens as the buttons.
        options.onOpenHelp();
        assertEquals(HelpActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        options.onOpenCredits();
        assertEquals(CreditsActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // The help screen's first content child shows the help_text string.
        assertEquals(help.getString(R.string.help_text), ((TextView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    }

    @Test
    public void bookmarksTheCurrentCardWhereItIsDropped() throws Exception {
        picture("currentImage.png", Color.RED);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Confirming writes bookmark2.png and shows the red current card in slot 2.
        drop(options, options.currentCardImage, options.bookmarks.get(2), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(folder, "bookmark2.png").exists());
        assertEquals(Color.RED, shown(options.bookmarks.get(2)).getPixel(0, 0));

        // Declining writes no file and leaves slot 1 empty.
        drop(options, options.currentCardImage, options.bookmarks.get(1), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(folder, "bookmark1.png").exists());
        assertFalse(options.bookmarks.get(1).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aDraggedBookmarkCopiesItsPictureAndWritesNothing() throws Exception {
        picture("currentImage.png", Color.RED);
        picture("bookmark3.png", Color.BLUE);
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        drop(options, options.bookmarks.get(3), options.bookmarks.get(0), DialogInterface.BUTTON_POSITIVE);
        // assertSame checks that the target slot holds the very same Bitmap object, not a copy,
        // and no file is written for it.
        assertSame(shown(options.bookmarks.get(3)), shown(options.bookmarks.get(0)));
        assertFalse(new File(folder, "bookmark0.png").exists());

        // Dropping onto the current card image opens no dialog, so the latest dialog is still the
        // earlier one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        options.currentCardImage.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).build());
        ShadowLooper.idleMainLooper();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
