package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IndexRange;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader;
import com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.live.MediaStreamLive;

/**
 * Recording live into a DVR store. LiveStreamDvrRecorder cannot be made (licence check in
 * LiveStreamDvrRecorderBase's constructor), so the tests begin with what it drives: its DvrPacketHandler
 * cutting chunks, and the DvrLiveStreamManager it finds in the application's packetizer list.
 */
public class DvrRecordingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static DvrAMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return new DvrAMFPacket(packet, 1500000000000L + timecode);
	}

	static byte[] video(boolean key)
	{
		return new byte[] { (byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), 1 };
	}

	static class ChunkLog implements IDvrPacketWriter
	{
		List<long[]> chunks = new ArrayList<long[]>();	// start timecode, video end, audio end
		int videoPackets = 0;
		int audioPackets = 0;
		MediaCodecInfoVideo videoInfo = null;

		public boolean canRecordAudio() { return true; }
		public boolean canRecordVideo() { return true; }
		public boolean canRecordData() { return true; }
		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo) { }
		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo) { }
		public void startChunk(int index, int videoCodec, int audioCodec, long timecode, long utcTimecode) { chunks.add(new long[] { timecode, -1, -1 }); }
		public void endChunk(long videoTimecode, long audioTimecode) { chunks.get(chunks.size() - 1)[1] = videoTimecode; chunks.get(chunks.size() - 1)[2] = audioTimecode; }
		public void sendOnMetadata(long timecode, AMFPacket amfPacket) { }
		public void addToChunk(DvrPacketHolder holder)
		{
			for (DvrPacketHolder h : holder.isGroup() ? holder.getHolders() : java.util.Collections.singletonList(holder))
			{
				if (h.getType() == 9)
				{
					videoPackets++;
					videoInfo = (MediaCodecInfoVideo)h.getCodecInfo();
				}
				else if (h.getType() == 8)
					audioPackets++;
			}
		}
	}

	private MediaStreamLive liveStream() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(app.appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	@Test
	public void packetHandlerCutsChunksOnKeyFrames() throws Exception
	{
		MediaStreamLive stream = liveStream();

		DvrPacketHandler handler = new DvrPacketHandler();
		ChunkLog log = new ChunkLog();
		handler.setChunkWriter(log);
		handler.setChunkTargetDuration(2000);
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);

		// an inter frame before the first key frame is not recorded; config packets set the codec info
		handler.handlePacket(stream, packet(9, 0, video(false)));
		handler.handlePacket(stream, packet(9, 0, new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, (byte)0xce }));
		handler.handlePacket(stream, packet(8, 0, new byte[] { (byte)0xaf, 0, 0x12, 0x10 }));
		// 7 s at 30 fps with a key frame every 990 ms (30 frames), AAC at every other frame
		for (int i = 0; i < 210; i++)
		{
			handler.handlePacket(stream, packet(9, i * 33, video(i % 30 == 0)));
			if (i % 2 == 0)
				handler.handlePacket(stream, packet(8, i * 33, new byte[] { (byte)0xaf, 1, 0x21, 0x22 }));
		}
		// an out of order video packet is dropped
		handler.handlePacket(stream, packet(9, 100, video(false)));

		// a chunk ends at the first key frame past the minimum chunk duration (1500 ms)
		assertEquals(4, log.chunks.size());
		for (int c = 0; c < 3; c++)
		{
			assertEquals(c * 1980, log.chunks.get(c)[0]);
			assertEquals(c * 1980 + 1980, log.chunks.get(c)[1]);
		}
		assertEquals(210, log.videoPackets);
		assertNotNull(log.videoInfo);
		assertEquals(0x42, log.videoInfo.getVideoProfile());
		assertEquals(30, log.videoInfo.getVideoLevel());
	}

	@Test
	public void managerRecordsChunksIntoItsStore() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = app.manager("myStream");
		// the manager's file system is made in the application instance's folder of the storage dir
		assertTrue(new File(tmp.getRoot(), app.appInstance.getContextStr()).isDirectory());

		// an archived store (past DvrRecordingsLoader.isValidStreamStoreName) that may be recorded into
		IDvrStreamStore store = manager.loadArchivedStore("myStream.0", new DvrManifestHolder("myStream.0"));
		store.setCanRecord(true);
		assertSame(store, manager.startRecording());
		assertSame(store, manager.getRecordingStreamStore());
		assertSame(store, manager.getDefaultStreamingStore());
		assertTrue(manager.isRecording());

		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		videoInfo.setVideoWidth(640);
		for (int c = 0; c < 3; c++)
			assertEquals(0, manager.storeChunks(2000, holder(9, 10000 + c * 2000, videoInfo), 2000, holder(8, 10000 + c * 2000, null), -1, null));

		// one time map record maps packet time 10000 to DVR time 0; the codec entry holds the video codec
		assertEquals(1, store.getManifest().getManifestChannel(998).getRecordedEntries().size());
		TimeMapRecord record = ((DvrManifestTimeMapEntry)store.getManifest().getTimeMap().getLastRecordedEntry()).getTimeMapping();
		assertEquals(10000, record.packetTimecode);
		assertEquals(0, record.dvrTime);
		assertEquals(1500000000000L + 10000, record.utcTimecode);
		assertEquals(640, store.getManifest().getCodecEntryForTime(0).getVideoCodec().getVideoWidth());

		// a jump in the packet times starts a new time map record
		assertEquals(0, manager.storeChunks(2000, holder(9, 50000, null), 2000, holder(8, 50000, null), -1, null));
		assertEquals(2, store.getManifest().getManifestChannel(998).getRecordedEntries().size());
		assertEquals(50000, ((DvrManifestTimeMapEntry)store.getManifest().getTimeMap().getLastRecordedEntry()).getTimeMapping().packetTimecode);

		// chunks that break the store's rules are not stored
		assertEquals(-1, manager.storeChunks(0, holder(9, 16000, null), 2000, holder(8, 16000, null), -1, null));
		assertEquals(-1, manager.storeChunks(200000, holder(9, 16000, null), 200000, holder(8, 16000, null), -1, null));
		assertEquals(-1, manager.storeChunks(2000, holder(9, 16000, null), 2000, holder(8, 19000, null), -1, null));

		assertSame(store, manager.pauseRecording());
		assertTrue(store.isRecordingPaused());
		assertEquals(-1, manager.storeChunks(2000, holder(9, 16000, null), 2000, holder(8, 16000, null), -1, null));
		assertSame(store, manager.resumeRecording());
		assertSame(store, manager.stopRecording());
		assertFalse(store.isRecording());
		assertEquals(null, manager.getRecordingStreamStore());
	}

	@Test
	public void timeMapUtcFollowsTheVideoTimebase() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		app.appInstance.setDvrRecorderList("dvrrecorder");
		IDvrStreamManager manager = app.manager("myStream");
		IDvrStreamStore store = manager.loadArchivedStore("myStream.0", new DvrManifestHolder("myStream.0"));
		store.setCanRecord(true);
		manager.startRecording();

		// the audio holder's UTC stamp runs 300 ms ahead of the video's; the time map takes the video's, the time base
		DvrPacketHolder audio = holder(8, 10000, null);
		audio.setUtcTimecode(audio.getUtcTimecode() + 300);
		assertEquals(0, manager.storeChunks(2000, holder(9, 10000, null), 2000, audio, -1, null));
		assertEquals(1500000000000L + 10000, ((DvrManifestTimeMapEntry)store.getManifest().getTimeMap().getLastRecordedEntry()).getTimeMapping().utcTimecode);
	}

	// a time map entry read back without its record (DvrManifestEntryFactory, record length 0) still has its
	// manifest line. The persister that asks for it stops first at its hidden text writer class (DvrManifestPersister.java:30)
	@Test
	public void timeMapEntryWithoutRecordHasManifestLine() throws Exception
	{
		DvrManifestTimeMapEntry entry = (DvrManifestTimeMapEntry)DvrManifestEntryFactory.deserialize(new DvrManifestTimeMapEntry(1, 2, 4000, 10000, 1500000000000L, null).serialize());
		assertEquals(null, entry.getTimeMapping());
		assertNotNull(entry.getManifestRepresentation());
	}

	@Test
	public void indexRangesIntersect()
	{
		IndexRange overlap = IndexRange.intersection(new IndexRange(0, 5), new IndexRange(3, 8));
		assertEquals(3, overlap.getStartIndex());
		assertEquals(5, overlap.getEndIndex());
		assertTrue(IndexRange.intersection(new IndexRange(0, 3), new IndexRange(5, 8)).isEmpty());
	}

	static DvrPacketHolder holder(int type, long timecode, Object codecInfo)
	{
		DvrPacketHolder holder = new DvrPacketHolder();
		holder.setType(type);
		holder.setCodec(type == 9 ? 7 : 10);
		holder.setPacketTimecode(timecode);
		holder.setUtcTimecode(1500000000000L + timecode);
		holder.setCodecInfo((com.lanteza.wms.media.model.IMediaCodecInfo)codecInfo);
		for (int i = 0; i < 4; i++)
			holder.addHolder(new DvrPacketHolder(packet(type, timecode + i * 500, type == 9 ? video(i == 0) : new byte[] { (byte)0xaf, 1, 0x21 }).getPacket(), type, holder.getCodec(), false, timecode + i * 500, (timecode + i * 500) * 90));
		return holder;
	}

	@Test
	public void defaultFileSystemWritesAndReadsChunks() throws Exception
	{
		DvrTestApp app = new DvrTestApp(tmp.getRoot(), "dvrfilestorage");
		DvrDefaultFileSystem fileSystem = new DvrDefaultFileSystem();
		fileSystem.init(app.appInstance, tmp.getRoot().getAbsolutePath(), "app/myStream.0");
		assertFalse(fileSystem.doesFileSystemExist());
		assertTrue(fileSystem.createFileSystem());
		assertTrue(fileSystem.createContainer("000010"));

		byte[] bytes = new byte[5000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)(i * 7);
		DvrDefaultChunkWriter writer = new DvrDefaultChunkWriter();
		writer.init(app.appInstance, null, fileSystem, "000010/v1.chunk");
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();
		assertEquals(5000, fileSystem.getSize("000010/v1.chunk"));
		assertArrayEquals(new String[] { "v1.chunk" }, fileSystem.listContainerArtifacts("000010"));
		assertArrayEquals(new String[] { "000010" }, fileSystem.listContainers());

		DvrDefaultChunkReader reader = new DvrDefaultChunkReader();
		reader.init(app.appInstance, null, fileSystem, "000010/v1.chunk");
		assertArrayEquals(bytes, DvrChunkReaderUtils.readChunkFile(reader));

		assertTrue(fileSystem.rename("000010", "000020"));
		assertTrue(fileSystem.exists("000020", "v1.chunk"));
		assertTrue(fileSystem.delete("000020", "v1.chunk"));
		assertFalse(fileSystem.exists("000020/v1.chunk"));
		assertTrue(fileSystem.deleteFileSystem());
		assertFalse(fileSystem.doesFileSystemExist());
	}

	@Test
	public void dataPacketsAreRecordedAfterAStreamReset() throws Exception
	{
		MediaStreamLive stream = liveStream();
		final int[] data = new int[1];
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(new ChunkLog() { public void addToChunk(DvrPacketHolder holder) { data[0] += holder.getType() == 18 ? 1 : 0; } });
		handler.startStream(stream);
		// the publisher restarts its timecodes: data packets of the new run are recorded as before
		for (int run = 0; run < 2; run++)
		{
			if (run == 1)
				handler.resetStream(stream);
			data[0] = 0;
			for (int i = 0; i < 60; i++)
			{
				handler.handlePacket(stream, packet(9, i * 33, video(i % 30 == 0)));
				handler.handlePacket(stream, packet(8, i * 33, new byte[] { (byte)0xaf, 1, 0x21, 0x22 }));
				handler.handlePacket(stream, packet(18, i * 33, new byte[] { 2, 0, 1, 'x' }));
			}
			assertEquals(60, data[0]);
		}
	}
}
