/*
 * Packs FLV-style audio and video packets into 188-byte MPEG transport stream packets and sends
 * them over an RTP track in blocks. handleAMFPacket is the entry point. On its first call it reads
 * settings from the stream properties. It then repeats PAT and PMT on a wall-clock interval,
 * groups AAC or MP3 frames into one PES each, and turns H.264 length-prefixed NAL units into
 * start-code form, one or more PES per frame. TS packets go into a shared block buffer through
 * advanceBlock, which sends a block once it holds mpegtsPacketsPerBlock packets; flushBlock sends
 * a partial one.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets sdpTypeId to 33 in its constructor. Block filling, continuity counters and timecodes live
 * in instance fields and carry over from one handleAMFPacket call to the next.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{   	
	/**
	 * Size of one MPEG-TS packet; the audio and video loops pad each packet to exactly this many
	 * bytes.
	 */
	public static final int TS_PACKETLEN = 188;	
	/**
	 * Fixed RTP header size reserved at the front of each block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the sync byte that starts each TS packet.
	 */
	public static final int TS_SYNCBYTE = 71;	
	/**
	 * Default TS packets per block: 7 × 188 = 1316 bytes of TS data, plus 12 when RTP-wrapped.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames gathered into one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	
	/**
	 * Default minimum wall-clock gap, in milliseconds, between PAT/PMT repetitions.
	 */
	public static final int PATINTERVAL = 1000;	
	public static final int PCRINTERVAL = 36;
	 
	/**
	 * Track that receives the TS blocks; it is looked up from the RTP stream until found, and
	 * while it is null no media is written.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * System time in ms of the last PAT/PMT pair; -1 forces a pair on the first packet.
	 */
	protected long lastPAT = -1;	
	protected int patInterval = PATINTERVAL;

	/**
	 * Block under construction: an optional RTP header followed by up to mpegtsPacketsPerBlock TS
	 * packets. A new array is allocated for each block, so bytes the writers skip stay zero.
	 */
	protected byte[] block = null;
	/**
	 * Number of TS slots used in block; pptr is the byte offset of the slot currently being
	 * written.
	 */
	protected int pcount = 0;	
	protected int pptr = 0;
		
	/**
	 * PIDs and PES stream ids, configurable in handleAMFPacket; 0xE0 and 0xC0 are the first video
	 * and audio PES stream ids.
	 */
	protected int videoPID = 256;
	protected byte videoStreamID = (byte)0xE0;
	/**
	 * FLV codec numbers from extractStreamInfo; -1 means unknown. A videoCodec of -1 makes audio
	 * packets carry the PCR.
	 */
	protected int videoCodec = -1;
	protected int audioPID = 257;
	protected int dataPID = 258;
	protected byte audioStreamID = (byte)0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	
	/**
	 * Continuity counters per PID; -1 means none sent yet, so the first packet carries 1. Only the
	 * low 4 bits are written.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by PAT and PMT and incremented once per pair.
	 */
	protected long patCCounter = 0;
	
	/**
	 * AAC configuration decoded from the AAC sequence header; raw AAC frames are dropped until it
	 * is set.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * SPS/PPS split out of the AVC configuration and inserted before key frames that lack them;
	 * the info part supplies the NAL length-prefix size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	
	/**
	 * Millisecond timecodes of the latest audio PES and video frame, combined by
	 * computePCRTimecode.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	
	/**
	 * Set the discontinuity indicator in the first adaptation field of each elementary stream.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();
	
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so it runs behind the stream timecodes; configurable.
	 */
	protected int pcrBufferTime = 750;
	
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, the PES length field is written as 0 and video frames are not split into 64 KB
	 * PES packets.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Running AAC position in samples at lastAACSampleRate, used to derive timestamps from sample
	 * counts rather than from rounded milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	
	/**
	 * Explicit PMT stream types; values of 0 or more override the types derived from the codecs.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;
	
	/**
	 * Collects AAC or MP3 frames until mpegtsAudioGroupCount frames are present. fragmentCount
	 * counts frames, while fragments holds two entries per AAC frame (header and payload);
	 * totalLength is the byte sum of all fragments.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int fragmentCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * Resets the group after its PES is written; firstTimestamp is not reset here but is
		 * overwritten together with firstTimecode on the next frame.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;
			fragmentCount = 0;
			totalLength = 0;
			fragments.clear();
		}	
	}
	
	public RTPPacketizerMPEGTS()
	{
		super();
		// 33 is the static RTP payload type for MPEG-2 transport streams, used in the RTP header
		// and in the SDP.
		sdpTypeId = 33;
	}
	
	/**
	 * Moves pptr to the next free 188-byte slot, so callers must call it before writing each TS
	 * packet. While the block has room it only advances. When the block is full or absent it sends
	 * the old block and starts a new one with pcount 1. Example with 7 per block and RTP wrapping:
	 * slots start at 12, 200, 388 and so on, and the eighth call sends 1328 bytes and restarts at
	 * 12.
	 */
	private final void advanceBlock(OutputStream outputStream, RTPTrack transportTrack, long timecode)
	{
    	if (block != null && pcount < mpegtsPacketsPerBlock)
    	{	    											    				
    		pcount++;
    		pptr += TS_PACKETLEN;
    	}
    	else
    	{
    		if (block != null)
    			sendBlock(outputStream, transportTrack, false, timecode, false);
					    		
    		block = new byte[(int)(mpegtsPacketsPerBlock*TS_PACKETLEN + (isRTPWrapped ? TS_RTPHEADER : 0))];		    			    		
    		pcount = 1;
    		pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
    	}			    	
	}
	
	/**
	 * Sends any pending partial block and drops it, so the next advanceBlock starts a new one;
	 * lastFrame is passed on to fillHeader.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack transportTrack, boolean padBlock, long timecode, boolean lastFrame)
	{
		if (block != null)
			sendBlock(outputStream, transportTrack, padBlock, timecode, lastFrame);			
		block = null;
	}

	/**
	 * For wrapped output, fills the RTP header with the current sequence number and then advances
	 * it. Only the used part of the block is sent: 3 packets wrapped gives 12 + 3 × 188 = 576
	 * bytes.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack transportTrack, boolean padBlock, long timecode, boolean lastFrame)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{							
				long ssrc = transportTrack.getSSRC();				
				fillHeader(block, lastFrame, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}

			int blen = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;								
			transportTrack.sendRTPMessage(outputStream, block, 0, blen);
		}
	}
	
	
	/**
	 * Writes a PAT and a PMT into two consecutive TS slots, advancing the block through the
	 * transportTrack field rather than the track argument. The PMT stream types come from the
	 * codec numbers unless audioStreamType or videoStreamType is configured.
	 */
	private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack track, long timecode)
	{
		int bytes = 0;
		
		advanceBlock(outputStream, transportTrack, timecode);
		bytes += TS_PACKETLEN;				
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);		    		
		bytes += TS_PACKETLEN;
		
		int streamTypeVideo = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int streamTypeAudio = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		if (audioStreamType >= 0)
			streamTypeAudio = audioStreamType;
		if (videoStreamType >= 0)
			streamTypeVideo = videoStreamType;
		
		advanceBlock(outputStream, transportTrack, timecode);
		bytes += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, streamTypeVideo, streamTypeAudio);
		bytes += TS_PACKETLEN;	
		
		// One counter step per pair, since both packets used the same value.
		patCCounter++;		
		
		return bytes;
	}
	
	/**
	 * Returns a PCR in milliseconds. It starts from the smaller of the last audio and video
	 * timecodes, or whichever one exists, else 0. A value below the previous result is raised to
	 * it, then pcrBufferTime is subtracted when the value is at least that large. Example: audio
	 * 5000 and video 4800 give 4800 − 750 = 4050, which is stored for the next call. Values under
	 * 750 are returned unchanged.
	 */
	private final long computePCRTimecode()
	{
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;
		
		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
		
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;
			
		lastPCRTimecode = pcrTimecode;
		
		return pcrTimecode;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream iMediaStream, RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int packetlen = 0;

		// FLV milliseconds to the 90 kHz TS clock: 1000 ms becomes 90000.
		long RTPtimecode = timecode*90;
		// Timestamp passed to the RTP header of blocks sent during this call; updated per
		// elementary stream below.
		long timestamp = RTPtimecode;

		// Settings are read once from the stream's properties; each read keeps the current field
		// value as its default.
		if (!inited)
		{						
			// Without a stream argument, the track's RTP stream supplies it.
			if (iMediaStream == null)
			{
				iMediaStream = track.getRTPStream().getStream();
			}
			
			if (iMediaStream != null)
			{
				WMSProperties srcProperties = iMediaStream.getProperties();
				if (srcProperties != null)
				{
					pcrBufferTime = srcProperties.getPropertyInt(FileChunk.split(33-(-50), ""), pcrBufferTime);
					pcrBufferTime = srcProperties.getPropertyInt(FileChunk.split(356/86, ""), pcrBufferTime);
			
					mpegtsPacketsPerBlock = srcProperties.getPropertyInt(Base64.lastIndexOf("", 19*53), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = srcProperties.getPropertyInt(Base64.lastIndexOf("", 63*19), mpegtsAudioGroupCount);
					
					mpegtsFlushEveryPacket = srcProperties.getPropertyBoolean(Base64.lastIndexOf("", 61*17), mpegtsFlushEveryPacket);
					
					debugAACTimecodes = srcProperties.getPropertyBoolean(Base64.lastIndexOf("", 39*39), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = srcProperties.getPropertyBoolean(FileChunk.split(19+108, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = srcProperties.getPropertyBoolean(FileChunk.split(21*11, ""), moreAccurateTimecodes);
					
					videoPID = srcProperties.getPropertyInt(FileChunk.split(35-(-35), ""), videoPID);
					// Only the low 8 bits of the configured stream id are kept.
					videoStreamID = (byte)(srcProperties.getPropertyInt(FileChunk.split(2-(-9), ""), videoStreamID)&0xff);
					videoStreamType = srcProperties.getPropertyInt(FileChunk.split(97+4, ""), videoStreamType);
					
					audioPID = srcProperties.getPropertyInt(Base64.lastIndexOf("", 188/31), audioPID);
					audioStreamID = (byte)(srcProperties.getPropertyInt(FileChunk.split(1169/218, ""), audioStreamID)&0xff);
					audioStreamType = srcProperties.getPropertyInt(FileChunk.split(395/92, ""), audioStreamType);
					
					patInterval = srcProperties.getPropertyInt(FileChunk.split(-26-(-14), ""), patInterval);
					
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.lastIndexOf("", 31*51)+mpegtsFlushEveryPacket);
				}
			}
			
			// Set even when no properties were found, so the defaults stay in force.
			inited = true;			
		}
			
		// PAT/PMT timing uses wall-clock time, not media time. The first packet triggers a pair,
		// and after that any packet arriving more than patInterval ms after the last pair does.
		long systemTimecode = System.currentTimeMillis();		
		if (lastPAT == -1 || (systemTimecode-lastPAT) > patInterval)
		{
			lastPAT = systemTimecode;
			packetlen += writePATAndPMT(outputStream, iMediaStream, track, RTPtimecode);			
		}
				
		// FLV tag type: 8 is audio and 9 is video; other types write no media.
		int tagType = amfPacket.getType();
				
		// Until the transport track is found, tags write at most a PAT/PMT pair.
		if (transportTrack == null)
			transportTrack = track.getRTPStream().getTrack(FileChunk.split(39*61, ""));

		// Labeled block so the checks below can drop a packet with break processPacket.
		processPacket:
		if (transportTrack != null)
		{
			track.getRTPStream();
			int tagPayloadLen = amfPacket.getSize();
			
			// packets must have 2 bytes or more
			if (tagPayloadLen < 2)
				break processPacket;
			
			// The first byte holds the FLV codec and frame-type flags; for AAC and AVC the second
			// byte is the packet type.
			int b0 = amfPacket.getFirstByte();
			int b1 = amfPacket.getSecondByte();
			
			if (tagType == 8) // audio
			{		
				byte[] tagBuf = amfPacket.getData();
				
				// FLV audio codec 10 is AAC and 2 is MP3.
				int audioCodecNum = FLVUtils.getAudioCodec(b0);
				
				// skip AAC setup packets but read the codec config
				if (audioCodecNum == 10 && b1 != 1)
				{
					// AAC packet type 0 is the sequence header, decoded after the two FLV header
					// bytes; any other non-raw type is dropped.
					if (b1 == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(tagBuf, 2);
					break processPacket;
				}
				
				// make sure aac setup data has been received
				if (audioCodecNum == 10 && aacFrame == null)
					break processPacket;

				if (audioCodecNum == 10) // AAC
				{														
					// Derives the 90 kHz timestamp from a running sample count, so rounding of
					// per-frame millisecond timecodes does not build up jitter.
					if (moreAccurateTimecodes)
					{
						// Applies only while the sample rate is unchanged; the first frame or a
						// rate change resyncs the sample position from the millisecond timecode.
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							// increase the last timecode by count of AAC samples and if it's +-1 from the original then keep it
							long tmpAACTimecode = lastAACTimecode+aacFrame.getSampleCount();
							// Predicted position converted back to milliseconds to compare with
							// the real timecode.
							long tmpAACTimecodeTest = Math.round(tmpAACTimecode*1000.0/(double)lastAACSampleRate);
							
							int aacTimecodeDiff = (int)Math.abs(tmpAACTimecodeTest-timecode);
							if (debugAACTimecodes)
								System.out.println(FileChunk.split(61*17, "") + aacTimecodeDiff + FileChunk.split(-53-23, "") + tmpAACTimecodeTest + "" + timecode + ""+lastAACSampleRate);							
							
							// Example at 44100 Hz with a sample count of 1024: from 44100 the
							// prediction is 45124, or 1023 ms after rounding. A timecode of 1022
							// to 1024 keeps it, and the timestamp becomes round(45124 × 90000 /
							// 44100) = 92090 instead of 1023 × 90 = 92070.
							if (aacTimecodeDiff <= 1)
							{
								RTPtimecode = Math.round((double)(tmpAACTimecode*90000L)/(double)lastAACSampleRate);
								lastAACTimecode = tmpAACTimecode;
							}
							else
							{
								// Too far off: the sample position resyncs from the timecode, and
								// this frame keeps timecode × 90.
								lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
								if (debugAACTimecodes)
									System.out.println(FileChunk.split(813/182, "") + aacTimecodeDiff + FileChunk.split(613/113, "") + lastAACTimecode);
							}
						}
						else
						{
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((timecode*lastAACSampleRate)/1000.0);
						}
					}
					
					// Frame size covers the 7-byte header built below plus the raw payload without
					// the two FLV bytes.
					aacFrame.setSize((tagPayloadLen-2)+7);
					
					// Each AAC frame is preceded by its own 7-byte header built from aacFrame with
					// the size set above.
					byte aacFrameBuf[] = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, aacFrameBuf, 0); // convert back to DTS encoding
					waitingAAC.fragments.add(new PacketFragment(aacFrameBuf, 0, aacFrameBuf.length));
					waitingAAC.totalLength += aacFrameBuf.length;
					waitingAAC.fragments.add(new PacketFragment(tagBuf, 2, tagPayloadLen-2));					
					waitingAAC.totalLength += (tagPayloadLen-2);
					waitingAAC.fragmentCount++;
					// Only the first frame of a group sets the PES timestamp; later frames only
					// update the last values.
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = RTPtimecode;	
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = RTPtimecode;	
				}
				else if (audioCodecNum == 2) // MP3
				{
					// MP3 frames go in unchanged after the single FLV audio byte.
					waitingAAC.fragments.add(new PacketFragment(tagBuf, 1, tagPayloadLen-1));					
					waitingAAC.totalLength += (tagPayloadLen-1);
					waitingAAC.fragmentCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = RTPtimecode;	
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = RTPtimecode;					
				}
				else
					break processPacket;

				// Buffering continues until the group is complete, and nothing is written for this
				// tag yet; with the default of 3, the third frame triggers the PES.
				if (waitingAAC.fragmentCount < mpegtsAudioGroupCount)
					break processPacket;
				
				// each PES can have only one timestamp so we have to break out the PES creation
				
				lastAudioTimecode = waitingAAC.firstTimecode;
				
				int packetTotalLength = waitingAAC.totalLength;
				long pesTimestamp = waitingAAC.firstTimestamp;

				int writeRawAudioData = 0;
				int writeRawAudioDataOffset = 0;
				// The group holds at least one fragment here; it becomes the copy source, and
				// writeRawAudioDataOffset tracks the position inside it.
				PacketFragment packetFragment = waitingAAC.fragments.remove(0);
				int packetFragOffset = packetFragment.getOffset();
				int packetFragLen = packetFragment.getLen();
				byte[] packetFragBuf = packetFragment.getBuffer();
				// Audio PES packets carry only a PTS.
				boolean generatePTSandDTS = false;
				
				int blockpos = 0;
				boolean payloadStart = true;
				
				// audio carries the PCR only when there is no video
				boolean adaptationFieldNeeded = false;
				long mpegtsPCRTimecode = pesTimestamp;
				// A videoCodec of -1 means no video is known, so audio carries the PCR; only the
				// first TS packet of the group gets it.
				if (videoCodec == -1)
				{
					mpegtsPCRTimecode = computePCRTimecode();
					adaptationFieldNeeded = true;
				}
					
				// One iteration per TS packet until the whole group is written.
				do
				{
					blockpos = 0;
					
					timestamp = pesTimestamp;
					
					advanceBlock(outputStream, transportTrack, timestamp);   
					packetlen += TS_PACKETLEN;		
					        	
					// transport packet start and PID
		        	block[pptr+blockpos] = (byte)TS_SYNCBYTE; blockpos++;		        	
		        	block[pptr+blockpos] = (byte)(((audioPID>>8)&0x1f) + (payloadStart?0x40:0x00)); blockpos++; // high 5 bits of PID
		        	block[pptr+blockpos] = (byte)(audioPID&0xFF); blockpos++; // low 8 bits of PID
		        				        	
			    	// incrementing continuity counter for Audio
		        	if (audioCCounter == -1)
		        		audioCCounter = 1;
		        	else
		        		audioCCounter++;
		        	
			    	// 0x10 marks payload only; the 0x20 adaptation-field bit is OR-ed in later
			    	// when needed. The low 4 bits hold the continuity counter.
			    	block[pptr+blockpos] = (byte)((0x1 << 4) + (audioCCounter&0xf)); blockpos++;
				              	
			    	int pesHeaderLen = 0;
			    	int pesPayloadLen = 0;
			    	
			    	// The first packet of a PES reserves 9 fixed PES header bytes plus 5 for a PTS
			    	// or 10 for PTS and DTS, which makes 14 for audio.
			    	if (payloadStart)
			    		pesHeaderLen += 9+(generatePTSandDTS?10:5);
	
					// Room left for data: 188 − 4 − 14 = 170 in the first packet and 184 in later
					// ones.
					int lastPayloadSize = (TS_PACKETLEN-blockpos-pesHeaderLen); 
		        		
		        	pesPayloadLen = lastPayloadSize;
					
					// The last packet of the group carries only what remains.
					if (pesPayloadLen > (packetTotalLength-writeRawAudioData))
						pesPayloadLen = (packetTotalLength-writeRawAudioData);
		        	
			    	
			    	// The 8-byte adaptation field holds a length byte, a flags byte and the 6-byte
			    	// PCR; stuffing is added when the data cannot fill the packet.
			    	if (adaptationFieldNeeded)
			    	{
			            block[pptr+3] |= 0x20; // Enable adaptation field
			            int adaptationFieldLen = 8;
			            
			            pesPayloadLen = lastPayloadSize-adaptationFieldLen;
			            
				    	if (pesPayloadLen > (packetTotalLength-writeRawAudioData))
				    		pesPayloadLen = (packetTotalLength-writeRawAudioData);
			            
			            int adaptationFieldStuffLen = 0;
			            // Example with 621 bytes: the first packet holds 170 − 8 = 162 bytes of
			            // data, and 4 + 162 + 14 + 8 = 188, so no stuffing is needed.
			            if ((blockpos+pesPayloadLen+pesHeaderLen+adaptationFieldLen) < TS_PACKETLEN)
			            	adaptationFieldStuffLen = TS_PACKETLEN-(blockpos+pesPayloadLen+pesHeaderLen+adaptationFieldLen);
			            // The length byte counts the bytes after itself: 7 plus any stuffing.
			            block[pptr+blockpos] = (byte)((adaptationFieldLen-1+adaptationFieldStuffLen)&0xff); blockpos++;
			            block[pptr+blockpos] = (byte)(isFirstAudioPacket?0x90:0x10); blockpos++; // flags; discontinuity indicator on the first packet plus PCR flag
			            // The PCR base in 90 kHz units is shifted left by 7. Bytes 3 to 7 of its
			            // 8-byte form, with index 7 as the lowest byte, put the 33-bit base on top
			            // and its lowest bit in the top bit of the fifth byte. 0x7E sets the six
			            // reserved bits. The sixth PCR byte is skipped and stays zero from the new
			            // block array, giving extension 0.
			            byte[] pcrBytes = BufferUtils.longToByteArray(((mpegtsPCRTimecode*90)<<7));
	        			block[pptr+blockpos+4] = (byte)((pcrBytes[7]&0x80)+0x7E);
	        			block[pptr+blockpos+3] = (byte)(pcrBytes[6]&0xff);
	        			block[pptr+blockpos+2] = (byte)(pcrBytes[5]&0xff);
	        			block[pptr+blockpos+1] = (byte)(pcrBytes[4]&0xff);
	        			block[pptr+blockpos+0] = (byte)(pcrBytes[3]&0xff);
			            blockpos+=6;
			            if (adaptationFieldStuffLen > 0)
			            {
				    		System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+blockpos, adaptationFieldStuffLen);
				    		blockpos+=adaptationFieldStuffLen;	            	
			            }
			            
				    	// Recomputed from the actual position after stuffing, so the packet ends
				    	// at exactly 188 bytes.
				    	pesPayloadLen = TS_PACKETLEN-blockpos-pesHeaderLen; 
				    	
				    	if (pesPayloadLen > (packetTotalLength-writeRawAudioData))
				    		pesPayloadLen = (packetTotalLength-writeRawAudioData);
			    	}			    			    	
			    	else if (blockpos+pesPayloadLen+pesHeaderLen < TS_PACKETLEN)
			    	{
			    		// A short packet without a PCR is padded with an adaptation field.
			    		// Example: 91 bytes left leave a gap of 93, written as length byte 92, a
			    		// zero flags byte and 91 fill bytes, so 4 + 93 + 91 = 188.
			    		int lastPayloadFill = (TS_PACKETLEN-(blockpos+pesPayloadLen+pesHeaderLen));
				    	block[pptr+3] |= 0x20;
				    	
				    	    if (lastPayloadFill > 1)
				    	    {
								lastPayloadFill--;													            			
				    	    	block[pptr+blockpos] = (byte)(lastPayloadFill&0xff); blockpos++; 
				    	    	block[pptr+blockpos] = (byte)(0); blockpos++; // adaptation field flags
				    	    	lastPayloadFill--;    	    	
				    	    	if (lastPayloadFill > 0)
				        			System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+blockpos, lastPayloadFill);	
				    	    	blockpos+=lastPayloadFill;
				    	    }
				    	    else
				    	    {
				    	    	// A one-byte gap becomes an adaptation field of length 0.
				    	    	block[pptr+blockpos] = (byte)(0); blockpos++; 
				    	    }
			    	}
			    	
			    	// Later packets of this PES carry no PCR.
			    	adaptationFieldNeeded = false;
			    	
			    	// starting of a new pes packet 
		    		if (payloadStart)
		    		{		    			    							        		
			    		block[pptr+blockpos] = 0x00; blockpos++;
			    		block[pptr+blockpos] = 0x00; blockpos++;
			    		block[pptr+blockpos] = 0x01; blockpos++;
			    		block[pptr+blockpos] = audioStreamID; blockpos++;
			    		
			    		int pesHeaderPacketLen = (generatePTSandDTS?10:5);
			    		// The PES length counts the bytes after the length field: data plus 3
			    		// header bytes plus the timestamp bytes, e.g. 621 + 3 + 5 = 629.
			    		int pesPacketLen = (packetTotalLength+(pesHeaderPacketLen+3));			    		
			    		// fill with 0 to prevent 64k limit
			    		if (mpegtsAlwaysSendZeroPacketLen)
			    			pesPacketLen = 0;
			    		BufferUtils.intToByteArray(pesPacketLen, block, pptr+blockpos, 2); 
			    		
			    		blockpos+=2;
			    		
			    		// 0x80 sets the fixed '10' marker bits; the next byte flags a PTS (0x80)
			    		// or a PTS and DTS (0xC0).
			    		block[pptr+blockpos] = (byte)(0x80); blockpos++;
			    		block[pptr+blockpos] = (byte)(generatePTSandDTS ? 0xC0 : 0x80); blockpos++;
			    		block[pptr+blockpos] = (byte)pesHeaderPacketLen; blockpos++;
			    		
			    		// The 33-bit PTS is packed into 5 bytes, written from the last byte back.
			    		// The first byte takes the 3 high bits behind a '0010' or '0011' prefix,
			    		// then come 15 and 15 bits, each group ending with a marker bit 1.
			    		// Example: 90000 gives 21 00 05 BF 21.
			    		long pts = pesTimestamp;
			    		block[pptr+blockpos+4] = (byte)(((pts&0x7F)<<1)+0x01); pts>>=7;
			    		block[pptr+blockpos+3] = (byte)(pts&0xFF); pts>>=8;
			    		block[pptr+blockpos+2] = (byte)(((pts&0x7F)<<1)+0x01); pts>>=7;
			    		block[pptr+blockpos+1] = (byte)(pts&0xFF); pts>>=8;			    		
			    		block[pptr+blockpos+0] = (byte)(0x01+((pts&0x7)<<1)+(generatePTSandDTS ? 0x30 : 0x20)); // flags
			    		blockpos+=5;
			    		
			    		if (generatePTSandDTS)
			    		{		    		    
				    		// The DTS uses the same 5-byte packing with prefix '0001'.
				    		long dts = timestamp;
				    		block[pptr+blockpos+4] = (byte)(((dts&0x7F)<<1)+0x01); dts>>=7;
				    		block[pptr+blockpos+3] = (byte)(dts&0xFF); dts>>=8;
				    		block[pptr+blockpos+2] = (byte)(((dts&0x7F)<<1)+0x01); dts>>=7;
				    		block[pptr+blockpos+1] = (byte)(dts&0xFF); dts>>=8;			    		
				    		block[pptr+blockpos+0] = (byte)(0x01+((dts&0x7)<<1)+(generatePTSandDTS ? 0x10 : 0x20)); // flags
				    		blockpos+=5;		    					    			
			    		}
		    		}
					
		    		// copy as much as possible from the waiting fragments into the pes packet
		            do 
		            {
			    		// Copies across fragment boundaries: each pass takes as much of the
			    		// current fragment as fits, and moves to the next fragment once the
			    		// current one is used up.
			    		int availableLen = packetFragLen-writeRawAudioDataOffset;
			    		int copyLen = pesPayloadLen;
			    		if (copyLen > availableLen)
			    			copyLen = availableLen;

		    			System.arraycopy(packetFragBuf, packetFragOffset+writeRawAudioDataOffset, block, pptr+blockpos, copyLen); 
		    			writeRawAudioDataOffset+=copyLen;
		    			blockpos+=copyLen;
		    			writeRawAudioData+=copyLen;
		    			pesPayloadLen-=copyLen;
			    		
		    			if (writeRawAudioDataOffset >= packetFragLen)
		    			{
		    				writeRawAudioDataOffset = 0;
		    				if (waitingAAC.fragments.size() > 0)
		    				{
		    					packetFragment = waitingAAC.fragments.remove(0);
		    					packetFragOffset = packetFragment.getOffset();
		    					packetFragLen = packetFragment.getLen();
		    					packetFragBuf = packetFragment.getBuffer();		    		    					
		    				}
		    			}

		            } 
		            while (blockpos < TS_PACKETLEN && writeRawAudioData < packetTotalLength);
		            
		            // Packets after the first carry no PES header and leave the unit start bit
		            // clear.
		            payloadStart = false;
		            isFirstAudioPacket = false;
		            
	        	} while (writeRawAudioData < packetTotalLength);				
							
				// Group written; the next audio frame starts a new group.
				waitingAAC.clear();
				
			}			
			else if (tagType == 9) // video
			{
				// Recorded for the PCR before any checks, so configuration tags also move it.
				lastVideoTimecode = timecode;
				
				// FLV video codec 7 is H.264; AVC packet type 1 carries NAL units and 0 the
				// configuration.
				int videoCodecNum = FLVUtils.getVideoCodec(b0);
				byte[] tagBuf = amfPacket.getData();
				int tagBufLen = amfPacket.getSize();
				
				// anything other than H.264, or H.264 NAL units
				if (videoCodecNum != 7 || b1 == 1)
				{					

					// Composition time offset in ms; a nonzero value means PTS differs from DTS,
					// so both are written. Example: timecode 1000 with offset 80 gives DTS 90000
					// and PTS 97200.
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(tagBuf);
					
					long dts = timecode*90; // dts always has the same timecode as FLV	
					long pts = timecodeOffset == 0 ? dts : (timecode+timecodeOffset)*90; // milliseconds to 90kHz timebase
					boolean generatePTSandDTS = timecodeOffset == 0 ? false : true; 
	    			
			    	// insert AUD if missing
					ArrayList<PacketFragment> pesWrapBuffers = new ArrayList<PacketFragment>();
	    			// The 4-byte start code 00 00 00 01 takes the place of each length prefix;
	    			// this one array serves all NAL units of the frame.
	    			byte nalSep[] = new byte[4];
	    			nalSep[3] = 0x1;	    		
	    			
	    			int totalNalLen = 0;
	    			int currentNalCount = 0;						    			
	    			
	    			// Length-prefix size from the AVC configuration, or 4 if none has arrived.
	    			int nalLengthSize = 4;
	    			if (h264CodecConfigInfo != null)
	    				nalLengthSize = h264CodecConfigInfo.nalUnitLen;
	    			// NAL data starts after 5 FLV bytes: flags, packet type and the 3-byte
	    			// composition offset.
	    			int nalPos = 5;
	    			boolean hasSPS = false;
	    			boolean hasPPS = false;
	    			boolean hasAUD = false;    	
	    			// Walks the length-prefixed NAL units, noting whether SPS, PPS or AUD already
	    			// appear.
	    			while((nalPos + nalLengthSize) <= tagBufLen)
	    			{	    	    	
		    			int nalLen = BufferUtils.byteArrayToInt(tagBuf, nalPos, nalLengthSize);		    			
		    			nalPos+=nalLengthSize;	    			
		    			
		    			// A zero, negative or overrunning length ends the walk and keeps the units
		    			// parsed so far.
		    			if (nalLen <= 0 || (nalPos + nalLen) > tagBufLen)
		    				break;
		    			
		    			// The NAL type is the low 5 bits of the first byte.
		    			int nalType = tagBuf[nalPos] & 0x1f;
		    			
		    			if (nalType == H264Utils.NALTYPE_SPS)	    				
		    				hasSPS = true;
		    			else if (nalType == H264Utils.NALTYPE_PPS)
		    				hasPPS = true;
		    			else if (nalType == H264Utils.NALTYPE_AUD)
		    				hasAUD = true;
		    			
		    			pesWrapBuffers.add(new PacketFragment(nalSep, 0, nalSep.length));
		    			pesWrapBuffers.add(new PacketFragment(tagBuf, nalPos, nalLen));
	    				totalNalLen += (nalSep.length+nalLen);
	    				currentNalCount++;
	    				
		    			nalPos+=nalLen;
		    			
		    			if (nalPos >= tagBufLen)
		    				break;	    						    			
	    			}
					
	    			// FLV frame type: 1 is a key frame and 3 a disposable inter frame.
	    			int frameType = FLVUtils.getFrameType(b0);
	    			
	    			// Index in pesWrapBuffers where SPS and PPS are inserted; it moves past the
	    			// AUD fragments and past any SPS/PPS already stepped over.
	    			int spsPpsInsertPos = 0;
	    			// A missing access unit delimiter is added at the front, as the first NAL of
	    			// the frame.
	    			if (!hasAUD)
	    			{    				
		    			if (!hasAUD)
		    			{    				
		    				// AUD bytes: start code, NAL header 9, then primary_pic_type in the
		    				// top 3 bits plus the stop bit. 0x10 gives 0 for key frames, 0x50
		    				// gives 2 for disposable frames and 0x30 gives 1 otherwise.
		    				byte[] nalUnitAUD = new byte[6];
		    				nalUnitAUD[3] = 0x1;
		    				nalUnitAUD[4] = 9;		    			
		    				if (frameType == 1)
		    					nalUnitAUD[5] = (byte)0x10;
		    				else if (frameType == 3)
		    					nalUnitAUD[5] = (byte)0x50;
		    				else 
		    					nalUnitAUD[5] = (byte)0x30;
		    				pesWrapBuffers.add(spsPpsInsertPos, new PacketFragment(nalUnitAUD, 0, nalUnitAUD.length));
		    				spsPpsInsertPos++;
		    				
		    				totalNalLen += (nalUnitAUD.length);
		    				currentNalCount++;
		    			}
	    			}
	    			else
	    				spsPpsInsertPos+=2;

	    			
					// write out SPS and PPS
					if (frameType == 1 && (!hasSPS || !hasPPS))
					{
						// Key frames missing SPS or PPS get them from the stored configuration,
						// each behind its own start code, so the key frame carries its parameter
						// sets.
						if (frameType == 1)
						{    								
							// An SPS already in the frame is stepped over rather than added again.
							if (hasSPS)
								spsPpsInsertPos+=2;
							else if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
							{
			    				byte[] tempNalSep = new byte[4];
			    				tempNalSep[3] = 0x1;		    			
			    				pesWrapBuffers.add(spsPpsInsertPos, new PacketFragment(tempNalSep, 0, tempNalSep.length));
			    				spsPpsInsertPos++;
			    				pesWrapBuffers.add(spsPpsInsertPos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
			    				spsPpsInsertPos++;
								
								totalNalLen += h264CodecConfigPart.sps.length+tempNalSep.length;
								currentNalCount++;
							}
						}
							
			    		if (frameType == 1)
			    		{
			    			if (hasPPS)
				    			spsPpsInsertPos+=2;
			    			else if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{    	
								// Each stored PPS is added in order after the SPS.
								for(byte[] pps : h264CodecConfigPart.ppss)
								{					
									byte[] tempNalSep = new byte[4];
				    				tempNalSep[3] = 0x1;								
				    				pesWrapBuffers.add(spsPpsInsertPos, new PacketFragment(tempNalSep, 0, tempNalSep.length));
				    				spsPpsInsertPos++;
				    				pesWrapBuffers.add(spsPpsInsertPos, new PacketFragment(pps, 0, pps.length));
				    				spsPpsInsertPos++;	    								    				
									
									totalNalLen += pps.length+tempNalSep.length;
									currentNalCount++;
								}
							}
			    		}
					} 
					
					// Nothing is written for a tag with no NAL units.
					if (currentNalCount > 0)    			
					{
						PacketFragment packetFragment = pesWrapBuffers.remove(0);
						int packetFragOffset = packetFragment.getOffset();
						int packetFragLen = packetFragment.getLen();
						byte[] packetFragBuf = packetFragment.getBuffer();
						
	    				timestamp = dts;
	    				
						// One PCR per frame, reused in the first packet of each PES.
						long mpegtsPCRTimestamp = computePCRTimecode(); 
	    				
		    			int fragSeq = 0;
		    			int bytesWritten = 0;
	            		int writeRawVideoDataOffset = 0; 
	        			
						// determine maximum size for PES packets	    			
		    			int maxPESPacketSize = 0xfff2;	// 65536-14 (max 64k constraint minus PES header size)	 
		    			// With zero lengths allowed, the whole frame goes into a single PES.
		    			if (mpegtsAlwaysSendZeroPacketLen)
		    				maxPESPacketSize = Integer.MAX_VALUE;
		    			
	        			do 
						{
		        			boolean payloadStart = true;
		        			// Each PES of the frame starts with a PCR adaptation field.
		        			boolean adaptationFieldNeeded = true;
				    		int pesPacketPayloadSent = 0;
				    		// Each PES carries at most maxPESPacketSize bytes, and 65522 + 3 + 10
				    		// = 65535 keeps the 16-bit length in range. Example: a 150000-byte
				    		// frame becomes PES packets of 65522, 65522 and 18956 bytes, all with
				    		// the same PTS/DTS.
				    		int pesPacketSize = totalNalLen-bytesWritten;
				    		if (pesPacketSize > maxPESPacketSize)
				    			pesPacketSize = maxPESPacketSize;
				    		
				    		fragSeq++;
				    		
		            		// One iteration per TS packet of the current PES; the layout mirrors
		            		// the audio path.
		            		do
	            			{										
								int blockpos = 0;

				        		advanceBlock(outputStream, transportTrack, timestamp);   
				        		packetlen += TS_PACKETLEN;		
				        		
					        	block[pptr+blockpos] = (byte)TS_SYNCBYTE; blockpos++;
				
					        	block[pptr+blockpos] = (byte)(((videoPID>>8)&0x1f) + (payloadStart?0x40:0x0)); blockpos++; // high 5 bits of PID
					        	block[pptr+blockpos] = (byte)(videoPID&0xff); blockpos++; // low 8 bits of PID
				
						    	// incrementing continuity counter for Video
					        	if (videoCCounter == -1)
					        		videoCCounter = 1;
					        	else
					        		videoCCounter++;
					        	
						    	block[pptr+blockpos] = (byte)((0x1 << 4) + (videoCCounter&0xf)); blockpos++;

		    		    		int pesHeaderLen = 0;					    		
								if (payloadStart)
								{
						    		pesHeaderLen += 9+(generatePTSandDTS ? 10 : 5);
								}
								// Example: a first packet with PTS and DTS leaves 188 − 4 − 19 =
								// 165 bytes, and after the 8-byte PCR field 157 bytes of NAL data.
								int lastPayloadSize = (TS_PACKETLEN-blockpos-pesHeaderLen); 
								
					        	int pesPacketPayloadSize = lastPayloadSize;
					        	if (pesPacketPayloadSize > pesPacketSize-pesPacketPayloadSent)
					        		pesPacketPayloadSize = pesPacketSize-pesPacketPayloadSent;

					        	// packet contains timecode, adjust len to compensate and write it
						    	if (adaptationFieldNeeded)
						    	{
						            block[pptr+3] |= 0x20; // Enable adaptation field
						            int adaptationFieldLen = 8;

						            pesPacketPayloadSize = lastPayloadSize-adaptationFieldLen;
						            if (pesPacketPayloadSize > pesPacketSize-pesPacketPayloadSent)
							            pesPacketPayloadSize = pesPacketSize-pesPacketPayloadSent;
						            
						            int adaptationFieldStuffLen = 0;
						            if ((blockpos+pesPacketPayloadSize+pesHeaderLen+adaptationFieldLen) < TS_PACKETLEN)
						            	adaptationFieldStuffLen = TS_PACKETLEN-(blockpos+pesPacketPayloadSize+pesHeaderLen+adaptationFieldLen);
						            block[pptr+blockpos] = (byte)((adaptationFieldLen-1+adaptationFieldStuffLen)&0xff); blockpos++;
						            block[pptr+blockpos] = (byte)((isFirstVideoPacket?0x90:0x10)|(frameType == 1?0x40:0x0)); blockpos++; // flags; discontinuity indicator on the first packet, random access indicator on key frames, PCR flag
						            byte[] pcrBytes = BufferUtils.longToByteArray(((mpegtsPCRTimestamp*90)<<7));
				        			block[pptr+blockpos+4] = (byte)((pcrBytes[7]&0x80)+0x7E);
				        			block[pptr+blockpos+3] = (byte)(pcrBytes[6]&0xff);
				        			block[pptr+blockpos+2] = (byte)(pcrBytes[5]&0xff);
				        			block[pptr+blockpos+1] = (byte)(pcrBytes[4]&0xff);
				        			block[pptr+blockpos+0] = (byte)(pcrBytes[3]&0xff);
						            blockpos+=6;	            
						            if (adaptationFieldStuffLen > 0)
						            {
							    		System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+blockpos, adaptationFieldStuffLen);
							    		blockpos+=adaptationFieldStuffLen;
						            }		
						            
						            pesPacketPayloadSize = TS_PACKETLEN-blockpos-pesHeaderLen; 
							    	if (pesPacketPayloadSize > pesPacketSize-pesPacketPayloadSent)
							    		pesPacketPayloadSize = pesPacketSize-pesPacketPayloadSent;					            
						    	}			    			    	
						    	else if (blockpos+pesPacketPayloadSize+pesHeaderLen < TS_PACKETLEN)
						    	{
						    		int lastPayloadFill = (TS_PACKETLEN-(blockpos+pesPacketPayloadSize+pesHeaderLen));
							    	block[pptr+3] |= 0x20;
							    	
						    	    if (lastPayloadFill > 1)
						    	    {
										lastPayloadFill--;													            			
						    	    	block[pptr+blockpos] = (byte)(lastPayloadFill&0xff); blockpos++; 
						    	    	block[pptr+blockpos] = (byte)(0); blockpos++; // adaptation field flags
						    	    	lastPayloadFill--;    	    	
						    	    	if (lastPayloadFill > 0)
						        			System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+blockpos, lastPayloadFill);	
						    	    	blockpos+=lastPayloadFill;
						    	    }
						    	    else
						    	    {
						    	    	block[pptr+blockpos] = (byte)(0); blockpos++; 
						    	    }
						    	}
						    	
						    	adaptationFieldNeeded = false;
						    	
						    	// starting of a new pes packet 
				    			if (payloadStart)
				    			{					    			
						    		block[pptr+blockpos] = 0x00; blockpos++;
						    		block[pptr+blockpos] = 0x00; blockpos++;
						    		block[pptr+blockpos] = 0x01; blockpos++;
						    		block[pptr+blockpos] = videoStreamID; blockpos++;
						    		
						    		int pesHeaderPacketLen = (generatePTSandDTS?10:5);
						    		// The length counts the data plus 3 header bytes plus 5 or 10
						    		// timestamp bytes.
						    		int pesPacketLen = (pesPacketSize+(pesHeaderPacketLen+3));
									if (mpegtsAlwaysSendZeroPacketLen)
						    			pesPacketLen = 0;
						    		// A length beyond 16 bits is reported on standard output
						    		// before being written.
						    		if (pesPacketLen >= 65536)
						    			System.out.println(Base64.lastIndexOf("", 33*59)+pesPacketLen); 
						    		BufferUtils.intToByteArray(pesPacketLen, block, pptr+blockpos, 2); 
						    		blockpos+=2;
						    		// 0x84 sets data_alignment_indicator on the first PES of the
						    		// frame, where the NAL data begins; later PES packets of the
						    		// same frame use 0x80.
						    		block[pptr+blockpos] = (byte)(fragSeq > 1?0x80:0x84); blockpos++;	
						    		block[pptr+blockpos] = (byte)(generatePTSandDTS ? 0xC0 : 0x80); blockpos++;
						    		block[pptr+blockpos] = (byte)pesHeaderPacketLen; blockpos++;

						    		// Same 5-byte PTS packing as in the audio path.
						    		long p = pts;
						    		block[pptr+blockpos+4] = (byte)(((p&0x7F)<<1)+0x01); p>>=7;
						    		block[pptr+blockpos+3] = (byte)(p&0xFF); p>>=8;
						    		block[pptr+blockpos+2] = (byte)(((p&0x7F)<<1)+0x01); p>>=7;
						    		block[pptr+blockpos+1] = (byte)(p&0xFF); p>>=8;			    		
						    		block[pptr+blockpos+0] = (byte)(0x01+((p&0x7)<<1)+(generatePTSandDTS ? 0x30 : 0x20)); // flags

						    		blockpos+=5;				    		

						    		if (generatePTSandDTS)
						    		{		    		    
							    		long dtsp = dts;
							    		block[pptr+blockpos+4] = (byte)(((dtsp&0x7F)<<1)+0x01); dtsp>>=7;
							    		block[pptr+blockpos+3] = (byte)(dtsp&0xFF); dtsp>>=8;
							    		block[pptr+blockpos+2] = (byte)(((dtsp&0x7F)<<1)+0x01); dtsp>>=7;
							    		block[pptr+blockpos+1] = (byte)(dtsp&0xFF); dtsp>>=8;				    		
							    		block[pptr+blockpos+0] = (byte)(0x01+((dtsp&0x7)<<1)+(generatePTSandDTS ? 0x10 : 0x20)); // flags
							    		blockpos+=5;				    		
						    		}
				    			}
		
					    		// copy as much as possible from the NAL fragments into the pes packet
					            do 
					            {
					    			// Copies across NAL fragment boundaries, and also stops at the
					    			// end of the current PES, so the next PES starts in a new TS
					    			// packet.
					    			int availableLen = packetFragLen-writeRawVideoDataOffset;
						    		int copyLen = pesPacketPayloadSize;
						    		if (copyLen > availableLen)
						    			copyLen = availableLen;

					    			System.arraycopy(packetFragBuf, packetFragOffset+writeRawVideoDataOffset, block, pptr+blockpos, copyLen); 
					    			
					    			writeRawVideoDataOffset+=copyLen;
					    			blockpos+=copyLen;
					    			bytesWritten+=copyLen;
					    			pesPacketPayloadSize-=copyLen;
					    			pesPacketPayloadSent+=copyLen;
						    		
					    			if (writeRawVideoDataOffset >= packetFragLen)
					    			{
					    				writeRawVideoDataOffset = 0;
					    				if (pesWrapBuffers.size() > 0)
					    				{
					    					packetFragment = pesWrapBuffers.remove(0);
					    					packetFragOffset = packetFragment.getOffset();
					    					packetFragLen = packetFragment.getLen();
					    					packetFragBuf = packetFragment.getBuffer();		    		    					
					    				}
					    			}
		
					            } 
					            while (blockpos < TS_PACKETLEN && pesPacketPayloadSent < pesPacketSize && bytesWritten < totalNalLen);
					            
					            payloadStart = false;
					            // Cleared after the first video packet, so the discontinuity
					            // indicator appears once.
					            isFirstVideoPacket = false;
							}
	            			while (pesPacketPayloadSent < pesPacketSize && bytesWritten < totalNalLen);
		            		
	            		} while (bytesWritten < totalNalLen);
						
			        }
				}
				else if (b1 == 0) // H.264 codec config
				{
					// The AVC configuration starts after the 5 FLV bytes; its parts are kept for
					// key frames and its length-prefix size for NAL parsing.
					h264CodecConfigPart = H264Utils.breakApartAVCC(tagBuf, 5, tagBufLen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(tagBuf, 5);
				}
			}						
		}
		
		// flush the block after every packet if configured
		if (transportTrack != null && packetlen > 0 && mpegtsFlushEveryPacket)
			flushBlock(outputStream, transportTrack, false, timestamp, tagType==9);
		
		// Bytes of TS packets produced for this tag, including any PAT/PMT.
		return packetlen;
	}

    /**
     * Writes nothing and returns 0; data leaves through advanceBlock or the per-tag flush in
     * handleAMFPacket.
     */
    public int flushPackets(OutputStream outputStream, IMediaStream iMediaStream, RTPTrack track)
    {
    	return 0;
    }
    
	/**
	 * Records the codec numbers that writePATAndPMT maps to PMT stream types; a videoCodec left at
	 * -1 makes audio carry the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack track, AMFPacket audioPacket, AMFPacket videoPacket)
	{
		if (audioPacket != null)
		{
			if (audioPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(audioPacket);
				if (audioCodec == 10 && (videoPacket != null && videoPacket.getSize() > 2))
				{
					byte[] data = videoPacket.getData();
					if (data != null)
					{
						AACFrame audioFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (audioFrame != null)
						{
							audioObjectType = audioFrame.getProfileObjectType();
						}
					}
				}
			}
			else if (audioPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(audioPacket);
			}
		}
	}
	
	/**
	 * Builds the SDP from payload type 33 and the 90000 Hz clock; if building fails, the error is
	 * logged and the SDP string stays empty.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int audioPacketSize, int videoPacketSize)
	{
		StringBuffer returnBuffer = new StringBuffer();
		// TS over RTP uses the 90 kHz clock, matching the timestamps produced in handleAMFPacket.
		int describeTimescale = 90000;
			
		try
		{			
			returnBuffer.append(FileChunk.split(53*37, "")+sdpTypeId+Base64.lastIndexOf("", 75+117)+describeTimescale+FileChunk.split(18+2, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.lastIndexOf("", -66-(-6))+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(returnBuffer.toString());
		describeInfo.setTimescale(describeTimescale);
		describeInfo.setSDPTypeId(sdpTypeId);

		return describeInfo;
	}
}
