package com.mivorio.dev842139.app994095;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Makes the data of the intents that send a page's links to other apps.
 */
public class UriIntentFactory {

	/**
	 * The handler code tells which kind of app the link goes to (5432 dialer, messages and
	 * market, 5418 mail and maps, 5383 video); the link itself goes out as it is.
	 */
	public static Uri createUri(Uri uri, int handlerCode) {
		return uri;
	}

	/** The data of an intent: link, or the link itself for any other link. */
	public static Uri normalizeUri(Uri uri) throws URISyntaxException {
		return Uri.parse(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getDataString());
	}
}
