/*
 * Builds a recorded DVR store in a temporary folder, then queries it with a
 * DvrPlayerAdapterSmoothStreaming through a Smooth streamer application context. The store holds
 * one time-map entry, one codec entry and five two-second chunks on each of two tracks. The
 * manifest is checked only by its count of newlines, once for the whole store and once for a 4 s
 * to 10 s window. Fragments are looked up by converting times to playlist indexes with an
 * alignment made for this one store, and both fragment readers are expected to return null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrTestApp;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Smooth DVR: a recorded store (loaded by the manager, entries through addManifestEntries, as DvrPlaybackTest builds it) asked
 * for as HTTPStreamerAdapterSmoothStreamer asks past its URL, session and licence stops: the manifest (:863/865), then a
 * fragment by time (:1396) and, for a session with an alignment, by playlist index (:1429/1431).
 */
public class DvrPlayerAdapterSmoothStreamingTest
{
	/**
	 * JUnit gives each run a fresh root for the DvrTestApp's storage and deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordedStoreGivesManifestAndFragmentRequestsStopAtTheChunkReader() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = app.manager("myStream");
		// addManifestEntries later finds this store by the same "myStream.0" name, so the two
		// strings must match.
		IDvrStreamStore store = manager.loadArchivedStore("myStream.0", new DvrManifestHolder("myStream.0"));
		// Base wall-clock time in ms. Each chunk's UTC value is this plus its start, so chunk 3
		// carries utc0 + 6000.
		long utc0 = 1500000000000L;
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setDisplayWidth(64);
		video.setDisplayHeight(48);
		video.setCodecConfig(new byte[] { 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce });
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setAudioSampleFrequency(44100);
		audio.setAudioChannels(2);
		audio.setCodecConfig(new byte[] { 0x12, 0x10 });
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, utc0, new TimeMapRecord(0, 10000, utc0)));
		entries.add(new DvrManifestCodecEntry(0, 0, 10000, utc0, audio, video));
		for (int i = 0; i < 5; i++)
		{
			// Chunk i covers i*2000 to i*2000 + 2000 on both track 9 and track 8. For example, i =
			// 4 gives 8000 to 10000, so the five chunks fill 0 to 10000 with no gap.
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, utc0 + i * 2000, new DvrChunkArtifact("g", "v" + i, 250000)));
			entries.add(new DvrManifestChunkEntry(8, i, i * 2000, i * 2000 + 2000, 10000 + i * 2000, utc0 + i * 2000, new DvrChunkArtifact("g", "a" + i, 25000)));
		}
		// All ten chunk entries reach the store in one call, in list order after the time-map and
		// codec entries.
		manager.addManifestEntries("myStream.0", entries);

		// the application context by class name, as ApplicationInstance.getHTTPStreamerApplicationContext makes it from the
		// vhost's streamer list (filled as HTTPStreamerUtils.loadHTTPStreamerList fills it)
		HTTPStreamerItem item = new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName());
		item.setApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class.getName());
		app.vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		// The item must already be in the vhost's streamer list, because the context is found by
		// the item's name. The assertion then checks that the class named in the item is the one
		// made.
		IHTTPStreamerApplicationContext appContext = app.appInstance.getHTTPStreamerApplicationContext(item.getName(), true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer);

		// the manifest: its elements are hidden formats (DvrPlayerAdapterSmoothStreaming.java:104, 148/150, 539/548, 583,
		// 605/615, 667, 693), so one line is left of each: the head, the end of the header, then for video and for audio the
		// stream index, the quality level, one line per chunk and the stream index's end
		DvrPlayerAdapterSmoothStreaming adapter = new DvrPlayerAdapterSmoothStreaming();	// as the streamer's init makes it (:137)
		DvrPlaylistRequest request = adapter.getDvrPlaylistRequest(appContext, store, new HashMap<String, String>());
		// 2 + 2 * (3 + 5) = 18 newlines: two header lines, then for each of the two tracks three
		// fixed lines plus one line per chunk for five chunks.
		assertEquals(newlines(2 + 2 * (3 + 5)), new String(adapter.getAbsolutePlaylist(appContext, store, request)));
		// a session's window from 4 s on holds chunks 2 to 4
		DvrPlaylistRequest window = new DvrPlaylistRequest();
		// A start of 4000 and an end of 10000 keep the chunks starting at 4000, 6000 and 8000 (i =
		// 2 to 4). Each track then has 3 + 3 lines, for a total of 2 + 2 * 6 = 14.
		window.setPlaylistStart(4000);
		window.setPlaylistEnd(10000);
		assertEquals(newlines(2 + 2 * (3 + 3)), new String(adapter.getAbsolutePlaylist(appContext, store, window)));

		// a fragment at 4 s (Fragments(video=40000000), in 100 ns units, which the streamer divides by 10000): with the
		// session's alignment it is playlist index 2; its bytes are not found, the store's chunk reader class being hidden
		// (DvrChunkReaderUtils.java:74-78); had they been, getChunkHeader finds no header under its hidden atom name
		// (DvrPlayerAdapterBase.java:601) and the fragment stops at DvrPlayerAdapterSmoothStreaming.java:749/931
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, Arrays.asList(1000000L), Arrays.asList(store));
		// 40000000 / 10000 = 4000 ms, the start of chunk 2 on track 9 (2 * 2000), so the index is
		// 2.
		assertEquals(2, adapter.timeToPlaylistIndex(appContext, store, 9, 40000000L / 10000, alignment));
		// 8000 ms on track 8 is the start of its last chunk (4 * 2000), which gives index 4.
		assertEquals(4, adapter.timeToPlaylistIndex(appContext, store, 8, 8000, alignment));
		// The lookup by index and the lookup by time reach the same 4000 ms chunk. A non-null
		// result from either would mean that chunk's bytes had been read.
		assertNull(adapter.getDvrSmoothStreamingFragmentsByIndex(appContext, store, 9, 2, alignment));
		assertNull(adapter.getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 4000));
	}

	/**
	 * Returns count newline characters and nothing else, which is the shape the manifest text is
	 * compared against; a count of 0 gives no characters.
	 */
	static String newlines(int count)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append('\n');
		return sb.toString();
	}
}
