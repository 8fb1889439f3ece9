/*
 * Records an incoming stream's audio, video and data packets into a QuickTime/MP4-style file,
 * using a companion temporary file alongside the target. Each call to writePackets goes through
 * writePacketsInternal, which prepares the file set when a new file starts (append, version or
 * delete) and reads codec setup from the first packets of each kind. It then interleaves the batch
 * by timecode, rebases timestamps and hands payloads to per-track QTWriterContextTrack objects
 * that write sample data into the target. The shared QTWriterContext carries track and append
 * state between calls, and a call with flush set writes the index atom and fires the
 * write-complete notification.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;

	/**
	 * Metadata entries added through putMetaData land here; setExtraMetadata replaces the whole
	 * map rather than merging into it.
	 */
	private Map extraMetadata = new HashMap();
	private boolean versionFile = false;

	private boolean awaitingAudioInfo = true;
	private boolean awaitingVideoInfo = true;
	private boolean awaitingDataInfo = true;
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;

	/**
	 * Codec ids read from the first audio and video packet; -1 until a non-empty first packet has
	 * been seen.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;

	/**
	 * Bytes of FLV tag header stripped from each payload before it is stored; both start at 1 (the
	 * codec/flags byte) and grow once the codec is known.
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;

	private int reservedCounter = 1;

	private QTWriterContext writerContext = new QTWriterContext();

	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;

	/**
	 * The same array is handed to FLVUtils.interleavePackets on every call, so whatever it keeps
	 * there carries over from batch to batch.
	 */
	private long[] interleaveTimestamps = new long[3];

	/**
	 * True means the warning for an unsupported codec has not been logged yet; it flips to false
	 * after the first warning so the log is not flooded.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;

	private boolean waitForVideoKeyFrame = false;
	private boolean skipPackets = false;
	private boolean videoKeyFrameFound = false;
	/**
	 * Source timecode of the first packet written in any track; every later timestamp is stored
	 * relative to it.
	 */
	private long baseTimecode = 0;
	private boolean baseTimecodeSet = false;
	private double reservedValue = 0;
	private long duration = 0;

	private boolean debugEnabled = false;
	
	/**
	 * Length of content already in the file when appending, taken from the writer context and
	 * added to cue-point timecodes so they continue after the existing content.
	 */
	private long appendDurationMillis = 0;
	
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read; reset to false after the first write so
	 * they are read only once.
	 */
	private boolean propertiesLoaded = true;

	public MediaWriterH264()
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(1118 / 175, ""));
	}
	
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 19 * 15)+getClientIdString()+Base64.lastIndexOf("", 23 * 59)+writerItem);
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(-23 - -36, "")+getClientIdString()+Base64.lastIndexOf("", 639 / 124)+stream);
	}

	/**
	 * Writes one batch and then empties every input list, including extraPackets when it is not
	 * null, so the caller can refill the same lists for the next batch.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean flush)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(55 * 11, "")+getClientIdString()+FileChunk.split(51 * 33, "")+newFile+Base64.lastIndexOf("", 50 + 29)+newFile);

		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, newFile, flush);
		
	    // clear out the packet lists
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(extraPackets != null)
			extraPackets.clear();
	}
	
	/**
	 * Returns the stream client's id as text, or a fixed default when there is no stream or no
	 * client.
	 */
	private final String getClientIdString()
	{
		String clientIdString = FileChunk.split(27 + 48, "");
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				clientIdString = client.getClientId()+"";
		}
		return clientIdString;
	}
	
	/**
	 * Does the actual work of writePackets but leaves the lists untouched. newFile must be true on
	 * the first call for a file, so the header and append decision happen. flush finalises the
	 * file and should come last for that file.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean newFile, boolean flush)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 91 - 67)+getClientIdString()+Base64.lastIndexOf("", 20 - 30)+newFile+FileChunk.split(1012 / 177, "")+newFile+FileChunk.split(82 + 10, "")+this.stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf("", 35 + 100)+newFile+FileChunk.split(284 / 58, "")+flush+Base64.lastIndexOf("", 24 - 15) + audioPackets.size()+Base64.lastIndexOf("", 50 - -18)+videoPackets.size()+FileChunk.split(8 + 53, "")+dataPackets.size());
		
		File fullFilename = stream.getStreamFileForWrite();
		// The temporary file is the target path plus a fixed suffix; it is opened with the target
		// and passed to the writer context as its temporary output.
		File tempFilename = new File(fullFilename.getAbsolutePath()+Base64.lastIndexOf("", 53 + 4));
		
		// stream properties are read once, on the first write
		if(propertiesLoaded)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				
				recordData = props.getPropertyBoolean(Base64.lastIndexOf("", 35 * 41), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.lastIndexOf("", -38 - 18), recordOnMetaData);
			}
			
			propertiesLoaded = false;
		}

		boolean append = false;
		// New file: decide whether to continue the existing file, version it or delete it, and
		// clear any stale temporary file first.
		if (newFile) 
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf("", 115 - 72)+fullFilename.getAbsolutePath()+Base64.lastIndexOf("", 768 / 154)+tempFilename.getAbsolutePath());
			boolean infoFound = false;
			boolean returnVal = versionFile;

			append = stream.isAppend();
			// Re-armed per file so the write-complete notification fires once for each new file.
			notifyWriteComplete = true;
			
			writerContext.setOutPath(fullFilename.getAbsolutePath());
			
			if(tempFilename.exists())
			{
				if(debugEnabled)
					WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -45 - 62)+getClientIdString()+Base64.lastIndexOf("", 114 - 16));

				try
				{
					tempFilename.delete();
				}
				catch(Exception ex)
				{
				}
			}
		
			if(fullFilename.exists())
			{
				infoFound = true;
				// Appending needs the existing file opened for reading and the temporary file
				// opened; loadForAppend fills the writer context from the existing file.
				if(append)
				{
					RandomAccessFile iFile = null;
					try
					{
						iFile = new WowzaRandomAccessFile(fullFilename, Base64.lastIndexOf("", 24 - 35));
					}
					catch(Exception ex)
					{
					}

					RandomAccessFile tFile = null;
					if(iFile!=null)
					{
						try
						{
							tFile = new WowzaRandomAccessFile(tempFilename, FileChunk.split(127 + 4, ""));
						}
						catch(Exception ex)
						{
						}
						
						if(tFile!=null)
						{
							boolean appendLoaded = false;
							appendLoaded = QTWriterUtils.loadForAppend(iFile, tFile, writerContext);
							// If loading fails, fall back to a fresh file and force versioning, so
							// the existing recording is kept under another name rather than
							// deleted.
							if(appendLoaded==false)
							{
								append = false;
								returnVal = true;
							}
							
							appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}

					if(tFile!=null)
					{
						try 
						{
							tFile.close();
						} 
						catch (Exception e) 
						{
						}
						tFile = null;
					}
					
					if(iFile!=null)
					{
						try 
						{
							iFile.close();
						} 
						catch (Exception e) 
						{
						}
						iFile = null;
					}
				}			
				
				// Not appending: the old file is either versioned (versionFile, or a failed append
				// load) or deleted so the new recording replaces it.
				if(append==false)
				{
					if(returnVal)
						FileUtils.versionFile(fullFilename);
					else
					{
						try
						{
							fullFilename.delete();
						}
						catch(Exception ex)
						{
						}
					}
				}
			}
			
			// With no existing file there is nothing to append to, so a fresh header is written
			// even if the stream asked for append.
			if(infoFound==false)
				append = false;
		}

		if (awaitingAudioInfo && audioPackets.size() > 0) 
		{
			long timecode = audioTimecodes.get(0).longValue();
			ByteBuffer buf = audioPackets.get(0);

			if (buf.limit() > 0)
			{
				// FLV audio puts the codec id in the high nibble of the first byte; for example
				// 0xAF gives (0xAF >> 4) & 0x0F = 10, which takes the AAC branch.
				audioCodecType = (buf.get(0) >> 4) & 0x0F;
				String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.split(566 / 129, "")+timecode+FileChunk.split(57 * 61, "")+Integer.toHexString(audioCodecType)+Base64.lastIndexOf("", 34 + 20) + audioCodecStr+FileChunk.split(55 * 49, "") +audioHeaderSize);
				
				if(audioCodecType == 10)
				{
					// FLV AAC tags carry a second byte (packet type), so two header bytes are
					// stripped.
					audioHeaderSize = 2;

					if(audioTrack==null)
						audioTrack = writerContext.getAudioTrack();

					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, timecode);
				}
				else if(audioCodecType == 2)
				{
					byte[] audioBytes = audioPackets.get(0).array();
					if(audioTrack==null)
						audioTrack = writerContext.getAudioTrack();
					
					QTWriterUtils.extractMP3CodecInfoFromPacket(audioBytes, audioTrack);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(109 - 99, "")+ audioCodecStr);
				}
				
				// Cleared only when the first packet had data; an empty first packet leaves codec
				// detection for the next batch.
				awaitingAudioInfo = false;
			}
		}


		if (awaitingVideoInfo && videoPackets.size() > 0) 
		{
			long timecode = videoTimecodes.get(0).longValue();
			ByteBuffer buf = videoPackets.get(0);
			
			if (buf.limit() > 0)
			{
				// FLV video puts the codec id in the low nibble; 0x17 gives 7, the AVC/H.264
				// branch.
				videoCodecType = buf.get(0) & 0x0F;

				String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodecType);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.lastIndexOf("", 2 - -17)+timecode+Base64.lastIndexOf("", 31 * 61)+Integer.toHexString(videoCodecType)+Base64.lastIndexOf("", 43 + 38) + videoCodecStr+Base64.lastIndexOf("", 43 + 21) +videoHeaderSize);
				
				if(videoCodecType == 7)
				{
					// FLV AVC tags add a packet-type byte and a 3-byte composition time offset to
					// the flags byte, giving five header bytes.
					videoHeaderSize = 5;

					if(videoTrack==null)
						videoTrack = writerContext.getVideoTrack();

					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, timecode);
				}
				else
				{
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(53 * 33, "")+ videoCodecStr);
				}

				awaitingVideoInfo = false;
			}
		}

		if(awaitingDataInfo && dataPackets.size() > 0) 
		{
			if(dataTrack==null)
				dataTrack = writerContext.getDataTrack();
			
			if(dataTrack!=null)
			{
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(FileChunk.split(43 * 55, ""));
				codecConfig.addDataType(FileChunk.split(119 - 13, ""));
				
				dataTrack.addCodecConfig(codecConfig);
				// The data track is given a timescale of 1000, so its timecodes are in
				// milliseconds. The flag is cleared only once a track object is available.
				dataTrack.setSampleType(3);
				dataTrack.setTimescale(1000);
		
				awaitingDataInfo = false;
			}
		}

		
		if(newFile)
		{
			// When a new file starts with video in the batch, audio is held back (skipPackets)
			// until the first video keyframe is written.
			if(waitForVideoKeyFrame)
			{
				if(videoPackets.size() > 0)
					skipPackets = true;
				else
					skipPackets = false;
			}
		}

		RandomAccessFile mdatWriterFile = null;
		RandomAccessFile tmpWriterFile = null;
		
		try
		{
			mdatWriterFile = new WowzaRandomAccessFile(fullFilename, FileChunk.split(1216 / 215, ""));
			// Both files are positioned at their end so each batch, and an appended file,
			// continues after what is already there.
			mdatWriterFile.seek(mdatWriterFile.length());
			
			tmpWriterFile = new WowzaRandomAccessFile(tempFilename, FileChunk.split(-7 - 1, ""));
			tmpWriterFile.seek(tmpWriterFile.length());
			writerContext.setTmpOut(tmpWriterFile);
				
			if(newFile && append==false)
				QTWriterUtils.writeNewFileHeader(mdatWriterFile, writerContext);

			List<AMFPacket> sourcePackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveTimestamps);
			for (AMFPacket sourcePacket : sourcePackets)
			{
				long sourceAbsTimecode = sourcePacket.getAbsTimecode();

				// Timestamps are rebased against the first written packet and clamped at 0. With
				// the first packet at 5000 ms and a later one at 5040 ms, the later one is stored
				// at 40.
				long absTimecode = sourceAbsTimecode - baseTimecode;
				if (absTimecode < 0)
					absTimecode = 0;

				int type = sourcePacket.getType();

				// Data messages (types 18 and 15) are dropped when data recording is off, and
				// onMetaData messages are also dropped unless recordOnMetaData is set.
				if (type == 18 || type == 15)
				{
					if(recordData == false)
						continue;

					if(recordOnMetaData == false && FLVUtils.isOnMetadataPacket(sourcePacket))
						continue;
				}

				byte[] packetBytes = sourcePacket.getData();
				int packetSize = sourcePacket.getSize();
				if (packetSize <= 0)
					continue;

				int firstByte = sourcePacket.getFirstByte();

				if (type == 8)
				{
					int audioCodec = FLVUtils.getAudioCodec(firstByte);

					// Only MP3 (2) and AAC (10) audio is stored; other codecs are dropped with a
					// single warning.
					if(audioCodec != 2 && audioCodec != 10)
					{
						if (audioCodecWarned)
						{
							String audioCodecStr = MediaUtils.audioCodecTypeToString(audioCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(6 - 8, "")+audioCodecStr);
							audioCodecWarned = false;
						}
						continue;
					}
					
					if(packetSize >= 2)
					{
						int secondByte = sourcePacket.getSecondByte();
						
						// AAC packet type 1 is raw audio; other types, such as the sequence
						// header, are skipped because the codec setup was taken from the stream
						// when the track was initialised.
						if(audioCodec == 10 && secondByte != 1)
							continue;
					}

					if(skipPackets)
						continue;
					
					if(baseTimecodeSet==false)
					{
						baseTimecode = absTimecode;
						absTimecode = 0;
						baseTimecodeSet = true;
					}

					// The first audio sample of this writer is forced to time 0 even if a
					// different track set the base timecode.
					if (firstAudioPacket)
					{
						absTimecode = 0;
						firstAudioPacket = false;
					}
					
					audioTrack.addPacket(mdatWriterFile, packetBytes,  audioHeaderSize, packetSize -  audioHeaderSize, false, audioTrack.millisToTimecode(absTimecode));

					if(absTimecode>duration)
						duration = absTimecode;
				}
				else if (type == 9)
				{
					int videoCodec = FLVUtils.getVideoCodec(firstByte);
					
					if(videoCodec != 7)
					{
						if (videoCodecWarned)
						{
							String videoCodecStr = MediaUtils.videoCodecTypeToString(videoCodec);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.split(20 - 12, "")+videoCodecStr);
							videoCodecWarned = false;
						}
						continue;
					}

					if(packetSize >= 2)
					{
						int secondByte = sourcePacket.getSecondByte();
						
						// Two-byte packets whose flags byte has the 0x50 bits set and whose second
						// byte is 0 or 1 carry no frame and are skipped.
						if((packetSize == 2 && (firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
							continue;

						// Only AVC packet type 1 (coded frames) is stored; sequence headers and
						// end-of-sequence markers are skipped.
						if(videoCodec == 7 && secondByte != 1)
							continue;
					}
					
					long frameType = FLVUtils.getFrameType(firstByte);

					boolean isKeyframe = (frameType == 1);
					// While waiting for a keyframe, non-key frames are dropped; the first keyframe
					// ends the wait and also releases audio that skipPackets was holding back.
					if (waitForVideoKeyFrame && !videoKeyFrameFound)
					{
						if (isKeyframe)
						{
							videoKeyFrameFound = true;
							skipPackets = false;
						}
						else 
						{
							continue;
						}
					}

					if(baseTimecodeSet==false)
					{
						baseTimecode = absTimecode;
						absTimecode = 0;
						baseTimecodeSet = true;
					}

					if (firstVideoPacket)
					{
						absTimecode = 0;
						firstVideoPacket = false;
					}

					long sampleOffset = 0;
					// The composition offset is converted into track units by taking the
					// difference of two converted times, so that both ends are rounded by the same
					// millisToTimecode.
					if(videoCodec == 7 && packetSize>5)
					{
						long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetBytes);
						if(timecodeOffset != 0)
							sampleOffset = (videoTrack.millisToTimecode(absTimecode + timecodeOffset)-videoTrack.millisToTimecode(absTimecode));
					}

					videoTrack.addPacket(mdatWriterFile, packetBytes, videoHeaderSize, packetSize - videoHeaderSize, isKeyframe, videoTrack.millisToTimecode(absTimecode), sampleOffset);

					if(absTimecode>duration)
						duration = absTimecode;
				}
				else if (type == 18 || type == 15)
				{
					if(baseTimecodeSet==false)
					{
						baseTimecode = absTimecode;
						absTimecode = 0;
						baseTimecodeSet = true;
					}
					
					// Before the first data sample, a coordinate packet for time 0.0 is written
					// when the track supplies one.
					if (firstDataPacket)
					{
						byte[] startCoord = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(startCoord != null)
							dataTrack.addPacket(mdatWriterFile, startCoord, 0, startCoord.length, false,dataTrack.millisToTimecode(0));
						
						firstDataPacket = false;
					}		

					// Cue-point times are shifted by the appended duration; when
					// updateOnCuePointTimecode returns null, the original bytes are kept.
					AMFPacket amfPacket = FLVUtils.updateOnCuePointTimecode(sourcePacket,absTimecode+appendDurationMillis);
					if(amfPacket!=null)
					{
						packetBytes = amfPacket.getData();
						packetSize = amfPacket.getSize();
					}
					
					// Data payloads are stored whole, with no header stripped.
					dataTrack.addPacket(mdatWriterFile, packetBytes, 0, packetSize, false, dataTrack.millisToTimecode(absTimecode));
					
					if(absTimecode>duration)
						duration = absTimecode;
					
				}
			}

			if(flush)
			{
				// Flush writes out the pending state held in the writer context and the temporary
				// file, then writes the moov atom, the index that players need to locate the
				// samples.
				QTWriterUtils.flush(mdatWriterFile, tmpWriterFile, writerContext);
				QTWriterUtils.writeMOOVAtom(mdatWriterFile, writerContext);
            }
		}
		catch(Exception ex)
		{				
			// Any failure while writing is logged and the batch is abandoned, but the handles
			// below are still closed.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.split(638 / 123, "")+fullFilename.getPath()+Base64.lastIndexOf("", 344 / 88)+ex.toString());
			ex.printStackTrace();
		}
		
		if(mdatWriterFile!=null)
		{
			try 
			{
				mdatWriterFile.close();
			} 
			catch (Exception e) 
			{
			}
			mdatWriterFile = null;
		}
		
		if(tmpWriterFile!=null)
		{
			try 
			{
				tmpWriterFile.close();
			} 
			catch (Exception e) 
			{
			}
			tmpWriterFile = null;
		}
		

		// After a flush the temporary file is no longer needed and is removed, and listeners are
		// told once that the file is complete.
		if(flush)
		{
			try
			{
				if(tempFilename.exists())
				{
					tempFilename.delete();
				}
			}
			catch(Exception ex)
			{
			}
			
			if(stream!=null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, fullFilename);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(FileChunk.split(-65 - 11, "")+getClientIdString()+"");
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", -36 - -39)+getClientIdString()+FileChunk.split(75 - 39, "")+versionFile);
		
		this.versionFile = versionFile;
	}
	
	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}
	
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Largest rebased timestamp written to any track, in milliseconds.
	 */
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}


}
