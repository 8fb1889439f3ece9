/*
 * Drives HLS playback of a recorded DVR store without a network. A store loaded through the DVR
 * manager is filled with a time map entry and five 2-second video and audio chunk entries. The
 * Cupertino streamer and its application context are then made by class name, and a
 * DvrPlayerAdapterCupertino is asked for the full playlist and a windowed one. Last, a chunk
 * request by file name is traced through the chunk-name helpers to the streamer, which returns
 * null. Everything runs on the test thread against one temp folder.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrTestApp;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * HLS DVR: a recorded store (loaded by the manager, entries through addManifestEntries, as DvrPlaybackTest builds it) asked
 * for as HTTPStreamerAdapterCupertinoStreamer asks past its URL, session and licence stops: the playlist
 * (getDvrPlaylistRequest, isPlaylistReady, getAbsolutePlaylist, its lines 623/1125/1136), then a chunk (getDvrCupertinoFragments, :1678).
 */
public class CupertinoDvrPlaybackTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordedStoreGivesPlaylistAndChunkRequestsStopAtTheChunkReader() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = app.manager("myStream");
		IDvrStreamStore store = manager.loadArchivedStore("myStream.0", new DvrManifestHolder("myStream.0"));
		long utc0 = 1500000000000L;
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		// The single time map record maps packet time 10000 to DVR time 0 at utc0. Chunk i thus
		// covers DVR time i*2000 to i*2000+2000 from packet time 10000+i*2000.
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, utc0, new TimeMapRecord(0, 10000, utc0)));
		for (int i = 0; i < 5; i++)
		{
			// Chunk 3, for example, covers DVR time 6000 to 8000 from packet time 16000 at
			// utc0+6000. It is stored as artifact v3 in container g, with a3 as its audio twin.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, utc0 + i * 2000, new DvrChunkArtifact("g", "v" + i, 250000)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, utc0 + i * 2000, new DvrChunkArtifact("g", "a" + i, 25000)));
		}
		// Entries are added by stream name and land in the store loaded above, which the adapter
		// then reads.
		manager.addManifestEntries("myStream.0", entries);

		// the streamer and its application context made by class name, as VHostUtils.loadHTTPStreamerAdapter,
		// VHost.initHTTPStreamerAdapters and ApplicationInstance.getHTTPStreamerApplicationContext make them
		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextCupertinoStreamer.class.getName());
		app.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		// The instance comes from the item's base class. ID, item, vhost and properties are set
		// before init.
		HTTPStreamerAdapterCupertinoStreamer streamer = (HTTPStreamerAdapterCupertinoStreamer)Class.forName(item.getBaseClass()).newInstance();
		streamer.setID(item.getName());
		streamer.setHTTPStreamerItem(item);
		streamer.setVHost(app.vhost);
		streamer.setProperties(item.getProperties());
		streamer.init();
		// The true flag lets the instance create the context from the item's application context
		// class, as the instanceof check confirms.
		IHTTPStreamerApplicationContext appContext = app.appInstance.getHTTPStreamerApplicationContext(item.getName(), true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer);

		// the playlist; its tags and the chunk URL template are hidden (DvrPlayerAdapterCupertino.java:208-217, 381-389), so
		// what is left per line: version 3, the caching line, target duration (2 s chunks rounded up to 3), media sequence,
		// no end-list line, then per chunk its duration in seconds and its index (which the empty template becomes)
		DvrPlayerAdapterCupertino adapter = new DvrPlayerAdapterCupertino();	// as the streamer's init makes it (:90)
		// The request is built from an empty parameter map; the full playlist below lists all five
		// chunks.
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, store, new HashMap<String, String>());
		assertTrue(adapter.isPlaylistReady(store, request));
		assertEquals("3\n\n3\n0\n2\n0\n2\n1\n2\n2\n2\n3\n2\n4\n", new String(adapter.getAbsolutePlaylist(appContext, store, false, request, null)));
		// a session's window from 4 s on starts at chunk 2, which becomes the media sequence
		DvrPlaylistRequest window = new DvrPlaylistRequest();
		// Chunk 2 covers DVR time 4000 to 6000, so the start lands on it. The end of 10000 is
		// where chunk 4 ends, which leaves chunks 2, 3 and 4 listed at 2 s each.
		window.setPlaylistStart(4000);
		window.setPlaylistEnd(10000);
		assertEquals("3\n\n3\n2\n2\n2\n2\n3\n2\n4\n", new String(adapter.getAbsolutePlaylist(appContext, store, false, window, null)));

		// a chunk: its index is the number after the last '_'; its stream mode comes out 2 (MP3 audio only) for every name,
		// the suffixes it looks for being hidden (LiveStreamPacketizerCupertinoUtils.java:221/224); the audio entry of that
		// index is found, but its bytes are not: the store's chunk reader class is hidden (DvrChunkReaderUtils.java:74-78),
		// so nothing reaches DvrPlayerAdapterCupertino.convertDvrChunks (which would stop at DvrChunkToAMFPacketParser.java:30)
		assertEquals(2, LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex("media_2.ts"));
		assertEquals(2, LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode("media_2.ts"));
		assertNotNull(store.getRecordedEntryByIndex(8, 2));
		assertNull(streamer.getDvrCupertinoFragments(appContext, store, "media_2.ts", null));
	}
}
