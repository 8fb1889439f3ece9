/*
 * Turns a live stream's incoming packets (audio type 8, video type 9, data type 18) into timed
 * chunks that are handed to an ISanJoseChunkWriter. Packets enter through handlePacket and may
 * first pass through a wall-clock packet sorter. handlePacketSorted then reads codec
 * configuration, metadata and key frames from them, drops out-of-order packets, and wraps the rest
 * in SanJosePacketHolder objects. handleHolder and handleHolderInternal decide for each holder
 * whether it goes into the current chunk or is parked in pendingHolders, and they replay that
 * queue whenever a chunk boundary is reached. All of this state lives in unsynchronized per-stream
 * fields, so one instance handles one stream's packets in arrival order, and setChunkWriter must
 * be called before the first chunk starts.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	// tracks if we need to reset the chunks
	private boolean resetPending = false;
	// skip any non-key frames until we get one
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted absolute timecode per track, in milliseconds; -1 means nothing has been
	 * accepted yet. A packet earlier than the stored value is treated as out of order and dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	// keeps working configs
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	// records the aac output frame 
	private AACFrame aacFrame = null;
	// records the last good audio sample rate
	private int audioSampleRate = -1;
	// sample clock
	private long audioSampleClock = -1;
	// private packet cache
	private SanJosePacketHolder lastHolder = null;
	// codecs for each track
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	// handler ignores incomming packets until both audio and videocodecs are found
	private boolean streamReady = false;
	// timecode of the first packet
	private long firstTimecode = -1;
	// chunk index counter
	private int chunkIndex = 1;
	// saves incomming packets until both audio and videoconfigs are available (or timeout) 
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	// the confiuguration properties
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds. Video chunks are aligned to multiples of this value, so it
	 * must be positive: chunkTargetEnd divides by it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue size above which the handler stops waiting for codecs or for an audio catch-up and
	 * forces the pending work through.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A video key frame that raises the chunk's key frame count above this forces a break, even if
	 * the target duration has not been reached.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk-break decisions use the video composition offset added to the timecode,
	 * rather than the raw timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Milliseconds that packets are held in packetSorter before release; zero or less bypasses the
	 * sorter entirely.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	// end timecode of the last audio packet
	private long lastAudioEndTimecode = -1;
	// timecode of the key frame we will use to break the chunks
	private long chunkBreakTimecode = -1;
	// set when we have a key frame and we are looking for an audio packet to use
	// in order to break the audio to correspond to the video
	private boolean chunkBreakPending = false;
	// the timecode of the first packet in the chunk.
	private long currentChunkStart = -1;
	// base timecode for the chunk
	private long chunkBaseTimecode = -1;
	// target duration for the chunk
	private long chunkTargetEnd = -1;
	// key frame count for the chunk
	private long keyFrameCount = 0;
	// chunk is currently being processed
	private boolean chunkStarted = false;
	// a chunk end is pending and will be written at the start of the next chunk
	private boolean chunkEndPending = false;
	// the chunk writer
	private ISanJoseChunkWriter chunkWriter = null;
	// packet counts for the current chunk
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	@SuppressWarnings("unused")
	private int dataPacketsInChunk = 0;
	@SuppressWarnings("unused")
	private boolean packetizeEnabled = true;
	// audio codec config
	private MediaCodecInfoAudio audioCodecInfo = null;
	// video codec config
	private MediaCodecInfoVideo videoCodecInfo = null;
	// the codec config the current chunk writer is using
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	// set when the codec config has been sent to the chunk writer
	private boolean audioCodecInfoSent = false;
	// the codec config the current chunk writer is using
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	// set when the codec config has been sent to the chunk writer
	private boolean videoCodecInfoSent = false;
	// the metadata packet of the stream
	private AMFPacket metaDataPacket = null;
	// set when the metadata packet has been sent to the chunk writer
	private boolean metaDataSent = false;
	// helps us keep track of out of sequence packets coming in
	private int audioOutOfOrderCount = 0;
	/**
	 * Consecutive dropped packets per track; any in-order packet resets the count to zero.
	 */
	private int videoOutOfOrderCount = 0;
	/**
	 * True means a warning may still be logged for this track; the flag is cleared after the first
	 * warning so that one run of bad packets logs once.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;
	// sorts incoming packets when a packet sort time is set
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
	}
	
	/**
	 * Clears ordering and key-frame state for a new publish, then logs the stream label. Unlike
	 * resetStream it does not set resetPending, so the first chunk is not force-broken.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 61 + 83)+getStreamLabel(stream)+"");
	}

	/**
	 * Restarts timecode tracking after a disruption. It waits for a new video key frame, replaces
	 * the sorter so buffered packets are discarded, and sets resetPending so the next key frame
	 * (or, for audio-only streams, the next packet) closes the current chunk. lastDataTimecode is
	 * left as is.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		resetPending = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Concatenates application name, instance name and stream name for log messages; it throws if
	 * the stream has no owning streams or app instance.
	 */
	private final String getStreamLabel(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * With sorting enabled, each packet is stamped with the current wall-clock time and added to
	 * the sorter. Then any packets the sorter releases for that time and window are processed in
	 * the order returned, which may be none or several at once.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isAudioOnly)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isAudioOnly);
		} else {
			long time = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, time);
			List<AMFPacket> packetList = packetSorter.getPackets(time, packetSortTime);
			if (packetList.size() > 0)
			{
				for (AMFPacket p : packetList)
					handlePacketSorted(stream, p, isAudioOnly);
			}
		}
	}

	/**
	 * Classifies one packet and either drops it or passes a holder to handleHolder. Exceptions
	 * raised inside are logged rather than thrown. The out-of-order threshold check runs after
	 * that catch, so it still runs even if processing failed.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isAudioOnly)
	{		
		try
		{
			long absTimecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			boolean isKey = false;
			boolean isConfig = false;
			int codec = -1;
			// Empty packets are ignored entirely, apart from the out-of-order check at the end.
			if (amfPacket.getSize() > 0)
			{
				boolean isSendPacket = true;

				if (type == 18)
				{
					try
					{
						byte[] data = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							// A leading zero byte is skipped before AMF decoding, so that data
							// with and without that prefix both parse.
							int pos = 0;
							if (data[pos] == 0x00)
								pos++;

							AMFDataList amfList = new AMFDataList(data, pos, data.length-pos);
							if (amfList.size() > 1 && amfList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								String name = amfList.getString(0);
								// If the first string matches this fixed name it is removed, and
								// the next entry is checked as the metadata name. A packet whose
								// name matches case-insensitively becomes the stream's metadata
								// packet.
								if (name.equals(Base64.lastIndexOf("", 136 / 31)))
								{
									amfList.remove(0);
								}
								
								if (amfList.size() > 1 && amfList.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									String name2 = amfList.getString(0);
									if (name2.equalsIgnoreCase(Base64.lastIndexOf("", 102 - 89)))
									{
										metaDataPacket = amfPacket;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.split(4 + 71, "")+e.toString());
					}
				}

				// When no metadata arrived in the stream itself, the stream's metadata provider is
				// asked once per packet. Only the first packet it supplies is kept.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();

						metaDataProvider.onStreamStart(metaDataPackets, absTimecode);
						if (metaDataPackets.size() > 0)
						{
							AMFPacket p = metaDataPackets.get(0);
							if (p != null)
							{
								metaDataPacket = p;
							}
						}
					}
				}

				// Codec ids come from the publisher's declared codecs, not from packet bytes. Each
				// is taken once, the first time it is not -1, and is logged.
				if (!streamReady)
				{				
					if (videoCodecId == -1)
					{
						int c = stream.getPublishVideoCodecId();
						if (c != -1)
						{
							videoCodecId = c;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(35 * 53, "")+getStreamLabel(stream)+FileChunk.split(59 * 29, "")+FLVUtils.videoCodecToString(c));
						}
					}
					if (audioCodecId == -1)
					{
						int c = stream.getPublishAudioCodecId();
						if (c != -1)
						{
							audioCodecId = c;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.split(46 - 49, "")+getStreamLabel(stream)+Base64.lastIndexOf("", -58 - -62)+FLVUtils.audioCodecToString(c));
						}
					}
				}

				// 9: video, 8: audio, 18: data
				if (type == 9)
				{
					// The frame's codec is read from the packet's first byte. Configuration,
					// however, is decoded only when the stream's declared video codec is 7.
					isConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					codec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isConfig)
					{
						switch (this.videoCodecId)
						{
							// H.264
							case 7:
								{	
									// The AVC configuration record begins after the 5-byte FLV
									// video header, so a packet of 5 bytes or fewer cannot carry
									// one. The same remainder is copied as the raw codec config
									// that is later re-sent at the start of each chunk.
									H264CodecConfigInfo codecInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
									if (codecInfo != null)
									{
										byte[] config = new byte[amfPacket.getSize()-5];
										System.arraycopy(amfPacket.getData(), 5, config, 0, config.length);

										videoCodecInfo = new MediaCodecInfoVideo();
										videoCodecInfo.setCodecId(7);
										videoCodecInfo.setVideoLevel(codecInfo.levelIDC);
										videoCodecInfo.setVideoProfile(codecInfo.profileIDC);
										videoCodecInfo.setVideoWidth(codecInfo.width);
										videoCodecInfo.setVideoHeight(codecInfo.height);
										videoCodecInfo.setDisplayWidth(codecInfo.displayWidth);
										videoCodecInfo.setDisplayHeight(codecInfo.displayHeight);
										videoCodecInfo.setFrameRate(codecInfo.frameRate);
										videoCodecInfo.setCodecConfig(config);
										if (needVideoConfig)
										{	
											needVideoConfig = false;
										}
									}
								}
							break;
						}
					}
					
					// wait until we get the first key frame to start packetizing
					if (waitingForKeyFrame)
					{
						if (!isKey)
						{
							isSendPacket = false;
						}
						else
						{
							waitingForKeyFrame = false;
						}
					}
				}
				else if (type == 8)
				{						
					isConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					codec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					// AAC
					if (isConfig && codec == 10)
					{
						// The AAC configuration follows the 2-byte FLV audio header. At least 4
						// bytes are required, which leaves 2 bytes of configuration.
						aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] config = new byte[amfPacket.getSize()-2];
							System.arraycopy(amfPacket.getData(), 2, config, 0, config.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(config);
							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}

					// MP3
					if (codec == 2 && audioCodecInfo == null)
					{							
						if (amfPacket.getSize() >= 5)
						{
							byte[] hdr = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, hdr, 0, 4);
							int headerInt = MP3BufferedDecoder.syncHeader((byte)0, hdr, mp3HeaderData);
							if (headerInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerInt,  0, mp3HeaderData);
								// channel mode 3 is the only single channel mode
								int numChannels = 2;
								switch(mp3HeaderData.h_mode)
								{
									case 0:
										numChannels = 2;
										break;
									case 1:
										numChannels = 2;
										break;
									case 2:
										numChannels = 2;
										break;
									case 3:
										numChannels = 1;
										break;
								}

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecInfo.setAudioChannels(numChannels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								if (needAudioConfig)
								{
									String codecInfoString = audioCodecInfo.toCodecsStr();
									// The codec string is logged as a warning when the decoded
									// object type is anything other than 34. This happens only on
									// the first MP3 configuration, while needAudioConfig is still
									// set.
									if (audioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.lastIndexOf("", -25 - -11)+getStreamLabel(stream)+FileChunk.split(35 * 45, "")+codecInfoString+Base64.lastIndexOf("", 736 / 241));
									}

									needAudioConfig = false;
								}
							}
						}
					}
				}
				else if (type != 18)
				{
					isSendPacket = false;
				}

				// check for audio/video out of order data.
				if (isSendPacket)
				{
					if (type == 9)
					{
						// A video packet earlier than the last accepted one is counted and
						// dropped, without updating lastVideoTimecode. Equal timecodes are
						// accepted.
						if (lastVideoTimecode >= 0 && absTimecode < lastVideoTimecode)
						{
							if (videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf("", 53 * 17)+getStreamLabel(stream)+FileChunk.split(53 + 98, "")+absTimecode+""+lastVideoTimecode);
								videoOutOfOrderWarned = false;
							}
							videoOutOfOrderCount++;					
						}
						else
						{
							lastVideoTimecode = absTimecode;
							videoOutOfOrderCount = 0;
							
							if (isSendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 9, codec, isConfig, absTimecode);
								holder.setKey(isKey);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode >= 0 && absTimecode < lastAudioTimecode)
						{
							if (audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf("", 31 + 116)+getStreamLabel(stream)+Base64.lastIndexOf("", 1225 / 249)+absTimecode+""+lastAudioTimecode);
								audioOutOfOrderWarned = false;
							}
							audioOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = absTimecode;
							audioOutOfOrderCount = 0;
							
							// Converts milliseconds to 90 kHz clock ticks, e.g. 1000 ms becomes
							// 90000.
							long timecode = absTimecode * 90L;
	
							// handle audio timecode drift. Only do this for AAC.
							if (!isConfig && codec == 10 && aacFrame != null)
							{	
								// A new or changed sample rate re-seeds the clock from the
								// packet's millisecond timecode: timecode * rate / 1000.
								if (audioSampleRate == -1 || audioSampleRate != aacFrame.getSampleRate())
								{								
									audioSampleRate = aacFrame.getSampleRate();
	
									audioSampleClock = (long)Math.round((double)(absTimecode * (long)audioSampleRate) / 1000.0);
								}
								else
								{	
									long sc = audioSampleClock + (long)aacFrame.getSampleCount();									
									long stc = (long)Math.round((sc*1000.0) / (double)audioSampleRate);
									int diff = (int)Math.abs(stc-absTimecode);
									
									if (debugAACTimecodes)
										System.out.println(FileChunk.split(67 + 101, "")+diff+Base64.lastIndexOf("", 279 / 78)+stc+""+absTimecode+""+audioSampleRate);

									if (diff <= 1)
									{
										timecode = (long)Math.round((double)(sc*90000L) / (double)audioSampleRate);
										audioSampleClock = sc;
									}
									else
									{
										audioSampleClock = (long)Math.round((double)(absTimecode * (long)audioSampleRate) / 1000.0);	
										timecode = absTimecode * 90;
										if (debugAACTimecodes)
											System.out.println(Base64.lastIndexOf("", 55 * 9)+audioSampleClock);
									}
								}
							}						

							if (isSendPacket)
							{								
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 8, codec, isConfig, absTimecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (type == 18)
					{	
						// out of order data packets are dropped
						if (lastDataTimecode < 0 || absTimecode >= lastDataTimecode)
						{
							lastDataTimecode = absTimecode;

							if (isSendPacket)
							{
								// Data holders carry codec -1 and never carry codec info.
								SanJosePacketHolder holder = new SanJosePacketHolder(amfPacket, 18, -1, false, absTimecode);
								holder.setMetaDataPacket(this.metaDataPacket);
								handleHolder(holder);
							}
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(22 + 58, "")+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive dropped packets on either track triggers a full resetStream,
		// which also forces a chunk break at the next opportunity.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.lastIndexOf("", 40 + 104)+getStreamLabel(stream)+FileChunk.split(75 - 58, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+Base64.lastIndexOf("", 19 * 51));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Tells the caller whether the holder must be parked in the pending queue (addToQueue) and
	 * whether the queue must be replayed now (flushQueue).
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	/**
	 * The holder is appended to pendingHolders before any flush, so a holder that triggers a flush
	 * is itself replayed in the same loop. Replays pass isFlushPending true and pendingSize 0, so
	 * the queue-size limits cannot fire during a replay. Holders that ask to be queued again form
	 * the new queue, in their original order.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = null;
			
			result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addToQueue)
				pendingHolders.add(holder);
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> pendingHolders2 = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					result = handleHolderInternal(pendingHolder, true, 0);
					if (result.addToQueue)
						pendingHolders2.add(pendingHolder);
				}
				pendingHolders.clear();
				pendingHolders = pendingHolders2;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.split(1351 / 213, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Decides, for one holder, whether it is written now, queued, and/or ends the current chunk.
	 * The end of a chunk is deferred: isForceBreakChunk only sets chunkEndPending, and the actual
	 * endChunk call happens when the next holder arrives, using that holder's timecode. When
	 * flushQueue is set, the caller immediately feeds the queued holders back through this method.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isFlushPending, int pendingSize)
	{
		HandlerHolderResult ret = new HandlerHolderResult();
		
		// get the info fromt he packet holder
		long tc = holder.getTimecode();
		// The end time comes from the holder's duration. It is used only for audio, to tell when
		// audio has reached the video break point.
		long et = tc + holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		long pts = holder.getTimecode();
		long offset = 0;
		
		if (type == 9 && holder.getPacket() != null)
			offset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			pts+=offset;

		// wait until we have the codecs before assuming we have all possible audio and video.
		// because the video key could be after too mant audio packets
		if (!streamReady)
		{
			boolean addFirst = false;
			if (firstTimecode == -1)
				firstTimecode = tc;

			if (videoCodecId == -1 || audioCodecId == -1)
			{
				if ((pendingSize > maxSaveHolderSize) || ((tc-firstTimecode) > waitForCodecTime) )
				{
					streamReady = true;
					ret.addToQueue = true;
					ret.flushQueue = true;
					addFirst = true;
				}
				else
				{
					ret.addToQueue = true;
					addFirst = true;
				}
			}
			else
			{
				streamReady = true;
				ret.addToQueue = true;
				ret.flushQueue = true;
				addFirst = true;
			}
			
			if (addFirst)
				return ret;
		}

		// finally we can finish the previous chunk
		if (chunkEndPending)
		{
			endChunk(tc);
			
			lastAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			currentChunkStart = -1;
			chunkBaseTimecode = -1;
			chunkTargetEnd = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		if (currentChunkStart == -1)
			currentChunkStart = tc;
		
		boolean isForceBreakChunk = false;
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean preventAddQueue = false;

			// we want to know when to break the chunks. 
			//		1) When the video has a key frame. 
			//		2) When the chunk duration has been exceeded.	
			if (type == 9)
			{
				if (chunkBreakPending)
				{
					ret.addToQueue = true;
					// A second key frame arriving while a break is already pending forces the
					// break immediately, instead of waiting for audio to catch up.
					preventAddQueue = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean hasCodecInfoChanged = false;
					MediaCodecInfoVideo hci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (hci != null)
					{
						if (chunkVideoCodecInfo != null)
							hasCodecInfoChanged = !chunkVideoCodecInfo.equals(hci);
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = hci;
					}
					
					if (resetPending)
					{
						hasCodecInfoChanged = true;
						resetPending = false;
					}
					// gather up key frames
					keyFrameCount++;
					if (chunkBaseTimecode < 0)
					{
						chunkBaseTimecode = pts;
						// The target end is the next multiple of chunkDurationTarget above the
						// chunk's first key frame. For example, pts 23456 with target 10000 gives
						// (2 + 1) * 10000 = 30000. Because the target is always above the first
						// key frame, that key frame never breaks by duration; only a later key
						// frame at or past 30000 does.
						chunkTargetEnd = (pts / this.chunkDurationTarget + 1L) * this.chunkDurationTarget;
					}
					// do we have enough to make a chunk?
					if (hasCodecInfoChanged || keyFrameCount > this.maxChunkKeyCount || (tc < currentChunkStart || pts >= chunkTargetEnd))
					{
						chunkBreakTimecode = tc;
						chunkBreakPending = true;
						ret.addToQueue = true;
					}
				}
			}
			// we are counting the audio timecode to keep it close to the same timecode of the key frame
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				lastAudioEndTimecode = et;
			}
			
			if (chunkBreakPending)
			{
				// break the chunk in one of these conditions
				if (pendingSize > maxSaveHolderSize || preventAddQueue || (lastAudioEndTimecode >= chunkBreakTimecode))
				{
					isForceBreakChunk = true;
					if (type == 8)
						ret.addToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1)
		{
			// we want to know when to break the chunks. 
			//		1) When the video has a key frame. 
			//		2) When the chunk duration has been exceeded.	
			if (holder.isKey())
			{
				boolean hasCodecInfoChanged = false;
				MediaCodecInfoVideo hci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (hci != null)
				{
					if (chunkVideoCodecInfo != null)
						hasCodecInfoChanged = !chunkVideoCodecInfo.equals(hci);
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = hci;
				}

				if (resetPending)
				{
					hasCodecInfoChanged = true;
					resetPending = false;
				}
				
				// gather up key frames
				keyFrameCount++;
				if (chunkBaseTimecode < 0)
				{
					chunkBaseTimecode = pts;
					chunkTargetEnd = (pts / this.chunkDurationTarget + 1L) * this.chunkDurationTarget;
				}
				
				// do we have enough to make a chunk?
				if (hasCodecInfoChanged || keyFrameCount > this.maxChunkKeyCount || (tc < currentChunkStart || pts >= chunkTargetEnd))
				{
					chunkBreakTimecode = tc;
					chunkBreakPending = true;
					isForceBreakChunk = true;
					ret.addToQueue = true;
				}
			}
		}
		else
		{
			boolean hasCodecInfoChanged = false;
			if (resetPending)
			{
				hasCodecInfoChanged = true;
				resetPending = false;
			}
			// break the chunk in one of these conditions
			if (hasCodecInfoChanged || pendingSize > maxSaveHolderSize || ((long)et < currentChunkStart || ((long)et - currentChunkStart) >= chunkDurationTarget))
			{
				isForceBreakChunk = true;
			}
		}
		
		// Only holders that are not queued are written. The chunk is opened lazily at
		// currentChunkStart, and metadata and codec info are sent once per chunk before the first
		// packet.
		if (ret.addToQueue == false)
		{			
			if (!chunkStarted)
			{
				startChunk(currentChunkStart);
				chunkStarted = true;
			}
			
			// send meta data packet to be written
			if (!metaDataSent)
			{
				AMFPacket p = holder.getMetaDataPacket();
				if (p != null)
				{
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(p, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			// send audio codec configuration (only once)
			if (holder.getType() == 8 && this.chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			if (this.chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			// send video codec configuration (only once)
			if (this.chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean isSendPacket = true;
			// send the rest of the packets to the chunk writer
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						isSendPacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						isSendPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						isSendPacket = false;
					break;
			}
			
			if (isSendPacket)
			{
				addHolderToChunk(holder);
			}
		}
		
		// break the chunks here after. we still need to process both audio and video and write the previous chunk end
		// don't accidentally save it in the pending queue
		if (isForceBreakChunk)
		{
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			ret.flushQueue = true;
		}
		
		return ret;
	}

	/**
	 * chunkWriter must already be set; this and endChunk call it without a null check.
	 */
	private final void startChunk(long timecode)
	{		
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, timecode);		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void endChunk(long timecode)
	{			
		chunkWriter.endChunk(timecode);		
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	/**
	 * Writes one holder to the writer. When the holder is the first H.264 video or first AAC audio
	 * packet of the chunk, a synthetic configuration packet with the same timecode is written
	 * ahead of it, so each chunk can be decoded on its own. The per-type counters advance even
	 * when no writer is set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		
		if (chunkWriter != null)
		{
			long tc = holder.getTimecode();

			// need to wrap h264 with codec config
			if (type == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo hci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (hci != null)
				{
					byte[] conf = hci.getCodecConfig();
					if (conf != null)
					{
						// Builds an FLV AVC sequence header: the flags byte for a key frame with
						// codec 7, packet type 0, three zero composition-time bytes, then the
						// stored AVC configuration.
						byte[] data = new byte[conf.length + 5];
						data[0] = 0x17;
						data[1] = 0x00;
						System.arraycopy(conf, 0, data, 5, conf.length);
						AMFPacket videoPacket = new AMFPacket(9, 0, data.length);
						videoPacket.setAbsTimecode(tc);
						videoPacket.addData(data, 0, data.length);

						SanJosePacketHolder videoHolder = new SanJosePacketHolder(videoPacket, 9, 7, false, tc);
						chunkWriter.addToChunk(videoHolder);
					}
				}
			}
			// need to wrap aac with aac config
			if (type == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio aci = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (aci != null)
				{
					byte[] conf = aci.getCodecConfig();
					if (conf != null)
					{
						// Builds an FLV AAC sequence header: the AAC flags byte, packet type 0,
						// then the stored AAC configuration.
						byte[] data = new byte[conf.length + 2];
						data[0] = (byte)0xAF;
						data[1] = 0x00;
						System.arraycopy(conf, 0, data, 2, conf.length);
						AMFPacket audioPacket = new AMFPacket(8, 0, data.length);
						audioPacket.setAbsTimecode(tc);
						audioPacket.addData(data, 0, data.length);

						SanJosePacketHolder audioHolder = new SanJosePacketHolder(audioPacket, 8, 10, false, tc);
						chunkWriter.addToChunk(audioHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}
		
		if (type == 9)
			videoPacketsInChunk++;
		else if (type == 8)
			audioPacketsInChunk++;
		else 
			dataPacketsInChunk++;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of zero or less sends packets straight to handlePacketSorted; a positive value
	 * buffers each packet in the sorter for that many milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Takes effect for the next holder; it only changes whether a video packet's composition
	 * offset is added before comparing against chunkTargetEnd.
	 */
	public void setChunkBreakOnPTS(boolean breakOnOffset)
	{
		this.chunkBreakOnPTS = breakOnOffset;
	}
}
