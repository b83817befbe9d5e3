/*
 * signOut only logs, where Play Games signs the player out, and setViewForPopups does nothing.
 * setSteps stores any count, even one below the current count, which Play Games ignores.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games services (not rebuilt here): achievements and snapshots are kept
 * in memory for the life of the process, and each achievement call is logged with tag "PlayGames".
 */
public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final com.google.android.gms.games.snapshot.Snapshots Snapshots = new com.google.android.gms.games.snapshot.Snapshots();

    public static void signOut(GoogleApiClient client) {
        Log.d("PlayGames", "signOut");
    }

    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    public static final class Achievements {
        private static final Set<String> unlocked = new HashSet<String>();
        private static final Map<String, Integer> steps = new HashMap<String, Integer>();

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
            Log.d("PlayGames", "unlock " + id + " (" + unlocked.size() + " unlocked)");
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            Integer current = steps.get(id);
            setSteps(client, id, (current == null ? 0 : current) + numSteps);
        }

        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            steps.put(id, numSteps);
            Log.d("PlayGames", "steps " + id + " = " + numSteps);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }
}
