/*
 * Hosts the WebView and decides, for each URL, whether it loads in the view, opens in another app
 * or is refused. Three pattern sets built in onCreate drive this: internal hosts stay in the view,
 * external host-and-path matches go outside, and save matches mark pages whose address becomes the
 * startup URL and which get an injected heartbeat script. onPageStarted keeps a private back stack
 * next to mCurrentURL, which back presses, the error retry and the first load all use. Store is
 * made on attach, gets the WebView once the view exists, and is reached by pages through
 * WebAppInterface.
 */
package com.torvelix.virtualsports.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.nielsen.app.sdk.AppSdk;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebFragment extends Fragment {

    private static final String LOG_TAG = "VIRTUALSPORTS";

    /**
     * Key in the startup preferences file that holds the last saved URL; it is read once, when the
     * view is built.
     */
    private static final String LAST_VISITED_KEY = "lastVisitedURL7";
    /**
     * Used with find(), so the scheme may appear anywhere in the string, not only at its start.
     */
    private static final Pattern httpPattern = Pattern.compile("https?://");
    private static final Pattern mailtoPattern = Pattern.compile("mailto:");

    /**
     * Static, so every instance shares these, and each onCreate rewrites them from resources.
     */
    private static String sBaseURL;
    private static String sUserAgent;

    private FragmentActivity mActivity;
    private WebView mWebView;
    /**
     * URL of the page most recently started, excluding about:blank and repeats; it is the retry
     * target and the value pushed onto mWebHistory when a new page starts.
     */
    private String mCurrentURL;
    private String mPreviousURL;
    /**
     * Earlier pages, newest last; it grows in onPageStarted and shrinks in onBackButtonPressed.
     */
    private ArrayList<String> mWebHistory;
    private HashSet<Pattern> mInternalURLPatterns;
    private HashSet<Pattern> mExternalURLPatterns;
    private HashSet<Pattern> mSaveURLPatterns;
    private Store store;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(false);

        sBaseURL = getResources().getString(R.string.base_url);
        sUserAgent = getResources().getString(R.string.user_agent);

        mWebHistory = new ArrayList<>();

        // The sets must exist before onCreateView, whose clients and initial loadUrl consult them.
        loadInternalURLs();
        loadExternalURLs();
        loadSaveURLs();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        if (context instanceof FragmentActivity) {

            Log.v(LOG_TAG, "Attaching");

            mActivity = (FragmentActivity) context;
            // onAttach runs before onCreateView, so mWebView is still null on first attach;
            // onCreateView hands the view to Store later.
            store = new Store(mActivity, mWebView);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        Log.v(LOG_TAG, "Detaching");

        // Cleared so the dialogs and SDK lookup, which check mActivity, stop once the fragment is
        // detached.
        mActivity = null;
        store = null;
    }

    /**
     * Each pattern is tested with find() against the bare host. A pattern written as (^|\.)name$
     * accepts the domain and any subdomain, one starting with an escaped dot needs at least one
     * label in front, and the caret-anchored one accepts any host starting with its label. The
     * tipsComAu resource flag swaps the first group.
     */
    private void loadInternalURLs() {

        boolean tipsComAu = getResources().getBoolean(R.bool.tipsComAu);

        mInternalURLPatterns = new HashSet<>();

        if (tipsComAu) {

            Log.v(LOG_TAG, "Saving tips.com.au internal patterns");

            mInternalURLPatterns.add(Pattern.compile("(^|\\.)tipscomau-app\\.virtualsports\\.com\\.au$"));

        } else {
            mInternalURLPatterns.add(Pattern.compile("(^|\\.)virtualsports\\.com\\.au$"));
            mInternalURLPatterns.add(Pattern.compile("^supercoach\\."));
        }

        mInternalURLPatterns.add(Pattern.compile("(^|\\.)sportsdeck\\.com$"));
        mInternalURLPatterns.add(Pattern.compile("\\.news\\.com\\.au$"));
        mInternalURLPatterns.add(Pattern.compile("\\.newsuat\\.com\\.au$"));
        mInternalURLPatterns.add(Pattern.compile("\\.newscorpaustralia\\.com$"));
        mInternalURLPatterns.add(Pattern.compile("\\.google\\.com$"));
        mInternalURLPatterns.add(Pattern.compile("\\.facebook\\.com$"));
        mInternalURLPatterns.add(Pattern.compile("\\.twitter\\.com$"));
    }

    /**
     * Tested with find() against host plus path. Patterns ending in /?$ match only a host's root
     * page, with or without a trailing slash, so deeper pages on that host fall through to the
     * internal check; the rest match wherever they occur.
     */
    private void loadExternalURLs() {

        mExternalURLPatterns = new HashSet<>();

        mExternalURLPatterns.add(Pattern.compile("www\\.news\\.com\\.au/?$"));
        mExternalURLPatterns.add(Pattern.compile("www\\.newsuat\\.com\\.au/?$"));

        mExternalURLPatterns.add(Pattern.compile("myaccount\\.news\\.com\\.au"));
        mExternalURLPatterns.add(Pattern.compile("myaccount\\.newsuat\\.com\\.au"));

        mExternalURLPatterns.add(Pattern.compile("preferences\\.news\\.com\\.au"));
        mExternalURLPatterns.add(Pattern.compile("preferences\\.newsuat\\.com\\.au"));

        mExternalURLPatterns.add(Pattern.compile("play\\.google\\.com"));
    }

    /**
     * Unanchored patterns tested with find() against host plus path, so a match in any part of
     * that string counts; the resource flag swaps the first group, as in loadInternalURLs.
     */
    private void loadSaveURLs() {

        boolean tipsComAu = getResources().getBoolean(R.bool.tipsComAu);

        mSaveURLPatterns = new HashSet<>();

        if (tipsComAu) {

            Log.v(LOG_TAG, "Saving tips.com.au save urls");

            mSaveURLPatterns.add(Pattern.compile("tipscomau-app\\.virtualsports\\.com\\.au"));

        } else {
            mSaveURLPatterns.add(Pattern.compile("virtualsports\\.com\\.au"));
            mSaveURLPatterns.add(Pattern.compile("^supercoach\\."));
        }

        mSaveURLPatterns.add(Pattern.compile("sportsdeck\\.com"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        mWebView = rootView.findViewById(R.id.webview);

        // CookieManager is one instance for the whole process, so accepting cookies here affects
        // every WebView in the app; third-party acceptance is set per view.
        CookieManager aCookieManager = CookieManager.getInstance();
        aCookieManager.setAcceptCookie(true);
        aCookieManager.setAcceptThirdPartyCookies(mWebView, true);

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // The same string is also sent as an explicit User-Agent header on the first load below.
        webSettings.setUserAgentString(sUserAgent);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        store.setWebView(mWebView);

        // Page scripts call WebAppInterface as window.Android; only its @JavascriptInterface
        // methods can be called.
        mWebView.addJavascriptInterface(new WebAppInterface(mActivity, store), "Android");

        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the view's own load after the URL is handed to another app.
            // False lets the view load it, including non-http schemes other than mailto.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.v(LOG_TAG, "shouldOverrideUrlLoading: " + url);

                if (shouldOpenUrlInExternalBrowser(url)) {

                    openUrlInExternalBrowser(url);
                    return true;

                } else {

                    return false;
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

                // Reads the view's current URL instead of the callback argument and cuts it at the
                // first '(' character: p/q(x)y becomes p/q. The cut value is what gets saved and
                // passed to super.
                String aURL = view.getUrl().split("\\(")[0];

                Log.v(LOG_TAG, "doUpdateVisitedHistory: " + url);
                Log.v(LOG_TAG, "WebView.getUrl: " + aURL);

                if (shouldSaveUrl(aURL)) {

                    // Inserted into the script as a quoted string, or as the bare word null when
                    // there is no activity or no SDK.
                    String nielsenOptOutURL = "null";
                    if (mActivity != null) {
                        VirtualsportsApplication owner = (VirtualsportsApplication) mActivity.getApplication();
                        AppSdk sdk = owner.getNielsenSdk();
                        if (sdk != null) {
                            nielsenOptOutURL = "'" + sdk.userOptOutURLString() + "'";
                        }
                    }

                    if (getActivity() != null) {

                        Context context = getActivity().getApplicationContext();

                        // apply() writes in the background; onCreateView reads this value back as
                        // the startup URL.
                        SharedPreferences settings = context.getSharedPreferences("startup", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString(LAST_VISITED_KEY, aURL);
                        editor.apply();

                        SharedPreferences firebaseSettings = context.getSharedPreferences("firebase", Context.MODE_PRIVATE);
                        String token = firebaseSettings.getString("deviceToken", null);

                        // The script is injected only when a device token is stored. It fills
                        // VM.wrapperApp.heartbeatData and calls heartbeat() only if the page
                        // defines it.
                        if (token != null) {
                            String js = "var VM = VM || {};VM.wrapperApp = VM.wrapperApp || {};VM.wrapperApp.heartbeatData = {nielsenOptOutURL: " +
                                    nielsenOptOutURL + ",service: 'gcm',token: '" +
                                    token +
                                    "'};if (VM.wrapperApp.heartbeat) {VM.wrapperApp.heartbeat();}";

                            Log.d(LOG_TAG, js);
                            view.evaluateJavascript(js, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    Log.d(LOG_TAG, "evaluateJavascript: " + s);
                                }
                            });

                        } else {
                            Log.d(LOG_TAG, "No token.");
                        }

                        // Runs on every saved-page visit while the fragment is attached, whether
                        // or not a token exists.
                        store.executeJavascriptForPurchase();
                    }
                }

                // Passes the cut URL, not the original argument, to the base class.
                super.doUpdateVisitedHistory(view, aURL, isReload);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

                try {
                    View fragmentView = getView();
                    if (fragmentView != null) {
                        ProgressBar progressBar = fragmentView.findViewById(R.id.activity_bar);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // The error page and a page loaded again (reload, back) are not new visits
                if ("about:blank".equals(url) || url.equals(mCurrentURL)) {
                    return;
                }

                // Pushes the page being left, then moves on. With current A, starting B gives
                // history [..., A] and current B. Going back to A starts A again, which equals
                // mCurrentURL and is not pushed twice. The first load of the stored URL also
                // equals mCurrentURL, so it leaves the history empty.
                mWebHistory.add(mCurrentURL);
                mCurrentURL = url;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                Log.v(LOG_TAG, "onReceivedError: " + description);

                super.onReceivedError(view, errorCode, description, failingUrl);

                try {
                    View fragmentView = getView();
                    if (fragmentView != null) {
                        ProgressBar progressBar = fragmentView.findViewById(R.id.activity_bar);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Replaces the failed page. onPageStarted skips about:blank, so mCurrentURL still
                // holds the failed URL and Try again reloads it.
                view.loadUrl("about:blank");

                showAlertDialog("Unable to load", "Please check your network or Internet connection and try again.");
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                Log.v(LOG_TAG, "onPageFinished: " + url);

                View fragmentView = getView();
                if (fragmentView != null) {
                    ProgressBar progressBar = fragmentView.findViewById(R.id.activity_bar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        mWebView.setDownloadListener(new ScreenshotDownloadListener(mActivity));

        mWebView.setWebChromeClient(new WebChromeClient() {

            // Shows the page's confirm() as a native dialog titled with the app name. OK resolves
            // it as true through confirm() and Cancel as false through cancel(); returning true
            // tells the WebView the app handles the prompt.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                Resources resources = getResources();
                if (mActivity != null) {

                    new AlertDialog.Builder(mActivity).setTitle(resources.getString(R.string.app_name))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            result.confirm();
                                        }
                                    }).setNegativeButton(android.R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            result.cancel();
                                        }
                                    })
                            .create()
                            .show();
                }
                return true;
            }
        });

        // Sent only with the first load; later loads through loadUrl, the back stack and retry
        // carry no extra headers.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("User-Agent", getResources().getString(R.string.user_agent));

        WebActivity activity = (WebActivity) getActivity();
        if (activity != null) {

            Context context = getActivity().getApplicationContext();

            SharedPreferences settings = context.getSharedPreferences("startup", Context.MODE_PRIVATE);
            mCurrentURL = settings.getString(LAST_VISITED_KEY, null);
        }

        if (mCurrentURL != null) {

            // Applies the same cut at the first '(' that doUpdateVisitedHistory uses.
            mCurrentURL = mCurrentURL.split("\\(")[0];
        }

        if (mCurrentURL == null) {

            mCurrentURL = sBaseURL;
        }

        // Load the stored URL unless the initial URL was handed to the web view
        boolean result = true;
        if (activity != null) {
            String url = activity.getInitialUrl();
            // loadUrl returns false when it loads the URL or the view already shows it, and true
            // when it sent the URL outside or refused it. So an internal initial URL replaces the
            // stored one, while an external or refused URL, or no initial URL at all, lets the
            // stored URL load.
            result = url != null ? loadUrl(url) : true;
        }

        if (result) {

            Log.d(LOG_TAG, "initial loadUrl: " + mCurrentURL);

            mWebView.loadUrl(mCurrentURL, extraHeaders);
        }

        return rootView;
    }

    /**
     * Pops the newest entry and loads it. On an empty history it returns false, so the activity
     * falls back to default back handling.
     */
    public boolean onBackButtonPressed(KeyEvent event) {

        if (mWebHistory.size() > 0) {

            String url = mWebHistory.remove(mWebHistory.size() - 1);

            mCurrentURL = url;
            mWebView.loadUrl(url);
            return true;
        }

        return false;
    }

    private void showAlertDialog(String title, String message) {

        if (mActivity != null) {

            // Not cancelable, so the dialog closes only through OK, which just dismisses it, or
            // Try again.
            new AlertDialog.Builder(mActivity).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v(LOG_TAG, "REFRESHING...");
                        reloadCurrentURL();
                    }
                })
                .create()
                .show();
        }
    }

    private void reloadCurrentURL() {

        if (mCurrentURL != null) {

            mWebView.loadUrl(mCurrentURL);
        }
    }

    /**
     * Returns true when the URL went to another app or was refused as not internal, and false when
     * it was loaded or already showing. An internal URL equal to getUrl() is not reloaded.
     */
    public boolean loadUrl(String url) {

        Log.d(LOG_TAG, "loadURL: " + url);
        Log.d(LOG_TAG, "currentURL: " + mWebView.getUrl());

        if (shouldOpenUrlInExternalBrowser(url)) {

            openUrlInExternalBrowser(url);
            return true;

        } else if (!isInternalWebUrl(url)) {

            Log.v(LOG_TAG, "not loading: " + url);
            return true;

        } else if (url.equals(mWebView.getUrl())) {
            return false;
        }

        mWebView.loadUrl(url);
        return false;
    }

    /**
     * Accepts only http or https URLs that have a host, then tests the host alone against
     * mInternalURLPatterns. Uri.parse parses lazily, so a malformed string yields null parts and
     * false rather than an exception.
     */
    private boolean isInternalWebUrl(String urlString) {

        Uri uri = Uri.parse(urlString);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null
                || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }

        for (Pattern pattern : mInternalURLPatterns) {
            if (pattern.matcher(host).find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * A string with no http(s):// anywhere in it, or one that java.net.URI rejects, is not saved.
     * Otherwise only host plus path is tested, so the query and fragment never affect the match.
     */
    protected boolean shouldSaveUrl(String urlString) {
        try {

            Matcher matcher = httpPattern.matcher(urlString);
            boolean result = matcher.find();
            if (!result) {
                return false;
            }

            URI url = new URI(urlString);
            urlString = url.getHost() + url.getPath();

            for (Pattern pattern : mSaveURLPatterns) {
                matcher = pattern.matcher(urlString);
                result = matcher.find();
                if (result) {
                    Log.v(LOG_TAG, "shouldSaveUrl: " + url);
                    return true;
                }
            }

        } catch (Exception e) {}

        return false;
    }

    /**
     * Decides in a fixed order. A non-http string goes outside only for mailto. Then any external
     * match goes outside, and then an internal host match stays in the view. Any other http host
     * goes outside by default, while a URI parse failure keeps the URL in the view.
     */
    protected boolean shouldOpenUrlInExternalBrowser(String urlString) {
        try {

            Log.v(LOG_TAG, "shouldOpenUrlInExternalBrowser: " + urlString);

            Matcher matcher = httpPattern.matcher(urlString);
            boolean result = matcher.find();
            if (!result) {

                Log.v(LOG_TAG, "non-http: " + urlString);

                matcher = mailtoPattern.matcher(urlString);
                result = matcher.find();
                if (result) {
                    return true;
                } else {

                    return false;
                }
            }

            URI url = new URI(urlString);
            String hostAndPath = url.getHost() + url.getPath();

            for (Pattern pattern : mExternalURLPatterns) {

                matcher = pattern.matcher(hostAndPath);
                result = matcher.find();
                if (result) {

                    Log.v(LOG_TAG, "external: " + urlString);

                    return true;
                }
            }

            for (Pattern pattern : mInternalURLPatterns) {

                // Internal patterns see only the host, while the external ones above see host plus
                // path.
                matcher = pattern.matcher(url.getHost());
                result = matcher.find();
                if (result) {

                    Log.v(LOG_TAG, "internal: " + urlString);

                    return false;
                }
            }

        } catch (Exception e) {

            Log.v(LOG_TAG, "exception: " + urlString);

            return false;
        }

        Log.v(LOG_TAG, "default: " + urlString);

        return true;
    }

    protected void openUrlInExternalBrowser(String urlString) {

        Uri webpage = Uri.parse(urlString);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the viewer start in its own task rather than on top of this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(webpage);

        startActivity(intent);
    }
}
