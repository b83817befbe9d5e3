/*
 * Shows a frameless dialog whose WebView loads a promotion page. The page address is built from
 * the bundle id and platform passed in the arguments. A progress bar shows while pages load, and a
 * close button dismisses the dialog. Arguments and saved state use the same three keys, so
 * setArguments and onCreateView both fill the fields through parseBundle before the address is
 * built. Each link the page navigates to is handed to an outside activity rather than the WebView,
 * with a fixed fallback page if no activity takes it. On destroy the WebView is torn down and the
 * news client is told that the dialog went away.
 */
package com.obvilor.noodlenews.promotion;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.R;

import timber.log.Timber;

public class MoreGamesFragment extends DialogFragment {
    public static final String TAG = "[NN]MoreGamesFragment";

    /**
     * InternalKey's constructor is private, so no instance can be made outside this class; the one
     * made here is passed to NoodleNewsClient.internal in onDestroy.
     */
    static public class InternalKey { private InternalKey() { } }; protected static InternalKey key = new InternalKey();
    private String uri;
    /**
     * platform and bundleId become query parameters of the page address; Bundle.getString leaves
     * them null when their keys are absent.
     */
    private String platform;
    private String bundleId;

    private ProgressBar _progressBar = null;
    private WebView _webView = null;

    /**
     * Arguments and saved state share these keys, so the same method reads both.
     */
    protected void parseBundle(Bundle bundle) {
        uri = bundle.getString("more_games_url");
        platform = bundle.getString("platform");
        bundleId = bundle.getString("bundle_id");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes exactly the keys parseBundle reads, so a recreated fragment rebuilds the same
        // page address.
        outState.putString("more_games_url", uri);
        outState.putString("platform", platform);
        outState.putString("bundle_id", bundleId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Parsing here, before any view exists, means the fields are set by the time onCreateView
        // builds the address.
        parseBundle(bundle);
        super.setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // After recreation the saved values replace those read from the arguments.
        if(savedInstanceState != null) { parseBundle(savedInstanceState); }
        View view = inflater.inflate(R.layout.news_more_games, null);

        _webView = (WebView) view.findViewById(R.id.web_view);
        _webView.setWebViewClient(new MoreGamesWebViewClient());
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);

        _progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Shown at once, so the user sees loading until onPageFinished hides it.
        _progressBar.setVisibility(View.VISIBLE);

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        TextView moreGamesSupportId = (TextView)view.findViewById(R.id.more_games_support_id);

        String supportIdentifier = NoodleNewsClient.getSupportIdentifier();

        // A null or empty identifier collapses the label to zero height instead of leaving a blank
        // line.
        if(supportIdentifier != null && !supportIdentifier.isEmpty() ) {
            moreGamesSupportId.setText(supportIdentifier);
        }
        else {
            moreGamesSupportId.setHeight(0);
        }

        final String appVersion = "1.4.1";

        Uri.Builder builder = new Uri.Builder();
        // appendQueryParameter encodes each value, while the encoded authority and path are used
        // exactly as written; a null bundle id or platform still goes through the same builder
        // calls.
        builder
                .scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("more_games/")
                .appendQueryParameter("bundle_id", this.bundleId)
                .appendQueryParameter("platform", this.platform)
                .appendQueryParameter("version", appVersion)
                .appendQueryParameter("amzn", "1");

        String url = builder.build().toString();
        Timber.d("MORE GAMES WEBVIEW LOADING - " + url);

        _webView.loadUrl(url);

        return view;
    }

    /**
     * Sends page navigation to outside apps and drives the progress bar and the error toast.
     */
    private class MoreGamesWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView not to load the URL itself, so a link that an
            // outside activity accepts leaves this dialog's page as it was.
            boolean canHandle = false;

            try {
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);

                canHandle = true;
            } catch (Exception e) {
                // The device should not have crashed here, but if it does we handle it here so at least no
                // exception goes uncaught

                try {
                    // When no activity accepts the link, store links fall back to the studio's
                    // developer listing in the store and all others to a fixed games page; if that
                    // also throws, false lets the WebView load the original URL itself.
                    if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps/")) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Studio")));
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/games/")));
                    }

                    canHandle = true;
                } catch (Exception f) {

                }
            }

            return canHandle;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request form used from API 24 is reduced to the string form, so both share one
            // handler.
            Uri uri = request.getUrl();
            return shouldOverrideUrlLoading(view, uri.toString());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            _progressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            _progressBar.setVisibility(View.VISIBLE);
            // bringToFront keeps the spinner drawn above the WebView each time a new page starts.
            _progressBar.bringToFront();
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Both onReceivedError forms end here, the older one and the API 23 one with request
         * objects, so each failure shows the same short toast.
         */
        public void loadingFailed() {
            Toast.makeText(getActivity(), "Other games cannot currently be viewed.  Please try again later.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadingFailed();
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            loadingFailed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it is called in onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoodleNewsDialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and the reset to null keep this teardown to one run; the cache is cleared
        // before destroy.
        if(_webView != null) {
            _webView.clearCache(true);
            _webView.destroyDrawingCache();
            _webView.destroy();
            _webView = null;
        }

        // The key from this class unlocks the internal client; a null result means no dismissal is
        // reported.
        NoodleNewsClient.NoodleNewsClientInternal newsClient = NoodleNewsClient.internal(key);
        if(newsClient != null) {
            newsClient.moreGamesDismissed();
        }
    }
}
