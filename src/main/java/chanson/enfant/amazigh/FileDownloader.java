/*
 * onStartCommand either records a cancel for a uri or starts one worker thread per download, and
 * the two meet only in the cancelled set, which the worker checks after each buffer read. A
 * download checks the HTTP status and the content type before any byte is written, then copies the
 * body in 8192-byte chunks. After a complete copy, or when an existing file is kept, it reports
 * DOWNLOADED with the path and the autoplay flag.
 */
package chanson.enfant.amazigh;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a uri over HTTP or HTTPS to a local path off the main thread. It broadcasts
 * DOWNLOADING when the transfer starts and DOWNLOADED when the file is complete; an error or a
 * CANCEL request broadcasts ERROR or CANCELLED and leaves no partial file.
 */
public class FileDownloader extends Service
{
	/**
	 * Uris whose cancel came in while their download runs. It is a concurrent set because the main
	 * thread adds to it and worker threads remove from it.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
		String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
		if ("chanson.enfant.amazigh.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.add(fromUri);
		}
		else
		{
			// A new download clears a cancel left over for the same uri, which would otherwise
			// stop it after its first chunk.
			cancelled.remove(fromUri);
			new Thread(() -> download(intent)).start();
		}
		return START_NOT_STICKY;
	}

	private void download(Intent intent)
	{
		String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
		String toPath = intent.getStringExtra("chanson.enfant.amazigh.extra.TO_PATH");
		boolean autoPlay = intent.getBooleanExtra("chanson.enfant.amazigh.extra.AUTOPLAY", false);
		File file = new File(toPath);
		// Without OVERWRITE an existing file is kept untouched and reported as DOWNLOADED at once,
		// with no request made.
		if (intent.getBooleanExtra("chanson.enfant.amazigh.extra.OVERWRITE", false) || !file.exists())
		{
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				connection.setRequestProperty("Accept", intent.getStringExtra("chanson.enfant.amazigh.extra.ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				// Any status outside 200 to 299 fails; for example a 404 gives the message HTTP
				// 404 Not Found.
				if (code / 100 != 2)
				{
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				}
				ArrayList<String> unacceptable = intent.getStringArrayListExtra("chanson.enfant.amazigh.extra.UNACCEPTABLE_MIME_TYPES");
				String type = connection.getContentType();
				// Only the media type is compared, lowercased and stripped of parameters, so
				// text/html; charset=utf-8 is matched as text/html.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				{
					throw new IOException("Unacceptable content type " + type);
				}
				sendBroadcast(result("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADING", fromUri)
						.putExtra("chanson.enfant.amazigh.extra.TO_PATH", toPath));
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1)
					{
						// Removing the uri as it is seen means the cancel stops this transfer
						// only. A cancel that arrives after the last read leaves the file
						// complete.
						if (cancelled.remove(fromUri))
						{
							throw new CancellationException();
						}
						out.write(buffer, 0, count);
					}
				}
			}
			catch (CancellationException e)
			{
				file.delete();
				sendBroadcast(result("chanson.enfant.amazigh.FileDownloader.broadcast.CANCELLED", fromUri));
				return;
			}
			catch (IOException | RuntimeException e)
			{
				// The exception message becomes ERROR_MESSAGE. A uri that is not HTTP fails the
				// cast to HttpURLConnection and ends up here as a RuntimeException.
				file.delete();
				sendBroadcast(result("chanson.enfant.amazigh.FileDownloader.broadcast.ERROR", fromUri)
						.putExtra("chanson.enfant.amazigh.extra.ERROR_MESSAGE", e.getMessage()));
				return;
			}
			finally
			{
				if (connection != null)
				{
					connection.disconnect();
				}
			}
		}
		sendBroadcast(result("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADED", fromUri)
				.putExtra("chanson.enfant.amazigh.extra.TO_PATH", toPath)
				.putExtra("chanson.enfant.amazigh.extra.AUTOPLAY", autoPlay));
	}

	/**
	 * Every result carries the default category and the source uri, which receivers use to find
	 * the item.
	 */
	private Intent result(String action, String fromUri)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
		return broadcast;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
