package chanson.enfant.amazigh;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * The cache index: audio items keyed by their uri. A setter adds the item when its uri is
 * unknown, and each status set is reported to the listener, which is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++)
			{
				CacheItem item = map.item(source.readString());
				item.localPath = source.readString();
				item.status = ItemStatus.valueOf(source.readString());
				item.size = source.readInt();
				item.cached = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	/**
	 * The item of the uri, added when the uri is unknown.
	 */
	private CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem(fromUri);
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public boolean isCached(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	@Override
	public CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	@Override
	public ItemStatus getStatus(String fromUri)
	{
		return getItem(fromUri).status;
	}

	@Override
	public String getLocalPath(String fromUri)
	{
		return getItem(fromUri).localPath;
	}

	@Override
	public void setCacheListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setItemSize(String fromUri, int totalLength)
	{
		item(fromUri).size = totalLength;
	}

	@Override
	public void setStatus(String fromUri, ItemStatus status)
	{
		item(fromUri).status = status;
		if (listener != null)
		{
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public void setItemSizeAndStatus(String fromUri, int totalLength, ItemStatus status)
	{
		setItemSize(fromUri, totalLength);
		setStatus(fromUri, status);
	}

	@Override
	public void setItemFlag(String fromUri, boolean flag)
	{
		item(fromUri).cached = flag;
	}

	/**
	 * The type guessed from the file name of the uri, "" when unknown.
	 */
	@Override
	public String getMimeType(String fileFromUri)
	{
		String path = Uri.parse(fileFromUri).getPath();
		String type = (path != null) ? URLConnection.guessContentTypeFromName(path) : null;
		return (type != null) ? type : "";
	}

	@Override
	public void setLocalPath(String fromUri, String toLocalPath)
	{
		item(fromUri).localPath = toLocalPath;
	}

	/**
	 * The audio folder in the temporary folder, which Android sets to the app's cache folder.
	 */
	@Override
	public String getStorageDir()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A file of the storage folder named after the uri, with the uri's extension.
	 */
	@Override
	public String generateLocalPath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		String extension = (dot >= 0) ? name.substring(dot) : "";
		UUID id = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8));
		return new File(getStorageDir(), id + extension).getPath();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			dest.writeString(item.uri);
			dest.writeString(item.localPath);
			dest.writeString(item.status.name());
			dest.writeInt(item.size);
			dest.writeInt(item.cached ? 1 : 0);
		}
	}
}
