package com.mivorio.dev842139.app994095;

import android.content.Context;

/**
 * The app's name, as the label resource that the manifest gives the application.
 */
public class AppInfo {

	public static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The app's name, from the id getLabelId gave.
	 */
	public static String getLabel(Context context, int id) {
		return context.getString(id);
	}
}
