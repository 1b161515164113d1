package chanson.enfant.amazigh;

import android.os.Binder;

/**
 * Handed to bound clients, so that they reach the service itself.
 */
public class ServiceBinder extends Binder
{
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
