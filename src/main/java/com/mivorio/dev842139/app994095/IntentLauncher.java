package com.mivorio.dev842139.app994095;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the app's own pages and other apps for the links of a page.
 */
public class IntentLauncher {

	/**
	 * Opens the page that a link such as mivorio://Website751165/about.html names: the page class
	 * is the host, and the path, when there is one, is the page's NAVIGATION_PAGE.
	 */
	public static boolean tryLaunch(Activity activity, Uri uri) {
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		String page = uri.getPath();
		if (page != null && !page.equals("")) {
			intent.putExtra("com.mivorio.dev842139.app994095.NAVIGATION_PAGE", page);
		}
		activity.startActivity(intent);
		return true;
	}

	/** Throws ActivityNotFoundException when no app views the URL. */
	public static void openExternally(Context context, String url) throws ActivityNotFoundException {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** An smsto: link opens a new message to its number; an sms: link is viewed. */
	public static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
