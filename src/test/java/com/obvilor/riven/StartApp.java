/*
 * Order matters here: the feed is copied and the server started before its URL is committed to the
 * preferences, and all of that happens before MainActivity is set up. Afterwards the test polls
 * for a news creative, stops the server and prints the filtered logs and the NoodleXBridge state.
 * It asserts nothing, so it passes whatever the app did.
 */
package com.obvilor.riven;

import android.content.Context;

import com.obvilor.NoodleX.NoodleXBridge;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.NewsServer;

/**
 * Starts the app under Robolectric, as README says: the NoodleNews server stand-in serves
 * src/test/resources/news on loopback, the news setting points at it, MainActivity is launched and
 * what the app did is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File site = Files.createTempDirectory("news").toFile();
        Files.copy(getClass().getResourceAsStream("/news/feed.json"), new File(site, "feed.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port, so the URL must be read back from the started
        // server.
        HttpServer server = NewsServer.start(site, 0);
        // commit() writes synchronously, unlike apply(), so the URL is stored before the activity
        // is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(NoodleNewsClient.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(NoodleNewsClient.SERVER_URL_SETTING, NewsServer.baseUrl(server)).commit();

        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls every 100 ms for at most 50 rounds, about five seconds; if no creative arrives,
        // the loop just ends and the output says none.
        for (int i = 0; i < 50 && !NoodleNewsClient.hasPendingCreative(); i++) {
            Thread.sleep(100);
        }
        server.stop(0);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the NoodleX tag and tags starting with [NN] are printed; other log lines are
            // dropped.
            if (item.tag.equals("NoodleX") || item.tag.startsWith("[NN]")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        System.out.println("initialized:       " + NoodleXBridge.IsInitialized());
        System.out.println("launch count:      " + NoodleXBridge.getLaunchCount());
        System.out.println("version:           " + NoodleXBridge.getVersionNumber() + " (" + NoodleXBridge.getVersionCode() + ")");
        System.out.println("localization code: " + NoodleXBridge.getLocalizationCode());
        System.out.println("OBB path:          " + NoodleXBridge.getObbPath() + (NoodleXBridge.obbExists() ? "" : " (not there yet)"));
        System.out.println("news creative:     " + (NoodleNewsClient.hasPendingCreative() ? "pending" : "none"));
        System.out.println("signed in:         " + NoodleXBridge.isAuthenticatedGPGS());
    }
}
