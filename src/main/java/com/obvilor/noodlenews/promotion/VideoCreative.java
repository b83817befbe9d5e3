/*
 * Plays a promotional video that is first cached on disk and then shown full screen in a dialog.
 * The constructor looks in a cache directory shared by every instance for a file named after the
 * video URL. A hit starts a background task that refreshes the expiry part of the file name, and a
 * miss starts one that downloads the video. Either task sets videoPath, and isReady stays false
 * until it does. show passes that path to VideoFragment, which fits the video to its view, lines
 * the close button up with the video's top edge and treats a touch as a click-through.
 */
package com.obvilor.noodlenews.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoCreative extends Creative {
    public static final String TAG = "[NN]VideoCreative";
    /**
     * Static, so the first instance that finds it unset fetches it from the internal client and
     * later instances reuse it.
     */
    private static String _videoCacheDir;
    public final String videoUrl;
    /**
     * Written by a background task and read on the main thread, hence volatile; null means the
     * video is not ready.
     */
    private volatile String videoPath = null;

    public VideoCreative(Campaign campaign, JSONObject json) throws JSONException {
        super(Type.VIDEO, campaign, json);
        NoodleNewsClient.NoodleNewsClientInternal newsClient = null;

        // The directory is looked up through the internal client only while it is still unknown; a
        // null result skips caching entirely in the branch below.
        if( _videoCacheDir == null ) {
            newsClient = NoodleNewsClient.internal(key);
            _videoCacheDir = newsClient.getVideoCacheDirectoryPath();
        }

        videoUrl = json.getString("video_url");
        if(_videoCacheDir != null ) {
            File file = new File(_videoCacheDir);
            boolean videoAlreadyCached = false;
            // A cached file is recognised by its name prefix and the "_" after it. A hit only
            // refreshes the expiry part of the name, and a miss downloads the video.
            for(File system_file : file.listFiles())
            {
                if(system_file.getName().startsWith(getFileNamePrefix() + "_")) {
                    videoAlreadyCached = true;
                    break;
                }
            }

            if(videoAlreadyCached) {
                // Both tasks run off the main thread, so the constructor returns before any file
                // is ready.
                VideoExpiryDateUpdateTask videoExpiryDateUpdateTask = new VideoExpiryDateUpdateTask();
                videoExpiryDateUpdateTask.execute();
            }
            else {
                VideoCachingTask videoCachingTask = new VideoCachingTask();
                videoCachingTask.execute();
            }
        }
        else {
            Timber.d("The video cache directory could not be found -- video creative will never be downloaded!");
        }
    }

    private String getFileNamePrefix()
    {
        Log.d("[NN]VideoCreative", "url " + videoUrl + "\n prefix: nnvid_" + videoUrl.hashCode());
        // The prefix depends only on the URL's String.hashCode, which can be negative: a hash of
        // 42 gives nnvid_42 and one of -42 gives nnvid_-42, and equal URLs always give the same
        // prefix.
        return "nnvid_" + videoUrl.hashCode();
    }

    private String getFileName(Date expiryDate)
    {
        // Appends the expiry in milliseconds, so prefix nnvid_42 and expiry 9000 give
        // nnvid_42_9000; the "_" keeps nnvid_42 from matching files of nnvid_421.
        return getFileNamePrefix() + "_" + expiryDate.getTime();
    }
    @Override
    public boolean isReady() {
        return videoPath != null;
    }

    /**
     * Returns null only when there is no Expires header; a header that fails to parse counts as
     * already expired by returning the current time.
     */
    private Date getExpiryDate(HttpURLConnection urlConnection)
    {
        Date expiryDate = null;

        if(urlConnection.getHeaderFields().containsKey("Expires"))
        {
            // This expects a date string of the format specified by RFC 1123 which is the standard for HTTP headers
            String expiryDateString = urlConnection.getHeaderField("Expires");
            // Locale.US keeps day and month names in English, as HTTP dates use, whatever the
            // device language is.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            try {
                expiryDate = simpleDateFormat.parse(expiryDateString);
            } catch (ParseException e) {
                Log.e(TAG, "Error parsing expiry date string (" + expiryDateString + ") - video is considered expired as of now");
                expiryDate = new Date();
            }
        }

        return expiryDate;
    }

    /**
     * Runs on the caching task's thread: it opens a GET, picks the expiry, names the file after
     * it, then streams the body to disk in 1 KB chunks.
     */
    private String DownloadFile()
    {
        File file = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(videoUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            Date expiryDate = getExpiryDate(urlConnection);
            if(expiryDate == null)
            {
                // Without an Expires header the video expires after a month
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                cal.add(Calendar.MONTH, 1);

                expiryDate = cal.getTime();
            }
            // Because the expiry is part of the name, the refresh task can later change it by
            // renaming alone.
            file = new File(_videoCacheDir + File.separator + getFileName(expiryDate));

            fileOutputStream = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();

            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while((bytesRead = inputStream.read(buffer)) > 0)
            {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

            inputStream.close();
            fileOutputStream.close();
            urlConnection.disconnect();

            // This absolute path becomes videoPath and, through show, the URI the video view
            // plays.
            return file.getAbsolutePath();
        }
        catch(IOException e) { // We don't crash: the failure is logged and the partial file is removed
            Log.e(TAG, "Error downloading video file, it will not be available for use." + e.toString());
            try { if(fileOutputStream != null) fileOutputStream.close(); } catch(IOException closeError) {}
            if(urlConnection != null) urlConnection.disconnect();
            if(file != null) file.delete();
        }

        // No path, so the creative never becomes ready.
        return null;
    }

    @Override
    public void show(Activity activity) {
        // As in the other creatives, the base class fills the bundle before the video path is
        // added.
        Bundle bundle = new Bundle();
        super.startShow(activity, bundle);
        bundle.putString("video_path", videoPath);

        VideoFragment frag = new VideoFragment();
        frag.setArguments(bundle);
        frag.show(activity.getFragmentManager(), "noodlenews_video");
    }

    /**
     * Used when a cached copy exists: a fresh GET is made only to read the headers, and the body
     * is never read.
     */
    class VideoExpiryDateUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL(videoUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                Date expiryDate = getExpiryDate(urlConnection);
                urlConnection.disconnect();

                File file = new File(_videoCacheDir);
                File[] children = file.listFiles();
                for (File child : children) {
                    if (child.getName().startsWith(getFileNamePrefix() + "_")) {
                        // With a new expiry, the cached file is renamed to the matching name
                        // unless that name already exists, and the new path is used; without one,
                        // the file keeps its name and is used as it is.
                        if (expiryDate != null) {
                            File videoFile = new File(file.getAbsolutePath() + File.separator + getFileName(expiryDate));
                            if(!videoFile.exists()) {
                                child.renameTo(videoFile);
                            }
                            videoPath = videoFile.getAbsolutePath();
                            return null;
                        }
                        videoPath = child.getAbsolutePath();
                        break;
                    }
                }
            }
            catch(IOException e)
            {
                // On a network failure the first cached match is used under its old name, so the
                // video can still play.
                Log.e(TAG, "Error updating video file's expiry date, it will keep the old expiry date." + e.toString());
                File file = new File(_videoCacheDir);
                File[] children = file.listFiles();
                for (File child : children) {
                    if (child.getName().startsWith(getFileNamePrefix() + "_")) {
                        videoPath = child.getAbsolutePath();
                        break;
                    }
                }
            }

            return null;
        }
    }

    class VideoCachingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // DownloadFile returns null on failure, which leaves isReady false.
            videoPath = DownloadFile();
            return null;
        }

    }

    /**
     * Full-screen dialog for a cached video; the path arrives through the same arguments and
     * saved-state pattern as the other creative fragments.
     */
    public static class VideoFragment extends VisualCreativeFragment {
        String path;

        @Override
        protected void parseBundle(Bundle bundle) {
            super.parseBundle(bundle);
            path = bundle.getString("video_path");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if(savedInstanceState != null) {
                parseBundle(savedInstanceState);
            }

            View view = super.setupDialog(inflater, R.id.news_video);

            final VideoView videoView = (VideoView)view.findViewById(R.id.news_video);

            videoView.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // The video could not be started, so the current creative view is dismissed.
                    Fragment creativeFragment = getFragmentManager().findFragmentByTag("noodlenews_video");
                    // The creative fragment is looked up by the tag that show() gives it.
                    if(creativeFragment != null && creativeFragment instanceof CreativeFragment) {
                        ((CreativeFragment)creativeFragment).dismiss();
                    }
                    // Returning false leaves the error unconsumed, so VideoView goes on with its
                    // own error handling after the dismiss.
                    return false;
                }
            });
            // Nothing plays until onPrepared; the cached file path is parsed as the video URI.
            videoView.setVideoURI(Uri.parse(path));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Fits the video inside the view without distortion: a 1920x1080 video in a
                    // 1080x1920 view has 1.78 above 0.56, so the width becomes 1080 and the height
                    // 1080 / 1.78 = 607; a 1080x1920 video in a 1920x1080 view gets height 1080
                    // and width 0.5625 * 1080 = 607.
                    int videoWidth = mediaPlayer.getVideoWidth();
                    int videoHeight = mediaPlayer.getVideoHeight();
                    float videoProportion = (float) videoWidth / (float) videoHeight;

                    int screenWidth = videoView.getWidth();
                    int screenHeight = videoView.getHeight();
                    // The old height is kept because lp.height is replaced below, and the gap
                    // above the video is measured against the view before scaling.
                    int previousScreenHeight = screenHeight;

                    float screenProportion = (float) screenWidth / (float) screenHeight;

                    ViewGroup.LayoutParams lp = videoView.getLayoutParams();

                    if (videoProportion > screenProportion) { // We scale the video width to match the screen width
                        lp.width = screenWidth;
                        lp.height = (int) (screenWidth / videoProportion);
                    } else { // We scale the video height to match the screen height
                        lp.width = (int) (videoProportion * screenHeight);
                        lp.height = screenHeight;
                    }
                    videoView.setLayoutParams(lp);

                    // Half the unused height is the video's top edge: (1920 - 607) / 2 = 656 in
                    // the first example, and 0 in the second, where the video fills the height.
                    int videoViewTop = (previousScreenHeight - lp.height) / 2;
                    FrameLayout.LayoutParams closeButtonLayoutParams = (FrameLayout.LayoutParams) mCloseButton.getLayoutParams();
                    // The base margin is scaled by mRadiusMultiplier, and the close button sits
                    // that far below the video's top edge and in from the right.
                    int margin = (int) (VideoFragment.CLOSEBUTTON_MARGIN * mRadiusMultiplier);
                    closeButtonLayoutParams.setMargins(0, videoViewTop + margin, margin, 0);
                    mCloseButton.requestLayout();

                    videoView.start();
                }
            });
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Any touch on the video counts as a click-through when a URL exists; the
                    // conversion is recorded only with an activity present, and the dialog closes
                    // either way.
                    if (clickThroughUrl != null) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
                            activity.startActivity(intent);

                            ptShowTransactionToConversion();
                        }

                        dismiss();
                    }

                    // true consumes every touch, so without a click-through URL touching the video
                    // does nothing.
                    return true;
                }
            });

            applyBranding(view);

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // No title bar and no dimming behind the video, both set on the base dialog before it
            // is shown.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            return dialog;
        }

        static final int CLOSEBUTTON_MARGIN = 20; // When videos are in portrait mode, this margin is applied to the close button (at the top of the screen) to offset it correctly

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Saved under the key parseBundle reads, so a recreated fragment plays the same file.
            outState.putString("video_path", path);
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setArguments(Bundle bundle) {
            // Parsed at once so path is set before onCreateView runs.
            parseBundle(bundle);
            super.setArguments(bundle);
        }
    }


}
