/*
 * Receives the results of an asynchronous cache load and applies them to the shared
 * AudioCacheService state. AudioCacheService.loadCache records the requested file in loadingFile
 * before it starts the loader. Each outcome here acts only when its FILENAME extra matches that
 * field, so results for an older or replaced request are dropped. A successful load installs the
 * parcelled map as the live cache and makes its file the current one; cancel and error only relay
 * a broadcast. Every accepted outcome ends by clearing loading and loadingFile, so a later load of
 * the same file is not blocked.
 */
package chanson.enfant.amazigh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheLoaderReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	final String action = intent.getAction();
    	if ("chanson.enfant.amazigh.AudioCacheLoader.broadcast.LOADED".equals(action))
    	{
    		String cacheFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (cacheFile != null && cacheFile.equals(service.loadingFile))
    		{//is this really our current instance ?
    			service.cacheFileName = cacheFile;
    			//directly set the cache object here
    			AudioCacheMap localCache = intent.getParcelableExtra("chanson.enfant.amazigh.extra.AUDIO_CACHE");
    			// The loaded map replaces the whole previous cache object rather than being merged
    			// into it.
    			service.cache = localCache;
    			if (cacheFile.equals(service.queuedFile))
    			{
    				service.queuedFile = ""; //ok reset now
    			}
    			service.cache.setCacheListener(new LoaderCacheListener(this));
    			service.broadcastLoaded(cacheFile);
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	}
    	else if ("chanson.enfant.amazigh.AudioCacheLoader.broadcast.CANCELLED".equals(action))
    	{
    		String loadFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (loadFile != null && loadFile.equals(service.loadingFile))
    		{
    			service.broadcastCancelled(loadFile);
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	}
    	else if ("chanson.enfant.amazigh.AudioCacheLoader.broadcast.ERROR".equals(action))
    	{
    		String loadFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (loadFile != null && loadFile.equals(service.loadingFile))
    		{
    			service.broadcastGenericError();
    			service.loading = false;
    			service.loadingFile = "";
    		}
    	}
    }
}
