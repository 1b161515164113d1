package chanson.enfant.amazigh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads the cache index saved under the given name off the main thread and broadcasts it as
 * LOADED; a name never saved loads as an empty index, a file that can't be read gives ERROR.
 */
public class AudioCacheLoader extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String fileName = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
		new Thread(() ->
		{
			Intent broadcast = new Intent("chanson.enfant.amazigh.AudioCacheLoader.broadcast.LOADED");
			Parcel parcel = Parcel.obtain();
			try
			{
				File file = AudioCacheSaver.getCacheFile(AudioCacheLoader.this, fileName);
				AudioCacheMap cache = new AudioCacheMap();
				if (file.exists())
				{
					byte[] data = Files.readAllBytes(file.toPath());
					parcel.unmarshall(data, 0, data.length);
					parcel.setDataPosition(0);
					cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
				}
				broadcast.putExtra("chanson.enfant.amazigh.extra.AUDIO_CACHE", cache);
			}
			catch (IOException | RuntimeException e)
			{
				broadcast.setAction("chanson.enfant.amazigh.AudioCacheLoader.broadcast.ERROR");
			}
			parcel.recycle();
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("chanson.enfant.amazigh.extra.FILENAME", fileName);
			sendBroadcast(broadcast);
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
