/*
 * Rebuilds H.264 RTP payloads (RFC 3984) into one video packet per RTP timestamp, putting a
 * four-byte big-endian length before each NAL unit. handleRTPPacket feeds each timestamp into a
 * 32-bit rollover counter. When the value changes, the packet being built is closed:
 * finishFuBuffer patches any pending fragmented-unit length, then the packet goes to sendPacket.
 * sendPacket holds one packet back so that a later packet with an earlier timecode can retime it.
 * Sequence gaps start a resync state that drops payloads until the timestamp changes. startup
 * registers this object as the RTCP timecode provider used by getAdjTimecode.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] scratchBuffer = null;
	private byte[] spareBuffer = null;	
	private Object lock = new Object();
	
	/**
	 * Extended RTP timestamp of the last accepted payload; it stays -1 until one is accepted, and
	 * getAdjTimecode returns -1 while it is.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no payload has been accepted yet, so the gap check is skipped for the first one.
	 */
	private long lastSequence = -1;
	/**
	 * While true, every payload is dropped until one arrives whose timestamp differs from the
	 * previous one.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPacketCount = 0;
	private boolean unusedFlag = false;
	
	/**
	 * fuHeader is the five-byte fragment already added to currentPacket for a fragmented NAL unit.
	 * Its first four bytes are filled in later by reference, once fuLengthAccum holds the unit's
	 * full size.
	 */
	private int fuLengthAccum = 0;
	private byte fuHeader[] = null;
	
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Receives each raw 32-bit timestamp; its get() value is what every comparison and timecode in
	 * this class uses.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private boolean codecConfigFound = false;

	/**
	 * Timecode of the last packet forwarded to the base sendPacket; sendPacket uses it to average
	 * a retimed start.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;
	
	/**
	 * Packet held back by sendPacket until the next one arrives. The newest packet therefore stays
	 * unsent until another timestamp closes it.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Counts consecutive out-of-order payloads; it is reset to 0 whenever a payload is accepted.
	 */
	private int sequenceGapCount = 0;
	
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	/**
	 * Both are read in init. A maxPacketSize of 0 disables the size limit.
	 */
	private boolean useStartCodes = false;
	private long maxPacketSize = 0;
	
	public void init(RTPContext context, RTPDePacketizerItem packetizerItem)
	{
		super.init(context, packetizerItem);
		// The current field value is passed as the default, so a missing property keeps the
		// initializer's value.
		useStartCodes = properties.getPropertyBoolean(FileChunk.split(1513 / 235, ""), useStartCodes);
		maxPacketSize = properties.getPropertyLong(FileChunk.split(1008 / 234, ""), maxPacketSize);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 5 * 43));
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}
	
	public void handleRTCPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog){
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(61 - -43, "")+track.getTrackId()+""+length+Base64.lastIndexOf("", -10 - -25)+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}
		if (!checkRTCPSSRC(from, track, buffer, offset, length))
			return;
		this.rtcpHandler.handleRTCPPacket(from, track, buffer, offset, length);
	}

	
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Once a codec config has been seen, the flag stays true and the track is no longer asked.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated fragment length into the first four bytes of the pending FU header
	private final void finishFuBuffer()
	{
		// With no fragmented unit pending, the call only resets the accumulator, so calling it
		// before every new NAL unit is harmless.
		if (fuHeader != null)
		{
			fuHeader[0] = (byte)((fuLengthAccum>>24)&0xFF);
			fuHeader[1] = (byte)((fuLengthAccum>>16)&0xFF);
			fuHeader[2] = (byte)((fuLengthAccum>>8)&0xFF);
			fuHeader[3] = (byte)((fuLengthAccum)&0xFF);
		}

		// Dropping the reference stops a later call from overwriting the length of a unit that is
		// already complete.
		fuHeader = null;
		fuLengthAccum = 0;		
	}
	
	private final void startPacket(long timecode)
	{
		// Only the first fragment of a timestamp creates the packet, so its timecode and the fixed
		// frame type 1 hold for the whole packet.
		if (currentPacket == null)
		{
			int frameType = 1;
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		// Builds the stream name, or a placeholder when track is null, followed by the current
		// time formatted in the system time zone and locale.
		String message = "";
		
		Date date = new java.util.Date();
		FastDateFormat format = FastDateFormat.getInstance(Base64.lastIndexOf("", 29 * 11), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String stamp = format.format(date);
		
		message = ((track==null)?Base64.lastIndexOf("", 1316 / 238):track.getStream().getStreamName())+Base64.lastIndexOf("", 826 / 232)+stamp+FileChunk.split(59 * 31, ""); 

		return message;
	}
	
	public static String logContext(RTPTrack track)
	{
		String message = "";
		
		message = ((track==null)?Base64.lastIndexOf("", 37 - -35):track.getStream().getStreamName());
		
		return message;
	}
	
	public void handleRTPPacket(SocketAddress from, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int dumpLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 10 - 50)+track.getTrackId()+""+length+FileChunk.split(38 - 56, "")+DebugUtils.formatBytesShort(buffer, offset, dumpLength)+"");
		}
		
		// The receiver-report handler sees each incoming payload, including ones the SSRC check
		// then rejects.
		this.receiverReportHandler.handleRTPPacket(from, track, buffer, offset, length);
		
		// check the SSRC
		if (!checkRTPSSRC(from, track, buffer, offset, length))
			return;
	
		// remove RTP padding if needed
		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, length);
				
		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);		
		this.timestampRollover.set(timecode);
			
		this.setVideoCodecId(track, 7);
		
		try
		{
			boolean marker = ((buffer[offset+1]>>7)&0x01)==1;
			boolean begin = false;
			
			if (this.timestampRollover.get() != this.lastTimestamp)
			{
				// The flush passes begin as false, because begin is set only after it. begin then
				// becomes true unless this is the very first timestamp.
				if (this.currentPacket != null)
				{
					this.finishFuBuffer();
					this.sendPacket(track, this.currentPacket, begin);
				}
				this.currentPacket = null;
				begin = this.lastTimestamp>=0;
 				this.lastTimestamp = this.timestampRollover.get();
			}
			
			// An oversized packet is discarded whole. Later payloads with the same timestamp start
			// a fresh packet through startPacket.
			if (this.currentPacket != null && maxPacketSize>0 && this.currentPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.split(52 + 77, "")+logContext(track)+FileChunk.split(-18 - 50, "")+this.currentPacket.getSize()+FileChunk.split(342 / 58, "")+maxPacketSize);
				this.currentPacket = null;
			}

			// 12 is the fixed RTP header size; skipRTPExtensions returns where the payload starts.
			int offset2 = 12;
			
			offset2 = skipRTPExtensions(buffer, offset, length, offset2);

			if (waitForFirstEnd)
			{
				// Only the first payload of a new timestamp ends the resync. lastSequence is set
				// one below it so that the gap check below accepts it.
				if (!begin)
				{
					skippedPacketCount++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.lastIndexOf("", 17 + 13)+skippedPacketCount);
					return;
				}

				syncTimecode = this.timestampRollover.get();
				this.lastSequence = sequence.longValue()-1;
				waitForFirstEnd = false;
			}
					
			long newSequence = sequence.longValue();

			// A forward jump starts a resync at once. An older or duplicate number is dropped
			// without a resync. Because lastSequence is left unchanged, repeated drops raise the
			// count until it passes 30 and forces a resync. Example: with last 100, 103 resyncs
			// and 99 is dropped.
			if (lastSequence != -1 && (lastSequence + 1) != newSequence)
			{
				sequenceGapCount++;
				if (sequenceGapCount > 30)
				{
					waitForFirstEnd = true;
					skippedPacketCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(-28 - 1, "")+newSequence+Base64.lastIndexOf("", 33 * 61)+lastSequence+Base64.lastIndexOf("", -47 - 4)+sequenceGapCount);
				}
				else
				{
					if (newSequence > lastSequence)
					{
						waitForFirstEnd = true;
						skippedPacketCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(39 + 83, "")+newSequence+Base64.lastIndexOf("", 1151 / 187)+lastSequence+Base64.lastIndexOf("", 45 * 47)+sequenceGapCount);
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.split(1267 / 200, "")+newSequence+Base64.lastIndexOf("", 57 * 5)+lastSequence+FileChunk.split(-50 - 7, "")+sequenceGapCount);
						return;
					}
				}
			}
			if (waitForFirstEnd)
			{
				// The pending packet is abandoned. The sequence is still recorded so that the
				// resync step can restart counting from here.
				currentPacket = null;
				lastSequence = sequence.longValue();
				return;
			}
			
			syncTimecode = this.timestampRollover.get();
			lastSequence = sequence.longValue();
			sequenceGapCount = 0;
			
			// *** H264 ***
			int packetLength = 0;
			if (offset2 < length)
			{
				if (useStartCodes)
				{
					startPacket(this.timestampRollover.get());
					
					// In start-code mode the payload is appended unchanged; sendPacket later
					// converts its start codes to lengths.
					packetLength = length-offset2;
					
					PacketFragment fragment = new PacketFragment(buffer, offset+offset2, length-offset2);
					currentPacket.addFragment(fragment);
				}
				else
				{
					// The low five bits of the first payload byte give the NAL unit type.
					int b = buffer[offset + offset2 + 0] & 0x1F;
					int fragmentByte;
					
					// NAL unit type 30: skip its 12-byte header
					if (b == 30)
					{
						offset2 += 12;
						b = buffer[offset + offset2 + 0] & 0x1F;
					}

					// single NAL Packet
					if (b >= 0 && b <= 23)
					{
						// Example: a length of 1012 with the payload starting at 12 gives 1000,
						// written as the prefix 00 00 03 E8. finishFuBuffer runs first so that any
						// pending fragmented unit gets its length before this unit follows it.
						packetLength = length-offset2;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.split(31 * 17, "")+this.timestampRollover.get()+Base64.lastIndexOf("", 18 + 13)+packetLength);
						
						if (packetLength > 0)
						{
							startPacket(this.timestampRollover.get());
							finishFuBuffer();
										
							byte unitSize[] = new byte[4];
							unitSize[0] = (byte)((packetLength>>24)&0xFF);
							unitSize[1] = (byte)((packetLength>>16)&0xFF);
							unitSize[2] = (byte)((packetLength>>8)&0xFF);
							unitSize[3] = (byte)((packetLength)&0xFF);
							PacketFragment fragment = new PacketFragment(unitSize, 0, unitSize.length);
							currentPacket.addFragment(fragment);
							fragment = new PacketFragment(buffer, offset+offset2, length-offset2);
							currentPacket.addFragment(fragment);
						}
					}
					
					// STAP-A aggregation packet
					else if (b == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53 - 42)+this.timestampRollover.get());
						
						// Skips the STAP-A header byte. The remaining maxBuffers bytes are a
						// series of units, each made of a two-byte size and then the NAL unit.
						offset2++;
						int maxBuffers = (length-offset2);
						int offset3 = 0;
						do
						{
							// Fewer than two bytes left cannot hold another size field.
							if (maxBuffers-offset3 < 2)
								break;
							packetLength = BufferUtils.byteArrayToInt(buffer, offset + offset2 + offset3, 2);
							if (packetLength == 0)
								break;
							offset3 += 2;
							// A size that overruns the remaining bytes is not added, but offset3
							// still advances by it, so the loop condition then ends the loop.
							if ((packetLength <= 0) ||  (packetLength > maxBuffers-offset3))
							{	
								//	Invalid packet length
							}
							else
							{
								b = buffer[offset + offset2 + offset3] & 0x1F;
								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 29 * 37)+this.timestampRollover.get()+FileChunk.split(43 * 49, "")+packetLength);
									
								// only NAL unit types 1-23 other than 14 are added
								if (b < 1 || b > 23 || b == 14)
								{
									//	skipped
								}
								else 
								{
									startPacket(this.timestampRollover.get());
									finishFuBuffer();
												
									byte unitSize[] = new byte[4];
									unitSize[0] = (byte)((packetLength>>24)&0xFF);
									unitSize[1] = (byte)((packetLength>>16)&0xFF);
									unitSize[2] = (byte)((packetLength>>8)&0xFF);
									unitSize[3] = (byte)((packetLength)&0xFF);
									PacketFragment fragment = new PacketFragment(unitSize, 0, unitSize.length);
									currentPacket.addFragment(fragment);
									fragment = new PacketFragment(buffer, offset+offset2+offset3, packetLength);
									currentPacket.addFragment(fragment);
								}
							}
							offset3 += packetLength;
						} while (true && offset3 < maxBuffers);
					}
					
					// fragmentation unit type A
					else if (b == 28)
					{
						//	FU indicator = 28
						//	FU header [S (Start of NAL unit) / E (End of NAL unit) / R = 0 / <5bits = nal type>]
						boolean start = false;
						
						// A fragmentation unit needs both the FU indicator byte and the FU header
						// byte.
						if ((offset2+1) < length)
						{
							start = ((buffer[offset + offset2 + 1] >> 7) & 0x01) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 53 - 24)+this.timestampRollover.get()+FileChunk.split(775 / 166, "")+start);
						
							startPacket(this.timestampRollover.get());
						
							if (start)
							{
								finishFuBuffer();
								
								// Rebuilds the original NAL header from the F and NRI bits of the
								// indicator and the type from the FU header. Example: indicator
								// 0x7C with header 0x85 gives 0x60 | 0x05 = 0x65.
								fragmentByte = (int) (buffer[offset + offset2 + 0] & 0xFF);
								int nal = (int) (buffer[offset + offset2 + 1] & 0xFF & 0x1F);
								b = fragmentByte & 0xE0; // 3 bits of byte (mask MMMSSSSS)
								b |= nal;

								// four length bytes, filled in by finishFuBuffer, then the rebuilt NAL header
								fuHeader = new byte[5];
								// Counts the rebuilt header byte plus the data after the two FU
								// bytes. Example: length 1412 with offset2 12 gives 1399. The
								// total is written when finishFuBuffer next runs, at the next NAL
								// unit or the timestamp flush.
								fuLengthAccum = length-offset2-2+1;
								fuHeader[4] = (byte) (b & 0xFF);
								
								PacketFragment fragment = new PacketFragment(fuHeader, 0, fuHeader.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								// A continuation adds only its data bytes, because the header byte
								// was counted at the start.
								fuLengthAccum += (length-offset2-2);
							}
							
							// For start and continuation fragments alike, the data after the two
							// FU bytes is appended.
							PacketFragment fragment = new PacketFragment(buffer, offset+offset2+2, length-offset2-2);
							currentPacket.addFragment(fragment);
						}
					}
					
					// unsupported H264 NAL unit types
					else
					{
						// STAP-B, MTAP16, MTAP24 and FU-B (types 25, 26, 27 and 29) get a
						// throttled warning. Other types, such as 31, are ignored without a log.
						switch(b)
						{
							case 25:
								if (loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.split(733 / 150, ""));
								break;
							case 26:
								if (loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", 2 + 37));
								break;
							case 27:
								if (loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.split(-32 - -59, ""));
								break;
							case 29:
								if (loggingThrottle.doLog())
									WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.lastIndexOf("", -11 - -56));
								break;
						}
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// On an exception, for example an index error on a truncated payload, the payload is
			// lost, but state already changed in this call stays changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.split(45 * 27, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Copies the track's resync setting, then registers this object so that RTCP events can
		// ask getAdjTimecode for the current timecode.
		waitForFirstEnd = track.isWaitForFirstEnd();
		
		rtcpEventListener.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		long timecode = -1;
	
		// Returns -1 until a payload has been accepted and RTCP time sync is ready for its
		// timestamp.
		if (syncTimecode != -1)
		{
			if (this.rtcpHandler.isTimeSyncReady(track, syncTimecode))
				timecode = this.rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}

		return timecode;
	}
	
	// holds back one packet; if the next one has an earlier timecode, the held one gets a new timecode and time offset
	
	protected void sendPacket(RTPTrack track, RTPPacket newPacket, boolean begin)
	{
		// Conversion happens before holding the packet back, so the held packet already carries
		// length prefixes.
		if (this.useStartCodes)
			newPacket.h264StartCodesToLengths();
		
		RTPPacket packetToSend = null;
		
		if (this.previousPacket != null)
		{
			packetToSend = this.previousPacket;
			
			long nt = previousPacket.getTimecode();
			long ct = newPacket.getTimecode();
			
			// Example: held nt=9000, new ct=6000, previousTimecode=3000. st becomes 4500, and the
			// held packet gets timecode 4500 with offset converted(9000) minus converted(4500).
			// Without a previous timecode, st is ct.
			if (ct < nt)
			{
				long st = ct;
				long et = nt;
				
				if (previousTimecode != -1)
					st = (previousTimecode+ct)/2;
				
				int ts = track.getTimescale();
				
				long sst = this.rtcpHandler.convertTimeSyncTimecode(st, ts);
				long est = this.rtcpHandler.convertTimeSyncTimecode(et, ts);
				
				previousPacket.setTimecode(st);
				previousPacket.setTimeoffset(est-sst);
			}
		}
		
		this.previousPacket = newPacket;
	
		if (packetToSend != null)
		{
			// Records the timecode as actually sent, including any retiming, for the next average.
			previousTimecode = packetToSend.getTimecode();
			super.sendPacket(track, packetToSend, begin);
		}
	}
	
}
