/*
 * Hosts a WebView that opens one of three things: a bundled asset page named in the launch intent,
 * the saved WebView state, or a configured start URL. The two inner client classes track the URL
 * being loaded and a loading flag. The options menu reads these to run the refresh animation and
 * to reload the page. Link taps go through handleUrlOverride, which sends special schemes to other
 * apps through intents and lets web URLs load in place. A geolocation prompt is parked in
 * geoCallback and geoOrigin until onRequestPermissionsResult answers it under request code 1, and
 * the resumed flag, kept by onPause and onResume, decides whether the load-error dialog may be
 * shown.
 */
package com.mivorio.dev842139.app994095;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website751165 extends MivorioActivity {
    
    /**
     * Set in onCreate and set to null by onRenderProcessGone, which is why most later uses check
     * it for null first.
     */
    WebView webView;
    
	int appLabelId = -1;
	MenuItem refreshItem;
	private boolean resumed;
	private int pendingCode = -1;
	/**
	 * Holds the last URL whose load started, other than about:blank, so it still points at a
	 * failed page after the error handler swaps in the blank page.
	 */
	private String currentUrl;
	/**
	 * When true, sms and smsto links skip their own branch and fall into the generic branch, which
	 * opens any non-web scheme in an external app.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Lets onCreateOptionsMenu start the refresh animation when the menu is built after a page
	 * load has already begun.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, every page geolocation prompt is denied at once, and the WebView setting is
	 * left unset in onCreate.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Together with geoOrigin, holds a pending geolocation prompt between the permission request
	 * and its result.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;
	/**
	 * Both location permissions are requested together, and the prompt is granted only if every
	 * returned result is granted.
	 */
	private static String[] LOCATION_PERMISSIONS = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * Does nothing until onCreateOptionsMenu has set refreshItem, and that method catches up by
	 * checking pageLoading.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem == null) {
			return;
		}
		
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	/**
	 * Calls a no-argument WebView method by name through reflection and ignores lookup, access and
	 * invocation failures, so a missing method or a null view is a silent no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView == null) {
			return;
		}
		
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}
	
    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// -1 means the app's label id has not been fetched yet.
		if (appLabelId == -1) {
			appLabelId = AppInfo.getLabelId(this);
		}
		
		setToolbarTitle(R.string.Website751165_activity_title);

	    // The sync manager must exist before onResume, onPause and onPageFinished call
	    // CookieSyncManager.getInstance().
	    CookieSyncManager.createInstance(this);
        
		webView = findViewById(R.id.webView1);
		
        webView.setWebChromeClient(new AppWebChromeClient());
        
        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        
        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
		// HTML5 databases are stored in the app's private databases folder under its package name.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        
        // Mixed-content mode and third-party cookies are only set from Lollipop on, because these
        // calls are only made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
    	// The single zoomEnabled flag drives the four zoom and viewport settings, while the
    	// on-screen zoom buttons stay hidden either way.
    	webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
	    // Downloads are handed to an app that can view the URL with its MIME type, and if none
	    // exists the URL is opened externally.
	    webView.setDownloadListener(new DownloadListener() {

	    	@Override
	    	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW);
	    		intent.setDataAndType(Uri.parse(url), mimetype);
	    		try {
		    		startActivity(intent);
		    	} catch (ActivityNotFoundException e) {
		        	IntentLauncher.openExternally(webView.getContext(), url);
				}
		    }
	    });
        
		String page = "";
		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev842139.app994095.NAVIGATION_PAGE");
		}
		
		if (page != null && !page.equals("")) {
			String pageUrl = "file:///android_asset/" + "Website751165" + page;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website751165_webview_content));
		}
        
		AdLoader.load(true);
    }

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		
    	// The item is kept so the page callbacks can expand and collapse its action view to show
    	// loading.
    	refreshItem = menu.findItem(R.id.refresh);
    	if (pageLoading) {
    		startRefreshAnimation();
    	}
		
		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev842139.app994095.MivorioActivity#onDelayedAdLoad()
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.load(true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first steps back through the WebView's history and only falls back to the
		// normal handling when there is no history or the view is gone.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	 @Override
      public boolean onOptionsItemSelected(MenuItem item) {
          switch (item.getItemId()) {
          case R.id.refresh:
        	  if (webView != null) {
        		  // Loading currentUrl rather than calling reload() retries a failed page, since
        		  // after an error the view holds about:blank and reload() would only reload that
        		  // blank page.
        		  if (currentUrl != null) {
        			  webView.loadUrl(currentUrl);
        		  } else {
        			  webView.reload();
        		  }
        	  }
              return true;
          }
          return super.onOptionsItemSelected(item);
      }
    
	@Override
  	protected String getActivityTitleForAnalytics() {
  		return getString(R.string.Website751165_activity_title);
  	}

  	@Override
  	protected String getActivityTypeForAnalytics() {
  		return "Website";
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
		return reachabilityChecker.isReachable(this, "material");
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
	public void onPause() {
	        super.onPause();
			// The WebView's timers and cookie syncing stop when the activity pauses, and clearing
			// resumed keeps the error dialog from appearing while the activity is not in the
			// foreground.
			invokeWebViewMethod("onPause");
	        CookieSyncManager.getInstance().stopSync();
	        resumed = false;
		}  

		@Override
		public void onResume() {
			super.onResume();
			// Mirrors onPause: resumes the WebView, restarts cookie syncing and marks the activity
			// as resumed for handleLoadError.
			invokeWebViewMethod("onResume");
	        CookieSyncManager.getInstance().startSync();
			resumed = true;
		}  

		/* (non-Javadoc)
		 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Code 1 matches both requestPermissions calls. An empty result array counts as
			// denied, and results [GRANTED, DENIED] also give false.
			if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
				boolean granted = grantResults.length > 0;
				for (int r: grantResults) {
					if (r != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
				
				// The answer is not retained, and clearing both fields sends any later code-1
				// result with no pending prompt to the superclass.
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			webView.saveState(outState);
		}
	}

	  @Override
    protected void setContentView() {
    	setContentView(R.layout.webview_main);
    }
	  
	  @Override
	  public void onStart() {
	  	super.onStart();
	  }
	  
	  @Override
	  public void onStop() {
	  	super.onStop();
	  }

	  final class AppWebChromeClient extends WebChromeClient {
	  	  
		  @Override
		  public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			  	// Each quota overflow is answered with twice the estimated size, so an estimate of
			  	// 5 MB is granted 10 MB.
			  	quotaUpdater.updateQuota(estimatedSize * 2);
		  }

	  @Override
	  public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		  if (!geolocationEnabled) {
			  callback.invoke(origin, false, false);
			  return;
		  }

		  // If both location permissions are already held, the page is allowed without asking the
		  // user.
		  if (android.support.v4.content.ContextCompat.checkSelfPermission(Website751165.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				  && android.support.v4.content.ContextCompat.checkSelfPermission(Website751165.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			  callback.invoke(origin, true, false);
			  return;
		  }
		  
		  // Save the callback and origin so onRequestPermissionsResult can set the permissions
		  geoCallback = callback;
		  geoOrigin = origin;
		  
		  // The system prompt is shown directly unless Android says a rationale is due for either
		  // permission, in which case an explanation dialog comes first.
		  if (!ActivityCompat.shouldShowRequestPermissionRationale(Website751165.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				  !ActivityCompat.shouldShowRequestPermissionRationale(Website751165.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			  // No rationale needed - request permission as normal
			  android.support.v4.app.ActivityCompat.requestPermissions(Website751165.this, LOCATION_PERMISSIONS, 1);
		  } else {
			  String message = getString(R.string.location_permission_request);
			  // Show explanation dialog
			  DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   switch (which){
					   case DialogInterface.BUTTON_POSITIVE:
						   // OK goes on to the same request as the no-rationale path, and the
						   // result then arrives in onRequestPermissionsResult.
						   android.support.v4.app.ActivityCompat.requestPermissions(Website751165.this, LOCATION_PERMISSIONS, 1);
						   break;
					   case DialogInterface.BUTTON_NEGATIVE:
						   geoCallback.invoke(geoOrigin, false, false);
						   break;
					   }
				   }
			  };
			  
			  // Dismissing the dialog without pressing a button denies the page, just as Cancel
			  // does.
			  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				  @Override
				public void onCancel(DialogInterface dialog) {
					  geoCallback.invoke(geoOrigin, false, false);
				  }
			  };
			  
			  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website751165.this);
			  builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
		  }
	  }
	  
	  }

	  final class AppWebViewClient extends WebViewClient {

	  	/**
	  	 * Records the last URL that handleUrlOverride or a launch helper dealt with, so a later
	  	 * about:blank navigation can replay it.
	  	 */
	  	String lastLoadedUrl = "";

	  	@SuppressWarnings("unused")
		@Override
			public void onLoadResource(WebView view, String url) {
	     }

	  	   @SuppressWarnings("unused")
		@Override
	  	   public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
	  	       return super.shouldInterceptRequest(view, url);
	  	}

	  	   /* (non-Javadoc)
	  	   * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	  	   */
	  	@Override
	  	public void onPageFinished(WebView view, String url) {
	  		// Clears the loading flag and collapses the refresh item, undoing onPageStarted, and
	  		// then pushes cookies to storage.
	  		pageLoading = false;
	  		if (refreshItem != null) {
	  			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	  		}
	  		CookieSyncManager.getInstance().sync();

	  		// When the blank page shown after an error finishes loading, the history is dropped,
	  		// so canGoBack turns false and the back key leaves the activity.
	  		if (url.equals("about:blank")) {
				view.clearHistory();
			}
	  	}

	  	/* (non-Javadoc)
	  	* @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
	  	*/
	  	@Override
	  	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	  		// about:blank is left out so the URL of a failed page is kept for Refresh and Retry.
	  		if (!url.equals("about:blank")) {
	  			currentUrl = url;
	  		}
	  		pageLoading = true;
	  		startRefreshAnimation();
	  	}

	  	/* (non-Javadoc)
	  	* @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	  	*/
	  	@Override
	  	public void onReceivedError(WebView view, int    errorCode, String description, String failingUrl) {
			// The older callback reports the failing URL directly, and both error callbacks share
			// handleLoadError.
			handleLoadError(view, failingUrl);
	  	}

	  	/* (non-Javadoc)
	  	* @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, android.webkit.WebResourceRequest, android.webkit.WebResourceError)
	  	*/
	  	@SuppressLint("NewApi")
		@Override
	  	@TargetApi(Build.VERSION_CODES.N)
	  	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
	  	}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onRenderProcessGone(android.webkit.WebView, android.webkit.RenderProcessGoneDetail)
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView's render process is gone; destroy the WebView so it is removed from the UI
			if (webView != null) {
				((ViewGroup) webView.getParent()).removeView(webView);
				webView.destroy();
				// With the field set to null, onKeyDown, refresh, onSaveInstanceState and
				// invokeWebViewMethod all skip the destroyed view.
				webView = null;
			}

			// Don't let the app crash
			return true;
		}

		private void handleLoadError(WebView view, String failingUrl) {
			// Only process the error for the current page (url)
			// Only a failure of the page in currentUrl replaces the view with about:blank and
			// shows the dialog. Errors for other URLs, such as subresources reported through the
			// request-based callback, are ignored.
			if (currentUrl != null && currentUrl.equals(failingUrl)) {
				// The error page is replaced with a blank page, which onPageStarted does not
				// record as currentUrl.
				view.loadUrl("about:blank");

				// The dialog is only built while the activity is in the foreground and not
				// finishing.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website751165.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Retry reads currentUrl at click time, so it loads whatever
									// page was last started at that moment.
									if (currentUrl != null) {
										view.loadUrl(currentUrl);
									}
								}
							});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, android.webkit.WebResourceRequest)
		 */
		@SuppressLint("NewApi")
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		/**
		 * Returning true stops the WebView from loading the URI, and returning false lets it load
		 * in place. The checks run in order and the first match wins.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String sUrl = uri.toString();

			// Mivorio URIs are tested before any scheme, so they never reach the scheme branches
			// below.
			if (UriUtils.isMivorioUri(uri)) {
				if (!IntentLauncher.tryLaunch(Website751165.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastLoadedUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Phone links are turned into a dial URI and open the dialer rather than placing a
				// call.
				launchAction(Intent.ACTION_DIAL, UriIntentFactory.createUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!customSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchUri(UriIntentFactory.createUri(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntentFactory.createUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntentFactory.createUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntentFactory.createUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriIntentFactory.createUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (customSchemeHandling) {
				Uri mivorioUri = null;
				String s = null;
				try {
					// Web URLs still load inside the WebView, and they are recorded first.
					if (UriUtils.isWebUri(uri)) {
						lastLoadedUrl = sUrl;
						return false;
					}
					mivorioUri = UriIntentFactory.normalizeUri(uri);
					s = mivorioUri.toString();
					try {
						IntentLauncher.openExternally(view.getContext(), s);
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastLoadedUrl = s;
					return true;
				} catch (Exception e) {
					if (UriUtils.isWebUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.decode(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = sUrl;
						return true;
					}

					if (mivorioUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(mivorioUri)), Toast.LENGTH_SHORT).show();
						lastLoadedUrl = s;
						return true;
					}

				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastLoadedUrl = sUrl;
				return true;
			} else if ("file:///android_asset/webkit/".equals(sUrl)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(sUrl)) {
				boolean supportedScheme = false;
				Uri last = Uri.parse(lastLoadedUrl);
				if (last != null) {
					String lastScheme = last.getScheme();
					supportedScheme = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (supportedScheme) {
					handleUrlOverride(view, last);
				} else {
					view.loadUrl(lastLoadedUrl);
				}
				return true;
			}
			// Any other URI is recorded and loaded by the WebView itself.
			lastLoadedUrl = sUrl;
			return false;
		}

		@Override
	  	public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// An empty or null URL is recorded and blocked without parsing.
				if (url == null || url.equals("")) {
					lastLoadedUrl = url;
					return true;
				}
				return handleUrlOverride(view, Uri.parse(url));
			}

		/**
		 * The URI is recorded before the launch is tried, so an about:blank replay can retry it
		 * even if no app handled it. An errorResource of 0 suppresses the toast.
		 */
		private boolean launchAction(String action, Uri uri, int errorResource) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorResource != 0) {
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		/**
		 * Works like launchAction, but IntentLauncher builds the intent from the URI and scheme,
		 * and failures always show the generic no-app toast.
		 */
		private boolean launchUri(Uri uri, String scheme) {
			lastLoadedUrl = uri.toString();
			try {
				Intent intent = IntentLauncher.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

	  }
}
