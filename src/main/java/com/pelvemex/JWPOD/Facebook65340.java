/*
 * Hosts one WebView screen that loads a page from an intent extra, restored state or a string
 * resource, and then routes each navigation through NavigationClient. NavigationClient sends
 * phone, mail, map, store, video, SMS and app links to other activities, and lets the WebView load
 * the rest. ChromeClient handles storage quotas and geolocation prompts. When location permission
 * is missing, the callback and origin are parked in pendingGeoCallback and pendingGeoOrigin until
 * onRequestPermissionsResult or the explanation dialog answers them. The shared loading flag and
 * refreshItem let page-load events and menu creation, which can happen in either order, keep the
 * refresh item's progress view in step.
 */
package com.pelvemex.JWPOD;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook65340 extends AndromoActivity {

	WebView webView;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The refresh item reloads the current page; the null check covers a selection that
		// arrives before onCreate has assigned webView.
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null)
					webView.reload();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The item is kept so that showRefreshIcon and onPageFinished can swap its action view
		// later.
		refreshItem = menu.findItem(R.id.refresh);

		// A page may have started loading before the menu existed; in that case onPageStarted
		// found refreshItem null, so the progress view is applied here instead.
		if (loading)
			showRefreshIcon();

		return super.onCreateOptionsMenu(menu);


	}

	@Override
	protected void onResume() {
		super.onResume();

		// WebView is paused and resumed alongside the activity, and cookie syncing runs only while
		// the activity is in the foreground.
		this.invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. Every
	 * reflection failure is swallowed, so a method missing on the device is skipped without error,
	 * and nothing happens while webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if(webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Facebook65340_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	@Override
	protected boolean isParentReachable() {
		// The shared static helper decides whether the up/parent target can be reached; "material"
		// is passed as it stands.
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdType.CONTENT, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// -1 marks that no theme has been chosen yet, so ThemeHelper is asked only once per
		// instance.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Facebook65340_activity_title);

		// CookieSyncManager must exist before onResume, onPause and onPageFinished call
		// getInstance on it, which is why it is created here before any page loads.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// Geolocation is switched on in the settings only when the flag allows it; ChromeClient
		// checks the same flag and otherwise denies every prompt.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new NavigationClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept in the app's private databases directory, built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed-content compatibility mode is set and third-party cookies
		// are accepted for this WebView; older releases skip both calls.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// A single zoomEnabled flag drives built-in zoom, zoom support, overview mode and wide
		// viewport together, while the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are not saved by the WebView. The URL is offered to any activity that can view
		// its MIME type, and when none matches, IntentUtils.openUrl gets the URL instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});

		String navigationPage = "";

		Intent intent = this.getIntent();
		if (intent != null) {
			// getStringExtra returns null when the extra is absent, and the check below treats
			// null and "" the same way.
			navigationPage = intent.getStringExtra("com.pelvemex.JWPOD.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			String url = "file:///android_asset/Facebook65340" + navigationPage;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// If we aren't creating this activity for the first time, then restore the WebView state (eg: if rotated)
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getResources().getString(R.string.Facebook65340_webview_content));
		}

		// Show the content ad now.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdConfig.AdType.CONTENT, false);
	}

	private final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Every quota overflow is granted twice the size the page estimated; an estimate of 5
			// MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// The callback is always answered with retain set to false, so the WebView does not
			// remember the decision and asks again on later requests.
			if (geolocationEnabled) {
				// First check for permissions
				if ((ContextCompat.checkSelfPermission(Facebook65340.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Facebook65340.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

					// Location permissions have already been granted. Allow geolocation. 
					callback.invoke(origin, true, false);

				} else {
					// Location permission hasn't been granted.
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// Without a rationale to show, the system dialog is requested at once with
					// request code 1, which onRequestPermissionsResult matches. Otherwise an
					// explanation dialog comes first, and only its OK button leads to the system
					// request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Facebook65340.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Facebook65340.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

						// No explanation needed, we can request the permission.
						ActivityCompat.requestPermissions(Facebook65340.this, locationPermissions, 1);

					} else {

						// Show an explanation to the user *asynchronously* then request the permission again.
						String permissionRequestText = Facebook65340.this.getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Facebook65340.this, locationPermissions, 1);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel and dismissing the dialog both deny the parked
									// origin, so the page is never left waiting for an answer.
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Facebook65340.this)
							.setMessage(permissionRequestText)
							.setPositiveButton(android.R.string.ok, listener)
							.setNegativeButton(android.R.string.cancel, listener)
							.setOnCancelListener(cancelListener);
						AlertDialog dialog = dialogBuilder.create();
						dialog.show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Intercepts navigations and decides per URI scheme whether another activity handles them or
	 * the WebView loads them. lastUrl records the most recent URL handled either way, so a later
	 * about:blank can be replaced with it.
	 */
	private final class NavigationClient extends WebViewClient {

		String lastUrl = "";

		/**
		 * Starts an activity for the given action and URI and reports whether it started. Any
		 * exception is caught, and a toast appears only when errorStringId is non-zero.
		 */
		private boolean launchIntent(String action, Uri uri, int errorStringId) {
			lastUrl = uri.toString();

			boolean success = false;
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				if (errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
			}

			return success;
		}

		/**
		 * Works like launchIntent, except that IntentUtils builds the intent from the URI and
		 * scheme, and the failure toast is always the generic one.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			boolean success = false;
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				success = true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return success;
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the action view returns the refresh item to its plain icon, and the cookie
			// sync stores cookies from the finished page.
			loading = false;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// loading is set before showRefreshIcon so that a menu created during the load also
			// shows progress.
			loading = true;
			showRefreshIcon();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * This overload runs on Nougat and later; the String overload below serves older releases,
		 * and both reach the same handleUrl logic.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed with no load at all, and lastUrl takes that value.
			if (url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
			} else {
				lastUrl = url;
				return true;
			}
		}

		/**
		 * Checks run in a fixed order: app URIs, tel, SMS (only when not handled externally),
		 * mailto, geo, market and vnd.youtube. Each of these starts an activity and returns true,
		 * so the WebView never loads it. After that the smsHandledExternally flag picks one of two
		 * policies for everything else. A true result means the navigation was handled here.
		 */
		private boolean handleUrl(WebView view, Uri uri) {

			final String scheme = uri.getScheme();
			String url = uri.toString();

			/*
			 * This method returns TRUE if the navigation event is handled here instead of by the WebView.
			 */

			// First check for internal URIs to the app.
			if (UriUtils.isAppUri(uri)) {
				if (!IntentUtils.openAppUri(Facebook65340.this, uri)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Next, check for phone link.
			if ("tel".equals(scheme)) {
				// Telephone URIs are normalized and tagged before the dialer is opened; the dialer
				// is opened rather than placing a call.
				launchIntent(Intent.ACTION_DIAL, UrlUtils.tagUri(UriUtils.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} 

			// Next, check for SMS-related URIs.
			if (!smsHandledExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalUri(UrlUtils.tagUri(uri, 5432), scheme);
				return true;
			}

			// Next, check for email link.
			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlUtils.tagUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			// Next, check for map location links.
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlUtils.tagUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlUtils.tagUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UrlUtils.tagUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode only local URIs stay inside the WebView. Any other URI is converted
			// with toOutboundUri and opened outside it, and the method returns true whether or not
			// that succeeds.
			if (smsHandledExternally) {
				Uri outbound = null;
				try
				{
					// Local URIs are left to the WebView.
					if (UriUtils.isLocalUri(uri)) 
					{
						lastUrl = url;
						return false;
					}

					outbound = UrlUtils.toOutboundUri(uri);

					url = outbound.toString();

					// Open the resource outside the WebView
					try 
					{
						IntentUtils.openUrl(view.getContext(), url);
					}
					catch (ActivityNotFoundException e) 
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = url;

					return true;
				}
				catch (Exception ex) 
				{
					// Failure toasts show the shortened local URI, the converted outbound URI once
					// one was built, or else the original URI.
					if (UriUtils.isLocalUri(uri)) 
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (outbound != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(outbound)), Toast.LENGTH_SHORT).show();	// This is the new URL.
						lastUrl = url;
						return true;
					}
					else 
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();	// This is the old URL.
					}
				}

				lastUrl = url;

				return true;
			} else {
				// This asset URL is always loaded by the WebView and is not recorded in lastUrl.
				if ("file:///android_asset/webkit/".equals(url)) {
					return false;
				}

				// Replace about:blank with the last known URL
				if ("about:blank".equalsIgnoreCase(url)) {

					// Let's stay with the last known URL but first check that it isn't an app-specific URL
					Uri lastUri = Uri.parse(lastUrl);
					boolean reloadLast = true;
					if (lastUri != null) {
						final String lastUriScheme = lastUri.getScheme();
						// When the previous URL used one of the schemes sent to other activities,
						// loading it into the WebView would fail. It is passed through handleUrl
						// again instead, so a last "mailto:" link reopens the mail intent rather
						// than loading into the page.
						if ("andromo".equals(lastUriScheme) || "tel".equals(lastUriScheme) 
								|| "mailto".equals(lastUriScheme) 
								|| "geo".equals(lastUriScheme) || "market".equals(lastUriScheme) 
								|| "vnd.youtube".equals(lastUriScheme) 
								|| "sms".equals(lastUriScheme) || "smsto".equals(lastUriScheme)) {
							reloadLast = false;
						}
					}

					if (reloadLast) {
						view.loadUrl(lastUrl);
					} else {
						handleUrl(view, lastUri);
					}
					return true;
				} else {
					// Ordinary URLs are recorded and then loaded by the WebView itself, because
					// the method returns false.
					lastUrl = url;
				}

				return false;
			}
		}

	}	

	/**
	 * Replaces the refresh item with the progress layout; this does nothing until
	 * onCreateOptionsMenu has stored the item.
	 */
	protected final void showRefreshIcon() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private int lastState = -1;
	private boolean smsHandledExternally = false;
	/**
	 * -1 means no theme yet; onCreate fills it from ThemeHelper.
	 */
	int themeId = -1;
	MenuItem refreshItem;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it.
	 */
	private boolean loading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * The same two permissions are requested together, and onRequestPermissionsResult requires
	 * every one of them to be granted.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Set only while a geolocation prompt waits for a permission answer, and cleared again once
	 * onRequestPermissionsResult has answered it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView, for rotation, etc.
		webView.saveState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, 
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: 
					// If request is cancelled, the result arrays are empty.
					if (pendingGeoCallback != null && pendingGeoOrigin != null) {
						boolean granted = false;
						if (grantResults.length > 0) {
							granted = true;
							for (int result : grantResults) {
								if (result != PackageManager.PERMISSION_GRANTED) {
									granted = false;
									break;
								} 
							}
						}
						pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
						// Clearing both fields means a repeated result with code 1 cannot answer
						// the same callback twice, and is passed to the superclass instead.
						pendingGeoCallback = null;
						pendingGeoOrigin = null;
					} else {
						super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					}
					break;
			default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
