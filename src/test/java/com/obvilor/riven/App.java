package com.obvilor.riven;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvilor.NoodleX.NoodleXGPGS;
import com.obvilor.NoodleX.NoodleXNews;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.promotion.VideoCreative;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app the way a user does, and reads what it did. */
public final class App {

    /**
     * Launches MainActivity as a new process would: NoodleXGPGS and NoodleXNews, which start only
     * once a process, start again with this activity, and video creatives cache in its folder.
     */
    public static ActivityController<MainActivity> launch() {
        // The news client asks this machine, not the maker's server; a test that needs a feed
        // serves one and sets this first.
        SharedPreferences news = RuntimeEnvironment.getApplication().getSharedPreferences(NoodleNewsClient.PREFERENCES, Context.MODE_PRIVATE);
        if (!news.contains(NoodleNewsClient.SERVER_URL_SETTING)) {
            news.edit().putString(NoodleNewsClient.SERVER_URL_SETTING, "http://localhost:9/").commit();
        }
        NoodleXGPGS.mInstance = null;
        ReflectionHelpers.setStaticField(NoodleXNews.class, "mInstance", null);
        ReflectionHelpers.setStaticField(VideoCreative.class, "_videoCacheDir", null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A callback, as the engine hands one over, that adds name to ran when it runs. */
    public static Callable<Void> record(final List<String> ran, final String name) {
        return new Callable<Void>() {
            public Void call() {
                ran.add(name);
                return null;
            }
        };
    }

    /** Whether a log line with this tag contains text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to ten seconds for a background job, running the main looper meanwhile. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!done.call()) {
            throw new AssertionError("timed out");
        }
    }
}
