/*
 * Drives NoodleNews creatives and the more-games page end to end against a local HTTP server.
 * launch writes a feed and an 8-byte video file, points the news client's server setting at the
 * server, sets the stored launch count and starts MainActivity. It then wraps the NoodleXNews
 * delegate so every dismissal is recorded in seen before being forwarded. The creatives callable
 * records the mute flag each time the bridge runs it. As a result, seen shows show and dismiss
 * events in order. Creatives show only once the launch count reaches five, and after one creative
 * is shown the next one becomes pending.
 */
package com.obvilor.noodlenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.obvilor.NoodleX.NoodleXBridge;
import com.obvilor.NoodleX.NoodleXNews;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.VideoCreative;
import com.obvilor.riven.App;
import com.obvilor.riven.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.NewsServer;

/** NoodleNews creatives and the more-games page, served by the news server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * The text creative's JSON is left without its closing brace, so each test appends fields such
     * as branded and then closes it.
     */
    private static final String TEXT = "{\"type\": \"text\", \"title\": \"Another world\", \"body\": \"Try it.\", \"click_through_url\": \"https://news.studio.example/next\", \"positive_text\": \"Show me\", \"negative_text\": \"Later\"";
    /**
     * Events in order: the mute state each time the creatives callable runs, plus each dismissal.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Started in launch and stopped in stopServer. Every test must call launch, or stopServer
     * throws a NullPointerException on the null server.
     */
    private HttpServer server;

    /** Serves feed.json (its creatives) and a video, points the news setting at it, and sets the launch count before this launch. */
    private MainActivity launch(int earlierLaunches, String creatives) throws Exception {
        File site = Files.createTempDirectory("news").toFile();
        // The cached copy of this file is later checked to be exactly these 8 bytes long.
        Files.write(new File(site, "trailer.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        server = NewsServer.start(site, 0);
        // The BASE/ marker in the creatives is replaced with the server's base URL, so video_url
        // points at this server. All creatives go into one campaign.
        String feed = "{\"campaigns\": [{\"creatives\": [" + creatives.replace("BASE/", NewsServer.baseUrl(server)) + "]}]}";
        Files.write(new File(site, "feed.json").toPath(), feed.getBytes(StandardCharsets.UTF_8));
        Context app = RuntimeEnvironment.getApplication();
        // The URL is set before launch, so App.launch finds the setting present and does not write
        // its default.
        app.getSharedPreferences(NoodleNewsClient.PREFERENCES, Context.MODE_PRIVATE).edit().putString(NoodleNewsClient.SERVER_URL_SETTING, NewsServer.baseUrl(server)).commit();
        // With 4 earlier launches creatives show on this launch. With 3 they do not, until the
        // stored count is raised to 5.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("NumberOfLaunches", earlierLaunches).commit();

        MainActivity activity = App.launch().get();
        // App.launch cleared mInstance and MainActivity set it again, so this reads the new
        // instance. The wrapper forwards every call, so the app behaves as before.
        final INoodleNewsClientDelegate news = ReflectionHelpers.getStaticField(NoodleXNews.class, "mInstance");
        NoodleNewsClient.setDelegate(new INoodleNewsClientDelegate() {
            public void willShowCreative(Creative creative, boolean shouldMuteAudio) {
                news.willShowCreative(creative, shouldMuteAudio);
            }

            public void didDismissCreative(Creative creative, boolean tookPositiveAction) {
                seen.add("dismissed " + creative.type + (tookPositiveAction ? " positive" : ""));
                news.didDismissCreative(creative, tookPositiveAction);
            }

            public void willShowMoreGames() {
                news.willShowMoreGames();
            }

            public void didDismissMoreGames() {
                seen.add("more games dismissed");
                news.didDismissMoreGames();
            }
        });
        // The bridge runs this callable around showing and dismissing creatives, and each run
        // records whether audio should be muted.
        NoodleXBridge.setCreativesCallable(new Callable<Void>() {
            public Void call() {
                seen.add(NoodleXBridge.noodlenewsMuteAudio() ? "muted" : "unmuted");
                return null;
            }
        });
        return activity;
    }

    /**
     * Blocks until the client has downloaded a creative that is ready to show.
     */
    private static void waitForCreative() throws Exception {
        App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return NoodleNewsClient.hasPendingCreative();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void afterTheFifthLaunchCreativesShowAndReportBack() throws Exception {
        MainActivity activity = launch(4, TEXT + "}, {\"type\": \"video\", \"video_url\": \"BASE/trailer.mp4\"}");
        waitForCreative();

        // The first creative is the text alert, and its title is shown in upper case.
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ANOTHER WORLD", shadowOf(alert).getTitle().toString());
        // The system UI flags are cleared so the later non-zero check proves that dismissal sets
        // them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent clickThrough = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, clickThrough.getAction());
        assertEquals("https://news.studio.example/next", clickThrough.getDataString());
        // "unmuted" when the text shows, then the positive dismissal, then "unmuted" again after
        // it closes.
        assertEquals("[unmuted, dismissed TEXT positive, unmuted]", seen.toString());
        assertTrue(activity.getWindow().getDecorView().getSystemUiVisibility() != 0);

        // After the text creative is shown, the video becomes pending and its file is cached in
        // full, all 8 bytes.
        waitForCreative();
        File[] cached = new File(activity.getCacheDir(), "noodlenews_videos").listFiles();
        assertEquals(1, cached.length);
        assertEquals(8, cached[0].length());
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        // The video creative is the one reported as muted.
        assertEquals("muted", seen.get(3));
        DialogFragment video = (DialogFragment) activity.getFragmentManager().findFragmentByTag("noodlenews_video");
        video.getDialog().findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper();
        // Closing the video is a dismissal without positive action, followed by another unmuted
        // run.
        assertEquals("[dismissed VIDEO, unmuted]", seen.subList(4, 6).toString());
    }

    @Test
    public void aVideoThatCannotPlayIsDismissed() throws Exception {
        MainActivity activity = launch(4, "{\"type\": \"video\", \"video_url\": \"BASE/trailer.mp4\"}");
        waitForCreative();
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        DialogFragment video = (DialogFragment) activity.getFragmentManager().findFragmentByTag("noodlenews_video");
        VideoView player = (VideoView) video.getDialog().findViewById(R.id.news_video);
        // A player error dismisses the creative just as the close button does.
        shadowOf(player).getOnErrorListener().onError(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("[muted, dismissed VIDEO, unmuted]", seen.toString());
    }

    @Test
    public void aVideoThatFailsToDownloadIsNeitherReadyNorKept() throws Exception {
        // missing.mp4 does not exist on the server, so the download fails. The wait ends once the
        // error is logged and no partial file is left in the cache.
        MainActivity activity = launch(4, "{\"type\": \"video\", \"video_url\": \"BASE/missing.mp4\"}");
        final File cache = new File(activity.getCacheDir(), "noodlenews_videos");
        App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return App.logged(VideoCreative.TAG, "Error downloading video file") && cache.listFiles().length == 0;
            }
        });
        assertFalse(NoodleNewsClient.hasPendingCreative());
    }

    @Test
    public void belowFiveLaunchesNothingShows() throws Exception {
        MainActivity activity = launch(3, TEXT + "}");
        // With 3 earlier launches a creative still downloads, but showCreative shows nothing.
        waitForCreative();
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentByTag("noodlenews_textalert") == null);

        // The activity's own preferences hold NumberOfLaunches. Raising it to 5 allows the pending
        // creative to show, and showing it uses it up.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("NumberOfLaunches", 5).commit();
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getFragmentManager().findFragmentByTag("noodlenews_textalert") != null);
        assertFalse(NoodleNewsClient.hasPendingCreative());
    }

    @Test
    public void brandedTextShowsItsOwnLayout() throws Exception {
        // The branded flag switches the text creative to its own fragment layout. Its negative
        // button dismisses without starting the click-through.
        MainActivity activity = launch(4, TEXT + ", \"branded\": true}");
        waitForCreative();
        NoodleXBridge.showCreative();
        ShadowLooper.idleMainLooper();
        View layout = activity.getFragmentManager().findFragmentByTag("noodlenews_textalert").getView();
        assertEquals("ANOTHER WORLD", ((TextView) layout.findViewById(R.id.textcreative_title)).getText().toString());
        assertEquals("Try it.", ((TextView) layout.findViewById(R.id.textcreative_body)).getText().toString());
        layout.findViewById(R.id.textcreative_negative_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("[unmuted, dismissed TEXT, unmuted]", seen.toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moreGamesShowsThePageWithTheSupportId() throws Exception {
        // No creatives and no earlier launches: the more-games page does not depend on either.
        MainActivity activity = launch(0, "");
        NoodleXBridge.showMoreGames();
        ShadowLooper.idleMainLooper();
        View page = activity.getFragmentManager().findFragmentByTag("noodlenews_moregames").getView();
        // The page shows the client's support identifier and loads a URL carrying the package name
        // and platform.
        assertEquals(NoodleNewsClient.getSupportIdentifier(), ((TextView) page.findViewById(R.id.more_games_support_id)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("more_games/?bundle_id=com.obvilor.riven&platform=google"));

        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        page.findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper();
        // Only the more-games dismissal is recorded. The creatives callable does not run for this
        // page.
        assertEquals("[more games dismissed]", seen.toString());
        assertTrue(activity.getWindow().getDecorView().getSystemUiVisibility() != 0);
    }
}
