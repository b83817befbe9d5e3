/*
 * Connects the engine to the NoodleNews client. A one-time init loads the native library, starts a
 * session and registers a single instance as the client's delegate. Showing a creative is allowed
 * only when a creative is pending and the app has been launched enough times. The delegate
 * callbacks update a shared mute flag and then run one engine-supplied callable, so the engine can
 * read noodlenewsMuteAudio after each show and dismiss. Dismissing a creative or More Games also
 * restores immersive mode.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class NoodleXNews implements INoodleNewsClientDelegate {
    private static WeakReference<Activity> mActivity;

    private static NoodleXNews mInstance;

    private static SharedPreferences preferences;                           // Preferences are used to keep track of certian metrics associated with the user
    private static SharedPreferences.Editor prefEditor;                     // Editor for preferences to make changes (does not apply until committed)

    private static boolean muteAudio = false;
    /**
     * One callback runs after both willShowCreative and didDismissCreative. It takes no arguments,
     * so it reads the new state through noodlenewsMuteAudio.
     */
    private static Callable<Void> creativeAudioCallable;
    /**
     * Fewest launches before a creative may show. With a launch count of 4, canShowCreative
     * returns false even when a creative is pending.
     */
    private static int minLaunches = 5;

    public static void init(WeakReference<Activity> activity) {

        Log.d("NoodleX", "NEWS~ Initializing NoodleXNews...");

        // Makes init idempotent: a second call returns before the library is loaded again or
        // another delegate is bound.
        if(mInstance != null) {
            Log.d("NoodleX", "NEWS~ NoodleXNews already initialized.");
            return;
        }
        mInstance = new NoodleXNews();

        System.loadLibrary("nativeNoodleNews");

        // Non-null preferences also mark init as done for canShowCreative, which returns false
        // while they are null.
        preferences = activity.get().getPreferences(Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        startNoodleNewsSession(activity.get());

        // Bind this instance as the NoodleNews delegate
        NoodleNewsClient.setDelegate(mInstance);
        Log.d("NoodleX", "NEWS~ NoodleXNews initialization complete!");
    }

    public static void startNoodleNewsSession(Activity activity) {
        NoodleNewsClient.startSession(activity, "google");
    }

    public static boolean noodlenewsMuteAudio() {
        return muteAudio;
    }

    public static void setCreativesCallable(Callable<Void> callable) {
        creativeAudioCallable = callable;
    }

    /**
     * Returns true only when init has run, the client reports a pending creative and the launch
     * count is at least minLaunches.
     */
    public static boolean canShowCreative() {
        boolean shouldShow = false;
        if(preferences == null){
            Log.d("NoodleX", "NEWS~ Cannot show exposure, preferences not initialized..");
        }else{
            if(NoodleNewsClient.hasPendingCreative()) {
                shouldShow = true;
            }
            if (NoodleXBridge.getLaunchCount() < minLaunches)
                shouldShow = false;
        }

        return shouldShow;
    }

    /*
       Noodle news delegate methods
     */
    @Override
    public void willShowCreative(Creative creative, boolean shouldMuteAudio) {
        if(NoodleXBridge.debug)Log.d("NoodleX", "NEWS~ showing creative, shouldMute: " + shouldMuteAudio);
        // The flag is set before the callable runs so the callable sees the new value. Exceptions
        // are logged, not rethrown.
        muteAudio = shouldMuteAudio;
        try {
            if (creativeAudioCallable != null) {
                creativeAudioCallable.call();
            }
        }catch(Exception e) {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }
    }

    @Override
    public void didDismissCreative(Creative creative, boolean tookPositiveAction) {
        if(NoodleXBridge.debug)Log.d("NoodleX", "NEWS~ dismissing creative: " );
        NoodleXBridge.setImmersiveMode();
        // Dismissal always clears mute, whatever the creative asked for.
        muteAudio = false;
        try {
            if (creativeAudioCallable != null) {
                creativeAudioCallable.call();
            }
        }catch(Exception e) {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }

    }

    public static void showNoodleNewsCreative() {
        // Calls the client only when the gate passes, so before init this does nothing.
        if(canShowCreative()) {
            NoodleNewsClient.showCreative();
        }
    }

    @Override
    public void willShowMoreGames() {
        Log.d("NoodleX", "NEWS~ noodlenews ID: " + NoodleNewsClient.getSupportIdentifier());
        if(NoodleXBridge.debug)Log.d("NoodleX", "NEWS~ WillShowMoreGames delegate called.");
    }

    @Override
    public void didDismissMoreGames() {
        if(NoodleXBridge.debug)Log.d("NoodleX", "NEWS~ Dismissing More Games, and setting immersive mode");
        NoodleXBridge.setImmersiveMode();
    }

    public static void showMoreGames() {
        NoodleNewsClient.showMoreGames();
    }
}
