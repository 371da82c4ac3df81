package com.mivorio.dev842139.app994095;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, read from ConnectivityManager through the application context, so
 * callers pass no Context.
 */
public class ConnectionState
{
	/**
	 * True once the application context is known, so the connectivity can be read.
	 */
	public static boolean isReady()
	{
		return (getManager() != null);
	}

	/**
	 * True while any network is connected.
	 */
	public static boolean isConnected()
	{
		NetworkInfo Info = getActiveNetworkInfo();

		return (Info != null && Info.isConnected());
	}

	/**
	 * True while the connected network is Wi-Fi.
	 */
	public static boolean isWifiConnected()
	{
		NetworkInfo Info = getActiveNetworkInfo();

		return (Info != null && Info.isConnected() && Info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager Manager = getManager();

		return (Manager != null ? Manager.getActiveNetworkInfo() : null);
	}

	private static ConnectivityManager getManager()
	{
		Context context = MivorioApplication.getAppContext();

		return (context != null ? (ConnectivityManager)context.getSystemService (Context.CONNECTIVITY_SERVICE) : null);
	}
}
