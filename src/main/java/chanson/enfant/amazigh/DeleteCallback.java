/*
 * Keeps the uri and path of one delete until its result arrives. On success the item is marked
 * uncached and READY and the deletion is broadcast; on failure an error naming the path is
 * broadcast.
 */
package chanson.enfant.amazigh;

/**
 * Applies the result of a FileDeleteTask to the service's cache and reports it.
 */
public class DeleteCallback
{
	private final AudioCacheService service;
	private final String fromUri;
	private final String cachePath;

	public DeleteCallback(AudioCacheService service, String fromUri, String cachePath)
	{
		this.service = service;
		this.fromUri = fromUri;
		this.cachePath = cachePath;
	}

	void onDeleteResult(boolean deleted)
	{
		if (deleted)
		{
			service.setItemFlag(fromUri, false);
			service.setStatus(fromUri, ItemStatus.READY);
			service.broadcastDeleted(fromUri, cachePath);
		}
		else
		{
			service.broadcastErrorMessage(cachePath, "Could not delete " + cachePath);
		}
	}
}
