/*
 * Receives the outcome of an asynchronous cache save and then starts loading any file that
 * playItem queued. Each branch acts only when the FILENAME extra equals
 * AudioCacheService.savingFile, so stale results are ignored. All three outcomes relay a
 * broadcast, reset saving and savingFile, and then hand queuedFile to loadCache, so a saved,
 * cancelled or failed save each lets the switch go ahead. Example: with a.dat current,
 * playItem("b.dat") queues b.dat and saves a.dat; the SAVED result for a.dat then calls
 * loadCache("b.dat") and clears queuedFile.
 */
package chanson.enfant.amazigh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheSaverReceiver extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheSaverReceiver(final AudioCacheService service)
	{
		super();
		this.service = service;
	}

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	String action = intent.getAction();
    	if ("chanson.enfant.amazigh.AudioCacheSaver.broadcast.SAVED".equals(action))
    	{
    		String saveFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (saveFile != null && saveFile.equals(service.savingFile))
    		{//is this the file that we requested to save ?
    			service.broadcastSaved(saveFile);
    			service.saving = false;
    			service.savingFile = "";
    			//now load the queued file if necessary
    			if (service.queuedFile != null && service.queuedFile.length() > 0)
    			{
    				service.loadCache(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	}
    	else if ("chanson.enfant.amazigh.AudioCacheSaver.broadcast.CANCELLED".equals(action))
    	{
    		String saveFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (saveFile != null && saveFile.equals(service.savingFile))
    		{
    			service.broadcastCancelled(saveFile);
    			service.saving = false;
    			service.savingFile = "";
    			//now load the queued file if necessary
    			if (service.queuedFile != null && service.queuedFile.length() > 0)
    			{
    				service.loadCache(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	}
    	else if ("chanson.enfant.amazigh.AudioCacheSaver.broadcast.ERROR".equals(action))
    	{
    		String saveFile = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
    		if (saveFile != null && saveFile.equals(service.savingFile))
    		{
    			service.broadcastGenericError();
    			service.saving = false;
    			service.savingFile = "";
    			//now load the queued file if necessary
    			if (service.queuedFile != null && service.queuedFile.length() > 0)
    			{
    				service.loadCache(service.queuedFile);
    				service.queuedFile = "";
    			}
    		}
    	}
    }
}
