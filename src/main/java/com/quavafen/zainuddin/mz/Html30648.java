/*
 * Shows bundled HTML content in a single WebView screen and decides, link by link, whether the
 * view loads a URL itself or hands it to another app through an intent. onCreate configures the
 * view and attaches a WebClient for navigation and errors and a ChromeClient for storage quota and
 * geolocation prompts. Shared fields connect them: currentUrl drives the error filter, retry and
 * refresh; pageLoading and refreshItem keep the refresh icon spinning whichever of onCreate and
 * onCreateOptionsMenu runs first; geoCallback and geoOrigin carry a pending location request into
 * onRequestPermissionsResult. Lifecycle methods forward pause and resume to the WebView and cookie
 * sync and set resumed, which gates the error dialog.
 */
package com.quavafen.zainuddin.mz;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class Html30648 extends AndromoActivity {
	WebView webView;
	/**
	 * -1 marks the value as unset, so onCreate fills it from SessionCounter only the first time.
	 */
	int theme = -1;

	
	// Privates
	private static String [] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so one checker serves every instance; isParentReachable queries it with "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new ParentChecker();
	private int pendingIndex = -1;
	/**
	 * When false, sms and smsto links go to launchExternalIntent and other web links fall through
	 * to the WebView; when true, sms links skip that branch and the externalSchemesDisabled block
	 * in routeUrl handles all remaining URLs.
	 */
	private boolean externalSchemesDisabled = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to start the
	 * spinner if a load began before the menu existed.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both the WebView geolocation setting in onCreate and whether ChromeClient ever grants
	 * a location prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds all five zoom and viewport settings in onCreate at once.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds a location prompt that is waiting on the system permission dialog;
	 * onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * True between onResume and onPause; the load error dialog is shown only while it is true.
	 */
	private boolean resumed;
	
	/**
	 * Null until onCreateOptionsMenu runs, so every use checks for null first.
	 */
	MenuItem refreshItem;
	/**
	 * Last page URL that started loading, other than about:blank; used to pick out main-page
	 * errors, to retry and to refresh.
	 */
	private String currentUrl;
	

	final class WebClient extends WebViewClient {
		/**
		 * Most recent URL routed or handed off; an about:blank navigation replays it in routeUrl.
		 */
		String lastUrl = "";

		/**
		 * Main-frame errors replace the content with a blank page and offer a retry; errors for
		 * other URLs are ignored.
		 */
		private void showLoadErrorDialog(final WebView view, final String url) {
			// Unfortunately, we'll get several calls to onReceivedError for each
			// resource that fails to load,
			// so we will act on the call only if the url is for the current main
			// content
			if (currentUrl==null || !currentUrl.equals(url))
				return;
			
			// Clear the web content
			view.loadUrl("about:blank");
			
			// The blank page is loaded before this check, so the failed content is cleared even
			// when the activity is paused or finishing and no dialog can be shown.
			if (!resumed || isFinishing())
				return;
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html30648.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reloads currentUrl as it stands when the button is clicked, which can differ
					// from the failed url if another page has started since.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();

		}

		/**
		 * Records lastUrl before trying, so the URL is remembered even when no app can open it;
		 * any exception from building or starting the intent becomes a toast and a false result.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html30648.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(Html30648.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		// Common implementation for both the new and old
		// "shouldOverrideUrlLoading" methods
		private boolean routeUrl(WebView view, Uri uri) {
			// Returns true when the link is handled here and the WebView must not load it, false
			// when the WebView should load it. Checks run in a fixed order: internal links, then
			// tel, sms, mailto and the other fixed schemes, then the externalSchemesDisabled
			// block, the asset URL, the about:blank replay and finally the default, so an earlier
			// branch always takes precedence.
			String uriScheme = uri.getScheme();
			String uriString = uri.toString();

			// Internal links are always consumed, even if opening fails, in which case the user
			// sees the display form of the URI.
			if (UriHelper.isInternalLink(uri)) {
				if (!IntentHelper.openInternalLink(Html30648.this, uri))
					Toast.makeText(Html30648.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}

			// The number is cleaned and encoded first, and ACTION_DIAL only opens the dialer with
			// the number filled in.
			if ("tel".equals(uriScheme)) {
				// Use an ACTION_DIAL intent for telephony scheme
				Uri dialUri = UriEncoder.encode(UriHelper.cleanPhoneUri(uri), 5432);
				startActivityForUri(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
				return true;
			}

			// The result of launchExternalIntent is not used, so the link counts as handled
			// whether or not an app opened it.
			if (!externalSchemesDisabled && ("sms".equals(uriScheme) || "smsto".equals(uriScheme))) {
				launchExternalIntent(UriEncoder.encode(uri, 5432), uriScheme);
				return true;
			}

			// mailto, geo, market and the video scheme share one pattern: encode with a per-scheme
			// mode, start ACTION_VIEW and name the toast to show if no app answers.
			if ("mailto".equals(uriScheme)) {
				Uri emailUri = UriEncoder.encode(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(uriScheme)) {
				Uri geoUri = UriEncoder.encode(uri, 5418);
				startActivityForUri(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(uriScheme)) {
				Uri marketUri = UriEncoder.encode(uri, 5432);
				startActivityForUri(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(uriScheme)) {
				Uri youtubeUri = UriEncoder.encode(uri, 5383);
				startActivityForUri(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode only web URIs stay in the WebView; anything else is normalized and
			// offered to the system, and every failure is still reported as handled.
			if (externalSchemesDisabled) {
				Uri formattedUri = null;
				String formattedString = null;
				try {
					// Let the web view load these itself
					if (UriHelper.isWebUri(uri)) {
						lastUrl = uriString;
						return false;
					}

					// If normalize throws, formattedUri stays null and the catch block falls
					// through to the toast that uses the raw uri.
					formattedUri = UriEncoder.normalize(uri);
					formattedString = formattedUri.toString();
					// Unrecognized scheme, let any intent filters on the
					// system
					// take a crack at it
					Context context = view.getContext();
					try {
						IntentHelper.openUrl(context, formattedString);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(Html30648.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
								.show();
					}
					lastUrl = formattedString;
					return true;
				} catch (Exception e) {
					// We will show an error message and return true,
					// meaning the URI was handled (even in error)
					if (UriHelper.isWebUri(uri)) {
						Toast.makeText(Html30648.this.getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = uriString;
						return true;
					}

					// A non-null formattedUri means normalizing worked but opening failed with
					// something other than ActivityNotFoundException, so the toast shows the
					// normalized form.
					if (formattedUri != null) {
						Toast.makeText(Html30648.this.getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.toDisplayString(formattedUri)), Toast.LENGTH_SHORT).show();
						lastUrl = formattedString;
						return true;
					}

					Toast.makeText(Html30648.this.getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = uriString;
					return true;
				}
			}

			// Let the web view handle its own internal asset URL
			if ("file:///android_asset/webkit/".equals(uriString)) {
				// The WebView's own internal asset page is left for the view to load.
				return false;
			}

			// If "about:blank" then load our reference to lastUrl, or if it is
			// a special URL, invoke the intent for it
			if ("about:blank".equalsIgnoreCase(uriString)) {
				// Replays the last routed URL. For example, after a tel link sets lastUrl to a tel
				// URI, a later about:blank is re-routed to the dialer; an ordinary http lastUrl is
				// reloaded in the view instead.
				Uri lastUri = Uri.parse(lastUrl);
				boolean specialUrl = false;
				if (lastUri != null) {
					String lastUriScheme = lastUri.getScheme();
					specialUrl = "andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme)
							|| "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) || "vnd.youtube".equals(lastUriScheme)
							|| "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme);
				}
				if (specialUrl)
					routeUrl(view, lastUri);
				else
					view.loadUrl(lastUrl);
				return true;
			}

			// Any other URL is loaded by the web view itself
			lastUrl = uriString;
			// Recorded so that a later about:blank can replay it.
			return false;
		}

		/**
		 * Sets lastUrl before starting; an errorMessageResourceId of 0 suppresses the toast on
		 * failure.
		 */
		private boolean startActivityForUri(String action, Uri uri, int errorMessageResourceId) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html30648.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorMessageResourceId != 0)
					Toast.makeText(Html30648.this.getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading flag and resets the refresh icon from the spinner to the plain
			// icon.
			pageLoading = false;

			// Finished loading, so change to regular refresh icon
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

			// Flushes cookies to storage after each completed page.
			CookieSyncManager.getInstance().sync();
			// Keep about:blank out of the navigation history
			if (url.equals("about:blank")) {
				// Clears the whole back list once the blank error page finishes, so onKeyDown's
				// canGoBack check fails and the back key leaves the activity.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that after an error currentUrl still names the failed page
			// for retry and refresh.
			if (!url.equals("about:blank"))
				currentUrl = url;
			pageLoading = true;

			// Start the refresh icon spinning so the user sees a loading page
			startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String url) {
			// Legacy callback; showLoadErrorDialog's comparison with currentUrl filters out errors
			// that are not for the main page.
			showLoadErrorDialog(view, url);
		}

		@TargetApi(24)
		@Override
		// For API 24
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			// This callback also fires for sub-resources, so it relies on the same currentUrl
			// comparison to ignore them.
			Uri url = request.getUrl();
			showLoadErrorDialog(view, url.toString());

		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The renderer is gone, so this web view can't be used anymore
			if (webView != null) {
				// After this, webView is null; onKeyDown, invokeWebViewMethod, refresh and
				// onSaveInstanceState all check for null before use.
				webView.destroy();
				webView = null;
			}
			

			// We keep the app running
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			
			return super.shouldInterceptRequest(view, url);
		}

		// This is the new (API 24+) event handler for navigation with the most
		// recent SDK
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return routeUrl(view, request.getUrl());
		}

		// This is the "old" (<API 24) event handler for handling request
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// Null or empty URLs are consumed so the WebView does not try to load them.
			if (urlString == null || urlString.equals("")) {
				lastUrl = urlString;
				return true;
			}
			Uri uri = Uri.parse(urlString);
			return routeUrl(view, uri);
		}
	}

	final class ChromeClient extends WebChromeClient {
		// Let the client handle their things with the database query quotas
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimate; for example, an estimatedSize of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			// No location support if invoker chooses to
			if (!geolocationEnabled) {
				// Denies the prompt without retaining the answer, so the page can ask again.
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Html30648.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Html30648.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both location permissions are already held, so access is granted at once; the
				// false third argument means the grant is not retained.
				callback.invoke(origin, true, false);
				return;
			}

			// Keep track of this request and permission state until the user
			// rejects, accepts or cancels
			// onRequestPermissionsResult completes the request
			geoCallback = callback;
			geoOrigin = origin;

			// When no rationale is needed, the system dialog is requested directly; request code 1
			// is what onRequestPermissionsResult matches.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Html30648.this,
					android.Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(Html30648.this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
				ActivityCompat.requestPermissions(Html30648.this, locationPermissions, 1);
				return;
			}

			String message = getString(R.string.location_permission_request);

			// Explain the request to the user before asking again
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Html30648.this, locationPermissions, 1);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Declining answers the page immediately, while accepting waits for the
						// system dialog and onRequestPermissionsResult.
						geoCallback.invoke(geoOrigin, false, false);
					}
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					geoCallback.invoke(geoOrigin, false, false);
				}
			};

			new android.support.v7.app.AlertDialog.Builder(Html30648.this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
		}
	}

	/**
	 * Looks the method up by name at run time and calls it with no arguments; a missing or failing
	 * method is silently ignored.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			}
		}

	}

	/**
	 * Swaps the refresh item's view for a progress layout; onPageFinished swaps it back.
	 */
	protected final void startRefreshing() {
		// Set refresh item to progress
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html30648_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, using the "material"
		// key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The clients and settings are attached before any load below, so the first page already
		// goes through WebClient.
		super.onCreate(savedInstanceState);

		if (theme == -1)
			theme = SessionCounter.getSessionIndex(this);

		setToolbarTitle(R.string.Html30648_activity_title);

		// Turn on the browser support
		CookieSyncManager.createInstance(this);

		// Get the webview and default it up
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		

		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		// Enable HTML5 features
		webView.getSettings().setDatabaseEnabled(true);
		// Database storage is placed under the app's own data directory, built from its package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + Html30648.this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Allow mixed secure/non-secure content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin support is switched on only when the SDK level is above 7.
		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Display zoom controls stay hidden even when pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			// Downloads are offered to any app that can view the MIME type; if none exists, the
			// URL is opened through IntentHelper instead.
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hand the download to an app that can view it
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);

				try {
					Html30648.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Get the page to open if one was passed in
		Intent callingIntent = getIntent();

		String index = "";
		if (callingIntent != null)
			index = callingIntent.getStringExtra("com.quavafen.zainuddin.mz.NAVIGATION_PAGE");

		if (index != null && !index.equals("")) {
			String url = "file:///android_asset/Html30648" + index;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			// Load up the default content from resources
			webView.loadUrl(getString(R.string.Html30648_webview_content));
		}
		
		// Initialize content ad displays
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Stored so the WebClient callbacks can switch the icon between spinner and plain.
		refreshItem = menu.findItem(R.id.refresh);

		// If we loaded in the oncreate, we can start running the refresh item
		// immediately
		if (pageLoading)
			startRefreshing();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// currentUrl is preferred because after an error the view holds about:blank, and
			// reload would only reload the blank page.
			if (webView != null) {
				// If this is an archive, reload it
				if (currentUrl != null)
					webView.loadUrl(currentUrl);

				else
					webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Stops cookie syncing while paused; onResume starts it again.
		CookieSyncManager.getInstance().stopSync();
		// Signify to the chrome client that we're not active anymore
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Access is granted only if every result is granted; an empty result array, as on a
		// cancelled request, counts as denied. For example, [GRANTED, DENIED] gives false.
		if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
			boolean permissionsGranted = false;
			if (grantResults.length > 0) {
				permissionsGranted = true;
				for (int result : grantResults) {
					permissionsGranted = permissionsGranted && result == PackageManager.PERMISSION_GRANTED;
					if (!permissionsGranted)
						break;
				}
			}
			geoCallback.invoke(geoOrigin, permissionsGranted, false);
			geoCallback = null;
			geoOrigin = null;
		} else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		// Signify to the chrome client that we're active again
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The saved state is what onCreate restores when no navigation extra is present.
		if (webView != null)
			webView.saveState(bundle);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// Called in place of a layout argument; the layout must contain webView1 and
		// contentAdLayout, which onCreate looks up.
		setContentView(R.layout.webview_main);
	}

}
