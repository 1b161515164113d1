package chanson.enfant.amazigh;

/**
 * Broadcasts each status change of the service's cache and hands it on to the listener that a
 * bound client set on the service, if any.
 */
public class CacheListenerImpl implements CacheListener
{
	final AudioCacheService service;

	public CacheListenerImpl(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChanged(String fromUri, ItemStatus status)
	{
		service.broadcastStatusChange(fromUri, status);
		if (service.cacheListener != null)
		{
			service.cacheListener.onStatusChanged(fromUri, status);
		}
	}
}
