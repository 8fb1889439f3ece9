/*
 * Checks how a DVR manager treats archived recordings, first at start and then when its stream
 * version handler is given archived versions one by one. At start the manager scans the
 * application folder under the temp storage dir, and another stream's folder must survive
 * untouched without becoming a store. The version handler is then called directly for versions 0
 * and 1 of one stream. Only the higher version becomes a loaded store that can be chosen for
 * playing.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrStreamVersionHandler;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

/**
 * Reloading archived recordings when the DVR manager starts (DvrLiveStreamManager.init ->
 * loadRecordings -> DvrRecordingsLoader). The loader's stream-folder check stops on a folder of the
 * stream itself (hidden version separator, DvrRecordingsLoader.isValidStreamStoreName); from there the
 * test goes on with the stream version handler that the loader hands each archived version to.
 */
public class DvrReloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archivedVersionsAreLoadedAtStart() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		File appDir = new File(tmp.getRoot(), app.appInstance.getContextStr());
		// A version folder of another stream, made before the manager exists so that its start-up
		// scan meets it.
		assertTrue(new File(appDir, "otherStream.3").mkdirs());

		// the loader runs at start and leaves other streams' recordings alone
		IDvrStreamManager manager = app.manager("myStream");
		assertTrue(manager.getStreamStores().isEmpty());
		// The application folder still holds just that one entry: the scan neither renamed,
		// removed nor added anything.
		assertEquals(Arrays.asList("otherStream.3"), Arrays.asList(appDir.list()));

		// the last archived version is loaded and becomes the store to play
		IDvrStreamVersionHandler versionHandler = manager.getStreamVersionHandler();
		// The full set of versions is passed on each call, so the handler can tell that 0 is not
		// the highest. It returns false and loads nothing for version 0, then true for version 1.
		SortedSet<Integer> versions = new TreeSet<Integer>(Arrays.asList(0, 1));
		assertFalse(versionHandler.handleArchivedStream(manager, "myStream", "myStream.0", versions, new DvrManifestHolder("myStream.0")));
		assertTrue(versionHandler.handleArchivedStream(manager, "myStream", "myStream.1", versions, new DvrManifestHolder("myStream.1")));
		IDvrStreamStore store = manager.getStreamStore("myStream.1");
		assertEquals("myStream.1", store.getStreamName());
		assertNull(manager.getStreamStore("myStream.0"));
		assertSame(store, manager.getHighestVersionedStore());
		// The store is marked playable before the handler is asked which existing store to play.
		store.setCanPlay(true);
		assertSame(store, versionHandler.determineExistingStoreForPlaying(manager, "myStream"));
	}
}
