/*
 * Collects one track's samples and builds its sample tables while the file is written. addPacket
 * keeps each sample by reference and reports its time to the shared context. It also feeds the
 * sync-sample, size, composition-offset and time-to-sample tables. When the context flushes, flush
 * writes the buffered samples as one chunk at the current file position and records it in the
 * chunk-offset and sample-to-chunk tables. The final flush adds the last sample's duration and
 * closes all six tables. Times stay in the track's own timescale until the context asks for them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	private int width = -1;
	private int height = -1;
	
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	
	private long timescale = 90000;
	private long chunksWritten = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	private long sampleCount = 0;
	private long lastTimestamp = -1;
	private long accumulatedDuration = 0;
	private long lastDelta = -1;
	
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		// Track types other than video, audio and data keep the default H.264 sample type.
		switch(this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}
				
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums the entries each config holds, which can differ from the number of configs.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		for (QTWriterContextTrackCodecConfig config:codecConfigs)
			count += config.getItemCount(); 
		return count;		
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> list = new ArrayList<QTWriterContextTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	
	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}
	
	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/**
	 * Builds a two-item serialized list: a string followed by an object whose one numeric property
	 * holds time. Returns null if building or serializing throws.
	 */
	public byte[] getOnTimeCoordInfoPacket(double time)
	{
		byte buffer[] = null;
		
		try
		{
			AMFDataObj tmpData = new AMFDataObj();
			tmpData.put(Base64.lastIndexOf("", 13*19), new AMFDataItem(time));
	
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.split(63-24, "")));
			list.add(tmpData);
			buffer = list.serialize(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.lastIndexOf("", -62-(-32)) + context.getOutPath() + FileChunk.split(-40-42, "") +e.toString());
		}
		
		return buffer;
	}
		
	public void addPacket(RandomAccessFile out, byte buffer[], int offset, int length, boolean isKeyFrame, long timestamp)
	{
		addPacket(out, buffer, offset, length, isKeyFrame, timestamp, 0);
	}
	
	public void addPacket(RandomAccessFile out, byte buffer[], int offset, int length, boolean isKeyFrame, long timestamp, long offsetMs)
	{
		// Only a reference to the caller's array is kept, so its bytes must stay unchanged until
		// the next flush writes them.
		packets.add(new PacketHolder(buffer, offset, length));
		
		// the context measures flush intervals in its own timescale
		long contextTimestamp = timestamp * context.getTimescale() / timescale;
		// Example: 44100 at a track timescale of 44100 becomes 90000 at the default movie
		// timescale, and that value drives the flush interval.
		context.addPacket(out, length, contextTimestamp);
		
		// Sync sample numbers are 1-based and continue after any appended samples: with 10
		// appended and 4 new, the next key frame is sample 15.
		if (isKeyFrame)
			stss.addSyncSample(appendSampleCount + sampleCount + 1);

		stsz.addSize(length);

		ctts.addOffset(offsetMs);
		
		// Each entry is the previous sample's duration, so the first packet adds nothing. The
		// second packet adds its raw timestamp, which equals the gap only when the first sample
		// sat at 0. Later packets add the gap and keep it in lastDelta. Timestamps 0, 3000, 6000
		// add 3000, then 3000.
		if (lastTimestamp != -1)
		{
			if (sampleCount == 1)
			{
				stts.addDuration(timestamp);
			}
			else
			{
				lastDelta = timestamp - lastTimestamp;
				stts.addDuration(lastDelta);
			}
		}
		
		lastTimestamp = timestamp;
		// Until the end flush, the duration is the last sample's start time.
		accumulatedDuration = lastTimestamp;
		sampleCount++;		
	}
	
	public void flush(RandomAccessFile out, boolean end)
	{
		if (packets.size() > 0)
		{
			long offset = 0;
			try
			{
				// If the position can't be read, the error is logged and the chunk is recorded at
				// offset 0.
				offset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.split(6+11, "") + context.getOutPath() + FileChunk.split(41*63, "") +e.toString());
			}
			
			stco.addOffset(offset);
			// Chunk numbers are 1-based and continue after an appended file's chunks.
			stsc.addChunk(appendChunkCount + chunksWritten + 1, packets.size(), codecConfigs.size());

			for(PacketHolder packet : packets)
			{
				try
				{
					// Samples go out back to back in arrival order, so they sit contiguously from
					// the recorded offset; a failed write is logged and the loop continues.
					out.write(packet.buffer, packet.offset, packet.length);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.split(48+124,"") + context.getOutPath() + FileChunk.split(41-3, "")+e.toString());
				}
			}

			chunksWritten++;			
			packets.clear();
		}
		
		if (end)
		{
			// The last sample reuses the previous gap. With fewer than three samples, lastDelta is
			// still -1 and a zero duration is recorded. This entry must precede stts.flush to land
			// in the table.
			if (lastDelta != -1)
			{
				stts.addDuration(lastDelta);
				accumulatedDuration += lastDelta;
			}
			else 
				stts.addDuration(0);

			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
	}
	
	class PacketHolder
	{
		public byte buffer[] = null;
		public int offset = 0;
		public int length = 0;
		
		public PacketHolder(byte buffer[], int offset, int length)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.length = length;
		}
	}
	
	/**
	 * Example: an appended 180000 at movie scale 90000, for a 44100 track, adds 88200 to the new
	 * samples' duration.
	 */
	public long getDuration()
	{
		return context.getAppendDuration() * timescale / context.getTimescale() + accumulatedDuration;
		
	}
	
	public long getDuration(long scale)
	{
		return getDuration()*scale/timescale;		
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	/**
	 * Example: 1500 ms at timescale 90000 gives 135000.
	 */
	public long millisToTimecode(long timeMillis)
	{
		return timeMillis * timescale / 1000;
	}

	
	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	
	public long getAudESDSBufferSize()
	{
		return this.audESDSBufferSize;
	}
	
	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}
	
	public long getAudESDSMaxRate()
	{
		return this.audESDSMaxRate;
	}
	
	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}
	
	public long getAudESDSAvgRate()
	{
		return this.audESDSAvgRate;
	}
	
	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	/**
	 * An explicit width of 0 or more wins. Otherwise the first codec config reporting a
	 * non-negative width supplies it, and 0 means none did.
	 */
	public int getWidth()
	{
		if (width >= 0)
			return width;
		int retWidth = 0;
		for (QTWriterContextTrackCodecConfig config:codecConfigs)
		{
			if (config.getVideoWidth() >= 0)
			{
				retWidth = config.getVideoWidth();
				break;
			}
		}		
		return retWidth;
	}

	/**
	 * Picks the config by its width, as getWidth does, and returns that config's height, or 0 when
	 * none qualifies.
	 */
	public int getHeight()
	{
		if (height >= 0)
			return height;
		int retHeight = 0;
		for (QTWriterContextTrackCodecConfig config:codecConfigs)
		{
			if (config.getVideoWidth() >= 0)
			{
				retHeight = config.getVideoHeight();
				break;
			}
		}
		return retHeight;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}
	
}
