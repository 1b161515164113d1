package chanson.enfant.amazigh;

/**
 * One audio item of the cache index: its uri, local file, status, size and whether it is cached.
 */
public class CacheItem
{
	public final String uri;
	public String localPath = "";
	public ItemStatus status = ItemStatus.NONE;
	public int size;
	public boolean cached;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	/**
	 * The item answered for a uri the index does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
