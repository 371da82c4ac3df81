package com.mivorio.dev842139.app994095;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public LocalBinder (T service)
	{
		serviceReference = new WeakReference<T> (service);
	}
}
