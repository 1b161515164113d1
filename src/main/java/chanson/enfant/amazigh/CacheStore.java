/*
 * Read methods take any uri; in AudioCacheMap an unknown uri gives an empty item instead of null.
 * Write methods add the item when the uri is new, so no separate insert is needed.
 */
package chanson.enfant.amazigh;

/**
 * The audio cache index: items keyed by the uri they are downloaded from.
 */
public interface CacheStore
{
	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	boolean containsItem(String fromUri);

	ItemStatus getStatus(String fromUri);

	String getLocalPath(String fromUri);

	void setCacheListener(CacheListener listener);

	void setItemSize(String fromUri, int totalLength);

	void setStatus(String fromUri, ItemStatus status);

	/**
	 * In AudioCacheMap the size is set before the status, so a listener told of the status already
	 * finds the new size.
	 */
	void setItemSizeAndStatus(String fromUri, int totalLength, ItemStatus status);

	void setItemFlag(String fromUri, boolean flag);

	String getMimeType(String fileFromUri);

	void setLocalPath(String fromUri, String toLocalPath);

	String getStorageDir();

	String generateLocalPath(String fromUri);
}
