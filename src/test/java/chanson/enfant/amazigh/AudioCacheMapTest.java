/*
 * Tests AudioCacheMap directly under Robolectric, which supplies Parcel and Uri. The cases are
 * lookups of unknown uris, a Parcel round trip that drops the listener, and the naming and typing
 * of local files.
 */
package chanson.enfant.amazigh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
	@Test
	public void absentUriAnswersEmptyValuesUntilASetterAddsIt()
	{
		AudioCacheMap map = new AudioCacheMap();
		assertFalse(map.isCached("a"));
		assertEquals(ItemStatus.NONE, map.getStatus("a"));
		assertEquals("", map.getLocalPath("a"));
		// An unknown uri gets CacheItem.empty(), whose uri is empty rather than the one asked for.
		assertEquals("", map.getItem("a").uri);
		assertFalse(map.containsItem("a"));
		// Any setter adds the item, and the item then holds the defaults of a new CacheItem, here
		// status NONE.
		map.setLocalPath("a", "/a.mp3");
		assertTrue(map.containsItem("a"));
		assertEquals(ItemStatus.NONE, map.getStatus("a"));
	}

	@Test
	public void parcelKeepsEveryItemButNotTheListener()
	{
		AudioCacheMap map = new AudioCacheMap();
		List<String> heard = new ArrayList<String>();
		map.setCacheListener((fromUri, status) -> heard.add(fromUri + " " + status));
		map.setItemSizeAndStatus("a", 7, ItemStatus.DOWNLOADED);
		map.setItemFlag("a", true);
		map.setLocalPath("a", "/a.mp3");
		map.setStatus("b", ItemStatus.ERROR);
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		CacheItem item = copy.getItem("a");
		assertEquals(List.of("/a.mp3", ItemStatus.DOWNLOADED, 7, true), List.of(item.localPath, item.status, item.size, item.cached));
		assertEquals(ItemStatus.ERROR, copy.getStatus("b"));
		// The copy has no listener, so this change goes unheard and heard keeps only the two
		// changes made on the original.
		copy.setStatus("b", ItemStatus.READY);
		assertEquals(List.of("a DOWNLOADED", "b ERROR"), heard);
	}

	@Test
	public void localPathsAreDistinctAndKeepTheExtension()
	{
		AudioCacheMap map = new AudioCacheMap();
		String path = map.generateLocalPath("http://h/x/song.mp3?v=1");
		assertTrue(path.startsWith(map.getStorageDir()));
		assertTrue(path.endsWith(".mp3"));
		// The last segment is the same but the uri differs, so the name differs too, because it is
		// a UUID derived from the whole uri.
		assertNotEquals(path, map.generateLocalPath("http://h/y/song.mp3?v=1"));
		assertEquals("audio/mpeg", map.getMimeType("http://h/x/song.mp3?v=1"));
		// With no extension no type can be guessed, and the empty string comes back.
		assertEquals("", map.getMimeType("http://h/x/song"));
	}
}
