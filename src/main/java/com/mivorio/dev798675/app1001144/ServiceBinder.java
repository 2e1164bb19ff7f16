package com.mivorio.dev798675.app1001144;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
