/*
 * Checks the NoodleXBridge Play Games calls: sign-in, achievements and cloud saves. Effects are
 * observed through PlayGames log lines, started intents and callbacks recorded in ran. The player
 * is signed in automatically at launch. A sign-out, made through the bridge toggle or from the
 * achievements screen, holds across resume: authenticateGPGS then does not sign in again until a
 * sign-in succeeds. Cloud loads finish on another thread, so load waits for the load callback
 * before a test reads the save string.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.riven.App;
import com.obvilor.riven.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Play Games sign-in, achievements and cloud saves. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * The achievement ID the log shows when "first_card" is unlocked. Tests match it as log text.
     */
    private static final String FIRST_CARD = "CgkI0000000000EAIQAQ";
    private final List<String> ran = new ArrayList<String>();


    /**
     * Starts a cloud load and waits for the load callback to add an entry to ran. The size is
     * taken before the call, so an entry from an earlier load cannot end the wait early.
     * setCloudLoadCallback must be given a recorder on ran first, or waitFor times out after ten
     * seconds.
     */
    private void load(int slot) throws Exception {
        final int before = ran.size();
        NoodleXBridge.loadFromCloud(slot);
        App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ran.size() > before;
            }
        });
    }

    @Test
    public void signsInByItselfUntilThePlayerSignsOut() {
        ActivityController<MainActivity> controller = App.launch();
        NoodleXBridge.setAuthenticateCompleteCallback(App.record(ran, "authenticated"));
        // The player is signed in right after launch, with no call from the test.
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());

        NoodleXBridge.handleSignInSignOutGPGS();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
        assertTrue(App.logged("PlayGames", "signOut"));
        controller.pause().resume();
        // After sign-out and resume, authenticateGPGS does not sign in, yet it still reports
        // completion through the callback.
        NoodleXBridge.authenticateGPGS();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
        assertEquals("[authenticated]", ran.toString());

        // The toggle signs in again and fires the completion callback a second time.
        NoodleXBridge.handleSignInSignOutGPGS();
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
        assertEquals("[authenticated, authenticated]", ran.toString());
    }

    @Test
    public void signInResultsSetTheOptOut() {
        ActivityController<MainActivity> controller = App.launch();
        // Signs out first, so the sign-in results below decide whether the opt-out stays.
        NoodleXBridge.handleSignInSignOutGPGS();
        NoodleXBridge.setAuthenticateCompleteCallback(App.record(ran, "authenticated"));

        // A cancelled result for request 9001 reports completion and keeps the player signed out,
        // even after resume.
        NoodleXBridge.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals("[authenticated]", ran.toString());
        controller.pause().resume();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());

        // An OK result for the same request signs the player in.
        NoodleXBridge.onActivityResult(9001, Activity.RESULT_OK, null);
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
    }

    @Test
    public void achievementsByName() {
        MainActivity activity = App.launch().get();
        NoodleXBridge.handleUnlockAchievement("first_card");
        // Increments add up: 2 + 1 is logged as 3 steps. setAchievementSteps sets 7 directly.
        NoodleXBridge.handleIncrementAchievement("all_bookmarks", 2);
        NoodleXBridge.handleIncrementAchievement("all_bookmarks", 1);
        NoodleXGPGS.setAchievementSteps("game_finished", 7);
        assertTrue(App.logged("PlayGames", "unlock " + FIRST_CARD));
        assertTrue(App.logged("PlayGames", "steps CgkI0000000000EAIQAg = 3"));
        assertTrue(App.logged("PlayGames", "steps CgkI0000000000EAIQAw = 7"));

        NoodleXBridge.handleViewAchievements();
        // The achievements screen is started for a result, which is what lets a later test return
        // from it.
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void unlocksAreSentAgainOnConnectAlsoWhenMadeSignedOutAndUnknownNamesSendNothing() {
        App.launch();
        NoodleXBridge.handleUnlockAchievement("first_card");
        // The log is cleared so that only the unknown-name call could add PlayGames lines.
        ShadowLog.clear();
        NoodleXBridge.handleUnlockAchievement("no_such_achievement");
        assertTrue(ShadowLog.getLogsForTag("PlayGames").isEmpty());

        NoodleXBridge.handleSignInSignOutGPGS();
        // An unlock made while signed out logs nothing. Signing in sends it along with the earlier
        // first_card unlock.
        NoodleXBridge.handleUnlockAchievement("game_finished");
        assertFalse(App.logged("PlayGames", "unlock"));
        NoodleXBridge.handleSignInSignOutGPGS();
        assertTrue(App.logged("PlayGames", "unlock " + FIRST_CARD));
        assertTrue(App.logged("PlayGames", "unlock CgkI0000000000EAIQAw"));
    }

    @Test
    public void viewingAchievementsSignsInFirstAndSigningOutThereOptsOut() {
        ActivityController<MainActivity> controller = App.launch();
        NoodleXBridge.handleSignInSignOutGPGS();
        // Viewing achievements while signed out signs in first.
        NoodleXBridge.handleViewAchievements();
        assertTrue(NoodleXBridge.isAuthenticatedGPGS());
        Intent achievements = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // Returning from the achievements screen with result code 10001 signs out, and this also
        // holds across resume.
        shadowOf(controller.get()).receiveResult(achievements, 10001, null);
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
        controller.pause().resume();
        assertFalse(NoodleXBridge.isAuthenticatedGPGS());
    }

    @Test
    public void cloudSaveLoadsBack() throws Exception {
        App.launch();
        NoodleXBridge.setCloudLoadCallback(App.record(ran, "loaded"));
        // The flag true writes the save to slot 2 at once. Loading slot 9, where nothing was
        // saved, gives an empty string rather than null.
        NoodleXBridge.saveToCloud(2, "card=12", true);
        load(2);
        assertEquals("card=12", NoodleXBridge.getCloudSaveString());
        load(9);
        assertEquals("", NoodleXBridge.getCloudSaveString());
    }

    @Test
    public void aSaveWithinSixSecondsIsHeldThenWrittenToItsSlotOnPause() throws Exception {
        ActivityController<MainActivity> controller = App.launch();
        NoodleXBridge.setCloudLoadCallback(App.record(ran, "loaded"));
        NoodleXBridge.saveToCloud(3, "first", true);
        load(3);
        // The second save, with flag false and made right after the first, is held: loading slot 3
        // still returns "first".
        NoodleXBridge.saveToCloud(3, "second", false);
        load(3);
        assertEquals("first", NoodleXBridge.getCloudSaveString());

        // Pausing writes the held save to slot 3 only. Slot 1 stays empty.
        controller.pause();
        load(3);
        assertEquals("second", NoodleXBridge.getCloudSaveString());
        load(1);
        assertEquals("", NoodleXBridge.getCloudSaveString());
    }
}
