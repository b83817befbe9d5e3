/*
 * Runs a promotion session against a news server for the host app. startSession must come first:
 * it loads or creates a stored support identifier, reads the server URL from preferences, builds
 * the internal object and starts a background thread that downloads feed.json and queues the
 * creatives each campaign parses. hasPendingCreative and showCreative look for the first queued
 * creative whose isReady holds, and showCreative shows it on the UI thread, while showMoreGames
 * opens a dialog fragment on the same activity. The promotion classes report shows, positive
 * actions and dismissals through NoodleNewsClientInternal, which forwards them to the delegate
 * given to setDelegate.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Client of the NoodleNews promotion server. startSession fetches the promotion feed in the
 * background; its creatives can be shown once ready, and the more-games page opened.
 */
public class NoodleNewsClient {
    public static final String TAG = "[NN]NoodleNewsClient";

    /** The preferences that keep the support identifier and the news server setting. */
    public static final String PREFERENCES = "noodlenews";
    /** The news server's base URL, ending with "/": the feed is feed.json below it. */
    public static final String SERVER_URL_SETTING = "server_url";
    /**
     * Used when the preferences hold no server_url; like any value of that setting it must end
     * with "/", since the paths below are appended to it directly.
     */
    private static final String DEFAULT_SERVER_URL = "https://news.studio.example/";
    private static final String SUPPORT_ID = "support_id";

    /**
     * Static session state: startSession fills every field but the delegate, and the show methods
     * dereference sActivity and sDelegate, so a session and a delegate must be set before they
     * run.
     */
    private static INoodleNewsClientDelegate sDelegate;
    private static Activity sActivity;
    private static String sPlatform;
    private static String sServerUrl;
    private static String sSupportIdentifier;
    private static NoodleNewsClientInternal sInternal;
    /**
     * Filled by the feed thread and drained on the caller's thread, so every access locks on the
     * list itself.
     */
    private static final List<Creative> sPendingCreatives = new ArrayList<Creative>();

    public static void setDelegate(INoodleNewsClientDelegate delegate) {
        sDelegate = delegate;
    }

    public static void startSession(Activity activity, String platform) {
        sActivity = activity;
        sPlatform = platform;
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The identifier is generated once and stored, so later sessions reuse it for as long as
        // the app's preferences are kept.
        sSupportIdentifier = preferences.getString(SUPPORT_ID, null);
        if (sSupportIdentifier == null) {
            sSupportIdentifier = UUID.randomUUID().toString();
            preferences.edit().putString(SUPPORT_ID, sSupportIdentifier).apply();
        }
        sServerUrl = preferences.getString(SERVER_URL_SETTING, DEFAULT_SERVER_URL);
        // The folder is not created here; getVideoCacheDirectoryPath creates it when a creative
        // first asks for it.
        sInternal = new NoodleNewsClientInternal(new File(activity.getCacheDir(), "noodlenews_videos"));

        // Android does not allow network access on the main thread, so the feed is read on its own
        // thread; startSession returns at once and hasPendingCreative stays false until creatives
        // arrive and become ready.
        new Thread(new Runnable() {
            public void run() {
                fetchFeed();
            }
        }).start();
    }

    private static void fetchFeed() {
        try {
            // With server_url set to "S/" the feed is read from "S/feed.json".
            InputStream in = new URL(sServerUrl + "feed.json").openStream();
            ByteArrayOutputStream feed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                feed.write(buffer, 0, n);
            }
            in.close();

            // The feed is an object whose "campaigns" array holds objects that Campaign parses.
            JSONArray campaigns = new JSONObject(feed.toString("UTF-8")).getJSONArray("campaigns");
            for (int i = 0; i < campaigns.length(); i++) {
                Campaign campaign = new Campaign(campaigns.getJSONObject(i));
                // Locking per campaign lets a reader see the creatives of earlier campaigns while
                // later ones are still being parsed.
                synchronized (sPendingCreatives) {
                    sPendingCreatives.addAll(campaign.creatives);
                }
            }
        } catch (Exception e) {
            // Any network, encoding or JSON failure is only logged: creatives queued before it
            // stay queued, and the feed is not fetched again in this session.
            Log.e(TAG, "Could not fetch the promotion feed: " + e);
        }
    }

    /** The first creative that is ready and not yet shown; taken off the list when take is set. */
    private static Creative readyCreative(boolean take) {
        synchronized (sPendingCreatives) {
            // Feed order decides which ready creative wins; creatives that are not ready yet are
            // skipped but stay queued. The loop must return right after remove, since iterating on
            // after changing the list would throw ConcurrentModificationException.
            for (Creative creative : sPendingCreatives) {
                if (creative.isReady()) {
                    if (take) {
                        sPendingCreatives.remove(creative);
                    }
                    return creative;
                }
            }
        }
        return null;
    }

    public static boolean hasPendingCreative() {
        // Looks without taking, so the same creative stays queued for showCreative.
        return readyCreative(false) != null;
    }

    public static void showCreative() {
        // Taken off the queue on the calling thread, so a second call cannot pick the same
        // creative before the first one shows.
        final Creative creative = readyCreative(true);
        if (creative != null) {
            sActivity.runOnUiThread(new Runnable() {
                public void run() {
                    creative.show(sActivity);
                }
            });
        }
    }

    public static void showMoreGames() {
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                sDelegate.willShowMoreGames();

                Bundle arguments = new Bundle();
                // With server_url "S/" the page URL is "S/more_games/".
                arguments.putString("more_games_url", sServerUrl + "more_games/");
                arguments.putString("platform", sPlatform);
                arguments.putString("bundle_id", sActivity.getPackageName());
                MoreGamesFragment fragment = new MoreGamesFragment();
                fragment.setArguments(arguments);
                fragment.show(sActivity.getFragmentManager(), "noodlenews_moregames");
            }
        });
    }

    public static String getSupportIdentifier() {
        return sSupportIdentifier;
    }

    /**
     * The key is not read; it only limits callers to code that can obtain a key instance. Both
     * overloads return null before startSession.
     */
    public static NoodleNewsClientInternal internal(MoreGamesFragment.InternalKey key) {
        return sInternal;
    }

    public static NoodleNewsClientInternal internal(Creative.InternalKey key) {
        return sInternal;
    }

    /** What the promotion classes report back to the client; reached only through their keys. */
    public static class NoodleNewsClientInternal {
        private final File videoCacheDirectory;
        /**
         * Only one creative is tracked at a time; creativeWillShow replaces it and resets the
         * flag.
         */
        private Creative shownCreative;
        private boolean tookPositiveAction;

        NoodleNewsClientInternal(File videoCacheDirectory) {
            this.videoCacheDirectory = videoCacheDirectory;
        }

        public String getVideoCacheDirectoryPath() {
            // Creates the folder on first use, so callers can write into the returned path.
            videoCacheDirectory.mkdirs();
            return videoCacheDirectory.getPath();
        }

        public void moreGamesDismissed() {
            sDelegate.didDismissMoreGames();
        }

        public void creativeWillShow(Creative creative) {
            shownCreative = creative;
            tookPositiveAction = false;
            // The mute flag is true only for video creatives.
            sDelegate.willShowCreative(creative, creative.type == Creative.Type.VIDEO);
        }

        public void creativeTookPositiveAction() {
            tookPositiveAction = true;
        }

        public void creativeDismissed() {
            // Reports the creative last passed to creativeWillShow, with whether
            // creativeTookPositiveAction ran since then.
            sDelegate.didDismissCreative(shownCreative, tookPositiveAction);
        }
    }
}
