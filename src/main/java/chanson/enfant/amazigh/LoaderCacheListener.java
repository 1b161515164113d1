package chanson.enfant.amazigh;

/**
 * The listener the loader receiver attaches to a freshly loaded cache.
 */
public class LoaderCacheListener extends CacheListenerImpl
{
	public LoaderCacheListener(AudioCacheLoaderReceiver receiver)
	{
		super(receiver.service);
	}
}
