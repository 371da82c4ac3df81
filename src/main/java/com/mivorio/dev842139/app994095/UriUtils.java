package com.mivorio.dev842139.app994095;

import android.net.Uri;

/**
 * Tells the kinds of links a page meets apart and turns them into text for messages.
 */
public class UriUtils {

	/** A link to one of the app's own pages, such as mivorio://Website751165/about.html. */
	public static boolean isMivorioUri(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	public static boolean isWebUri(Uri uri) {
		return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
	}

	public static String getDisplayUrl(Uri uri) {
		return uri.toString();
	}

	public static String decode(String url) {
		return Uri.decode(url);
	}

	/** The number of a tel: link, encoded as the dialer takes it. */
	public static Uri toDialUri(Uri uri) {
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}
}
