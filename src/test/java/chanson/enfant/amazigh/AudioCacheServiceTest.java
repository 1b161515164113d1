/*
 * Runs AudioCacheService end to end under Robolectric. A local HttpServer serves the audio, a
 * receiver records every broadcast the service sends, and host() runs each helper service the
 * service starts, so each job's whole chain of starts and broadcasts takes place. await polls a
 * condition while idling the main looper, where broadcasts reach their receivers. The tests
 * therefore step through start, host and await in the order the service starts its helpers.
 */
package chanson.enfant.amazigh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each job as an app starts it. Robolectric only records the services that the service starts,
 * so the tests play the host's part and run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Body of /song.mp3 and of each half of /slow.mp3; downloaded files are compared with it byte
	 * for byte.
	 */
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);
	/**
	 * Holds back the second half of /slow.mp3, so that download stays in progress until a test or
	 * tearDown counts it down.
	 */
	private final CountDownLatch slowBody = new CountDownLatch(1);
	/**
	 * Every broadcast the registered receiver was given, in order of delivery.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private Application application;
	/**
	 * The previous java.io.tmpdir, restored in tearDown so that the change does not carry into
	 * other tests.
	 */
	private String tmpdir;
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		application = RuntimeEnvironment.getApplication();
		// Android points the temporary folder at the app's cache folder.
		tmpdir = System.setProperty("java.io.tmpdir", application.getCacheDir().getPath());
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool means a handler blocked on the latch does not hold up the server's other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/song.mp3", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length matches the body, so the client reads exactly AUDIO.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.createContext("/page.mp3", exchange ->
		{
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// Status 200 with an HTML type, so only the content-type check can reject this
			// response.
			exchange.sendResponseHeaders(200, 0);
			exchange.close();
		});
		server.createContext("/slow.mp3", exchange ->
		{
			// No Content-Type is sent, so the type check passes. The first half is flushed and the
			// rest waits on the latch, so the client's read loop is mid-body when the cancel
			// arrives and sees it on the next chunk.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(AUDIO);
				body.flush();
				// The wait is bounded, so a handler that is never released ends after five
				// seconds.
				slowBody.await(5, TimeUnit.SECONDS);
				body.write(AUDIO);
			}
			catch (Exception e)
			{
				// the client went away
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : List.of(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_LOADED,
				AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADING,
				AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED))
		{
			filter.addAction(action);
		}
		// The service's broadcasts carry the default category, and a filter must list every
		// category of an intent to match it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		application.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The service is created and started once with ACTION_START; later commands reach this
		// same instance through start().
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
				.create().startCommand(0, 1);
		service = controller.get();
	}

	@After
	public void tearDown()
	{
		slowBody.countDown();
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void start(Intent intent)
	{
		// Goes to the already created service, so state from earlier commands, such as the cache,
		// carries over.
		controller.withIntent(intent).startCommand(0, 2);
	}

	/**
	 * Runs the next service that was started, as the host would.
	 */
	private ServiceController<? extends Service> host() throws Exception
	{
		// Robolectric records started services without running them. This takes the oldest
		// recorded start, so call it only when a start is expected, because with none the intent
		// is null and the lookup fails.
		Intent intent = shadowOf(application).getNextStartedService();
		// The class is taken from the intent's component, so the service must have started its
		// helper with an explicit intent.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		return Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so that
		// queued broadcasts are delivered.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more so that a timeout fails the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The service's broadcasts received so far, as "ACTION extra".
	 */
	private List<String> broadcasts(String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : received)
		{
			// The service's action prefix is cut off, so a loaded broadcast reads as LOADED. A
			// missing extra shows as null, and with no extra name only the action is listed.
			values.add(intent.getAction().replace("chanson.enfant.amazigh.AudioCache.broadcast.", "")
					+ (extra != null ? " " + intent.getStringExtra(extra) : ""));
		}
		return values;
	}

	private void awaitBroadcast(String action, String extra) throws InterruptedException
	{
		// Matches a whole entry, so the extra's value must be given exactly, for example SAVED x.
		await(() -> broadcasts(extra).contains(action));
	}

	private Intent download(String uri)
	{
		// Only the uri is given; the tests read the chosen local path back from the service.
		return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra("chanson.enfant.amazigh.extra.FROM_URI", uri);
	}

	@Test
	public void startRegistersReceiversAndBroadcastsStatusChanges()
	{
		for (String action : List.of("chanson.enfant.amazigh.FileDownloader.broadcast.DOWNLOADED",
				"chanson.enfant.amazigh.AudioCacheSaver.broadcast.SAVED", "chanson.enfant.amazigh.AudioCacheLoader.broadcast.LOADED"))
		{
			// Shows that setUp's start registered the helper receivers for the downloader, saver
			// and loader results.
			assertTrue(action, shadowOf(application).hasReceiverForIntent(new Intent(action)));
		}
		service.setStatus("a", ItemStatus.QUEUED);
		// The broadcast is delivered only when the main looper runs, so received stays empty until
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one broadcast is sent: setting a status through the service sends STATUS_CHANGE
		// with the new status.
		assertEquals(List.of("STATUS_CHANGE QUEUED"), broadcasts("chanson.enfant.amazigh.extra.STATUS"));
	}

	@Test
	public void loadCacheReadsTheDefaultFile() throws Exception
	{
		// Saved with size 7 and DOWNLOADED, then changed, so only a real reload can bring those
		// values back.
		service.setItemSizeAndStatus("a", 7, ItemStatus.DOWNLOADED);
		// With no FILENAME extra the default name is used, as the SAVED broadcast shows.
		start(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
		host();
		awaitBroadcast("SAVED chanson.enfant.amazigh_cache.dat", "chanson.enfant.amazigh.extra.FILENAME");
		service.setItemSizeAndStatus("a", 0, ItemStatus.ERROR);
		start(new Intent(AudioCacheService.ACTION_LOAD_CACHE));
		host();
		awaitBroadcast("LOADED chanson.enfant.amazigh_cache.dat", "chanson.enfant.amazigh.extra.FILENAME");
		// The loaded map has replaced the one that held ERROR and size 0.
		assertEquals(ItemStatus.DOWNLOADED, service.getStatus("a"));
		assertEquals(7, service.getItem("a").size);
	}

	@Test
	public void saveCacheWritesTheItems() throws Exception
	{
		service.setLocalPath("a", "/a.mp3");
		start(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra("chanson.enfant.amazigh.extra.FILENAME", "x"));
		host();
		awaitBroadcast("SAVED x", "chanson.enfant.amazigh.extra.FILENAME");
		// Read back the way AudioCacheLoader reads it: the raw bytes are unmarshalled into a
		// Parcel, which is rewound before the creator runs.
		byte[] data = Files.readAllBytes(AudioCacheSaver.getCacheFile(application, "x").toPath());
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(data, 0, data.length);
		parcel.setDataPosition(0);
		assertEquals("/a.mp3", AudioCacheMap.CREATOR.createFromParcel(parcel).getLocalPath("a"));
	}

	@Test
	public void downloadFetchesOnceThenAnswersFromTheCache() throws Exception
	{
		String uri = base + "/song.mp3";
		start(download(uri));
		host();
		awaitBroadcast("DOWNLOADED", null);
		// Each downloader result first becomes a status change of the cache and is then broadcast
		// again under the service's own action. The plain broadcasts carry no STATUS extra, hence
		// null.
		assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING null", "STATUS_CHANGE DOWNLOADED",
				"DOWNLOADED null"), broadcasts("chanson.enfant.amazigh.extra.STATUS"));
		assertTrue(service.isCached(uri));
		assertTrue(service.getLocalPath(uri).endsWith(".mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getLocalPath(uri)).toPath()));
		// A second request for a cached uri is answered with ALREADY_IN_CACHE, and no downloader
		// is started, as the null next start shows.
		start(download(uri));
		awaitBroadcast("ALREADY_IN_CACHE", null);
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void downloadErrorsLeaveNoFile() throws Exception
	{
		// A 404 and an HTML body each fail in the downloader and leave status ERROR and no file on
		// disk.
		for (String uri : List.of(base + "/missing.mp3", base + "/page.mp3"))
		{
			start(download(uri));
			host();
			await(() -> service.getStatus(uri) == ItemStatus.ERROR);
			assertFalse(new File(service.getLocalPath(uri)).exists());
		}
		// The downloader's exception messages arrive as the FILE extra of the service's ERROR
		// broadcast.
		assertEquals(List.of("ERROR HTTP 404 Not Found", "ERROR Unacceptable content type text/html; charset=utf-8"),
				broadcasts("chanson.enfant.amazigh.extra.FILE").stream().filter(value -> value.startsWith("ERROR")).toList());
	}

	@Test
	public void downloaderKeepsAnExistingFile() throws Exception
	{
		// The file is put exactly where the service will download to, before any download starts.
		File file = new File(service.generateLocalPath(base + "/page.mp3"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		// /page.mp3 would be rejected as HTML, so the uri can become cached only if the downloader
		// skipped the request and kept the file.
		start(download(base + "/page.mp3"));
		host();
		await(() -> service.isCached(base + "/page.mp3"));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelDownloadStopsItAndRemovesThePartialFile() throws Exception
	{
		String uri = base + "/slow.mp3";
		start(download(uri));
		ServiceController<? extends Service> downloader = host();
		// Waits for DOWNLOADING, so the cancel arrives while the body is still being read.
		await(() -> service.getStatus(uri) == ItemStatus.DOWNLOADING);
		((ServiceBinder) controller.get().onBind(new Intent())).getService().cancelDownload(uri);
		// cancelDownload only records a start of the downloader with the CANCEL action. It is
		// handed to the running instance because a new instance would have its own empty cancelled
		// set.
		downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 2);
		// Releasing the rest of the body lets the next read return, and the cancel is seen there.
		slowBody.countDown();
		await(() -> service.getStatus(uri) == ItemStatus.CANCELLED);
		assertFalse(new File(service.getLocalPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		// A bare name works as a uri here, since generateLocalPath needs only its last segment and
		// its bytes.
		File file = new File(service.generateLocalPath("a.mp3"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setLocalPath("a.mp3", file.getPath());
		service.setItemFlag("a.mp3", true);
		// No host() call follows, because the delete completes without running another started
		// service.
		start(new Intent(AudioCacheService.ACTION_DELETE).putExtra("chanson.enfant.amazigh.extra.FROM_URI", "a.mp3"));
		awaitBroadcast("DELETED a.mp3", "chanson.enfant.amazigh.extra.FROM_URI");
		assertFalse(file.exists());
		assertFalse(service.isCached("a.mp3"));
		assertEquals(ItemStatus.READY, service.getStatus("a.mp3"));
	}

	@Test
	public void playItemSwitchesCacheFiles() throws Exception
	{
		// Playing an item loads the cache file named after its uri. No file was saved under that
		// name yet, so the index loads empty.
		service.playItem("http://h/a");
		host();
		awaitBroadcast("LOADED http://h/a", "chanson.enfant.amazigh.extra.FILENAME");
		// This entry marks which file is in use: it must be gone after switching to b and come
		// back with a.
		service.setStatus("in a", ItemStatus.READY);
		// Switching saves the current file first and loads the new one only once SAVED arrives, so
		// the two helper services run in turn.
		service.playItem("http://h/b");
		host();
		awaitBroadcast("SAVED http://h/a", "chanson.enfant.amazigh.extra.FILENAME");
		host();
		awaitBroadcast("LOADED http://h/b", "chanson.enfant.amazigh.extra.FILENAME");
		assertFalse(service.containsItem("in a"));
		service.playItem("http://h/a");
		host();
		awaitBroadcast("SAVED http://h/b", "chanson.enfant.amazigh.extra.FILENAME");
		host();
		// Reloading a brings back the entry saved with it, so the switch carries the index through
		// its file and back.
		await(() -> service.containsItem("in a"));
	}

	@Test
	public void boundClientHearsStatusChanges()
	{
		// onBind is called directly to get the ServiceBinder without a bound connection.
		ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent());
		assertSame(service, binder.getService());
		List<String> heard = new ArrayList<String>();
		binder.getService().setCacheListener((fromUri, status) -> heard.add(fromUri + " " + status));
		service.setStatus("a", ItemStatus.QUEUED);
		// Heard at once, without idling the looper, unlike the broadcast of the same change.
		assertEquals(List.of("a QUEUED"), heard);
	}

	@Test
	public void stopSavesTheCurrentFile() throws Exception
	{
		start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra("chanson.enfant.amazigh.extra.FILENAME", "f"));
		host();
		awaitBroadcast("LOADED f", "chanson.enfant.amazigh.extra.FILENAME");
		service.setStatus("a", ItemStatus.READY);
		File saved = AudioCacheSaver.getCacheFile(application, "f");
		// Destroying the service starts a saver for the loaded file f, which host() then runs.
		controller.destroy();
		host();
		await(() -> saved.length() > 0);
		// A fresh service loads f at its start, showing that the status set before the destroy was
		// kept.
		controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_LOAD_CACHE)
				.putExtra("chanson.enfant.amazigh.extra.FILENAME", "f")).create().startCommand(0, 1);
		host();
		await(() -> controller.get().getStatus("a") == ItemStatus.READY);
	}

	@Test
	public void unreadableFileBroadcastsAnError() throws Exception
	{
		// A folder in place of the file makes the file exist but reading it fail, so the loader
		// sends ERROR.
		AudioCacheSaver.getCacheFile(application, "bad").mkdirs();
		start(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra("chanson.enfant.amazigh.extra.FILENAME", "bad"));
		host();
		awaitBroadcast("ERROR", null);
		// The failed load leaves no cache file name set.
		assertEquals("", service.cacheFileName);
	}
}
