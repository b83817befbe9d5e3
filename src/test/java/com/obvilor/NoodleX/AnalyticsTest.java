/*
 * Checks which calls NoodleXBridge makes to FlurryAgent, and in what order, during one launch. A
 * Robolectric shadow replaces five FlurryAgent methods with versions that append a short text to a
 * static list, and the single test compares that list with one expected string. Instrumenting the
 * Flurry package is what lets the shadow take effect on that library's classes.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;
import com.obvilor.riven.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the bridge hands to the Flurry SDK, seen through a recording shadow of FlurryAgent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTest.RecordingFlurryAgent.class, instrumentedPackages = "com.flurry.android")
public class AnalyticsTest {

    @Implements(FlurryAgent.class)
    public static class RecordingFlurryAgent {
        /**
         * Never cleared here; the single test reads it from the start of its own launch.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name) {
            calls.add(name);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> parameters) {
            // Map.toString gives the parameter form, for example "bookmark {card=12}".
            calls.add(name + " " + parameters);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }

        @Implementation
        protected static void setUserId(String userId) {
            calls.add("user " + userId);
        }

        @Implementation
        protected static void onStartSession(Context context) {
            calls.add("start session");
        }

        @Implementation
        protected static void onEndSession(Context context) {
            calls.add("end session");
        }
    }

    @Test
    public void eventsPropertiesUserIdAndSessionsReachFlurry() {
        ActivityController<?> controller = App.launch();
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("card", "12");
        NoodleXBridge.logEvent("bookmark", properties);
        NoodleXBridge.logEvent("new_game", null);
        NoodleXBridge.setUserProperty("level", "5");
        NoodleXBridge.findAndSetUserID();
        controller.pause().stop();

        // Trace: the launch gives "start session"; a null map goes through the one-argument
        // logEvent, hence "new_game" with no braces; setUserProperty("level", "5") arrives as
        // event "level" with {level=5}; findAndSetUserID gives "user unknown"; stop gives "end
        // session".
        assertEquals("[start session, bookmark {card=12}, new_game, level {level=5}, user unknown, end session]", RecordingFlurryAgent.calls.toString());
    }
}
