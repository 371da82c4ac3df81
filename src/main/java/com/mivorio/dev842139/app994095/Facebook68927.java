/*
 * Hosts a single WebView screen that loads one of three things: a bundled asset page named by an
 * intent extra, a restored saved state, or a configured start URL. It also routes links with
 * non-web schemes to other apps through intents. PageClient tracks the page being shown in
 * currentUrl and the last handled link in lastUrl. On a load error for the current page it blanks
 * the view and offers a retry dialog, and a later about:blank navigation can replay lastUrl.
 * ChromeClient answers geolocation prompts, asking for runtime location permission when needed and
 * parking the WebView callback until onRequestPermissionsResult delivers the answer. Lifecycle
 * callbacks pause and resume the WebView and cookie sync, and keep the resumed flag that gates
 * error dialogs.
 */
package com.mivorio.dev842139.app994095;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68927 extends MivorioActivity {

	/**
	 * Set in onCreate and set to null when the renderer process is gone, so every later use checks
	 * for null first.
	 */
	WebView webView;
	/**
	 * Found in onCreateOptionsMenu and null until the menu is built, so the loading indicator
	 * calls check for it.
	 */
	MenuItem refreshItem;
	/**
	 * Last non-blank URL whose load started. It is used to match load errors against the main page
	 * and is the target for Retry and refresh.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the no-connection dialog is shown only while it is true.
	 */
	private boolean resumed;
    
    /**
     * Both location permissions are requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    int appLabelId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only user here.
     */
    private static ParentReachabilityChecker reachabilityChecker = new ParentReachabilityChecker();
    private int lastIndex = -1;
    /**
     * When true, handleUrl sends every non-web link out through the generic intent path, and sms
     * links fall through to it; when false, sms links get their own branch.
     */
    private boolean handleIntents = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can start the
     * indicator if the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether a geolocation prompt can
     * be granted.
     */
    private boolean geolocationEnabled = false;
    /**
     * Applied in onCreate to the zoom, overview-mode and wide-viewport settings together.
     */
    private boolean zoomEnabled = true;
    
    /**
     * Callback and origin are held across the asynchronous permission request, then cleared in
     * onRequestPermissionsResult after use.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;   
    
    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If the
     * method is missing, not accessible or throws, the failure is swallowed and the call does
     * nothing; onPause and onResume pass their own names.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                final Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                // Nothing to do here
            }
        }
    }

    /**
     * Decides geolocation prompts and grows Web SQL database quotas for pages in the WebView.
     */
    final class ChromeClient extends WebChromeClient {
    		
        /**
         * Grants at once when both location permissions are already held. Otherwise it parks the
         * callback and asks the user, showing a rationale dialog first when the system says one is
         * warranted.
         */
        @Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final android.webkit.GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68927.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED && 
                    android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68927.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The third argument false means the WebView does not retain the grant, so the
                    // next prompt runs this check again.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before the dialog or request because the answer arrives later, in the
                    // listeners below or in onRequestPermissionsResult.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    
                    if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook68927.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || 
                        android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(Facebook68927.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        final String message = getString(R.string.location_permission_request);
                        
                        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The positive button moves on to the system request,
                                        // whose result returns through onRequestPermissionsResult
                                        // with request code 1.
                                        android.support.v4.app.ActivityCompat.requestPermissions(Facebook68927.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the rationale dialog answers the page at
                                        // once without asking the system.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        
                        // Dismissing the dialog without a button counts as a denial, so the
                        // WebView callback is not left waiting.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        
                        new android.support.v7.app.AlertDialog.Builder(Facebook68927.this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(cancelListener).create().show();
                    } else {
                        android.support.v4.app.ActivityCompat.requestPermissions(Facebook68927.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
        		long estimatedSize, long totalUsedQuota,
        		WebStorage.QuotaUpdater quotaUpdater) {
        	// Grants twice the page's estimated size; for example, an estimate of 5,242,880 bytes
        	// raises the quota to 10,485,760.
        	quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }
    
    /**
     * Tracks load state and lastUrl and decides which navigations stay inside the WebView and
     * which go to other apps.
     */
    final class PageClient extends WebViewClient {
        /**
         * Most recent link handled by handleUrl or a launch helper. It starts empty and is
         * replayed when about:blank is navigated to.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing loading and collapsing the refresh item ends the indicator started in
            // onPageStarted.
            loading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies to persistent storage after each finished page.
            CookieSyncManager.getInstance().sync();
                
            // about:blank is what showNoConnectionDialog loads after an error; clearing history
            // here leaves onKeyDown no earlier entries to step back to.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }
         
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Blank pages are skipped so currentUrl keeps the page that failed, which Retry and
            // refresh then reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            
            loading = true;
                        
            startLoadingIndicator();
        }
        
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            // Errors are filtered to the main page by URL inside showNoConnectionDialog.
            showNoConnectionDialog(view, failingUrl);
        }
        
        /**
         * Applies the same handling as the older overload.
         */
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // This callback also reports sub-resource errors; showNoConnectionDialog ignores those
            // whose URL differs from currentUrl.
            String failingUrl = request.getUrl().toString();
            
            showNoConnectionDialog(view, failingUrl);
        }

		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The WebView instance has crashed.  We should discard it so our webview is empty.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }
            
            // Returning true tells the system the crash was handled so the app process is not
            // killed; webView was nulled above so the null checks elsewhere skip it.
            return true;
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        private void showNoConnectionDialog(final WebView view, final String failingUrl) {
            // Acts only when the failing URL is the page being shown, so an image failing on a
            // loaded page changes nothing. The error page is then replaced with about:blank.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                // if application has been stopped, abort
                if (resumed && !Facebook68927.this.isFinishing()) {
					// The dialog is built only while resumed and not finishing, so none is
					// attached to a paused or closing activity.
					android.support.v7.app.AlertDialog.Builder builder =
							new android.support.v7.app.AlertDialog.Builder(Facebook68927.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted skipped about:blank.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
    	    				}
						});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
						  }
                    });
					builder.create().show();
				}
            }
        }
        
        /**
         * Builds an intent through IntentLauncher and starts it. Any exception, not only a missing
         * handler, shows a toast and returns false. lastUrl is set first so it records the attempt
         * even when the launch fails.
         */
        private boolean openIntentUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                 Intent intent = IntentLauncher.createIntent(uri, scheme);
                 startActivity(intent);
                 return true;
            } catch (Exception e) {
                 Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                 return false;
            }
        }

        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Null or empty links are swallowed: returning true keeps the WebView from loading
            // them.
            if (url == null || url.equals("")) {
                lastUrl = url;
                
                return true;
            }
            
            // Both overrides funnel into handleUrl so older and newer API levels follow one
            // routing path.
            return handleUrl(view, Uri.parse(url));
        }
        
        @TargetApi(android.os.Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }
        
        /**
         * Returns true when the link was handled here (launched, replayed or dropped) and false to
         * let the WebView load it. Branches are tested in order: the app's own URIs, tel,
         * sms/smsto when handleIntents is off, mailto, geo, market, vnd.youtube, the generic
         * handleIntents path, the bundled webkit asset folder, about:blank replay, and ordinary
         * loading.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            if (UriUtils.isMivorioUri(uri)) {
                // A failed launch only shows a toast; the link is still reported handled, so the
                // WebView never loads it.
                if (!IntentLauncher.tryLaunch(Facebook68927.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Uri callUri = UriIntentFactory.createUri(UriUtils.toDialUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, callUri, R.string.dialer_not_available);
                
                return true;
            } else if (!handleIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriIntentFactory.createUri(uri, 5432);
                openIntentUri(smsUri, scheme);
                
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri emailUri = UriIntentFactory.createUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, emailUri, R.string.no_email_clients_configured);
                
                return true;
            } else if ("geo".equals(scheme)) {
                Uri geoUri = UriIntentFactory.createUri(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                
                return true;
            } else if ("market".equals(scheme)) {
                Uri marketUri = UriIntentFactory.createUri(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri ytUri = UriIntentFactory.createUri(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, ytUri, R.string.no_app_found_to_open_url);
                
                return true;
            } else if (handleIntents) {
                Uri intentUri = null;
                String intentUrl = null;
                
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = url;
    
                        return false;
                    }

                    intentUri = UriIntentFactory.normalizeUri(uri);
                    intentUrl = intentUri.toString();
                
                    try {
                        // A missing handler is caught here with its own toast, and the link still
                        // counts as handled.
                        IntentLauncher.openExternally(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    
                    return true;
                } catch (Exception e) {
                    if (UriUtils.isWebUri(uri)) { 
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                        lastUrl = url;
                    }

                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Try to handle the last URL if possible

                Uri lastIntentUri = Uri.parse(lastUrl);

                // Replays lastUrl. Custom schemes go back through handleUrl to relaunch their
                // intent, and others load directly. While lastUrl is still empty its scheme is
                // null, so the else branch runs.
                boolean lastIsCustom = lastIntentUri != null && 
                    ("mivorio".equals(lastIntentUri.getScheme()) ||
                     "tel".equals(lastIntentUri.getScheme()) ||
                     "mailto".equals(lastIntentUri.getScheme()) ||
                     "geo".equals(lastIntentUri.getScheme()) ||
                     "market".equals(lastIntentUri.getScheme()) ||
                     "vnd.youtube".equals(lastIntentUri.getScheme()) ||
                     "sms".equals(lastIntentUri.getScheme()) ||
                     "smsto".equals(lastIntentUri.getScheme()));

                if (lastIsCustom) {
                    handleUrl(view, lastIntentUri);
                } else {
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Ordinary links are recorded for replay and loaded by the WebView itself.
                lastUrl = url;
                
                return false;
            }
        }

        /**
         * Starts an intent with the given action and data. Any exception shows errorMessage unless
         * it is 0, then returns false. The callers in handleUrl ignore the result and report the
         * link handled either way.
         */
        private boolean launchIntent(String action, Uri data, int errorMessage) {
            lastUrl = data.toString();

            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
                    
        // -1 marks appLabelId as not yet resolved.
        if (appLabelId == -1) appLabelId = AppInfo.getLabelId(this);
        setToolbarTitle(R.string.Facebook68927_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onPause and onResume
        // call getInstance(), which fails otherwise.
        CookieSyncManager.createInstance(this);
                    
        webView = findViewById(R.id.webView1);
        // Clients are attached before any load below, so the first navigation already goes through
        // PageClient and ChromeClient.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP content; third-party cookies are
            // switched on because Lollipop and later block them by default.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // With zoomEnabled, pinch zoom works but the on-screen zoom buttons stay hidden, and pages
        // open zoomed out to the wide viewport.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type; if none exists,
        // IntentLauncher opens the URL externally instead.
        webView.setDownloadListener(new DownloadListener() {
           public void onDownloadStart(String url, String userAgent,
                         String contentDisposition, String mimetype,
                         long contentLength) {
               
               Intent i = new Intent(Intent.ACTION_VIEW);
               i.setDataAndType(Uri.parse(url), mimetype);
               try {
                   startActivity(i);
               } catch (ActivityNotFoundException e) {
                   IntentLauncher.openExternally(webView.getContext(), url);
               }
           }
        });
        
        // Start page priority: an asset page named by the NAVIGATION_PAGE extra, then the saved
        // WebView state, then the configured start URL. The extra is appended directly after the
        // asset prefix with no separator added.
        String pageName = "";
        Intent i = getIntent();
        if (i != null) {
            pageName = i.getStringExtra("com.mivorio.dev842139.app994095.NAVIGATION_PAGE");
        }
        
        if (pageName != null && !pageName.equals("")) {
            String pageUrl = "file:///android_asset/" + "Facebook68927" + pageName;
            webView.loadUrl(pageUrl);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook68927_webview_content));
        }
        
        // Ads are hidden on this screen; onDelayedAdLoad hides them again after a late load.
        AdHelper.setAdsVisible(false);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        
        // Kept so the loading indicator can expand and collapse it; if a page is already loading
        // when the menu is built, the indicator starts here.
        refreshItem = menu.findItem(R.id.refresh);
        
        if (loading) {
            startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Re-hides ads after the base class handles the delayed load.
        AdHelper.setAdsVisible(false);
    }

    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook68927_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
	
  	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity handles it only when there is no
        // earlier page or the WebView was discarded.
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
                if (webView != null) {
                    // Loads currentUrl instead of calling reload, so after an error, while the
                    // view shows about:blank, refresh returns to the failed page.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                
                return true;
            default:
                return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onPause() {  
		super.onPause();

        // Pauses the WebView through reflection, so a missing method is tolerated.
        invokeWebViewMethod("onPause");
        
        CookieSyncManager.getInstance().stopSync();
        
        // Clearing this stops showNoConnectionDialog from opening dialogs while the activity is
        // paused.
        resumed = false;
    }
	
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; every other result goes to
        // the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            
            // Grants only when every result is granted; an empty array, as when the request is
            // interrupted, counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            
            // Cleared so a later result cannot invoke a callback that was already answered.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	@Override
	public void onResume() {  
		super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
		
        // Set last, after the WebView and cookie sync resume, so dialogs open only once the screen
        // is fully active.
        resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // This saved state is what onCreate restores when no asset page is requested.
            webView.saveState(outState);
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Expands the refresh item's action view as the loading indicator; does nothing until the menu
	 * exists.
	 */
	protected final void startLoadingIndicator() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
     @Override
     public String[] getParentClassNamesArray() {
         // Parent activity class names come from a string array resource.
         return getResources().getStringArray(R.array.activity_000_classes);
     }
     
     @Override
     protected boolean isParentReachable() {
         // Uses the shared static checker with the key "material".
         return reachabilityChecker.isReachable(this, "material");
     }
     @Override
     protected boolean isToolbarEnabled() {
         return true;
     }
          
     @Override
     protected boolean getHandleCustomWindowColor() {
     	return false;
     }
}
