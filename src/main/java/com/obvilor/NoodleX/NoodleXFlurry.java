/*
 * Wraps the Flurry analytics agent: init stores the shared weak activity reference and builds the
 * agent with it and FLURRY_API_KEY. onStart and onStop open and close sessions on that same
 * activity, while events and the user ID go straight to FlurryAgent.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.Map;

public class NoodleXFlurry {
    static public void init(WeakReference<Activity> activity) {
        Log.d(NoodleXBridge.TAG, "Initializing NoodleXFlurry...");
        mActivity = activity;

        // configure Flurry
        new FlurryAgent.Builder().build(mActivity.get(), FLURRY_API_KEY);

        Log.d(NoodleXBridge.TAG, "NoodleXFlurry initialization complete!");
    }
    /**
     * init must run first; before it, mActivity is null and calling get() on it throws
     * NullPointerException.
     */
    public static void onStart() {
        FlurryAgent.onStartSession(mActivity.get());
    }

    public static void onStop() {
        FlurryAgent.onEndSession(mActivity.get());
    }
    public static void setUserId(String userId) {
        FlurryAgent.setUserId(userId);
    }

    /**
     * A null map selects the FlurryAgent overload that takes no parameters.
     */
    public static void logEvent(String eventName, Map<String, String> eventProperties) {
      if (eventProperties == null) {
        FlurryAgent.logEvent(eventName);
      } else {
        FlurryAgent.logEvent(eventName, eventProperties);
      }
    }
    private static WeakReference<Activity> mActivity;

    /* 
    * Flurry API Key is used for reporting data back to Flurry server.
    */
    private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
}
