package chanson.enfant.amazigh;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

/**
 * Writes the cache index it is started with, in the map's Parcel form, under the given name off
 * the main thread, then broadcasts SAVED, or ERROR when the file could not be written.
 */
public class AudioCacheSaver extends Service
{
	/**
	 * The file of a cache name in the app's files folder. Names may be uris, so the name is
	 * encoded into one flat file name.
	 */
	static File getCacheFile(Context context, String fileName) throws IOException
	{
		return new File(context.getFilesDir(), URLEncoder.encode(fileName, "UTF-8"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String fileName = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("chanson.enfant.amazigh.extra.AUDIO_CACHE");
		// The map is written out here, on the thread that changes it.
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		final byte[] data = parcel.marshall();
		parcel.recycle();
		new Thread(() ->
		{
			Intent broadcast = new Intent("chanson.enfant.amazigh.AudioCacheSaver.broadcast.SAVED");
			try (FileOutputStream out = new FileOutputStream(getCacheFile(AudioCacheSaver.this, fileName)))
			{
				out.write(data);
			}
			catch (IOException e)
			{
				broadcast.setAction("chanson.enfant.amazigh.AudioCacheSaver.broadcast.ERROR");
			}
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
