/*
 * Rebuilds H.264 video frames from RTP packets. handleRTPPacket reads each packet's payload
 * header. It gathers any payload description that spans consecutive packets and passes it to
 * parsePayloadDescription, which stores the codec configuration through setCodecConfig. Payload
 * bytes are added as fragments to the shared packet, which is sent when a packet carries the
 * marker bit. startSequence and startTimecode record the last accepted packet, so gaps and repeats
 * force a flush and a wait for the next frame end. startup registers this object as the timecode
 * provider for RTCP events, which call getAdjTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Updated for every accepted packet; its longValue is compared with startSequence and
	 * fragmentStartSequence to detect gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from payload fragments; null between frames and after a gap forces a
	 * resync.
	 */
	private RTPPacket packet = null;

	/**
	 * Payload-description bytes gathered across packets; fragmentStartSequence is the sequence of
	 * the last packet appended, or -1 when no description is in progress.
	 */
	private byte fragmentBuffer[] = null;
	private long fragmentStartSequence = -1;

	private Object lock = new Object();
	/**
	 * Timestamp and sequence of the last accepted packet, -1 until the first frame end has been
	 * seen.
	 */
	private long startTimecode = -1;
	private long startSequence = -1;
	/**
	 * While true, packets are dropped until one with the marker bit closes a frame, so assembly
	 * starts on a frame boundary; startup replaces this value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	/**
	 * Counts packets dropped while waiting for a frame end; reset when a gap restarts the wait.
	 */
	private int frameCount = 0;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Once set it is never cleared, so later payload descriptions are ignored.
	 */
	private boolean codecConfigReceived = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog) 
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(122 + 4, ""));
	}	
	
	/**
	 * Accepts only video tracks whose lower-cased sample type starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null )
			{
				if (sampleType.toLowerCase().startsWith(Base64.lastIndexOf("", 952 / 143)))
					return true;
			}	
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] packetData, int offset, int packetLength)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 230 / 47) + track.getTrackId() + "" + packetLength + FileChunk.split(-36 + 78, "") + DebugUtils.formatBytesShort(packetData, offset, dumpLength) + "");
		}

		// Packets failing the SSRC check never reach the shared RTCP handler, whose time sync
		// getAdjTimecode depends on.
		if (!checkRTCPSSRC(sender, track, packetData, offset, packetLength))
			return;

		rtcpHandler.handleRTCPPacket(sender, track, packetData, offset, packetLength);
	}

	
	public void setCodecConfig(RTPTrack track, byte[] buffer, int offset, int length)
	{
    	// Copies the region so the track holds its own bytes rather than a view of the packet
    	// buffer that is passed in.
    	synchronized(lock)
		{
    		byte data[] = new byte[length];
    		System.arraycopy(buffer, offset, data, 0, length);
    		track.setCodecConfig(data);
    		codecConfigReceived = true;
		}		
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Re-asks the track on each call until it reports a config, then caches true.
		if (!codecConfigReceived)
			codecConfigReceived = track.isCodecConfig();
				
		return codecConfigReceived;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		Date now = new Date();
		FastDateFormat logTimeFormat = FastDateFormat.getInstance(Base64.lastIndexOf("", 41 * 29), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return (track == null ? Base64.lastIndexOf("", -42 - 17) : track.getStream().getStreamName()) + FileChunk.split(-31 - 21, "") + logTimeFormat.format(now) + Base64.lastIndexOf("", 520 / 105);
	}
	
	public void parsePayloadDescription(RTPTrack track, byte[] payloadDesc)
	{
		String type = "";
		if(payloadDesc.length >= 4)
			type = BufferUtils.byteArrayToString(payloadDesc, 0, 4);
		
		// Only descriptions whose first 4 bytes match a fixed type are parsed; shorter input
		// compares an empty string and returns.
		if (!type.equals(FileChunk.split(40 - 38, "")))
			return;

		// Outer boxes start after an 8-byte header, each with a 2-byte size and a 2-byte type.
		int pos = 8;
				
		while(pos < payloadDesc.length)
		{			
			int boxSize = BufferUtils.byteArrayToInt(payloadDesc, pos, 2);
			String boxType = BufferUtils.byteArrayToString(payloadDesc, pos+2, 2);
			
			try
			{
				if (boxType.equals(Base64.lastIndexOf("", 25 * 45)))
				{
					int moovIndexPos = pos + 4;
					int moovIndexSize = BufferUtils.byteArrayToInt(payloadDesc, moovIndexPos, 4);
					// The inner atom's 4-byte size is counted from moovIndexPos, giving the end
					// bound for the child-atom loop.
					int moovIndexEndPos = moovIndexPos + moovIndexSize; 
					String moovIndexType = BufferUtils.byteArrayToString(payloadDesc, moovIndexPos+4, 4);
					
					if (moovIndexType.equals(Base64.lastIndexOf("", 929 / 198)))
					{
						int headerPos = moovIndexPos + 8;
						// skip the fixed-size header fields, offsets are relative to headerPos
						int headerOffset = 8;
						headerOffset += 4;
						headerOffset += 4;
						headerOffset += 4;
						headerOffset += 4;
						headerOffset += 2;
						headerOffset += 2;
						headerOffset += 4;
						headerOffset += 4;
						headerOffset += 4;
						headerOffset += 2;
						// After the fixed fields headerOffset is 8+4+4+4+4+2+2+4+4+4+2 = 42, where
						// a one-byte name length begins a 32-byte name field; adding 32 and then 4
						// puts the first child atom at headerPos + 78.
						int nameSize = BufferUtils.byteArrayToInt(payloadDesc, headerPos+headerOffset, 1);
						BufferUtils.byteArrayToString(payloadDesc, headerPos+headerOffset+1, nameSize);
						headerOffset += 32;
						
						headerOffset += 4;
								
						int moovpos = headerPos + headerOffset;
						while(true)
						{
							// Each child atom's 4-byte size includes its 8-byte size and type
							// header, so the body given to setCodecConfig is moovSize - 8 bytes at
							// moovpos + 8.
							int moovSize = BufferUtils.byteArrayToInt(payloadDesc, moovpos, 4);
							// A size of zero or less would never advance moovpos, so it ends the
							// walk.
							if (moovSize <= 0)
								break;
	
							String moovType = BufferUtils.byteArrayToString(payloadDesc, moovpos+4, 4);
							
							if (moovType.equals(Base64.lastIndexOf("", 25 * 29)))
							{
								setCodecConfig(track, payloadDesc, moovpos+8, moovSize-8);
							}
							moovpos += moovSize;
							
							if (moovpos >= moovIndexEndPos)
								break;
						}
							
					}
				}
			
			}
			catch (Exception e) {
				// A malformed box is logged and skipped; the walk continues using the size read
				// before the failure.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", 20 + 120) + e.toString());
				e.printStackTrace();
			}

			// The box size excludes its 4-byte header: a box at 8 with size 100 moves pos to 112;
			// the loop ends once no more than 4 bytes remain.
			pos += boxSize + 4;

			if (pos + 4 >= payloadDesc.length)
				break;
		}
		
	}
	
	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] packetData, int offset, int packetLength)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(packetLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 537 / 135) + track.getTrackId() + "" + packetLength + Base64.lastIndexOf("", 810 / 140) + DebugUtils.formatBytesShort(packetData, offset, dumpLength) + "");
		}
		
		// Receiver statistics see every packet, including ones the SSRC check then drops.
		receiverReportHandler.handleRTPPacket(sender, track, packetData, offset, packetLength);
		
		if (!checkRTPSSRC(sender, track, packetData, offset, packetLength))
		{
			return;			
		}

		// Padding is removed first so every later length check and fragment length uses only real
		// payload.
		packetLength = removeRTPPadding(packetData, offset, packetLength);

		sequence.handleRTPPacket(track, packetData, offset, packetLength);
				
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long inputRef = BufferUtils.byteArrayToLong(packetData, offset+4, 4);
		timestamp.set(inputRef);
		
		// 7 = H.264
		setVideoCodecId(track, 7);
		try
		{
			// The marker bit (top bit of byte 1) flags the last packet of a frame.
			boolean marker = (((packetData[offset+1] >> 7) & 0x01) == 1);

			int totalSize = 0;
			
			int payloadHeaderSize = 4;
			
			// totalSize becomes the offset of the payload header, past the 12-byte RTP header and
			// any extensions.
			totalSize += skipRTPExtensions(packetData, offset, packetLength, totalSize+12);
			
			
			// The first byte of the 4-byte payload header carries the key-frame flag (bit 1) and
			// the payload-description flag (bit 0).
			int v = packetData[offset+totalSize];
			int ptype = (v>>2)&0x03;
			boolean keyFrame = ((v>>1)&0x01)==1;
			boolean hasPayloadDesc = (v&0x01)==1;
				
			// The top bit of the second header byte says a sample-info block follows any
			// description block.
			boolean hasSampleInfo = ((packetData[offset+totalSize+1]>>7)&0x01)==1;
				
			boolean nalS = ((packetData[offset+totalSize+2]>>7)&0x01)==1;
				
			int padSize = 0;
			if (hasPayloadDesc)
			{
				boolean nalE = ((packetData[offset+totalSize+payloadHeaderSize+0]>>7)&0x01)==1;
				boolean nalT = ((packetData[offset+totalSize+payloadHeaderSize+0]>>6)&0x01)==1;
					
				boolean descStart = ((packetData[offset+totalSize+payloadHeaderSize+0]>>5)&0x01)==1;
				boolean descEnd = ((packetData[offset+totalSize+payloadHeaderSize+0]>>4)&0x01)==1;
				// Bytes 2 and 3 of the description block give its length, rounded up to a multiple
				// of 4: 13 becomes 16, 16 stays 16.
				int encodeType = (packetData[offset+totalSize+payloadHeaderSize+2]<<8)+
						(packetData[offset+totalSize+payloadHeaderSize+3]&0xFF);
				int encodeTypeP = encodeType; 
				padSize = 4 - encodeTypeP%4 ;
				if (padSize == 4)
					padSize = 0;
				encodeType += padSize;

				// Blocks shorter than their own 4-byte header or running past the packet drop the
				// whole packet.
				if (encodeType < 4 || totalSize+payloadHeaderSize+encodeType > packetLength)
					return;

				// Descriptions are gathered only until a codec config exists: a start flag opens a
				// new buffer with the block's bytes after its 4-byte header, and a continuation is
				// appended only when it comes from the packet right after the last one appended.
				// The end flag parses whatever was gathered and clears the state.
				if (!isCodecConfig(track))
				{
					if (descStart)
					{
						fragmentBuffer = new byte[encodeType-4];
						System.arraycopy(packetData, offset+totalSize+payloadHeaderSize+4, fragmentBuffer, 0, fragmentBuffer.length);
						fragmentStartSequence = sequence.longValue();
					}
					else
					{
						if (fragmentBuffer != null && fragmentStartSequence != -1 && sequence.longValue() == (fragmentStartSequence+1))
						{
							byte newBuffer[] = new byte[fragmentBuffer.length+encodeType-4];
							System.arraycopy(fragmentBuffer, 0, newBuffer, 0, fragmentBuffer.length);
							System.arraycopy(packetData, offset+totalSize+payloadHeaderSize+4, newBuffer, fragmentBuffer.length, encodeType-4);
							fragmentBuffer = newBuffer;
							fragmentStartSequence = sequence.longValue();
						}
					}
					if (descEnd)
					{
						if (fragmentBuffer != null)
						{
							parsePayloadDescription(track,fragmentBuffer);
							fragmentBuffer = null;
						}
						fragmentStartSequence = -1;
					}
				}
				// The description block is added to the header size so the payload offset skips
				// it.
				payloadHeaderSize += encodeType;
			}
		
			if (hasSampleInfo)
			{
				// The sample-info length at bytes 2 and 3 is also padded to a multiple of 4: 6
				// becomes 8.
				int padExtSize = (packetData[offset+totalSize+payloadHeaderSize+2]<<8)+
						(packetData[offset+totalSize+payloadHeaderSize+3]&0xFF);
				if (padExtSize < 0)
					return;
	
				padSize = 4 - padExtSize%4 ;
				if (padSize == 4)
					padSize = 0;
				payloadHeaderSize += padExtSize + padSize;
			}

			if (waitForFirstEnd)
			{
				// Only a marker packet ends the wait; its own payload is still discarded, and the
				// next packet starts a fresh frame.
				if (marker)
				{
					startTimecode = timestamp.get();
					startSequence = sequence.longValue();
					waitForFirstEnd = false;
				}
				frameCount++;
				packet = null;
				if (debugLog) 
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.lastIndexOf("", 68 + 45)+frameCount);
			}
			else
			{
				long currentSequence = sequence.longValue();
				// Anything other than startSequence + 1 means a lost, repeated or late packet.
				if (startSequence != -1 && (startSequence+1) != currentSequence)
				{
					boolean resetStream = false;
					boolean resetPacket = false;
					
					// Repeats and late packets are dropped without changing any state.
					if (currentSequence <= startSequence)
					{
						if (debugLog) 
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(85 + 4, "")+currentSequence+Base64.lastIndexOf("", 49 - 28)+startSequence);
						return;
					}
					else if (startSequence + 2 == currentSequence)
					{
						if (debugLog) 
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.lastIndexOf("", 95 - 91)+currentSequence+FileChunk.split(46 + 107, "")+startSequence);
						// With exactly one packet lost, the partial frame is flushed. If this
						// packet shares the previous timestamp, or nothing is being assembled, the
						// loss fell inside a frame, so assembly waits for the next marker;
						// otherwise this packet starts a new frame.
						resetPacket = true;
						if (startTimecode == -1 || packet == null || startTimecode == timestamp.get())
						{
							waitForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						if (debugLog) 
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(1287 / 215, "")+currentSequence+FileChunk.split(1229 / 188, "")+startSequence);
						// A gap of two or more packets always flushes and restarts the wait for a
						// frame end.
						resetPacket = true;
						waitForFirstEnd = true;
						frameCount = 0;
						
					}
					
					if (resetPacket)
					{
						if (packet != null)
						{
							if (debugLog) 
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.lastIndexOf("", 938 / 141));
							// Frames flushed after a loss are sent with the flag set to true,
							// unlike the normal send on a marker.
							sendPacket(track, packet, true);
						}
					
						packet = null;
					}
					if (waitForFirstEnd)
					{
						packet = null;
						return;
					}
				}
			
				// Only packets reaching this point update startTimecode, which getAdjTimecode
				// converts.
				startTimecode = timestamp.get();
				startSequence = sequence.longValue();
								
				
				if (debugLog) 
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(386 / 96, "")+(packetLength-(totalSize+payloadHeaderSize)) + Base64.lastIndexOf("", 81 - 49)+timestamp+Base64.lastIndexOf("", 35 * 11)+marker+Base64.lastIndexOf("", 33 * 51)+sequence.longValue());
													
				// A packet whose headers fill it adds no fragment but can still end a frame
				// through the marker.
				if (totalSize+payloadHeaderSize < packetLength)
				{
					if (packet == null)
					{
						// frame type 1 = key frame, 2 = inter frame
						int videoFrameType = 2;
						if (keyFrame)
							videoFrameType = 1;

						// The frame type comes from the key-frame bit of the first packet carrying
						// payload: 1 for key, 2 otherwise.
						packet = new RTPPacket();
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(videoFrameType);
						packet.setTimecode(timestamp.get());
					}
					
					// The fragment covers the payload after the RTP header, extensions and
					// payload-header blocks.
					PacketFragment fragment = new PacketFragment(packetData, offset+totalSize+payloadHeaderSize, packetLength-(totalSize+payloadHeaderSize));
					packet.addFragment(fragment);
				}
				
				if (marker && packet !=null)
				{
					sendPacket(track, packet, false);
					packet = null;
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.lastIndexOf("", 101 + 81) + e.toString());
			e.printStackTrace();
		}
		
	}

	public void startup(RTPTrack track)
	{
		// Taken from the track, so a track may skip waiting for the first frame end.
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

    public long getAdjTimecode(RTPTrack track)
    {
    	// Returns -1 until a packet has been accepted and the RTCP handler has time sync for that
    	// timestamp.
    	if (startTimecode != -1 ) {
    		if (rtcpHandler.isTimeSyncReady(track, startTimecode)) {
    			long adjTimecode = rtcpHandler.convertTimeSyncTimecode(startTimecode, track.getTimescale());
    			return adjTimecode;
    		}
    	}
    	
    	return -1;
    }

}
