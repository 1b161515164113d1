package chanson.enfant.amazigh;

/**
 * Hears every status change of the items of a cache.
 */
public interface CacheListener
{
	void onStatusChanged(String fromUri, ItemStatus status);
}
