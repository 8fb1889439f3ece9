package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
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
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;

/**
 * DVR playback as the HTTP streamers ask for it, on stores that the manager loads from the archive
 * (past the hidden store-folder name separator of DvrRecordingsLoader) and whose manifests get their
 * entries through the manager's addManifestEntries (past the hidden atom names of the chunk conversion).
 */
public class DvrPlaybackTest
{
	static final long UTC0 = 1500000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a time map entry at packet time 10000 and five 2 s video chunks, each with its audio chunk */
	static IDvrStreamStore loadStoreWithChunks(IDvrStreamManager manager, String name, int bytesPerChunk)
	{
		IDvrStreamStore store = manager.loadArchivedStore(name, new DvrManifestHolder(name));
		addChunks(manager, name, bytesPerChunk);
		return store;
	}

	static void addChunks(IDvrStreamManager manager, String name, int bytesPerChunk)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, UTC0, new TimeMapRecord(0, 10000, UTC0)));
		for (int i = 0; i < 5; i++)
		{
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, UTC0 + i * 2000, new DvrChunkArtifact("g", "v" + i, bytesPerChunk)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, UTC0 + i * 2000, new DvrChunkArtifact("g", "a" + i, bytesPerChunk / 10)));
		}
		manager.addManifestEntries(name, entries);
	}

	@Test
	public void streamerGetsPlaylistOfRecordedChunks() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = app.manager("myStream");
		IDvrStreamStore store = loadStoreWithChunks(manager, "myStream.0", 250000);
		assertTrue(store.hasVideo());

		IHTTPStreamerApplicationContext appContext = app.appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);
		DvrPlayerAdapterSanJose adapter = new DvrPlayerAdapterSanJose();
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, store, new HashMap<String, String>());
		assertEquals(0, request.getPlaylistStart());
		assertEquals(10000, request.getPlaylistEnd());
		assertTrue(adapter.isPlaylistReady(store, request));
		assertEquals(1000000, adapter.calcBitrate(store, 9, 0));

		// a request in UTC or packet time is placed on the DVR time line through the time map
		DvrPlaylistRequest utcRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		utcRequest.setPlaylistStart(UTC0 + 4000);
		assertEquals(4000, DvrTimeScaleUtils.convertToDvrTimeScale(store, utcRequest).getPlaylistStart());
		DvrPlaylistRequest packetRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.PACKET_TIME);
		packetRequest.setPlaylistStart(16000);
		packetRequest.setPlaylistEnd(18000);
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, packetRequest);
		assertEquals(6000, dvrRequest.getPlaylistStart());
		assertEquals(8000, dvrRequest.getPlaylistEnd());

		// past the end of the recording nothing is ready
		DvrPlaylistRequest late = new DvrPlaylistRequest();
		late.setPlaylistStart(20000);
		late.setPlaylistEnd(30000);
		assertFalse(adapter.isPlaylistReady(store, late));
	}

	@Test
	public void multiBitrateStoresAreAligned() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamStore low = loadStoreWithChunks(app.manager("myStream_300"), "myStream_300.0", 75000);
		IDvrStreamStore high = loadStoreWithChunks(app.manager("myStream_900"), "myStream_900.0", 225000);
		IHTTPStreamerApplicationContext appContext = app.appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);

		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, Arrays.asList(300000L, 900000L), Arrays.asList(low, high));
		assertNotNull(alignment);
		assertEquals(2, alignment.size());
		assertEquals(low, alignment.getStore(300000L));
		assertEquals(high, alignment.getStore(900000L));
		// the same chunk times give the same playlist index in every bitrate
		DvrMbrAlignedEntry aligned = alignment.getAlignedEntryByIndex(high, 2);
		assertSame(high, aligned.actualStore);
		assertEquals(2, aligned.actualStoreIndex);
		assertEquals(3, alignment.getPlaylistIndexByStoreIndex(low, 3));
	}

	@Test
	public void gapFilledOnUpdateIsPlacedAtItsPlaylistTime() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamStore low = loadStoreWithChunks(app.manager("gapStream_300"), "gapStream_300.0", 75000);
		IDvrStreamStore high = loadStoreWithChunks(app.manager("gapStream_900"), "gapStream_900.0", 225000);
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(300000L, 900000L), Arrays.asList(low, high));
		new DvrMbrAlignmentResolver(alignment).createAlignment();

		// two more chunks in the low bitrate only: the update fills the high bitrate's gap with them
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 5; i < 7; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, UTC0 + i * 2000, new DvrChunkArtifact("g", "v" + i, 7500)));
		app.manager("gapStream_300").addManifestEntries("gapStream_300.0", entries);
		alignment.recalculateAlignment();

		DvrPlaylistAlignmentEntry highEntry = alignment.get(high.getStreamName());
		assertTrue(highEntry.hasAlternative(5));
		// the low chunk 5 starts at 10000, where the high playlist goes on: no offset
		assertEquals(0, highEntry.getStoreDelta(5));
	}

	@Test
	public void bitrateWithoutStoreIsPassedOver() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamStore low = loadStoreWithChunks(app.manager("skipStream_300"), "skipStream_300.0", 75000);
		IDvrStreamStore mid = loadStoreWithChunks(app.manager("skipStream_600"), "skipStream_600.0", 150000);
		IDvrStreamStore high = loadStoreWithChunks(app.manager("skipStream_900"), "skipStream_900.0", 225000);
		// the alignment has no store for the middle bitrate (its store spans skip it)
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(300000L, 600000L, 900000L), Arrays.asList(low, mid, high)) {
			public IDvrStreamStore getStore(Long bitRate) { return bitRate == 600000L ? null : super.getStore(bitRate); }
		};
		new DvrMbrAlignmentResolver(alignment).createAlignment();
		assertEquals(2, alignment.size());
		assertEquals(Long.valueOf(300000L), alignment.get(low.getStreamName()).getBitRate());
		assertEquals(Long.valueOf(900000L), alignment.get(high.getStreamName()).getBitRate());

		// the update fills the high bitrate's gap from the low one, past the middle bitrate
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestChunkEntry(9, 5, 10000, 12000, 20000, UTC0 + 10000, new DvrChunkArtifact("g", "v5", 7500)));
		app.manager("skipStream_300").addManifestEntries("skipStream_300.0", entries);
		alignment.recalculateAlignment();
		assertTrue(alignment.get(high.getStreamName()).hasAlternative(5));
	}
}
