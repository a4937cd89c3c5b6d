/*
 * Shows one web page in a WebView and ties it to the app's toolbar, options menu, content ads and
 * cookie syncing. The start page is chosen in onCreate: a page from the app's asset folder named
 * by an intent extra, otherwise saved state, otherwise a URL from resources. UrlLoadingClient
 * tracks currentUrl and loadingPage, so the menu can show a spinning refresh item and reload. It
 * sends special link schemes to other apps through intents, and swaps a failed main page for
 * about:blank with a retry dialog. ChromeClient stores a pending geolocation prompt in the
 * activity until onRequestPermissionsResult answers it.
 */
package com.quavafen.zainuddin.mz;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html42423 extends AndromoActivity {
    WebView webView;
    /**
     * With this false, onCreate leaves WebView geolocation off and ChromeClient denies every
     * location prompt at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate also fills.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Last URL whose load started, other than about:blank; the refresh item and showOfflineDialog
     * both use it.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Lets a menu that is built while a page is still loading start the spinner at once.
     */
    private boolean loadingPage;

    /**
     * Replaces the refresh item's view with a progress layout; onPageFinished undoes this by
     * setting the action view back to null.
     */
    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * -1 means not yet set, so the session index is read only once per instance.
     */
    int toolbarThemeId = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (toolbarThemeId == -1) toolbarThemeId = SessionCounter.getSessionIndex(this);
        setToolbarTitle(R.string.Html42423_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlLoadingClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name; for a package com.example.app it is
        // /data/data/com.example.app/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie settings exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // Plugin state is set on API 8 and above.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays active while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // A download is offered to any app that can view the URL with its MIME type; if no app
        // can, IntentHelper.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });
        // Start page order: the intent extra wins, then saved WebView state, then the resource
        // URL.
        String targetPage = "";
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // getStringExtra returns null when the extra is absent, which the check below treats
            // like an empty string.
            targetPage = startingIntent.getStringExtra("com.quavafen.zainuddin.mz.NAVIGATION_PAGE");
        }
        if (targetPage == null || targetPage.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getResources().getString(R.string.Html42423_webview_content));
            }
        } else {
            targetPage = "file:///android_asset/Html42423" + targetPage;
            webView.loadUrl(targetPage);
        }
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu options_menu) {
        MenuInflater menu_inflater = getMenuInflater();
        menu_inflater.inflate(R.menu.webview_options_menu, options_menu);
        // The item is kept so startRefreshAnimation and onPageFinished can change it later.
        this.refreshItem = options_menu.findItem(R.id.refresh);
        if (this.loadingPage) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(options_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        switch (menu_item.getItemId()) {
            // Refresh loads currentUrl rather than reloading. Because currentUrl never holds
            // about:blank, a refresh after the offline dialog loads the failed page again. It
            // returns true even after the WebView was destroyed.
            case R.id.refresh:
                if (webView != null) {
                    if (this.currentUrl != null) {
                        webView.loadUrl(this.currentUrl);
                        return true;
                    }
                    webView.reload();
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(menu_item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; the activity handles Back only when there is no
        // history or no WebView.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method,
     * access failure or exception thrown inside it is swallowed, and nothing happens when the
     * WebView was destroyed.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * True between onResume and onPause; showOfflineDialog shows its dialog only while this holds.
     */
    private boolean resumed;
    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The WebView state goes into the same bundle. onCreate restores it only when no page
        // extra was passed.
        super.onSaveInstanceState(state);
        if (webView != null) {
            webView.saveState(state);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html42423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    /**
     * While this is false, handleUrl never takes the outside-app branch, and sms and smsto links
     * go to openExternalApp.
     */
    private boolean directIntentMode = false;
    /**
     * Decides where each link goes, keeps the page and menu state in step with loading, and turns
     * a failed main page into the offline dialog.
     */
    final class UrlLoadingClient extends WebViewClient {
        /**
         * Last URL handled here; when the WebView navigates to about:blank, handleUrl reopens or
         * reloads it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the current main page, so a failed subresource leaves
         * the page alone. The page is replaced by about:blank, which onPageStarted does not store,
         * so Retry can still load currentUrl. The dialog is shown only while the activity is
         * resumed and not finishing.
         */
        private void showOfflineDialog(WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html42423.this);
                    builder.setTitle((CharSequence) "No Internet connection");
                    builder.setMessage((CharSequence) "Please check your connection and try again.");
                    builder.setPositiveButton((CharSequence) "Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton((CharSequence) "Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so currentUrl keeps pointing at the real page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // Also set here so a menu inflated during the load can start the spinner from
            // onCreateOptionsMenu.
            loadingPage = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            loadingPage = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }
            CookieSyncManager.getInstance().sync();
            // Once the blank placeholder has loaded, the history is cleared, so Back no longer
            // returns to the failed page and onKeyDown passes Back to the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older error callback and the API 23+ one below both lead to the same dialog
            // logic.
            showOfflineDialog(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl, so errors from images or scripts do not
            // raise the dialog.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The newer callback passes the request's Uri straight to handleUrl.
            return handleUrl(view, request.getUrl());
        }

        @Override
        @SuppressWarnings("deprecation")
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An empty or null URL is recorded and blocked by returning true.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrl(view, uri);
        }

        /**
         * Records the data URI as lastUrl before trying, then starts an intent with the given
         * action. On any exception it shows the errorId toast unless errorId is 0, and returns
         * false; handleUrl ignores that result and returns true anyway.
         */
        private boolean openIntent(String action, Uri data, int errorId) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorId != 0) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getApplicationContext(), errorId, 0).show();
                }
                return false;
            }
        }

        /**
         * Works like openIntent, but the intent comes from IntentHelper.createIntent, and any
         * failure shows the no-app toast.
         */
        private boolean openExternalApp(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, 0).show();
                return false;
            }
        }

        /**
         * Returns true when the link was handled outside the WebView and false to let the WebView
         * load it. Checks run in order: internal links, tel, sms/smsto (only outside direct mode),
         * mailto, geo, market, vnd.youtube, then direct mode or WebView mode. Scheme matching is
         * case-sensitive.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // An internal link is always consumed, even when opening it fails and only a toast is
            // shown.
            if (UriHelper.isInternalLink(uri)) {
                if (!IntentHelper.openInternalLink(Html42423.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // The phone URI is cleaned, then encoded, before it goes to the dialer.
                openIntent(Intent.ACTION_DIAL, UriEncoder.encode(UriHelper.cleanPhoneUri(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }
            if (!directIntentMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openExternalApp(UriEncoder.encode(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                openIntent(Intent.ACTION_VIEW, UriEncoder.encode(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }
            // Web URIs still load in the WebView. Other URIs are normalized and opened by
            // IntentHelper; a missing app gives a toast but still counts as handled. Any other
            // exception falls through to the failure toasts below.
            if (directIntentMode) {
                // Hand the link to an outside app
                Uri resolvedUri = null;
                String resolvedUrl = null;
                try {
                    if (UriHelper.isWebUri(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    resolvedUri = UriEncoder.normalize(uri);
                    resolvedUrl = resolvedUri.toString();
                    try {
                        try {
                            IntentHelper.openUrl(webView.getContext(), resolvedUrl);
                        } catch (ActivityNotFoundException notFound) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = resolvedUrl;
                        return true;
                    } catch (Exception openFailed) {
                    }
                } catch (Exception ignored) {
                }
                // The failure message uses the normalized URI when normalization succeeded before
                // the failure, otherwise the URI as received.
                if (UriHelper.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else {
                    if (resolvedUri != null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.toDisplayString(resolvedUri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = resolvedUrl;
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
                                Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }
                }
                return true;
            }
            // WebView-only mode
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                boolean reopenLast = false;
                boolean isTel = false;
                Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // The custom scheme starts the list of schemes that are handed back to
                    // handleUrl.
                    reopenLast = "andromo".equals(lastScheme);
                    isTel = "tel".equals(lastScheme);
                    boolean isMailto = "mailto".equals(lastScheme);
                    boolean isGeo = "geo".equals(lastScheme);
                    boolean isMarket = "market".equals(lastScheme);
                    boolean isYoutube = "vnd.youtube".equals(lastScheme);
                    boolean isSms = "sms".equals(lastScheme);
                    boolean isSmsto = "smsto".equals(lastScheme);
                    // reopenLast ends up true for any one of the listed schemes.
                    if (reopenLast || isTel || isMailto || isGeo || isMarket || isYoutube || isSms || isSmsto) reopenLast = true;
                }
                if (reopenLast) {
                    handleUrl(webView, lastUri);
                    return true;
                }
                webView.loadUrl(lastUrl);
                return true;
            }
            // Ordinary links are recorded and left for the WebView to load.
            lastUrl = url;
            return false;
        }
    }

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult checks.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Hold a pending geolocation prompt from onGeolocationPermissionsShowPrompt until a permission
     * result answers it, then get cleared.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes, or with no pending prompt, go to the base class.
        if (requestCode != 1 || this.geoCallback == null || this.geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is allowed only when every requested permission was granted
        boolean granted = false;
        // An empty result array counts as denied. For results {GRANTED, DENIED} the loop stops at
        // the second entry and denies.
        if (grantResults.length > 0) {
            granted = true;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // The last argument false tells the WebView not to remember the answer, so the origin is
        // asked again next time.
        this.geoCallback.invoke(this.geoOrigin, granted, false);
        this.geoCallback = null;
        this.geoOrigin = null;
    }

    /**
     * Grows web database quotas and answers geolocation prompts from pages.
     */
    final class ChromeClient extends WebChromeClient {
        @SuppressWarnings("deprecation")
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long currentQuota, long totalQuota, WebStorage.QuotaUpdater quota_updater) {
            // Each overrun doubles the current quota; 5 MB becomes 10 MB.
            quota_updater.updateQuota(currentQuota * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // With both permissions already granted, the origin is allowed at once and nothing
                // is stored.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Html42423.this, Manifest.permission.ACCESS_FINE_LOCATION) == 0 &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Html42423.this, Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
                    callback.invoke(origin, true, false);
                } else {
                    Html42423.this.geoCallback = callback;
                    Html42423.this.geoOrigin = origin;
                    // When the system needs no rationale, the permissions are requested at once;
                    // otherwise an explanation dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html42423.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Html42423.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Html42423.this, locationPermissions, 1);
                        return;
                    }
                    String go_to_settings_message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface d, int selected) {
                            // -2 is the negative button and -1 the positive one. Yes leads to the
                            // system request, whose result arrives in onRequestPermissionsResult.
                            switch (selected) {
                                case -2: // no button clicked
                                    Html42423.this.geoCallback.invoke(Html42423.this.geoOrigin, false, false);
                                    break;
                                case -1: // yes button clicked
                                    ActivityCompat.requestPermissions(Html42423.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without choosing denies the stored origin.
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dlg) {
                            Html42423.this.geoCallback.invoke(Html42423.this.geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Html42423.this)
                            .setMessage(go_to_settings_message)
                            .setPositiveButton(R.string.yes, onClickListener)
                            .setNegativeButton(R.string.no, onClickListener)
                            .setOnCancelListener(onCancelListener)
                            .create()
                            .show();
                }
            } else {
                // With geolocation disabled the prompt is denied and the callback is not stored.
                callback.invoke(origin, false, false);
            }
        }
    }
}
