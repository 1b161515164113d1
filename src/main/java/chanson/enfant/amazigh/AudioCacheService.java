/*
 * Keeps the audio download index in memory and drives the helper services that download files and
 * that load or save the index, tracking each asynchronous job in shared fields. Requests arrive as
 * start intents or as direct calls. Download, delete and cancel change item state and start
 * FileDownloader or a delete task, while loadCache and saveCache start AudioCacheLoader and
 * AudioCacheSaver. Three receivers registered in onCreate take the results, update loading,
 * saving, queuedFile, cacheFileName and cache, and the broadcast methods relay everything to the
 * rest of the app. Switching files through playItem always saves first and loads second, so the
 * current index is written out before it is replaced.
 */
package chanson.enfant.amazigh;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore
{
	/**
	 * Action strings the service accepts as start intents; SET_ITEM is accepted but does nothing.
	 */
	final static String ACTION_START = "chanson.enfant.amazigh.AudioCache.action.START";
	final static String ACTION_SAVE_CACHE = "chanson.enfant.amazigh.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "chanson.enfant.amazigh.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_DOWNLOAD = "chanson.enfant.amazigh.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "chanson.enfant.amazigh.AudioCache.action.DELETE";
	final static String ACTION_SET_ITEM = "chanson.enfant.amazigh.AudioCache.action.SET_ITEM";
	/**
	 * Broadcasts this service sends; the three error variants all use BROADCAST_ERROR and differ
	 * only in their extras.
	 */
	public final static String BROADCAST_LOADED = "chanson.enfant.amazigh.AudioCache.broadcast.LOADED";
	public final static String BROADCAST_SAVED = "chanson.enfant.amazigh.AudioCache.broadcast.SAVED";
	final static String BROADCAST_CANCELLED = "chanson.enfant.amazigh.AudioCache.broadcast.CANCELLED";
	final static String BROADCAST_ERROR = "chanson.enfant.amazigh.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_DOWNLOADED = "chanson.enfant.amazigh.AudioCache.broadcast.DOWNLOADED";
	final static String BROADCAST_ALREADY_IN_CACHE = "chanson.enfant.amazigh.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DELETED = "chanson.enfant.amazigh.AudioCache.broadcast.DELETED";
	final static String BROADCAST_DOWNLOADING = "chanson.enfant.amazigh.AudioCache.broadcast.DOWNLOADING";
	final static String BROADCAST_STATUS_CHANGE = "chanson.enfant.amazigh.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Used when a save or load start intent carries no FILENAME or an empty one.
	 */
	private final static String DEFAULT_CACHE_FILE = "chanson.enfant.amazigh_cache.dat";
	/**
	 * Set through setCacheListener; it is separate from the listener attached to the inner cache.
	 */
	CacheListener cacheListener;
	/**
	 * Set by loadCache when a load starts and cleared by AudioCacheLoaderReceiver on any matching
	 * outcome. loadingFile serves both as the duplicate-request guard and as the key that results
	 * are matched against.
	 */
	boolean loading;
	String loadingFile;
	/**
	 * The same pair for saves, set by saveCache and cleared by AudioCacheSaverReceiver.
	 */
	boolean saving;
	String savingFile;
	/**
	 * Name of the cache file currently in memory, set only when a load succeeds; empty means none
	 * has been loaded yet, and onDestroy then saves nothing.
	 */
	String cacheFileName = "";
	//when we requested to play a fresh URI while showing a cached URI.
	String queuedFile = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Live index that the CacheStore methods delegate to; every value assigned to it, here and in
	 * AudioCacheLoaderReceiver, is an AudioCacheMap, which the cast in saveCache depends on.
	 */
	CacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * Dispatches a start intent by its action; START_NOT_STICKY means the system does not recreate
	 * the service on its own if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// nothing to do, the service only needs to be running
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
			// An absent or empty FILENAME falls back to DEFAULT_CACHE_FILE, so a bare save request
			// still has a target.
			if (filename == null || filename.length() == 0)
			{
				filename = DEFAULT_CACHE_FILE; 
			}
			saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra("chanson.enfant.amazigh.extra.FILENAME");
			if (filename == null || filename.length() == 0)
			{
				filename = DEFAULT_CACHE_FILE;
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// not handled
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("chanson.enfant.amazigh.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("chanson.enfant.amazigh.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra("chanson.enfant.amazigh.extra.FROM_URI");
			deleteItem(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Starts an asynchronous load and returns at once; the result comes back through
	 * AudioCacheLoaderReceiver, and the live cache is not touched until then.
	 */
	final void loadCache(String uniqueFileName)
	{
		if (uniqueFileName == null || uniqueFileName.length() <= 0)
		{
			return;
		}
		if (cache == null)
		{
			return;
		}
		//this file is already being loaded
		if (uniqueFileName.equals(loadingFile))
		{
			return;
		}
		Intent loadIntent = new Intent(AudioCacheService.this, 
				AudioCacheLoader.class);
		loadIntent.putExtra("chanson.enfant.amazigh.extra.FILENAME", uniqueFileName);
		// The flags are set before startService so the loader's result broadcast for this name
		// matches loadingFile.
		loading = true;
		loadingFile = uniqueFileName;
		startService(loadIntent);
		//the queued file is being loaded now
		if (uniqueFileName.equals(queuedFile))
		{
			queuedFile = "";
		}
	}
	
	/**
	 * Starts an asynchronous save of the whole index under the given name; the outcome comes back
	 * through AudioCacheSaverReceiver, which also loads any queued file.
	 */
	private void saveCache(String uniqueFileName)
	{
		if (uniqueFileName == null || uniqueFileName.length() <= 0)
		{
			return;
		}
		if (cache == null)
		{
			return;
		}
		//this file is already being saved
		if (uniqueFileName.equals(savingFile))
		{
			return;
		}
		Intent saveIntent = new Intent(AudioCacheService.this, 
				AudioCacheSaver.class);
		saveIntent.putExtra("chanson.enfant.amazigh.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		saveIntent.putExtra("chanson.enfant.amazigh.extra.FILENAME", uniqueFileName);
		// Set before startService so the saver's result broadcast matches savingFile.
		saving = true;
		savingFile = uniqueFileName;
		startService(saveIntent);
	}

	@Override
	public void onCreate()
	{
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap();
		}
		cache.setCacheListener(new CacheListenerImpl(AudioCacheService.this));
		// Each receiver is registered once per service instance and removed in onDestroy;
		// registering it also resets the matching busy flag, so no earlier job counts as pending.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("chanson.enfant.amazigh.FileDownloader.broadcast.CANCELLED");
			filter.addAction("chanson.enfant.amazigh.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(AudioCacheService.this);
			if (downloaderReceiver != null)
			{
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("chanson.enfant.amazigh.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("chanson.enfant.amazigh.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("chanson.enfant.amazigh.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(AudioCacheService.this);
			if (saverReceiver != null)
			{
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("chanson.enfant.amazigh.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("chanson.enfant.amazigh.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("chanson.enfant.amazigh.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(AudioCacheService.this);
			if (loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}
	
	/**
	 * From API 33 (TIRAMISU) the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it; older versions use the plain two-argument call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
        return new ServiceBinder(AudioCacheService.this);
	}
	
	/**
	 * Returning true asks the system to call onRebind, instead of onBind, when clients bind again
	 * after all of them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	/**
	 * Receivers are unregistered before the final save, so this instance does not handle that
	 * save's result and no queued file is loaded. Clearing savingFile first keeps saveCache's
	 * duplicate check from skipping the save. When no file has been loaded, cacheFileName is empty
	 * and nothing is saved.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(cacheFileName);
		if (cache != null)
		{
			cache.setCacheListener(null);
		}
		// From here on every delegating method returns its default, and download, deleteItem and
		// cancelDownload return at their null check.
		cache = null;
	}

	/**
	 * Returns true when the item is already on disk (after broadcasting ALREADY_IN_CACHE) or when
	 * a download has been started. It returns false for a null cache, an empty URI or no network.
	 * Completion is reported later through FileDownloaderReceiver.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		//check if it's already downloaded and let the caller know.
		// An item the index marks as cached, but whose file is gone, falls through and is
		// downloaded again.
		if (!overwrite && cache.isCached(fromUri))
		{
			String cachePath = cache.getLocalPath(fromUri);
			File cacheFile = new File(cachePath);
			if (cacheFile.exists())
			{
				cache.setStatus(fromUri, ItemStatus.READY); 
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcast.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
			    broadcast.putExtra("chanson.enfant.amazigh.extra.TO_PATH", cachePath);
			    broadcast.putExtra("chanson.enfant.amazigh.extra.AUTOPLAY", autoPlay);
			    sendBroadcast(broadcast);
				return true;
			}
		}
		// The network check comes after the on-disk check, so files already present are served
		// offline.
		if (!NetworkUtil.isAvailable())
		{
			return false;
		}
		// Status and local path are recorded before the downloader starts, ahead of any of its
		// broadcasts.
		cache.setStatus(fromUri, ItemStatus.QUEUED); 
		File cacheDir = new File(cache.getStorageDir());
		// mkdirs creates any missing parent directories and does nothing if the directory already
		// exists.
		cacheDir.mkdirs();
		String cachePath = cache.generateLocalPath(fromUri);
		cache.setLocalPath(fromUri, cachePath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("chanson.enfant.amazigh.extra.TO_PATH", cache.getLocalPath(fromUri));
		downloadIntent.putExtra("chanson.enfant.amazigh.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("chanson.enfant.amazigh.extra.AUTOPLAY", autoPlay);
		downloadIntent.putExtra("chanson.enfant.amazigh.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
		unacceptableMimeTypes.add("text/html");
		downloadIntent.putStringArrayListExtra("chanson.enfant.amazigh.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(downloadIntent);
		return true;
	}

	/**
	 * Returns false when the cache is missing, the URI is empty, no network is reported or the
	 * item is not marked cached; otherwise it returns true, even when the stored path is empty and
	 * nothing is done. The file removal itself runs in FileDeleteTask, and DeleteCallback receives
	 * the URI and path to report back.
	 */
	public final boolean deleteItem(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return false;
		}
		if (NetworkUtil.isAvailable() && cache.isCached(fromUri))
		{
			String cachePath = cache.getLocalPath(fromUri);
			if (cachePath != null && cachePath.length() > 0)
			{
				File localFile = new File(cachePath);
				if (localFile.exists())
				{
					FileDeleteTask deleteTask = new FileDeleteTask(new DeleteCallback(AudioCacheService.this,
							fromUri, 
							cachePath));
					deleteTask.execute(cachePath);
				}
				else 
				{//the item was in cache, but its file is gone
					cache.setItemFlag(fromUri, false);
					cache.setStatus(fromUri, ItemStatus.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public final boolean isCached(String fromUri)
	{
		return (cache != null) ? cache.isCached(fromUri) : false;
	}

	/**
	 * Items with any other status, including QUEUED, are left untouched; the CANCELLED status is
	 * set only when FileDownloaderReceiver gets the downloader's broadcast.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache == null || fromUri == null || fromUri.length() <= 0)
		{
			return;
		}
		ItemStatus status = cache.getStatus(fromUri);
		//cancel only if already downloading
		if (status == ItemStatus.DOWNLOADING)
		{
			// An explicit intent: the action names the request and setClass routes it to
			// FileDownloader.
			Intent cancelIntent = new Intent("chanson.enfant.amazigh.FileDownloader.action.CANCEL");
			cancelIntent.setClass(AudioCacheService.this, FileDownloader.class);
			cancelIntent.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
			startService(cancelIntent);
		}
	}
	


	/**
	 * Switches to the cache file of the given uri: loads it directly when no
	 * cache file is current, otherwise saves the current one first and queues the uri.
	 * 
	 * @param uri
	 */
	public final void playItem(String uri)
	{
		if (uri == null || uri.length() <= 0)
		{
			return;
		}
		// Example: with cacheFileName "a.dat", playItem("b.dat") sets queuedFile to b.dat and
		// saves a.dat; AudioCacheSaverReceiver then loads b.dat, and AudioCacheLoaderReceiver
		// makes it current.
		if (cacheFileName == null || cacheFileName.length() == 0)
		{//no cache file loaded yet
			loadCache(uri);
		}
		else if (!uri.equals(cacheFileName))
		{
			//save the current cache file, the queued one is loaded once it is saved
			queuedFile = uri;
			saveCache(cacheFileName);
		}
		else
		{//already the current cache file
			// Playing the current file drops any pending switch, so a save already in progress
			// does not load another file afterward.
			queuedFile = "";
		}
	}
	
	/**
	 * The CacheStore methods below delegate to the live cache and return neutral defaults (empty
	 * item, false, NONE, empty string) once onDestroy has set it to null.
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
	}
	
	@Override
	public final boolean containsItem(String fromUri)
	{
		return (cache != null) ? cache.containsItem(fromUri) : false;
	}

	@Override
	public final ItemStatus getStatus(String fromUri)
	{
		return (cache != null) ? cache.getStatus(fromUri) : ItemStatus.NONE;
	}

	@Override
	public final String getLocalPath(String fromUri)
	{
		return (cache != null) ? cache.getLocalPath(fromUri) : "";
	}

	/**
	 * Stores the listener only; the inner cache keeps the listener set in onCreate or by
	 * AudioCacheLoaderReceiver.
	 */
	@Override
	public final void setCacheListener(CacheListener listener)
	{
		cacheListener = listener;
	}

	@Override
	public final void setItemSize(String fromUri, int totalLength)
	{
		if (cache != null)
		{
			cache.setItemSize(fromUri, totalLength);
		}
	}
	
	@Override
	public final void setStatus(String fromUri, ItemStatus status)
	{
		if (cache != null)
		{
			cache.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setItemSizeAndStatus(String fromUri, int totalLength, ItemStatus status)
	{
		if (cache != null)
		{
			cache.setItemSizeAndStatus(fromUri, totalLength, status);
		}
	}

	@Override
	public final void setItemFlag(String fromUri, boolean flag)
	{
		if (cache != null)
		{
			cache.setItemFlag(fromUri, flag);
		}
	}

	@Override
	public final String getMimeType(String fileFromUri)
	{
		return (cache != null) ? cache.getMimeType(fileFromUri) : "";
	}

	@Override
	public final void setLocalPath(String fromUri, String toLocalPath)
	{
		if (cache != null)
		{
			cache.setLocalPath(fromUri, toLocalPath);
		}
	}

	@Override
	public final String getStorageDir()
	{
		return (cache != null) ? cache.getStorageDir() : "";
	}

	@Override
	public final String generateLocalPath(String fromUri)
	{
		return (cache != null) ? cache.generateLocalPath(fromUri) : ""; 
	}

	/**
	 * Each of these broadcasts carries CATEGORY_DEFAULT and FILENAME, so listeners can tell which
	 * cache file the result is for.
	 */
	final void broadcastLoaded(String cacheFile)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILENAME", cacheFile);
	    sendBroadcast(broadcast);
	}

	final void broadcastSaved(String cacheFile)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_SAVED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILENAME", cacheFile);
	    sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String cacheFile)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILENAME", cacheFile);
	    sendBroadcast(broadcast);
	}

	final void broadcastFileError(String localPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILE", localPath);
	    sendBroadcast(broadcast);
	}

	final void broadcastGenericError()
	{
		//no important info inside
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    // FILE is set to an empty string rather than left out, so receivers reading it get ""
	    // instead of null.
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILE", "");
	    sendBroadcast(broadcast);
	}
	
	final void broadcastDownloaded(String fromUri, String toLocalPath, boolean autoplay)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.TO_PATH", toLocalPath);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.AUTOPLAY", autoplay);
	    sendBroadcast(broadcast);
	}
	
	final void broadcastErrorMessage(String objectName, String errorMessage)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.ERROR_MESSAGE", errorMessage);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILE", objectName);
	    sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String fromUri, String toLocalPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.TO_PATH", toLocalPath);
	    sendBroadcast(broadcast);
	}
	
	final void broadcastDownloading(String fromUri, String toLocalPath)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FROM_URI", fromUri);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.TO_PATH", toLocalPath);
	    sendBroadcast(broadcast);
	}

	/**
	 * The status travels as its enum name string rather than as the enum itself.
	 */
	final void broadcastStatusChange(String fromUri, ItemStatus status)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("chanson.enfant.amazigh.extra.STATUS", status.name());
	    broadcast.putExtra("chanson.enfant.amazigh.extra.FILE", fromUri);
	    sendBroadcast(broadcast);
	}
}
