/*
 * Translates progress broadcasts from the FileDownloader service into status changes on the
 * AudioCacheService cache and into the service's own broadcasts. Every branch needs a non-empty
 * FROM_URI that the cache already contains; any other URI is ignored. DOWNLOADING and DOWNLOADED
 * update the status and are relayed, and DOWNLOADED also sets the item flag; CANCELLED only
 * records the status. ERROR records the status and sends an error broadcast that carries the
 * message when one is given, and a generic one otherwise.
 */
package chanson.enfant.amazigh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;

	public FileDownloaderReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADING".equals(action))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				// service.cache is read directly; onDestroy unregisters this receiver before it
				// sets the cache to null.
				if (service.cache.containsItem(fromUri))
				{
					String toLocalPath = intent.getStringExtra("chanson.enfant.amazigh.extra.TO_PATH");
					service.cache.setStatus(fromUri, ItemStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toLocalPath);
				}
			}
		}
		else if ("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADED".equals(action))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.containsItem(fromUri))
				{
					String toLocalPath = intent.getStringExtra("chanson.enfant.amazigh.extra.TO_PATH");
					service.cache.setItemFlag(fromUri, true);
					service.cache.setStatus(fromUri, ItemStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra("chanson.enfant.amazigh.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toLocalPath, autoPlay);
				}
			}
		}
		else if ("chanson.enfant.amazigh.FileDownloader.broadcast.CANCELLED".equals(action))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.containsItem(fromUri))
				{
					service.cache.setStatus(fromUri, ItemStatus.CANCELLED);
				}
			}
		}
		else if ("chanson.enfant.amazigh.FileDownloader.broadcast.ERROR".equals(action))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0)
			{
				if (service.cache.containsItem(fromUri))
				{
					service.cache.setStatus(fromUri, ItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("chanson.enfant.amazigh.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						service.broadcastFileError(errorMessage);
					}
					else
					{
						service.broadcastGenericError();
					}
				}
			}
		}
	}
}
