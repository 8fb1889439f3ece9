/*
 * Streams a live source's buffered packets to one playing client, written as chunked packets to an
 * OutputStream. play() picks playKeyFrame when playLen is 0, which sends one keyframe and stops;
 * otherwise it picks playAll. playAll runs playAllInternal on the current stream and, once a
 * pending switch has reached its target timecode, runs it again on the new stream in the same
 * batch. State carries across calls: lastSeq is the read cursor into the packet list,
 * firstPacketTC rebases timecodes, and one-shot flags control play-start, codec config and
 * first-keyframe sends. LiveTracker records attached to the client's write listener let later
 * calls measure how far behind the client is and drop frames to match. setName must set playLen
 * before playing, switchName posts a switch that later play calls consume, and reset or
 * resetNoLookup clear the state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Counter shared by every LiveTracker of this player; each new tracker increments it first, so
	 * tracker sequence numbers start at 1 and only grow.
	 */
	protected long trackerSeqSource      = 0;
	/**
	 * Play-side handle; its getParent() is the client-facing stream used for status messages, the
	 * client, properties and name lookups.
	 */
	protected IMediaStreamPlay stream    = null;
	/**
	 * Scratch buffer handed to every packet write; checkWorkBuffer keeps it at least one send
	 * chunk long.
	 */
	protected byte workBuffer[]          = null;
	protected boolean isDebugLog         = false;
	/**
	 * Sequence number of the last packet examined in the play list, or -1 for none, so the next
	 * call starts at index lastSeq - firstSeq + 1.
	 */
	protected long lastSeq               = -1;
	/**
	 * Last sent timecodes, relative to firstPacketTC; -1 until something of that kind has been
	 * sent.
	 */
	protected long lastAudioTC			 = -1;
	protected long lastVideoTC			 = -1;
	protected long lastDataTC            = -1;
	protected long lastTC				 = -1;
	/**
	 * Absolute timecode of the first packet sent after a reset, subtracted from later packets;
	 * forced to 0 when original timecodes are kept, so offsets equal the absolute timecodes.
	 */
	protected long firstPacketTC         = -1;
	
	/**
	 * When true, the first keyframe and codec config are wrapped in start and end seek marker
	 * packets built by getEnhanceSeekPacket.
	 */
	protected boolean isEnhancedSeekCapable          = false;
	/**
	 * When true, each batch written through packetOutput is bracketed by the stream's burst start
	 * and stop bytes.
	 */
	protected boolean isBurstCapable          = false;
	/**
	 * True until the first sendable packet after a reset; it triggers the metadata seek message,
	 * the rewind keyframe and the codec config sends.
	 */
	protected boolean sendFirstKeyFrame      = true;
	/**
	 * Makes playAllInternal redo the client capability checks once per reset.
	 */
	protected boolean checkStreamProperties  = true;
	protected boolean sendFirstVideoFrame    = true;
	protected boolean sendFirstAudioFrame    = true;
	/**
	 * sentPlayStart makes play start go out once; sendPlayStop marks that a start was sent and
	 * must be stopped before the next start; sendPlaySwitch is set by playAll so the first packet
	 * of the new stream carries the switch notice.
	 */
	protected boolean sentPlayStart          = false;
	protected boolean sendPlayStop           = false;
	protected boolean sendPlaySwitch         = false;
	protected long lastSendTime              = -1;
	/**
	 * While true, video frames that are not keyframes are skipped, so decoding resumes on a
	 * keyframe after a gap, heavy filtering or video being turned back on.
	 */
	protected boolean waitForKeyFrame        = true;
	/**
	 * Lag in milliseconds from the last tracker estimate, returned by getLastTimecodeOffset.
	 */
	protected long lastTCOffset              = 0;
	/**
	 * Video frame filter chosen by the last lag estimate; bit n passes frame type n+1, so 7 passes
	 * all types, 3 drops disposable frames and 1 passes keyframes only.
	 */
	protected int lastTCFilter               = 7;

	/**
	 * Tracker of the last batch sent; its lastTC is the newest timecode written, which is compared
	 * with how far the client has read.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Buffered span skipped over by the instant-on rewind, subtracted from the lag so that
	 * intended backlog does not count as falling behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker for the first keyframe batch; older trackers are ignored in lag
	 * estimates.
	 */
	protected long trackerStartSeq = -1;
	
	/**
	 * Lets play() send a stream-not-found notice only once per reset.
	 */
	protected boolean sendStreamNotFound     = true;
	/**
	 * Before the first keyframe, waitForBufferFill holds sending until the buffer spans the
	 * latency target; waitForBufferKeyFrame also waits for a keyframe when video is present;
	 * waitForBufferFillStarTime is when that wait began, or -1.
	 */
	protected boolean waitForBufferFill      = true;
	protected boolean waitForBufferKeyFrame  = false;
	protected long waitForBufferFillStarTime = -1L;
	
	/**
	 * Upper bound in milliseconds on the buffer span waited for, combined with the client buffer
	 * time by taking the smaller of the two.
	 */
	protected int maximumLiveLatency         = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	
	/**
	 * Instant-on starts a new player from packets about one client buffer time back instead of
	 * from the list head; instantOnBufferTime in milliseconds lets the enhanced-seek rewind go
	 * back further to reach a keyframe.
	 */
	protected boolean instantOn				 = false;
	protected int instantOnBufferTime	 	 = 0;
	/**
	 * Lag thresholds in milliseconds: above D, disposable frames are dropped (filter 3); above P,
	 * only keyframes pass (filter 1); above K, no video passes (filter 0); above the audio
	 * threshold, audio is dropped.
	 */
	protected int behindDropDFrames			 = 500;
	protected int behindDropPFrames			 = 1500;
	protected int behindDropKFrames			 = 3000;
	protected int behindDropAudio			 = 3000;
	
	/**
	 * Receive audio, receive video and frame-rate settings as of the previous batch, compared each
	 * call to detect changes.
	 */
	protected boolean lastReceiveAudio       = true;
	protected boolean lastReceiveVideo       = true;
	protected int lastReceiveVideoFPS        = -1;

	/**
	 * Play range from setName; playLen 0 selects single-keyframe play, and a positive playLen
	 * stops playback once the relative timecode reaches it.
	 */
	protected double playStart               = 0;
	protected double playLen                 = -1;
	protected int playTransition             = 0;
	
	/**
	 * Once set, every play path returns 0 until a reset clears it.
	 */
	protected boolean playlistEnd            = false;
	/**
	 * Set when a call finds the play list empty; after that the instant-on rewind runs only if
	 * waitForBufferFill is also set.
	 */
	protected boolean bufferEmptyOnce        = false;
	
	/**
	 * Monitor guarding the playback state; setLock can replace it so another object shares the
	 * same monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Pending switch posted by switchName, possibly from another thread, read and cleared by the
	 * play calls.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;

	/**
	 * packetsSent counts every packet written and startPacketsSent is its value at batch start, so
	 * equal values mean nothing has gone out yet in this batch.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	/**
	 * referenceWrite is passed to each packet write and retuned from the average packet size;
	 * avgPacketSizes is a ring of the last 8 sendable packet sizes, and avgPacketSizeTotal is
	 * their sum.
	 */
	protected boolean referenceWrite         = true;
	protected int avgPacketSizes[]           = new int[8];
	protected long avgPacketSizeCount        = 0;
	protected long avgPacketSizeTotal        = 0;
	protected int  referenceWritePacketSizeThreshold = 500;
	
	private boolean checkBurstCapable = true;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Asks the client's version test and treats a result of 0 or more as capable; with no client,
	 * it returns false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{}) >= 0;
		}
		return false;
	}
	
	/**
	 * Same client version test as isEnhancedSeekCapable, used to decide burst framing.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}
	
	/**
	 * Writes the stream's burst start header when burst framing is on; write errors are swallowed
	 * so the batch still goes out.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstHeader = stream.getBurstStartStop(true);
			try
			{
				out.write(burstHeader);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Writes the matching burst stop header; write errors are swallowed here as well.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstHeader = stream.getBurstStartStop(false);
			try
			{
				out.write(burstHeader);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	/**
	 * Every packet write in this class goes through here, so the burst start header goes out just
	 * before the first packet of a batch, detected by the counter still equalling the snapshot
	 * taken at batch start.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj chunkHeader, byte[] workBuffer, int chunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
		packetsSent++;
		return StreamUtils.packetOutput(out, stream, packet, timecode, chunkHeader, workBuffer, chunkSize, referenceWrite);
	}

	/**
	 * Writes a full switch sequence at one timecode: an empty audio packet, an AVC placeholder
	 * when the video format is AVC, play status and play start, the empty audio packet again, a
	 * seek message with metadata, then the keyframe with its own placeholder and seek markers. The
	 * trackCount totals are updated as it goes.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount, long timecode, byte videoStreamFormat, AMFPacket metaDataObj, AMFPacket seekObj, AMFPacket videoObj)
	{
		int bytesWritten = 0;
		// The chunk size comes from the concrete Client, so the stream's client must be a Client.
		int chunkSize = ((Client)stream.getClient()).getSendChunkSize();

		checkWorkBuffer(chunkSize);
		
		AMFPacket packet = null;

		// send first audio packet
		packet = new AMFPacket(8,stream.getSrc(),0);
		if (packet != null)
		{
			trackCount[0] += 0;
			trackCount[1] += 1;
			bytesWritten += packetOutput(out, stream, packet, timecode,audioChunkHeader,workBuffer,chunkSize);
			audioChunkHeader.setNew(true);
		}
		
		// send first video packet
		AMFPacket videoCodecPacket = null;
		// The low nibble of the first FLV video byte is the codec id, and 7 is AVC.
		if ((videoStreamFormat & 0xF) == 7) // AVC
		{
			videoCodecPacket = new AMFPacket(9,stream.getSrc(),5);
			if (videoCodecPacket != null)
			{
				// Five-byte body: 7 + (1 << 4) = 23 (0x17), then 2, then three zero bytes.
				byte[] avcBuffer = new byte[5];
				avcBuffer[0] = (byte) (videoStreamFormat & 0xF);
				avcBuffer[0] += (1 << 4); // AVC key frame
				avcBuffer[1] = 2; // AVC config packet
				avcBuffer[2] = 0;
				avcBuffer[3] = 0;
				avcBuffer[4] = 0;
				videoCodecPacket.addData(avcBuffer, 0, avcBuffer.length);
			}
		}

		if (videoCodecPacket != null)
		{
			// trackCount layout throughout: [0]/[1] audio bytes/count, [2]/[3] video bytes/count,
			// [4]/[5] data bytes/count, [6]/[7] video filtered out.
			trackCount[2] += videoCodecPacket.getSize();
			trackCount[3] += 1;
			bytesWritten += packetOutput(out, stream, videoCodecPacket, timecode,videoChunkHeader,workBuffer,chunkSize);
			videoChunkHeader.setNew(true);
		}
		
		// "stop" "play" for the main stream
		bytesWritten += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		bytesWritten += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		// send the empty audio packet again
		if (packet != null)
		{
			trackCount[0] += 0;
			trackCount[1] += 1;
			bytesWritten += packetOutput(out, stream, packet, timecode,audioChunkHeader,workBuffer,chunkSize);
			audioChunkHeader.setNew(true);
		}
		
		// send the seek command
		if (metaDataObj != null)
		{
			// Data message of type 18 carrying one AMF object, written ahead of the metadata
			// packet.
			ResponseFunction responseFunction = null;
			AMFDataObj amfObj = null;
			responseFunction = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			responseFunction.createSeekMessage(Base64.lastIndexOf("", 18 - -7));
			responseFunction.setSrc(stream.getSrc());
			responseFunction.setType(18);
			responseFunction.setTimecode(timecode);
			amfObj = new AMFDataObj();
			amfObj.put(Base64.lastIndexOf("", 100 + 88),new AMFDataItem(Base64.lastIndexOf("", 34 - -52)));
			responseFunction.addBody(amfObj);

			bytesWritten += responseFunction.write(out,true,chunkSize);
			bytesWritten += packetOutput(out, stream, metaDataObj, timecode,metaDataChunkHeader,workBuffer,chunkSize);
		}

		// send the first keyframe
		if (videoObj != null)
		{
			byte videoStreamFormatKeyFrame = (byte) videoObj.getFirstByte();
			AMFPacket videoConfigPacket = null;
			if ((videoStreamFormatKeyFrame & 0xF) == 7) // AVC
			{
				videoConfigPacket = new AMFPacket(9,stream.getSrc(),5);
				if (videoConfigPacket != null)
				{
					byte[] avcBuffer = new byte[5];
					avcBuffer[0] = (byte) (videoStreamFormatKeyFrame & 0xF);
					avcBuffer[0] += (1 << 4); // AVC key frame
					avcBuffer[1] = 2; // AVC config packet
					avcBuffer[2] = 0;
					avcBuffer[3] = 0;
					avcBuffer[4] = 0;
					videoConfigPacket.addData(avcBuffer, 0, avcBuffer.length);
				}
			}
			
			// Seek markers go out only together with an AVC placeholder, and always as a start/end
			// pair around the keyframe.
			if (isEnhancedSeekCapable)
				if (videoConfigPacket != null)
					bytesWritten += packetOutput(out, stream, getEnhanceSeekPacket(stream, videoStreamFormatKeyFrame, true), timecode,videoChunkHeader,workBuffer,chunkSize);
				
			if (videoConfigPacket != null)
			{
				trackCount[2] += videoConfigPacket.getSize();
				trackCount[3] += 1;
				bytesWritten += packetOutput(out, stream, videoConfigPacket, timecode,videoChunkHeader,workBuffer,chunkSize);
			}

			trackCount[2] += videoObj.getSize();
			trackCount[3] += 1;
			bytesWritten += packetOutput(out, stream, videoObj, timecode,videoChunkHeader,workBuffer,chunkSize);
			if (isEnhancedSeekCapable && videoConfigPacket != null)
				bytesWritten += packetOutput(out, stream, getEnhanceSeekPacket(stream, videoStreamFormatKeyFrame, false), timecode,videoChunkHeader,workBuffer,chunkSize);
			if (seekObj != null)
				bytesWritten += packetOutput(out, stream, seekObj, timecode,videoChunkHeader,workBuffer,chunkSize);
		}
		return bytesWritten;
	}
	
	/**
	 * Reads tuning values from the parent stream's properties; each lookup passes the current
	 * field as its default, so absent keys keep the initial values. Audio drop first copies the
	 * keyframe threshold, so it follows that threshold unless set on its own. Timecode debug stats
	 * are created when a flag is set or debug logging is on.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.lastIndexOf("", 27 + 24), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.split(57 * 39, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.lastIndexOf("", -49 - 11), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.lastIndexOf("", 27 + 78), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.split(7 + 44, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.split(-64 - 2, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.split(57 - 50, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.split(29 * 49, ""), behindDropKFrames);
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.split(57 * 49, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.split(45 * 43, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.split(581 / 147, ""), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.lastIndexOf("", 1003 / 229), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.lastIndexOf("", 104 + 16), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(Base64.lastIndexOf("", 49 - -20), checkBurstCapable);
			if (props.getPropertyBoolean(FileChunk.split(26 - -33, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}
	
	/**
	 * Bits 4-5 of the FLV video byte hold the frame type, and the frame passes if filter bit (type
	 * - 1) is set. For example, 0x27 is type 2 and needs bit 1, so it fails filter 1 and passes 3;
	 * 0x37 is type 3 and passes only 7.
	 */
	protected boolean testVideoFrame(int videoFilter, int videoStreamFormat)
	{
		return  ((videoFilter & (0x01 << ((videoStreamFormat & 0x30) >> 4) - 1)) != 0);
	}

	/**
	 * Grows the buffer to chunkSize and never shrinks it, so a larger chunk size later forces one
	 * new allocation.
	 */
	protected void checkWorkBuffer(int chunkSize)
	{
		boolean reset = false;
		if (workBuffer == null)
			reset = true;
		else if (workBuffer.length < chunkSize)
			reset = true;
		if (reset)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Two-byte video marker with frame type 5 in the high nibble and the codec in the low nibble
	 * (0x57 for AVC); the second byte is 0 for start and 1 for end.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int videoStreamFormat, boolean isStart)
	{
		AMFPacket packet = new AMFPacket(9,stream.getSrc(),2);
		byte[] bytes = new byte[2];
		bytes[0] =  (byte) (0x50 | (videoStreamFormat & 0xF));
		bytes[1] =  (byte) (isStart? 0:1);
		packet.addData(bytes, 0, bytes.length);
		return packet;
	}
	
	/**
	 * Single-frame play for playLen 0: sends play start, optional metadata, codec config, the
	 * stream's last keyframe, an empty audio packet and an AVC placeholder, then play status 2 and
	 * stop, all at timecode 0. With no keyframe yet it writes nothing and retries on the next
	 * call; once a keyframe is sent, playlistEnd stops further output.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount)
	{
		int bytesWritten = 0;
		
		if (!(this.stream.getParent().isOpen())) // client disconnected?
		{
			return 0;
		}
			
		if (playlistEnd)
		{
			return 0;
		}
		
		// Snapshot used by packetOutput and by the burst-end check below, so burst framing is
		// written only if a packet went out.
		startPacketsSent = packetsSent;
		
		synchronized (lock)
		{
			IClient client = this.stream.getParent().getClient();
			int chunkSize = ((Client)client).getSendChunkSize();

			checkWorkBuffer(chunkSize);

			// check for enhanced/extended capabilities
    		isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
    		if (checkBurstCapable)
    			isBurstCapable = isBurstCapable(this.stream.getParent());

			long timecode = 0L;
			AMFPacket keyFrameObj = null;
			int videoFrameFormat = -1;
			keyFrameObj = getLastKeyFrame(stream);
			
			if (keyFrameObj != null)
			{
				videoFrameFormat = FLVUtils.getVideoCodec(keyFrameObj.getFirstByte());
				// Play start goes out once per reset; if an earlier start is still open, a stop is
				// sent first.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						bytesWritten += this.stream.getParent().sendPlayStop(out,timecode,this.stream.getParent().getName());
						sendPlayStop = false;
					}
		
					bytesWritten += this.stream.getParent().sendLivePlayStart(out,this.stream.getParent().getName(),timecode,firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
		    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 7 + 67), new Long(0));
		    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),Base64.lastIndexOf("", -40 - 33),"",200,this.stream.getParent().getName());
		    		this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),playStart,playLen,playTransition);
		    		
					// All three channel headers are marked new after the play-start messages, the
					// same step playAllInternal takes when it sends play start.
					metaDataChunkHeader.setNew(true);
					audioChunkHeader.setNew(true);
					videoChunkHeader.setNew(true);
				}
	
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> packets = new ArrayList<AMFPacket>();
						// The provider fills the list with start-of-stream packets; only a
						// non-empty list triggers the seek message and its packets.
						metaDataProvider.onStreamStart(packets, 0);
						if (packets.size() > 0)
						{
							ResponseFunction responseFunction = null;
							AMFDataObj amfObj = null;
							responseFunction = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
							responseFunction.createSeekMessage(Base64.lastIndexOf("", -17 - 22));
							responseFunction.setSrc(this.stream.getParent().getSrc());
							responseFunction.setType(18);
							responseFunction.setTimecode(timecode);
							amfObj = new AMFDataObj();
							amfObj.put(FileChunk.split(480 / 71, ""),new AMFDataItem(FileChunk.split(4 - 44, "")));
							responseFunction.addBody(amfObj);

							bytesWritten += responseFunction.write(out,true,chunkSize);
							for(AMFPacket packet : packets)
								bytesWritten += packetOutput(out, this.stream.getParent(), packet, timecode,metaDataChunkHeader,workBuffer,chunkSize);
						}
					}
			        boolean firstFrameSent = false;
			        if (sendFirstVideoFrame)
			        {
			        	AMFPacket codecInfoObj = stream.getVideoCodecConfigPacket(keyFrameObj.getAbsTimecode());
			        	if (codecInfoObj != null)
			        		bytesWritten += packetOutput(out,this.stream.getParent(),codecInfoObj,timecode,videoChunkHeader,workBuffer,chunkSize);
			        	sendFirstVideoFrame = false;
			        	firstFrameSent = true;
			        }

			        if (firstFrameSent && isEnhancedSeekCapable)
			        	bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrameObj.getFirstByte(), true), timecode,videoChunkHeader,workBuffer,chunkSize);
	
			        // The keyframe is counted as video, and seek markers around it are written
			        // only when codec config was sent in this call.
			        trackCount[2] += keyFrameObj.getSize();
					trackCount[3] += 1;
					bytesWritten += packetOutput(out,this.stream.getParent(),keyFrameObj,timecode,videoChunkHeader,workBuffer,chunkSize);
					
					if (firstFrameSent && isEnhancedSeekCapable)
						bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrameObj.getFirstByte(), false), timecode,videoChunkHeader,workBuffer,chunkSize);
	
			        AMFPacket firstAudioPacketToSend = new AMFPacket(8,stream.getSrc(),0);
					if (firstAudioPacketToSend != null)
					{
						trackCount[0] += 0;
						trackCount[1] += 1;
						bytesWritten += packetOutput(out,this.stream.getParent(),firstAudioPacketToSend,timecode,audioChunkHeader,workBuffer,chunkSize);
						audioChunkHeader.setNew(true);
					}
					
					if (videoFrameFormat == 7) // AVC
					{
						AMFPacket firstVideoPacketToSend = new AMFPacket(9,stream.getSrc(),5);
						if (firstVideoPacketToSend != null)
						{
							trackCount[2] += 5;
							trackCount[3] += 1;
		
							byte[] avcBuffer = new byte[5];
							avcBuffer[0] = (1 << 4) + 7; // AVC key frame
							avcBuffer[1] = 2; // AVC config packet
							avcBuffer[2] = 0;
							avcBuffer[3] = 0;
							avcBuffer[4] = 0;
		
							firstVideoPacketToSend.addData(avcBuffer, 0, avcBuffer.length);
							bytesWritten += packetOutput(out,this.stream.getParent(),firstVideoPacketToSend,timecode,videoChunkHeader,workBuffer,chunkSize);
						}
					}

		    		// The stop log entry and notifyActionStop happen once, because the flag is
		    		// cleared first.
		    		if (this.stream.getParent().isSendPlayStopLogEvent())
		    		{
		    			this.stream.getParent().setSendPlayStopLogEvent(false);
		    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),Base64.lastIndexOf("", 56 - 60),"",200,this.stream.getParent().getName());
		    			this.stream.getParent().notifyActionStop();
		    		}

					// Play status 2 plus play stop ends the single-frame play on the client side.
					bytesWritten += this.stream.getParent().sendPlayStatus(out,timecode,2,0,0);
					bytesWritten += this.stream.getParent().sendPlayStop(out,timecode,this.stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				playlistEnd = true;
			}
		}
		
		// Burst stop is written only if this call wrote at least one packet through packetOutput.
		if (startPacketsSent != packetsSent)
		{
			sendBurstEnd(out, this.stream.getParent());
		}
		
		return bytesWritten;
	}
	
	/**
	 * Overridable access to the stream's packet list, last keyframe and newest packet.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet back and returns {last audio timecode, last video timecode},
	 * with -1 for a kind not found, stopping as soon as both are known. For example, types 9@100,
	 * 8@110, 9@133 give {110, 133}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long lastTC[] = {-1,-1};
		for(int i = packets.size()-1; i>=0; i--)
		{
			AMFPacket packet = packets.get(i);
			int type = packet.getType();
			long timecode = packet.getAbsTimecode();
			if (type == 8)
			{
				if (lastTC[0] == -1)
					lastTC[0] = timecode;
			}
			else if (type == 9)
			{
				if (lastTC[1] == -1)
					lastTC[1] = timecode;
			}
			if (lastTC[0] >= 0 && lastTC[1] >= 0)
				break;
		}
		return lastTC;
	}

	/**
	 * Runs one batch from the current stream. If that batch reached a pending switch target, it
	 * adopts the new stream name, rewinds lastSeq to just before the switch keyframe, re-arms the
	 * first-frame and switch-notice flags, and runs a second batch from the new stream before
	 * writing the burst stop once.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount)
	{
		int bytesWritten = 0;
		startPacketsSent = packetsSent;
		bytesWritten += playAllInternal(stream, out, audioChunkHeader, videoChunkHeader, metaDataChunkHeader, trackCount);
		IMediaStream switchStream = null;
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// The stored value is keyframe seq - 1, so the next offset lands on the keyframe:
			// stored 499 with a list starting at seq 480 gives offset 499 - 480 + 1 = 20.
			lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			((MediaStream)this.stream.getParent()).setJustName(liveSwitch.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			// The pending switch is cleared after the name change, so later calls read the new
			// stream through the parent's name.
			this.stream.getParent().getPlayer().switchPlay();
			this.liveSwitch.set(null);
		}

		if (switchStream != null)
			bytesWritten += playAllInternal(switchStream, out, audioChunkHeader, videoChunkHeader, metaDataChunkHeader, trackCount);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return bytesWritten;
	}

	/**
	 * Debug timing state: the first 30 packets of each kind only reset the baseline; after that
	 * each packet logs its drift from that baseline.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartTime  = -1;
		long videoStartTC    = -1;
		long videoLastTC     = -1;
		int videoCount       = 0;
		long audioStartTime  = -1;
		long audioStartTC    = -1;
		long audioLastTC     = -1;
		int audioCount       = 0;
		long lastPlayTime    = -1;
	}
	
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * Sends every new packet since lastSeq, or an instant-on window for a new player. It computes
	 * client lag from trackers to pick audio dropping and a video frame filter, and prepares a
	 * pending switch. It handles play start, the first keyframe and codec config sends, and stops
	 * at a switch point or at playLen. It ends by updating lastSeq, the packet size average and a
	 * new tracker.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount)
	{
		int bytesWritten = 0;
		boolean sendAudio = true;
		boolean sendVideo = true;
		int receiveVideoFPS = -1;

		
		if (!(this.stream.getParent().isOpen())) // client disconnected?
		{
			return 0;
		}

		if (playlistEnd)
		{
			return 0;
		}
		
		// Receive settings are read under the parent's monitor so the three values form one
		// consistent snapshot.
		synchronized(this.stream.getParent())
		{
			sendAudio = this.stream.getParent().isReceiveAudio();
			sendVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		long now = System.currentTimeMillis();
		
		// Logs the time between successive calls when timecode debugging is on.
		if (timecodeDebug != null)
		{
			long delta = 0;
			if (timecodeDebug.lastPlayTime >= 0)
				delta = now - timecodeDebug.lastPlayTime;
			timecodeDebug.lastPlayTime = now;
			
			String logStr = FileChunk.split(-12 - -33, "")+this.stream.getParent().getContextStr()+Base64.lastIndexOf("", 29 + 112)+delta;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
		}

		synchronized (lock)
		{			
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();

			List<AMFPacket> somePlayPackets = getPlayPackets(stream);
			AMFPacket lastKeyFramePacket = stream.getLastKeyFrame();

			// Capability checks run once per reset; a client reporting repeater capability also
			// forces original timecodes.
			if (checkStreamProperties)
			{
	    		isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
	    		if (checkBurstCapable)
	    			isBurstCapable = isBurstCapable(this.stream.getParent());
	    		IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					if (client.getLiveRepeaterCapabilities() > 0)
		    			sendOriginalTimecodes = true;
				}
				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();
			int chunkSize = client.getSendChunkSize();
			// bitmask of the video frame types to send, bit (frameType - 1); 7 sends all
			int videoFilter = 7;
			boolean dropAudio = false;
			long behind = 0;
			LiveTracker tracker = null;

			AMFPacket rewindPacket = null;

			ClientWriteListener writeListener = client.getWriteListener();
    		// Key under which this player's trackers are stored in the client's trackers, formed
    		// from a prefix and the parent's source id.
    		String trackerId = Base64.lastIndexOf("", 8 + 102)+this.stream.getParent().getSrc();
			int numPackets = somePlayPackets.size();
			// break sendPackets leaves the whole block without sending but still runs the average
			// and tracker steps below.
			sendPackets:
    		if (numPackets==0)
    			bufferEmptyOnce = true;
    		else
    		{
    			AMFPacket firstPacket = somePlayPackets.get(0);
    			// Before the first keyframe, waits until the buffer spans maxLatency =
    			// min(bufferTime, maximumLiveLatency). For example, 3000 and 8000 give 3000, and
    			// packets spanning 2500 ms send nothing. Once the wait exceeds maxLatency and
    			// keyframe waiting is off, the check is skipped and sending proceeds.
    			if (waitForBufferFill && sendFirstKeyFrame)
    			{
    				boolean okToSend = true;
    				long maxLatency = Math.min((long)this.stream.getParent().getBufferTime(), maximumLiveLatency);

    				if (waitForBufferFillStarTime == -1)
    				{
    					waitForBufferFillStarTime = now;
    				}
    				else if (now - waitForBufferFillStarTime > maxLatency  && !waitForBufferKeyFrame)
    				{
    					okToSend = false;
    				}

    				if (okToSend && maxLatency > 0)
					{
						long bufferSize = somePlayPackets.get(numPackets-1).getAbsTimecode() - firstPacket.getAbsTimecode();
						if (bufferSize < maxLatency)
							break sendPackets;
						else if (waitForBufferKeyFrame && lastKeyFramePacket==null)
						{
							int numVideoPackets = 0;
							for(int i=0;i<numPackets;i++)
							{
								AMFPacket packet = somePlayPackets.get(i);
								int type = packet.getType();
								if (type == 9)
								{
									numVideoPackets++;
									if (numVideoPackets > 2)
										break;
								}
							}
							
							// video is present but there is no key frame yet
							if (numVideoPackets > 2)
								break sendPackets;
						}
					}
    			}
    			
    			long firstPacketSeq = firstPacket.getSeq();
    			// Resumes after the last examined packet. For example, lastSeq 1041 with the list
    			// starting at 1000 gives index 42. A cursor older than the list start clamps to 0,
    			// and an offset at or past the end means nothing new.
    			int offset = (int)(lastSeq == -1 ? 0 : lastSeq - firstPacketSeq + 1);
    			if (offset < 0)
    				offset = 0;
    			if (offset < numPackets)
    			{
    				// Instant-on scans back from the newest audio or video packet for the first
    				// one more than bufferTime older. With bufferTime 2000 and newest 10000, a
    				// packet at 7900 (2100 older) sets sendOffset. trackerBufferTime records the
    				// span covered until then, and firstPacketTC here is a local that leaves the
    				// field untouched.
    				if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
    				{
    					long sendOffset = -1;
    					trackerBufferTime = 0;
    					long bufferTime = this.stream.getParent().getBufferTime();
    					long firstPacketTC = -1;
    					for(int i=numPackets-1;i>=0;i--)
						{
							AMFPacket packet = somePlayPackets.get(i);
							int type = packet.getType();
							if (type == 9 || type == 8)
							{
								long timecode = packet.getAbsTimecode();
								if (firstPacketTC == -1)
									firstPacketTC = timecode;
								else
								{
									if (sendOffset == -1)
										trackerBufferTime = firstPacketTC - timecode;
									
									if (sendOffset == -1 && firstPacketTC - timecode > bufferTime)
										sendOffset = i;
								}
								if (type == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
									// With enhanced seek, the first keyframe at or before
									// sendOffset becomes the rewind packet, and the scan continues
									// further back while that keyframe is within
									// instantOnBufferTime of the newest packet.
									if (isEnhancedSeekCapable)
									{
										if (sendOffset != -1 && isKeyFrame)
										{
											rewindPacket = packet;
											if (instantOnBufferTime > 0 && firstPacketTC - timecode < instantOnBufferTime)
												continue;
											break;
										}
									}
									else if (isKeyFrame)
									{
    									rewindPacket = packet;
									}
								}
								if (!isEnhancedSeekCapable && sendOffset != -1)
									break;
							}
						}
						// If no packet lies far enough back, playback starts at the list head.
						if (sendOffset < 0)
							sendOffset = 0;
						offset = (int)sendOffset;
    				}
					
					// Starting at the head after earlier output: if the head is not lastSeq + 1,
					// packets were missed, so video waits for a keyframe.
					if (offset == 0 && lastSeq != -1)
					{
    					AMFPacket lastSentPacket = somePlayPackets.get(offset);
    					if (lastSentPacket.getSeq() != lastSeq+1)
    						waitForKeyFrame = true;
					}
					
					// Estimates the client's read position from the last tracker for this key:
					// firstTC + (lastTC - firstTC) * sent / size. For example, 1000..2000 with 300
					// of 1200 bytes sent gives 1250. With a last-sent lastTC of 5000 and no buffer
					// offset, behind is 3750, which drops audio and sets filter 0 at the default
					// thresholds.
					ClientResponseTracker lastTracker = writeListener.getLastTracker();
					LiveTracker lastTrackerObj = lastTracker == null ? null : (LiveTracker)lastTracker.getInfo(trackerId);
					if (lastTrackerObj != null && lastSentLiveTracker != null && lastTrackerObj.trackerSeq >= trackerStartSeq)
					{
						long sentTotal = lastTracker.getSent();
						long trackTotal = lastTracker.getSize();
						long ts = (lastTrackerObj.firstTC + ((lastTrackerObj.lastTC-lastTrackerObj.firstTC)*sentTotal)/trackTotal);
						behind = lastSentLiveTracker.lastTC - ts - trackerBufferTime;
						if (!disableLowBandwidthThrottling)
						{
							if (behind > behindDropAudio)
								dropAudio = true;
							
							if (behind > behindDropKFrames)
								videoFilter = 0;
							else if (behind > behindDropPFrames)
								videoFilter = 1;
							else if (behind > behindDropDFrames)
								videoFilter = 3;
						}
						// Logs only when the lag-based filter changes from the previous call.
						if (lastTCFilter != videoFilter)
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.split(-40 - 38, "")+trackerId+Base64.lastIndexOf("", 57 * 59)+lastTCFilter+""+videoFilter+Base64.lastIndexOf("", 3 * 51)+behind+Base64.lastIndexOf("", 27 - -61)+lastSentLiveTracker.lastTC+Base64.lastIndexOf("", 13 * 53)+lastTrackerObj.lastTC+Base64.lastIndexOf("", 13 - -48)+trackerBufferTime+Base64.lastIndexOf("", 1498 / 223)+lastTC);
						lastTCFilter = videoFilter;
					}
					lastTCOffset = behind;
					
					// Client frame-rate settings below -1 can only narrow the lag-based filter,
					// never widen it.
					if (receiveVideoFPS < -1) 
					{
    					// drop disposable frames
	    				if (receiveVideoFPS == -2)
	    				{
	    					if (videoFilter == 7)
	    						videoFilter = 3; 
	    				}
	    				// key frames only
	    				else if (receiveVideoFPS == -3)
	    				{
	    					if (videoFilter == 7 || videoFilter == 3)
	    					{
	    						videoFilter = 1;
	    						waitForKeyFrame = true;
	    					}
	    				}
					}
    				
    				// Timecode difference in milliseconds between the two streams above which a
    				// switch maps timecodes instead of keeping them.
    				long timecodeOffsetSet = 300;
    				// handle a switch to qualified switch packets
					if (liveSwitch != null)
					{
						// get the qualified switch packets
						IMediaStream qualifiedStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
						List<AMFPacket> qualifiedPromotedPackets = null;
						if (qualifiedStream != null)
							qualifiedPromotedPackets = qualifiedStream.getPlayPackets();

						// determine the timecode offset (switchTimecodeOffset) from the current stream to the switch to stream
						// switch mode: -1 undecided, 0 keep timecodes, 1 map timecodes
						if (liveSwitch.switchMode == -1)
						{
							long switchTimecodeOffset = 0;
							int switchMode = -1;
							
							// this transition always maps timecodes
							if (liveSwitch.getPlayerTransition() == 12)
								switchMode = 1;
							
							if (switchMode == -1)
							{
								if (qualifiedPromotedPackets==null || qualifiedPromotedPackets.size()==0)
									switchMode = 1;
								else
								{
									// Compares the newest timecodes of both lists. vmatch comes
									// from index 0 (audio) and amatch from index 1 (video), and
									// the smaller magnitude wins when both exist. For example,
									// differences of 40 and 1500 give 40, which is at most 300, so
									// timecodes are kept. With neither available the offset is -1,
									// which also keeps them.
									long[] propm = getLastPacketTimecodes(somePlayPackets);
									long[] qpm = getLastPacketTimecodes(qualifiedPromotedPackets);

									long vmatch = -1;
									boolean vmatchValid = false;
									long amatch = -1;
									boolean amatchValid = false;
									if (propm[0] >= 0 && qpm[0] >= 0)
									{
										vmatch = qpm[0] - propm[0];
										vmatchValid = true;
									}
									if (propm[1] >= 0 && qpm[1] >= 0)
									{
										amatch = qpm[1] - propm[1];
										amatchValid = true;
									}
									
									if (vmatchValid && amatchValid)
										switchTimecodeOffset = (Math.abs(amatch) < Math.abs(vmatch)) ? amatch : vmatch; 
									else if (amatchValid)
										switchTimecodeOffset = amatch;
									else
										switchTimecodeOffset = vmatch;
									
									switchMode = (Math.abs(switchTimecodeOffset) > timecodeOffsetSet) ? 1 : 0;
								}
							}

							liveSwitch.switchMode = switchMode;
							
							switch(switchMode)
							{
								case 0:
									liveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									liveSwitch.switchTimecodeOffset = switchTimecodeOffset;
									break;
							}
						}

						// determine the sequence offset to start the stream
						if (liveSwitch.lastSeq == -1 && qualifiedPromotedPackets!=null)
						{
							int qualifiedPromotedPacketsSize = qualifiedPromotedPackets.size();
							if (qualifiedPromotedPacketsSize > 0)
							{
								int bestOffset = 0;
								long currentAudioTCStart = -1;
								long currentAudioTCEnd = -1;
								long currentVideoTCStart = -1;
								long currentVideoTCEnd = -1;
								for(int i=offset;i<numPackets;i++)
								{
									AMFPacket currentPacket = somePlayPackets.get(i);
									int type = currentPacket.getType();
									long timecode = currentPacket.getAbsTimecode();
									if (type == 8)
									{
										if (currentAudioTCStart == -1)
											currentAudioTCStart = timecode;
										currentAudioTCEnd = timecode;
									}
									else if (type == 9)
									{
										if (currentVideoTCStart == -1)
											currentVideoTCStart = timecode;
										currentVideoTCEnd = timecode;
									}
								}

								long av = Math.max(currentVideoTCEnd-currentVideoTCStart, currentAudioTCEnd-currentAudioTCStart);

								long av1 = -1;
								long av2 = -1;
								long vv1 = -1;
								long vv2 = -1;
								for(int i=qualifiedPromotedPacketsSize-1; i>=0;i--)
								{
									AMFPacket packet = qualifiedPromotedPackets.get(i);
									int type = packet.getType();
									long timecode = packet.getAbsTimecode();
									if (type == 8)
									{
										if (av1 == -1)
											av1 = timecode;
										else if (av1 - timecode >= av)
										{
											bestOffset = i;
											break;
										}
									}
									else if (type == 9)
									{
										if (vv1 == -1)
											vv1 = timecode;
										else if (vv1 - timecode >= av)
										{
											bestOffset = i;
											break;
										}
									}
								}
								if (bestOffset < 0)
									bestOffset = 0;
								AMFPacket lamp = qualifiedPromotedPackets.get(bestOffset);
								liveSwitch.lastSeq = lamp.getSeq();
							}
						}
						
						// determine the switch keyframe
						if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && qualifiedPromotedPackets!=null)
						{
							int qualifiedPromotedPacketsSize = qualifiedPromotedPackets.size();
							if (qualifiedPromotedPacketsSize > 0)
							{
								long qualifiedPromotedPacketsFirstSeq = qualifiedPromotedPackets.get(0).getSeq();
								int qualifiedOffset = (int)(liveSwitch.lastSeq == -1 ? 0 : liveSwitch.lastSeq - qualifiedPromotedPacketsFirstSeq + 1);
								if (qualifiedOffset < 0)
									qualifiedOffset = 0;
								if (qualifiedOffset < qualifiedPromotedPacketsSize)
								{
									for(int i=qualifiedOffset;i<qualifiedPromotedPacketsSize;i++)
									{
										AMFPacket currentPacket = qualifiedPromotedPackets.get(i);
										long seq = currentPacket.getSeq();
										int type = currentPacket.getType();

										liveSwitch.lastSeq = seq;
										if (type == 9 && FLVUtils.isVideoKeyFrame(currentPacket))
										{
											currentPacket.getFirstByte();
											long timecode = currentPacket.getAbsTimecode();
											liveSwitch.switchVideoKeyFrameSeq = seq-1;
											liveSwitch.switchTimecodeTarget = timecode+liveSwitch.switchTimecodeOffset;
										}
									}
								}
							}
						}
					}
					
					if (!sendFirstKeyFrame)
					{
			        	// Once the first keyframe is done, turning video back on forces a keyframe
			        	// before further video.
			        	if (lastReceiveVideo != sendVideo)
			        	{
			        		// video went from one state to another so make sure next video frame is a suitable key frame to switch on
			        		if (sendVideo)
	    		        		waitForKeyFrame = true;
			        		lastReceiveVideo = sendVideo;
			        	}
			        }
					
					checkWorkBuffer(chunkSize);
					long keyFrameSequence = -1;
					// Main send loop from offset to the list end; each packet is classified, then
					// sent only if it produced a chunk header.
					for(int i=offset;i<numPackets;i++)
					{
						AMFPacket currentPacket = somePlayPackets.get(i);
						AMFObj chunkHeader = null;
						long timecode = currentPacket.getAbsTimecode();
						long timecodeOffset = 0;
						int type = currentPacket.getType();
						
						int bytesOut = 0;
						
						// The first video packet at or past the switch target timecode ends this
						// batch, leaving it for playAll to continue from the new stream.
						if (liveSwitch != null)
						{
							if (type == 9)
							{
								if (liveSwitch.switchVideoKeyFrameSeq >= 0 && timecode >= liveSwitch.switchTimecodeTarget)
								{
									if (!liveSwitch.switchTimecodeFound)
										liveSwitch.switchTimecodeFound = true;
								}
							}
							if (liveSwitch.switchTimecodeFound)
								break;
						}
								
						switch (type)
						{
							// Audio is skipped when receive audio is off or lag drops it. The
							// first sendable packet of any kind sets the base with offset 0. For
							// example, base 50000 and packet 50400 give 400, and packets older
							// than the base are not sent.
							case 8:
								if (sendAudio && !dropAudio)
								{
									if (firstPacketTC == -1)
									{
										firstPacketTC = timecode;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										timecodeOffset = timecode - firstPacketTC;
									if (timecodeOffset >= 0)
									{
										lastTC = timecodeOffset;
										lastAudioTC = timecodeOffset;
										chunkHeader = audioChunkHeader;
										trackCount[0] += currentPacket.getSize();
										trackCount[1] += 1;
										bytesOut += currentPacket.getSize();
									}
								}
								break;
							case 9:
								int videoStreamFormat = currentPacket.getFirstByte();
								int videoFrameFormat = FLVUtils.getVideoCodec(videoStreamFormat);
								// AVC video passes even with video off; in that case a clone is
								// cut to at most 5 bytes, so the shared packet stays whole and
								// only the frame header reaches the client.
								if (sendVideo || videoFrameFormat == 7)
								{
									boolean writeVideo = (videoFilter == 7);
									if (!writeVideo)
										writeVideo = testVideoFrame(videoFilter, videoStreamFormat);

									if (writeVideo)
									{
										if (waitForKeyFrame)
										{
											if (FLVUtils.isVideoKeyFrame(currentPacket))
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf("", 51 * 27));
												waitForKeyFrame = false;
											}
											else
												break;
										}

										if (firstPacketTC == -1)
										{
											firstPacketTC = timecode;
											if (sendOriginalTimecodes)
												firstPacketTC = 0;
										}
										else
											timecodeOffset = timecode - firstPacketTC;
										if (timecodeOffset < 0)
											break;
										lastTC = timecodeOffset;
										lastVideoTC = timecodeOffset;
										chunkHeader = videoChunkHeader;
										if (!sendVideo && videoFrameFormat == 7)
										{
											int packetSize = Math.min(currentPacket.getSize(), 5);
											currentPacket = currentPacket.clone();
											currentPacket.truncatePacket(packetSize);
										}
										trackCount[2] += currentPacket.getSize();
										trackCount[3] += 1;
										bytesOut += currentPacket.getSize();
									}
									else
									{
										trackCount[6] += currentPacket.getSize();
										trackCount[7] += 1;
										bytesOut += currentPacket.getSize();
									}
								}
								break;
							// Data and metadata packets (types 15 and 18) are never dropped for
							// lag; an offset before the base is clamped to 0 instead.
							case 15:
							case 18:
								if (firstPacketTC == -1)
								{
									firstPacketTC = timecode;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									timecodeOffset = timecode - firstPacketTC;
									if (timecodeOffset < 0)
										timecodeOffset = 0;
								}
								lastTC = timecodeOffset;
								lastDataTC = timecodeOffset;
								chunkHeader = metaDataChunkHeader;
								trackCount[4] += currentPacket.getSize();
								trackCount[5] += 1;
								break;
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.lastIndexOf("", 296 / 65)+currentPacket.getType());
								break;
						}
						
						if (bytesOut > 0)
						{
							// Ring update: subtract the size in the slot being overwritten, add
							// the new one, then advance. For example, count 10 writes slot 10 % 8
							// = 2.
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += bytesOut;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = bytesOut;
							avgPacketSizeCount ++;
						}
						
						if (chunkHeader != null)
						{
				    		// Play start is deferred to the first sendable packet so it carries
				    		// that packet's relative timecode and the chosen base.
				    		if (!sentPlayStart)
				    		{
				    			if (sendPlayStop)
				    			{
						    		bytesWritten += this.stream.getParent().sendPlayStop(out,timecodeOffset,this.stream.getParent().getName());
				    				sendPlayStop = false;
				    			}
				    			
					    		bytesWritten += this.stream.getParent().sendLivePlayStart(out,this.stream.getParent().getName(),timecodeOffset,firstPacketTC);
				    			sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
					    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", 35 * 57), new Long(0));
					    		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),FileChunk.split(61 * 51, ""),"",200,this.stream.getParent().getName());
					    		this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(),playStart,playLen,playTransition);
								
								metaDataChunkHeader.setNew(true);
								audioChunkHeader.setNew(true);
								videoChunkHeader.setNew(true);
							}
							
							// switch will occur on this packet
					    	if (sendPlaySwitch)
					    	{
					    		sendPlaySwitch = false;
					    		bytesWritten += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), timecodeOffset);

					    		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> packets = new ArrayList<AMFPacket>();
								if (metaDataProvider != null)
									metaDataProvider.onStreamStart(packets, currentPacket.getAbsTimecode());
					    		if (packets.size() > 0)
					    		{
									for(AMFPacket packet : packets)
										bytesWritten += packetOutput(out, this.stream.getParent(), packet, timecodeOffset, metaDataChunkHeader, workBuffer, chunkSize);
					    		}
					    	}

							// One tracker per call, spanning the absolute timecodes of the packets
							// sent.
							if (tracker == null)
							{
								tracker = new LiveTracker();
								tracker.firstTC = timecode;
							}
							tracker.lastTC = timecode;

					        boolean firstFrameSent = false;
							// On the first sendable packet, sends a seek message with the
							// stream-start metadata, then a rewind keyframe: the instant-on choice
							// if there was one, otherwise the stream's last keyframe, and none
							// when video is off.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> packets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(packets, currentPacket.getAbsTimecode());
									if (packets.size() > 0)
									{
										ResponseFunction responseFunction = null;
										AMFDataObj amfObj = null;
										responseFunction = new ResponseFunction(this.stream.getParent().getClient(),this.stream.getParent().getRespAMFDataObj());
										responseFunction.createSeekMessage(Base64.lastIndexOf("", 49 * 25));
										responseFunction.setSrc(this.stream.getParent().getSrc());
										responseFunction.setType(18);
										responseFunction.setTimecode(timecodeOffset);
										amfObj = new AMFDataObj();
										amfObj.put(FileChunk.split(-43 + 112, ""),new AMFDataItem(Base64.lastIndexOf("", 48 - -13)));
										responseFunction.addBody(amfObj);
		
										bytesWritten += responseFunction.write(out,true,chunkSize);
										for(AMFPacket packet : packets)
											bytesWritten += packetOutput(out, this.stream.getParent(), packet, timecodeOffset, metaDataChunkHeader, workBuffer, chunkSize);
									}
								}

								boolean foundKeyFrame = false;
								if (rewindPacket != null)
								{
									foundKeyFrame = true;
		    					}
								else
								{
									rewindPacket = getLastKeyFrame(stream);
								}
								if (sendVideo == false)
									rewindPacket = null;
					    		if (rewindPacket != null)
					    		{
							        if (sendFirstVideoFrame)
							        {
							        	AMFPacket codecInfoObj = stream.getVideoCodecConfigPacket(rewindPacket.getAbsTimecode());
							        	if (codecInfoObj != null)
							        		bytesWritten += packetOutput(out,this.stream.getParent(),codecInfoObj,timecodeOffset,chunkHeader,workBuffer,chunkSize);
							        	sendFirstVideoFrame = false;
							        	firstFrameSent = true;
							        }

						    		if (firstFrameSent && isEnhancedSeekCapable)
						    			bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), rewindPacket.getFirstByte(), true), timecodeOffset,chunkHeader,workBuffer,chunkSize);

						    		trackCount[2] += rewindPacket.getSize();
									trackCount[3] += 1;
									// The rewind keyframe and any catch-up frames all carry the
									// current packet's relative timecode.
									bytesWritten += packetOutput(out, this.stream.getParent(), rewindPacket, timecodeOffset,videoChunkHeader,workBuffer,chunkSize);
									videoChunkHeader.setNew(true);

									// For an instant-on rewind with enhanced seek, frames between
									// the rewind keyframe and the current packet are replayed,
									// skipping disposable ones (type 3). The index rewindSeq -
									// firstSeq + 1 is just after the keyframe, e.g. seq 1010 with
									// first seq 1000 gives 11.
									if (isEnhancedSeekCapable)
									{
					    				long rewindSeq = rewindPacket.getSeq();
										int offsetRewind = (int)(rewindSeq - firstPacketSeq + 1);
										if (foundKeyFrame)
											waitForKeyFrame = false;
										
					    				if (foundKeyFrame && (offsetRewind >= 0 && offsetRewind < numPackets))
					    				{
					    					int playCount = 0;
					    					// now send everything back up to where they were in the stream just before a seek
					    	    			for(int j=offsetRewind;j<i;j++)
					    	    			{
					    	    				AMFPacket packet = somePlayPackets.get(j);
					    	    				if (packet.getType() == 9)
					    	    				{
					    	    					int frameType = FLVUtils.getFrameType(packet.getFirstByte());
					    	    					if (frameType != 3)
					    	    					{
					        							trackCount[2] += packet.getSize();
					        							trackCount[3] += 1;
					    	    						bytesWritten += packetOutput(out, this.stream.getParent(), packet, timecodeOffset,videoChunkHeader,workBuffer,chunkSize);
					    	    						playCount++;
					    	    					}
					    	    				}
					    	    			}
					    				}
									}
						    		if (firstFrameSent && isEnhancedSeekCapable)
						    			bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), rewindPacket.getFirstByte(), false), timecodeOffset,chunkHeader,workBuffer,chunkSize);
						    		firstFrameSent = false;
					    		}
								
					    		// Trackers from before this first batch are ignored from now on in
					    		// lag estimates.
					    		trackerStartSeq = tracker.trackerSeq;
								sendFirstKeyFrame = false;
					        	lastReceiveAudio = sendAudio;
					        	lastReceiveVideo = sendVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else
							{
					        	// On a change in receive audio, turning it on sends a seek notice,
					        	// and either direction sends an empty audio packet.
					        	if (lastReceiveAudio!=sendAudio)
					        	{
					        		if (sendAudio)
					        			bytesWritten += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(),timecodeOffset);
									
									// create a new coded audio packet object
									AMFPacket firstAudioPacket = new AMFPacket(8,stream.getSrc(),0);
									if (firstAudioPacket != null)
									{
										trackCount[0] += 0;
										trackCount[1] += 1;
										bytesWritten += packetOutput(out, this.stream.getParent(), firstAudioPacket, timecodeOffset,audioChunkHeader,workBuffer,chunkSize);
									}
					        		lastReceiveAudio = sendAudio;
					        	}
							}
						    
							/*
							 * Allow for quick switches from live stream to original stream by detecting keyframe and AAC config info when switching
							 */
				        	if (sendFirstAudioFrame || sendFirstVideoFrame)
				        	{
					        	if (type == 8 && sendFirstAudioFrame)
					        	{
					        		AMFPacket firstAudioPacket = new AMFPacket(8,stream.getSrc(),0);
									if (firstAudioPacket != null)
									{
										trackCount[0] += 0;
										trackCount[1] += 1;
										bytesWritten += packetOutput(out, this.stream.getParent(), firstAudioPacket, timecodeOffset,audioChunkHeader,workBuffer,chunkSize);
										audioChunkHeader.setNew(true);
									}
									AMFPacket codecInfoObj = stream.getAudioCodecConfigPacket(currentPacket.getAbsTimecode());
						        	if (codecInfoObj != null)
						        		bytesWritten += packetOutput(out,this.stream.getParent(),codecInfoObj,timecodeOffset,chunkHeader,workBuffer,chunkSize);
								    sendFirstAudioFrame = false;
					        	}
					        	else if (type == 9 && sendFirstVideoFrame)
					        	{
						        	AMFPacket codecInfoObj = stream.getVideoCodecConfigPacket(currentPacket.getAbsTimecode());
						        	if (codecInfoObj != null)
						        		bytesWritten += packetOutput(out,this.stream.getParent(),codecInfoObj,timecodeOffset,chunkHeader,workBuffer,chunkSize);
						        	sendFirstVideoFrame = false;
					        		firstFrameSent = true;
					        	}
				        	}
				        	
				        	// log some stats
					        if (timecodeDebug != null)
					        {
								now = System.currentTimeMillis();
								if (type == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = now;
										timecodeDebug.audioStartTC = timecodeOffset;
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = timecodeOffset;
									}
									else
									{
										String flagStr = StringUtils.intToHexStr(currentPacket.getFirstByte()&0xFF, 2);
										String sizeStr = StringUtils.intToStr(currentPacket.getSize(), 5);
										// Drift is the expected wall time minus now; positive
										// means ahead. For example, a start at 1000 ms with start
										// TC 0 and offset 2000 at now 2900 gives 100.
										long delta = timecodeDebug.audioStartTime + (timecodeOffset - timecodeDebug.audioStartTC) - now;
										String deltaStr = ""+delta;
										if (delta > 0)
											deltaStr = " "+delta;
										long deltaTC = timecodeOffset - timecodeDebug.audioLastTC;
										
										String logStr = Base64.lastIndexOf("", 27 * 25)+this.stream.getParent().getContextStr()+FileChunk.split(-61 - 58, "")+flagStr+FileChunk.split(26 + 56, "")+sizeStr+FileChunk.split(1285 / 209, "")+timecodeOffset+""+deltaTC+""+now+""+deltaStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										timecodeDebug.audioLastTC = timecodeOffset;
									}
								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = now;
				        				timecodeDebug.videoStartTC = timecodeOffset;
				        				timecodeDebug.videoLastTC = timecodeOffset;
										timecodeDebug.videoCount++;
									}
									else
									{
										String flagStr = StringUtils.intToHexStr(currentPacket.getFirstByte()&0xFF, 2);
										String sizeStr = StringUtils.intToStr(currentPacket.getSize(), 5);
										long delta = timecodeDebug.videoStartTime + (timecodeOffset - timecodeDebug.videoStartTC) - now;
										String deltaStr = ""+delta;
										if (delta > 0)
											deltaStr = " "+delta;
										long deltaTC = timecodeOffset - timecodeDebug.videoLastTC;
										
										String logStr = Base64.lastIndexOf("", -34 - -31)+this.stream.getParent().getContextStr()+Base64.lastIndexOf("", 66 + 12)+flagStr+FileChunk.split(17 + 113, "")+sizeStr+Base64.lastIndexOf("", 35 * 43)+timecodeOffset+""+deltaTC+""+now+""+deltaStr;
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logStr);
										else
											WMSLoggerFactory.getLogger(null).info(logStr);
										timecodeDebug.videoLastTC = timecodeOffset;
									}
								}
					        }
					        
							// do initial seek if enabled
				        	if (firstFrameSent && isEnhancedSeekCapable)
								bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), true), timecodeOffset, chunkHeader,workBuffer,chunkSize);
							
							// send the packet
							bytesWritten += packetOutput(out, this.stream.getParent(), currentPacket, timecodeOffset, chunkHeader,workBuffer,chunkSize);

							// do last seek if enabled
				        	if (firstFrameSent && isEnhancedSeekCapable)
								bytesWritten += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), currentPacket.getFirstByte(), false), timecodeOffset,chunkHeader,workBuffer,chunkSize);
						}
						// Records the seq of every examined packet, sent or skipped, so skipped
						// packets are not examined again.
						keyFrameSequence = currentPacket.getSeq();
						
						// With a positive playLen, the first packet whose relative timecode
						// reaches the rounded length ends playback: it logs the stop once, sends
						// play status 2 and stop, and sets playlistEnd.
						if (playLen > 0 && timecodeOffset >= Math.round(playLen))
						{
				    		if (this.stream.getParent().isSendPlayStopLogEvent())
				    		{
				    			this.stream.getParent().setSendPlayStopLogEvent(false);
				    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,this.stream.getParent(),Base64.lastIndexOf("", 99 + 49),"",200,this.stream.getParent().getName());
				    			this.stream.getParent().notifyActionStop();
				    		}

				    		bytesWritten += this.stream.getParent().sendPlayStatus(out,timecodeOffset,2,0,0);
				    		bytesWritten += this.stream.getParent().sendPlayStop(out,timecodeOffset,this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					
					// After a batch filtered to keyframes only or to no video, the next video sent
					// must be a keyframe.
					if (videoFilter == 0 || videoFilter == 1)
					{
						waitForKeyFrame = true;
					}

					if (keyFrameSequence != -1)
					{
						this.lastSeq = keyFrameSequence;
					}
    			}
    		}
			
			// Once more than 16 sizes have been recorded, the mean of the last 8 decides
			// referenceWrite. For example, a total of 4800 gives 600, which is at least the
			// default 500, so it is true. A threshold of 0 or less leaves the setting unchanged.
			long avgPacketSizeAverage = 0;
			if (avgPacketSizeCount>(avgPacketSizes.length<<1))
			{
				avgPacketSizeAverage = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold>0)
					referenceWrite = (avgPacketSizeAverage>=referenceWritePacketSizeThreshold);
			}
				
			if (isDebugLog)
			{
				long deltaNow = System.currentTimeMillis();
				long deltaTime = (lastSendTime == -1) ? 0:deltaNow-lastSendTime;
				lastSendTime = deltaNow;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.lastIndexOf("", 639 / 194)+this.stream.getParent().getClientId()+Base64.lastIndexOf("", -12 + 72)+bytesWritten+""+avgPacketSizeAverage+Base64.lastIndexOf("", 36 + 15)+videoFilter+Base64.lastIndexOf("", 63 - -29)+deltaTime+Base64.lastIndexOf("", -2 - -6)+behind+FileChunk.split(37 * 31, "")+referenceWrite);
			}
			
    		// The tracker goes to the writer's pending tracker with this call's byte count; later
    		// calls read trackers back through getLastTracker for the lag estimate.
    		if (tracker != null)
    		{
    			tracker.totalLen = bytesWritten;
    			lastSentLiveTracker = tracker;
    			
				writeListener.getPendingTracker().putInfo(trackerId, tracker);
    		}
		}
		
		return bytesWritten;
	}
	
	/**
	 * playLen 0, set through setName, selects single-keyframe play; any other value streams
	 * continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount)
	{
		if (playLen == 0)
			return playKeyFrame(stream, out, audioChunkHeader, videoChunkHeader, metaDataChunkHeader, trackCount);
		return playAll(stream, out, audioChunkHeader, videoChunkHeader, metaDataChunkHeader, trackCount);
	}

	/**
	 * Looks up the source by the parent's current name on each call, so after a switch renames the
	 * parent, the new stream is read.
	 */
	public int play(OutputStream out, AMFObj audioChunkHeader, AMFObj videoChunkHeader, AMFObj metaDataChunkHeader, long[] trackCount)
	{
		int bytesWritten = 0;
		
		if (!(this.stream.getParent().isOpen())) // client disconnected?
		{
			return 0;
		}

		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			bytesWritten += play(stream, out, audioChunkHeader, videoChunkHeader, metaDataChunkHeader, trackCount);
		return bytesWritten;
	}
	
	public boolean play(IMediaStream stream)
	{
		if (!(this.stream.getParent().isOpen())) // client disconnected?
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Reports whether the named stream exists, sending the not-found notice at most once until a
	 * reset re-arms it.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return (stream != null);
	}
		
	/**
	 * Clearing the cursor makes the next batch start from the list head.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Snapshot of one batch: the absolute timecode range sent, the bytes written and an increasing
	 * sequence number.
	 */
	protected class LiveTracker
	{
		public long totalLen      = 0;
		public long firstTC       = -1;
		public long lastTC        = -1;
		public long trackerSeq    = 0;

		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	/**
	 * Returns playback state to that of a fresh player, under the lock. Packet counters, the size
	 * average, capability flags and the lock itself are kept. With lookupLastSeq, the cursor is
	 * set to the newest packet so playback resumes with packets arriving after the reset.
	 */
	protected void resetInternal(boolean functionCall, boolean lookupLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame      = true;
			checkStreamProperties  = true;
			sendFirstVideoFrame    = true;
			sendFirstAudioFrame    = true;
			sentPlayStart          = false;
			lastSendTime = -1L;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio  = true;
			lastReceiveVideo  = true;
			lastReceiveVideoFPS = -1;

			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound  = true;

			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (lookupLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket packet = getLastPacket(stream);
					if (packet != null)
						lastSeq = packet.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs the stop once with lastTC, then resets with the cursor cleared, so the next batch
	 * starts from the list head.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(-60 - -40, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),Base64.lastIndexOf("", -57 - -24),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	/**
	 * Logs the stop once, then resets with the cursor at the newest packet, skipping the existing
	 * backlog.
	 */
	public void reset(boolean functionCall)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.split(48 - 31, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream.getParent(),FileChunk.split(47 - -31, ""),"",200,stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(functionCall, true);
	}

	public void pause(int pauseInt, long timecode)
	{
	}

	public void pauseRaw(int pauseInt, long timecode)
	{
	}

	public void seek(int seekInt)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String nameStr, String message, String feedbackUrl, String controlOutputUrl, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Optionally maps the target name through the media caster utilities when the stream type's
	 * properties enable it. It then posts a switch for the play calls to pick up, replacing any
	 * switch still pending.
	 */
	public void switchName(String nameStr, String baseStreamName, String message, String feedbackUrl, double playStart, double playLen, int playTransition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String strmType = this.stream.getParent().getStreamType();
		boolean mapStreamName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(strmType);
		if (streamDef != null)
		{
			WMSProperties props = streamDef.getProperties();
			mapStreamName = props.getPropertyBoolean(FileChunk.split(43 * 59, ""), mapStreamName);
		}
			
		if (mapStreamName)
			nameStr = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,stream.getClient(),nameStr);
		this.liveSwitch.set(new LivePlayerSwitch(nameStr,baseStreamName,playTransition));
	}
	
	/**
	 * Stores only the play range; playLen decides which play path runs.
	 */
	public void setName(String nameStr, String message, String feedbackUrl, String controlOutputUrl, double playStart, double playLen, int playTransition)
	{
		this.playStart=playStart;
		this.playLen=playLen;
		this.playTransition=playTransition;
	}

	public void startPlay()
	{

	}

	public void switchPlay()
	{
	}

	/**
	 * Publishes lastTC, clamped to 0 when nothing was sent, as a global log value only if that
	 * value is not already set.
	 */
	public void updateLoggingValues()
	{
		long loggingTimecode = lastTC;
		if (loggingTimecode < 0)
			loggingTimecode = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.split(522 / 84, "")))
    		WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("", -15 - -43), new Long(loggingTimecode));
	}
	
	public double length()
	{
		return 0.0;
	}
	
	public long size()
	{
		return 0;
	}
	
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Returns the lag-based filter, which changes only when a tracker estimate runs and does not
	 * include frame-rate adjustments.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	public void interruptPlay()
	{
		
	}
}
