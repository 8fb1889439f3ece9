/*
 * Collects the audio, video and data packets of a published stream and hands them to a
 * MediaStreamRecordWriter in time-sliced chunks. Each packet arrives in fragments and is rebuilt
 * in a ByteBuffer. Once complete, it is stored with a time value in per-track lists. The packets
 * before a chunk boundary go to the writer, which runs on a one-thread executor, and the later
 * packets stay buffered for the next chunk. publish() hands over everything left as the final
 * chunk, waits on the writer's monitor while it runs, shuts the executor down and resets all
 * state. The writer is created lazily on the first packet, and codec ids read from packet headers
 * are guarded by codecLock so other threads can read them.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver {
	/**
	 * Minimum chunk length in milliseconds; publishReadyChunk uses the larger of this and the
	 * stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000; // 5 seconds

	IMediaStream stream = null;

	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Pending whole packets per track, each a rewound ByteBuffer, kept index-aligned with the
	 * matching times list and, for data, with dataTypes.
	 */
	private List audioPackets = new ArrayList();
	private List videoPackets = new ArrayList();
	private List dataPackets = new ArrayList();

	/**
	 * Long values: the first entry stored for a track is the absolute packet time, later entries
	 * are deltas from the previous packet of that track.
	 */
	private List audioTimes = new ArrayList();
	private List videoTimes = new ArrayList();
	private List dataTimes = new ArrayList();
	private List dataTypes = new ArrayList();
	
	/**
	 * Absolute time of the last flushed packet per track; -1 means none yet, so the next packet is
	 * stored with its absolute time.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;

	/**
	 * first...Time holds a track's first stored time and ...EndTime adds each later delta to it,
	 * so it follows the newest packet's absolute time.
	 */
	private long audioEndTime = -1;
	private long firstAudioTime = -1;
	private long videoEndTime = -1;
	private long dataEndTime = -1;
	private long firstVideoTime = -1;
	private long firstDataTime = -1;

	/**
	 * Packets seen per track since the last reset; these counts are not lowered when chunks are
	 * handed off.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	
	/**
	 * chunkStart is the absolute time the current chunk begins, -1 until enough media has arrived;
	 * baseTime is set when a chunk is first handed off.
	 */
	private long chunkStart = -1;
	private long baseTime = -1;
	private boolean firstChunk = true;
	
	/**
	 * Whether the head time of each list has already been shifted by timeOffset, the value
	 * FLVUtils.adjustFirstPacketTCs returned for the first chunk.
	 */
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;
	private long timeOffset = 0;

	private long duration = 0;

	/**
	 * Holds the one-thread pool that runs recordWriter; it is built on demand and dropped in
	 * publish().
	 */
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;

	private IMediaWriter mediaWriter = null;
	/**
	 * recording decides whether flushed packets are stored; no chunk is handed off until
	 * publishing is true.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;

	// setup for external threads to access publisher info
	private Object codecLock = new Object();
	/**
	 * Stays -1 until a whole packet of that track has been received.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream) {
		this.stream = stream;
	}

	/**
	 * One core and one maximum thread with an unbounded queue, so submitted runs execute one at a
	 * time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor() {
		if (executor == null) {
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		}
		return executor;
	}

	/**
	 * Nulls the reference even if shutdown throws, so getExecutor builds a fresh pool next time.
	 */
	private final void shutdownExecutor() {
		if (executor != null) {
			try {
				executor.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 113-105) + e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer by the stream's lower-cased extension from the virtual host's writers and
	 * copies both flags onto it, so setVersionFile and setWaitForVideoKeyFrame only take effect if
	 * called before the writer is created.
	 */
	private final IMediaWriter createWriter(IMediaStream stream) {
		String extension = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), extension, stream);
		mediaWriter.setVersionFile(versionFile);
		mediaWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return mediaWriter;
	}

	public void init() {
		this.recording = true;
	}

	/**
	 * A recording ended by publish() leaves recording false, so leftover state is cleared before
	 * restarting.
	 */
	public void startPublishing() {
		if (!this.recording)
		{
			resetRecord();
		}
		this.recording = true;
		this.publishing = true;
	}

	public void stopPublishing() {
	}
	
	/**
	 * Lists are replaced rather than cleared because the old ones may already belong to
	 * recordWriter. Partial buffers and codec ids are kept, and dropping mediaWriter makes the
	 * next packet create a new writer.
	 */
	public void resetRecord() {
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();
	
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
	
		audioEndTime = -1;
		firstAudioTime = -1;
		videoEndTime = -1;
		dataEndTime = -1;
		firstVideoTime = -1;
		firstDataTime = -1;
	
		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		
		chunkStart = -1;
		baseTime = -1;
		firstChunk = true;
		
		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;
		timeOffset = 0;
	
		mediaWriter = null;
		recordWriter = null;
	}

	/**
	 * If creation fails, mediaWriter stays null and the next packet tries again.
	 */
	private final void ensureMediaWriter() {
		if (mediaWriter != null)
			return;

		try {
			mediaWriter = createWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.split(23*55, "") + e.toString());
			e.printStackTrace();
		}

		return;
	}
	/**
	 * Drops a partly built packet when a new one starts before it was complete.
	 */
	public void startVideoPacket() {
		if (videoBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 118+120));
			videoBuffer = null;
		}
	}

	/**
	 * The buffer is sized from packetLen on the first fragment and filled until its position
	 * reaches packetLen. For example, a 300-byte packet sent as 128, 128 and 44 bytes completes on
	 * the third call. A fragment past the allocated size throws, and the error is only logged.
	 */
	public void addVideoData(byte[] data, int offset, int lengthToWrite,
			int packetLen, long packetTime) {
		this.ensureMediaWriter();

		try {
			if (videoBuffer == null) {
				videoBuffer = ByteBuffer.allocate(packetLen);
			}

			videoBuffer.put(data, offset, lengthToWrite);
			if (videoBuffer.position() != packetLen)
				return;

			if (packetLen > 0) {
				// In an FLV video tag body the low four bits of the first byte are the codec id.
				int videoCodecId = videoBuffer.get(0) & 0x0F;
				synchronized (codecLock) {
					this.videoCodecId = videoCodecId;
				}
			}

			this.flushVideoPacket(packetTime);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 26-(-62)) + e.toString());
			e.printStackTrace();
		}

		return;
	}

	public void startDataPacket() {
		if (dataBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 309/72));
			dataBuffer = null;
		}
	}

	public void addDataData(byte[] data, int offset, int lengthToWrite, int packetLen, long packetTime) {
		this.ensureMediaWriter();
		try {
			if (dataBuffer == null) {
				dataBuffer = ByteBuffer.allocate(packetLen);
			}

			dataBuffer.put(data, offset, lengthToWrite);
			if (dataBuffer.position() != packetLen)
				return;

			// Set to false for a packet recognised as metadata, which is then applied to the
			// writer instead of being queued.
			boolean flushDataPacket = true;
			try {
				dataBuffer.flip();
				// array() returns the whole backing array, which is exactly packetLen bytes
				// because the buffer was allocated at that size.
				byte[] packetData = dataBuffer.array();
				if (packetData != null && packetData.length > 0) {
					
					// skip a leading zero byte before the AMF payload
					int offs = 0;
					if(packetData[0] == 0)
						offs = 1;
					AMFDataList dataList = new AMFDataList(packetData, offs, packetData.length-offs);
					
					// Only a list with at least three entries whose first two are strings is
					// examined. When both strings match the expected values, each property of the
					// third entry, object or mixed array, is copied into the writer's metadata.
					if (dataList.size() >= 3 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING) {
						String name = dataList.getString(0);
						String command = dataList.getString(1);

						if (name.equals(FileChunk.split(-9-46, "")) && command.equals(Base64.lastIndexOf("", 80-41))) {
							flushDataPacket = false;
							if (dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT) {
								AMFDataObj params = (AMFDataObj) dataList.get(2);
								List<String> keys = params.getKeys();
								for (String keyV : keys) {
									AMFData value = params.get(keyV);
									// With no writer (creation failed) these properties are
									// dropped.
									if (mediaWriter != null)
										mediaWriter.putMetaData(keyV, value);
								}
							} else if (dataList.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {
								AMFDataMixedArray params = (AMFDataMixedArray) dataList.get(2);
								List<String> keys = params.getKeys();
								for (String keyV : keys) {
									AMFData value = params.get(keyV);
									if (mediaWriter != null)
										mediaWriter.putMetaData(keyV, value);
								}
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				// A parse failure is only a warning; flushDataPacket is still true, so the packet
				// is stored as ordinary data.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.split(44-38, "") + ex.toString());
			}

			// Clearing the buffer for a metadata packet makes the next fragment start a new
			// packet.
			if(flushDataPacket)
				this.flushDataPacket(packetTime, stream.getDataType());
			else
				dataBuffer = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 33-59) + e.toString());
			e.printStackTrace();
		}

		return;
	}

	public void startAudioPacket() {
		if (audioBuffer != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.lastIndexOf("", 8-(-54)));
			audioBuffer = null;
		}
	}

	public void addAudioData(byte[] data, int offset, int lengthToWrite, int packetLen, long packetTime) {
		this.ensureMediaWriter();
		try {
			if (audioBuffer == null) {
				audioBuffer = ByteBuffer.allocate(packetLen);
			}

			// A zero-length fragment is skipped; with packetLen 0 the empty buffer is complete at
			// once and is flushed without touching the codec id.
			if (lengthToWrite > 0)
				audioBuffer.put(data, offset, lengthToWrite);
			if (audioBuffer.position() != packetLen)
				return;

			if (packetLen > 0) {
				// In an FLV audio tag body the high four bits of the first byte give the sound
				// format.
				int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
				synchronized (codecLock) {
					this.audioCodecId = audioCodecId;
				}
			}

			this.flushAudioPacket(packetTime);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.lastIndexOf("", 2-23) + e.toString());
			e.printStackTrace();
		}

		return;
	}

	/**
	 * The first packet stores its absolute time and later ones their delta, so times 1000, 1040,
	 * 1080 are stored as 1000, 40, 40. lastVideoTime advances even when not recording.
	 */
	private final void flushVideoPacket(long packetTime) {
		boolean skipFirstPacket = lastVideoTime == -1;
		long videoTime = lastVideoTime == -1 ? 0 : packetTime - lastVideoTime;
		
		if(skipFirstPacket)
			videoTime = packetTime; 
		
		lastVideoTime = packetTime;
	
		if (recording) {
			// rewind sets position 0 so the writer reads from the start; the buffer itself is
			// handed over and the field is nulled for the next packet.
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimes.add(new Long(videoTime));
			this.publishReadyChunk(-1, videoTime, -1);
		}
		videoBuffer = null;
	}

	/**
	 * Uses the same absolute-then-delta scheme as video, and also stores the stream's current data
	 * type in a parallel list.
	 */
	private final void flushDataPacket(long packetTime, int dataType) {
		boolean skipFirstPacket = lastDataTime == -1;
		long dataTime = lastDataTime == -1 ? 0 : packetTime - lastDataTime;
		
		if(skipFirstPacket)
			dataTime = packetTime; 
		
		lastDataTime = packetTime;
	
		if (recording) {
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimes.add(new Long(dataTime));
			dataTypes.add(new Integer(dataType));
			this.publishReadyChunk(-1, -1, dataTime);
		}
		dataBuffer = null;
	}

	private final void flushAudioPacket(long packetTime) {
		boolean skipFirstPacket = lastAudioTime == -1;
		long audioTime = lastAudioTime == -1 ? 0 : packetTime- lastAudioTime;
		
		if(skipFirstPacket)
			audioTime = packetTime; 
		
		lastAudioTime = packetTime;

		if (recording) {
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimes.add(new Long(audioTime));
			this.publishReadyChunk(audioTime, -1, -1);
		}
		audioBuffer = null;
	}

	/**
	 * Called once per stored packet with exactly one non-negative argument, which names the track.
	 * It updates that track's counters, fixes chunkStart once enough media exists, and hands off a
	 * chunk when audio and video both reach chunkStart plus chunkTime.
	 */
	private final void publishReadyChunk(long audioTime, long videoTime, long dataTime) {
		
		this.ensureMediaWriter();
		
		int chunkTime = Math.max(RECORD_CHUNKTIME, stream.getBufferTime());

		// The first time seeds both first and end time, and later calls add the delta to the end
		// time.
		if(audioTime>=0)
		{
			audioCount++;
			if(firstAudioTime == -1)
			{
				firstAudioTime = audioTime;
				audioEndTime = audioTime;
			}
			else
				audioEndTime += audioTime;
		}
		else if(videoTime>=0)
		{
			videoCount++;
			if(firstVideoTime == -1)
			{
				firstVideoTime = videoTime;
				videoEndTime = videoTime;
			}
			else
				videoEndTime += videoTime;
		}
		else if(dataTime>=0)
		{
			dataCount++;
			if(firstDataTime == -1)
			{
				firstDataTime = dataTime;
				dataEndTime = dataTime;
			}
			else
				dataEndTime += dataTime;
		}

		// must have content
		if(chunkStart == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
		{
			// With all three tracks present, the chunk starts at the earliest first time of any
			// track.
			chunkStart = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		}

		// Otherwise the first track with packets, checked as audio, then video, then data, starts
		// the chunk once it spans more than chunkTime. For example, first audio at 1000 with
		// chunkTime 5000 starts it when audioEndTime passes 6000.
		if(chunkStart == -1)
		{
			if(audioCount > 0)
			{
				if(audioEndTime > firstAudioTime + chunkTime)
					chunkStart = firstAudioTime;
			}
			else if(videoCount > 0)
			{
				if(videoEndTime > firstVideoTime + chunkTime)
					chunkStart = firstVideoTime;
			}
			else if(dataCount > 0)
			{
				if(dataEndTime > firstDataTime + chunkTime)
					chunkStart = firstDataTime;
			}
		}
		
		// A track with no packets counts as unbounded, and only audio and video feed endMediaTime;
		// with neither present it stays Long.MAX_VALUE.
		long endAudioTime = Long.MAX_VALUE;
		long endVideoTime = Long.MAX_VALUE;
		long endDataTime = Long.MAX_VALUE;
		if(audioCount > 0)
			endAudioTime = audioEndTime;
		if(videoCount > 0)
			endVideoTime = videoEndTime;
		if(dataCount > 0)
			endDataTime = dataEndTime;
		long endMediaTime = Math.min(endAudioTime, endVideoTime);
		
		if(!publishing || chunkStart < 0)
			return;
		
		// make sure we have enough buffered
		if(endMediaTime < chunkStart + chunkTime)
			return;

		int audioTimesLen = this.audioTimes.size();
		int videoTimesLen = this.videoTimes.size();
		int dataTimesLen = this.dataTimes.size();

		// On the first hand-off, baseTime becomes the earliest first time among tracks with
		// packets and timeOffset is computed over all three lists.
		if (this.firstChunk) {
			baseTime = Long.MAX_VALUE;
			baseTime = Math.min(audioCount>0?firstAudioTime:baseTime, videoCount>0?firstVideoTime:baseTime);
			baseTime = Math.min(baseTime, dataCount>0?firstDataTime:baseTime);
			timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
			audioAdjusted = audioTimesLen > 0;
			videoAdjusted = videoTimesLen > 0;
			dataAdjusted = dataTimesLen > 0;
		}

		// A track that was empty in the first chunk gets the same offset applied to its head time
		// when its first packet is handed off.
		if(!audioAdjusted && audioTimesLen>0)
		{
			long audioTimeTmp = ((Long)audioTimes.get(0)).longValue();
			audioTimes.set(0, new Long(audioTimeTmp - timeOffset));
			audioAdjusted = true;
		}
		if(!videoAdjusted && videoTimesLen>0)
		{
			long videoTimeTmp = ((Long)videoTimes.get(0)).longValue();
			videoTimes.set(0, new Long(videoTimeTmp - timeOffset));
			videoAdjusted = true;
		}
		if(!dataAdjusted && dataTimesLen>0)
		{
			long dataTimeTmp = ((Long)dataTimes.get(0)).longValue();
			dataTimes.set(0, new Long(dataTimeTmp - timeOffset));
			dataAdjusted = true;
		}
		
		// The current lists go to the writer, and fresh lists collect the packets kept back for
		// the next chunk.
		List oldAudioPackets = audioPackets;
		List oldVideoPackets = videoPackets;
		List oldDataPackets = dataPackets;
		
		List oldAudioTimes = audioTimes;
		List oldVideoTimes = videoTimes;
		List oldDataTimes = dataTimes;
		List oldDataTypes = dataTypes;
		
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();
		
		Object oTime = null;
		Object oPacket = null;
		Object oType = null;
		boolean saveData = true;
		// Walks each track from its newest entry, moving entries whose baseTime plus stored time
		// reaches chunkStart plus chunkTime into the new lists, and stops at the first that does
		// not. With baseTime 1000, chunkStart 1000 and chunkTime 5000, an entry is kept when its
		// stored value is at least 5000.
		ListIterator it = oldAudioTimes.listIterator(oldAudioTimes.size());
		ListIterator it2 = oldAudioPackets.listIterator(oldAudioPackets.size());
		while(it.hasPrevious() && it2.hasPrevious()) {
			oTime = it.previous();
			oPacket = it2.previous();
			long curTime = ((Long) oTime).longValue();
			saveData = baseTime + curTime >= chunkStart+chunkTime;

			if(saveData) {
				audioTimes.add(0,oTime);
				audioPackets.add(0,oPacket);
				it.remove();
				it2.remove();
			}
			else
			{
				break;
			}
		}

		
		it = oldVideoTimes.listIterator(oldVideoTimes.size());
		it2 = oldVideoPackets.listIterator(oldVideoPackets.size());
		while(it.hasPrevious() && it2.hasPrevious()) {
			oTime = it.previous();
			oPacket = it2.previous();
			long curTime = ((Long) oTime).longValue();
			saveData = baseTime + curTime >= chunkStart+chunkTime;

			if(saveData) {
				videoTimes.add(0,oTime);
				videoPackets.add(0,oPacket);
				it.remove();
				it2.remove();
			}
			else
			{
				break;
			}
		}

		
		it = oldDataTimes.listIterator(oldDataTimes.size());
		it2 = oldDataPackets.listIterator(oldDataPackets.size());
		// The data walk steps the types list in step with times and packets.
		ListIterator it3 = oldDataTypes.listIterator(oldDataTypes.size());
		while(it.hasPrevious() && it2.hasPrevious() && it3.hasPrevious()) {
			oTime = it.previous();
			oType = it3.previous();
			oPacket = it2.previous();
			long curTime = ((Long) oTime).longValue();
			saveData = baseTime + curTime >= chunkStart+chunkTime;

			if(saveData) {
				dataTimes.add(0,oTime);
				dataTypes.add(0,oType);
				dataPackets.add(0,oPacket);
				it.remove();
				it2.remove();
			}
			else
			{
				break;
			}
		}

		if (recordWriter != null) {
			// The chunk is added under the writer's monitor; setRunning(true) before execute stops
			// a later call from submitting it a second time.
			synchronized (recordWriter)
			{
				recordWriter.add(oldAudioPackets, oldVideoPackets, oldDataPackets, oldAudioTimes, oldVideoTimes, oldDataTimes, oldDataTypes, firstChunk, false);
				
				if (!recordWriter.isRunning()) {
					recordWriter.setRunning(true);
					getExecutor().execute(recordWriter);
				}
			}
		}
		
		firstChunk = false;
		// The boundary moves by exactly chunkTime, for example from 1000 to 6000, however much
		// media was buffered.
		chunkStart += chunkTime;
	}

	/**
	 * Returns the bytes still needed for the current packet, or the full packetLen if none has
	 * started; packetLen 300 with 128 received gives 172.
	 */
	public int getAudioMissing(int packetLen) {
		int audioMissing = packetLen;
		if (audioBuffer != null) {
			audioMissing -= audioBuffer.position();
		}

		return audioMissing;
	}

	public int getVideoMissing(int packetLen) {
		int videoMissing = packetLen;
		if (videoBuffer != null) {
			videoMissing -= videoBuffer.position();
		}

		return videoMissing;
	}

	public int getDataMissing(int packetLen) {
		int dataMissing = packetLen;
		if (dataBuffer != null) {
			dataMissing -= dataBuffer.position();
		}

		return dataMissing;
	}

	/**
	 * Runs only if recording and at least one packet arrived, and sends whatever is still buffered
	 * as the final chunk.
	 */
	public void publish() {
		try {
			if (recording && audioCount+videoCount+dataCount > 0) {
				this.ensureMediaWriter();
				if (recordWriter != null) {
					synchronized (recordWriter) {
						int audioTimesLen = this.audioTimes.size();
						int videoTimesLen = this.videoTimes.size();
						int dataTimesLen = this.dataTimes.size();
			
						// If no chunk was ever handed off, base time and offset are computed here,
						// as on the first hand-off.
						if (this.firstChunk && audioTimesLen+videoTimesLen+dataTimesLen > 0) {
							baseTime = Long.MAX_VALUE;
							baseTime = Math.min(audioCount>0?firstAudioTime:baseTime, videoCount>0?firstVideoTime:baseTime);
							baseTime = Math.min(baseTime, dataCount>0?firstDataTime:baseTime);
							timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
							audioAdjusted = audioTimesLen > 0;
							videoAdjusted = videoTimesLen > 0;
							dataAdjusted = dataTimesLen > 0;
						}
			
						if(!audioAdjusted && audioTimesLen>0)
						{
							long audioTimeTmp = ((Long)audioTimes.get(0)).longValue();
							audioTimes.set(0, new Long(audioTimeTmp - timeOffset));
							audioAdjusted = true;
						}
						if(!videoAdjusted && videoTimesLen>0)
						{
							long videoTimeTmp = ((Long)videoTimes.get(0)).longValue();
							videoTimes.set(0, new Long(videoTimeTmp - timeOffset));
							videoAdjusted = true;
						}
						if(!dataAdjusted && dataTimesLen>0)
						{
							long dataTimeTmp = ((Long)dataTimes.get(0)).longValue();
							dataTimes.set(0, new Long(dataTimeTmp - timeOffset));
							dataAdjusted = true;
						}

						// The true flag marks this as the last chunk; the current lists are passed
						// as they are and replaced by resetRecord afterwards.
						recordWriter.add(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, dataTypes, firstChunk, true);
						
						if (!recordWriter.isRunning()) {
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
	
					// Waits once on the writer's monitor if it still reports running, so it
					// returns only after the writer notifies that monitor.
					synchronized (recordWriter) {
						if (recordWriter.isRunning()) {
							recordWriter.wait();
						}
					}
	
					this.shutdownExecutor();
					// The duration is read from the writer after the wait, so getDuration and
					// length reflect the written recording.
					this.duration = recordWriter.getDuration();
				}
			}
	
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.split(-46-12, "") + e.toString());
			e.printStackTrace();
		} finally {
			// Runs even after an error, so recording always ends here and a later startPublishing
			// starts from reset state.
			this.recording = false;
			this.publishing = false;
			resetRecord();
		}

		return;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
	public void updateLoggingValues() {
		// Acts only when this global log value is set. One mode publishes the file path, the last
		// path element as file name, the file size and the length in seconds, and any other mode
		// publishes zero size and length.
		String mode = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("", 59*55));
		if(mode != null) {	
			if(mode.equals(FileChunk.split(-19-(-10), ""))) {
				File file = stream.getStreamFileForRead();
	
				String fp = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 37*51), fp);
				String fpd[] = fp.split(Base64.lastIndexOf("", 98-46));
				String fn = "";
				if(fpd.length > 0)
					fn = fpd[fpd.length-1];
				if(fn.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 115-73), fn);
				// Size is 0 when the file does not exist.
				Long fileSize = new Long(file.exists()?file.length():0);
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-37-(-51), ""),fileSize);
				
				// For example, 12500 ms gives 12.5 seconds.
				Double lengthInSec = new Double(duration/1000.0);
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 45*17),lengthInSec);
			}
			else {
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 378/109),new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", (-29)-(-11)),new Double(0));
			}
		}
	}

	public double length() {
		return duration/1000.0;
	}

	/**
	 * Returns 0 when there is no file or it does not exist yet.
	 */
	public long size() {
		File file = stream.getStreamFileForRead();
		
		long fsize = 0;
		if(file != null)
			fsize = file.exists()?file.length():0;
			
		return fsize;
	}

	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * The codec getters and setters lock codecLock so threads other than the packet thread see the
	 * latest value.
	 */
	public int getVideoCodecId() {
		synchronized (codecLock) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized (codecLock) {
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId) {
		synchronized (codecLock) {
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId) {
		synchronized (codecLock) {
			this.audioCodecId = audioCodecId;
		}
	}
}
