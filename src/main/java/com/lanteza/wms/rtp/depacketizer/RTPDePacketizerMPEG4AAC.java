/*
 * Turns incoming RTP audio packets carrying MPEG-4 AAC into packets written to the track. Each
 * packet's AU header section is read bit by bit with field widths taken from the track's info.
 * Each access unit gets a timecode derived from the 32-bit RTP timestamp, is stripped of a 7-byte
 * ADTS header when one spans it exactly, and is written only once RTCP time sync is ready. The
 * timestamp, pending packet and parsed field widths persist across calls, so packets must arrive
 * through one instance in stream order.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first time-synced write; the track's codec config is written at most once,
	 * before that first packet.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	/**
	 * Receives every accepted packet, with padding already removed, before payload parsing.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Holds the AU being assembled between its creation and its write or drop; it is reset to null
	 * in both cases.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Set once the track gives a nonzero AU size or first index width; until then packets yield no
	 * AUs.
	 */
	private boolean headerParsed = false;
	private int sizeLength = 0;
	private int headerBytes = 0;
	private int constantSize = 0;
	private int defaultDuration = 0;
	private int indexLength = 0;
	private int stateIndicationLength = 0;
	private int auSizeLength = 0;
	private int firstIndexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessLength = 0;
	private int auxiliaryDataLength = 0;
	
	/**
	 * Timestamp of the last handled packet, read by getAdjTimecode; -1 means none has been handled
	 * yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Built with 32, the width of the RTP timestamp read from bytes 4 to 7 of each packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean legacyHeaderMode = false;
	
	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(5 + 87, ""));
		
		// Reads a boolean property with the field's current value as the default, so a missing
		// property keeps false.
		legacyHeaderMode = properties.getPropertyBoolean(FileChunk.split(624 / 112, ""), legacyHeaderMode);
	}

	public boolean canHandle(RTPTrack track)
	{
		return track.isAudio();
	}

	/**
	 * Packets that fail the SSRC check are discarded before they reach the RTCP handler.
	 */
	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte buff[], int offset, int len)
	{
		if (debugLog)
		{
			int maxlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 1484 / 215) + track.getTrackId() + "" + len + FileChunk.split(25 * 19, "") + DebugUtils.formatBytesShort(buff, offset, maxlen) + "");
		}
		
		if (!checkRTCPSSRC(remoteAddr, track, buff, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddr, track, buff, offset, len);
	}

	
	/**
	 * Parses a track info value as an int; a missing or non-numeric value yields defValue instead
	 * of throwing.
	 */
	private final int getTrackIntInfo(RTPTrack track, String param, int defValue)
	{
		int val = defValue;
		
		String value = track.getTrackInfo(param);
		
		if (value != null)
		{
			try
			{
				val = Integer.parseInt(value);
			}
			catch(Exception e)
			{
				val = defValue;
			}
		}
		
		return val;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte buff[], int offset, int len)
	{
		if (debugLog)
		{
			int maxlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.split(775 / 249, "") + track.getTrackId() + "" + len + Base64.lastIndexOf("", 59 + 103) + DebugUtils.formatBytesShort(buff, offset, maxlen) + "");
		}
		
		// Every packet reaches receiver report handling, including ones the SSRC check below then
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteAddr, track, buff, offset, len);
		
		if (!checkRTPSSRC(remoteAddr, track, buff, offset, len))
			return;
		
		// Later bounds checks use this length without padding rather than len.
		int dataLen = removeRTPPadding(buff, offset, len);
		
		sequence.handleRTPPacket(track, buff, offset, dataLen);

		// Reads the 32-bit big-endian RTP timestamp that follows the sequence number in the fixed
		// header.
		long rtpTimecode = BufferUtils.byteArrayToLong(buff,offset+4,4);
		timestamp.set(rtpTimecode);

		setAudioCodecId(track, 10);
		
		try
		{
			// Top bit of the second header byte, the RTP marker; it is only logged here.
			boolean marker = ((buff[offset+1] >> 7) & 1) == 1;
			
			// Skips the 12-byte fixed header and any extension, giving the payload start relative
			// to offset.
			int payloadStart = skipRTPExtensions(buff, offset, dataLen, 12);
			
			if (!headerParsed)
			{
				// Field widths are read from track info on each packet until headerParsed becomes
				// true; absent keys give 0, which disables that field.
				sizeLength = getTrackIntInfo(track, FileChunk.split(48 - 28, ""), 0);
				constantSize = getTrackIntInfo(track, FileChunk.split(47 * 59, ""), 0);
				defaultDuration = getTrackIntInfo(track, FileChunk.split(894 / 199, ""), 0);
				indexLength = getTrackIntInfo(track, FileChunk.split(199 / 34, ""), 0);
				stateIndicationLength = getTrackIntInfo(track, FileChunk.split(422 / 69, ""), 0);

				auSizeLength = getTrackIntInfo(track, FileChunk.split(53 * 9, ""), 0);
				firstIndexLength = getTrackIntInfo(track, FileChunk.split(31 - -59, ""), 0);
				indexDeltaLength = getTrackIntInfo(track, Base64.lastIndexOf("", 56 - 58), 0);
				ctsDeltaLength = getTrackIntInfo(track, FileChunk.split(47 * 39, ""), 0);
				dtsDeltaLength = getTrackIntInfo(track, FileChunk.split(37 * 9, ""), 0);
				randomAccessLength = getTrackIntInfo(track, Base64.lastIndexOf("", 2 - -13), 0);
				auxiliaryDataLength = getTrackIntInfo(track, Base64.lastIndexOf("", 387 / 62), 0);

				// Rounds the bit count up to bytes and adds 2; for example sizeLength 13 gives 1 +
				// 1 + 2 = 4.
				if (sizeLength>0)
					headerBytes = (sizeLength/8)+(sizeLength % 8 > 0 ? 1 : 0)+2;
				
				// if there are one set of parameters defined then treat the header as parsed
				if (auSizeLength+firstIndexLength > 0)
					headerParsed = true;

				if (headerParsed && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 49 * 55)+ sizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 26 + 36)+ constantSize);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(89 + 36, "")+ defaultDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 97 - 83)+ indexLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(782 / 183, "")+ stateIndicationLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(726 / 161, "")+ auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(5 * 51, "")+ auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", -56 - -57)+ indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(801 / 212, "")+ ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 43 * 19)+ dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.split(19 * 19, "")+ randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 62 - -37)+ auxiliaryDataLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.lastIndexOf("", 97 + 49)+ sizeLength);
				}
				
			}
				
			if (headerParsed)
			{
				int payloaddataLen = 0;
				BitReader bitReader = null;	
				// First two payload bytes, big-endian, give the AU header section length in bits.
				int auHeadersLength = ((int)buff[offset+payloadStart] & 0xFF)<<8 | ((int)buff[offset+payloadStart+1] & 0xFF);
				// Rounds bits up to whole bytes; 16 bits gives 2 bytes and a headerSize of 4,
				// counting the length field.
				int headerLenAligned = auHeadersLength/8 + (auHeadersLength % 8 > 0 ? 1 : 0);
				int headerSize = headerLenAligned+2;
					
				// A header section longer than the payload leaves bitReader null, so no AU is
				// emitted, though lastTimecode still updates.
				if (headerSize <= (dataLen-payloadStart))
				{
					// process au headers
					byte headerBytes[] = new byte[headerSize-2];
					System.arraycopy(buff, offset+payloadStart+2, headerBytes, 0, headerSize-2);
					bitReader = new BitReader(headerBytes);
				}

				int sampleTimeScale = track.getTimescale();
				
				int firstInGroup=1;
				int index = 0;
				int auCount = 0;
				int payloadOffset = 0;
				// Timecode of the first AU, used as the base when a later AU carries a CTS delta.
				long firstTimecode = timestamp.get(); 
				
				if (bitReader != null)
				{
					// Each pass reads one AU header in order: size, index, CTS, DTS, random access
					// and auxiliary fields. A field too short for the bits left ends the loop
					// without emitting that AU.
					do
					{
						int size = 0;
						if (auSizeLength>0)
						{
							if (bitReader.remaining() < auSizeLength)
								break;
							
							size = bitReader.getInt(auSizeLength);
						}
						else if (constantSize>0)
						{
							size = constantSize;
						}
						
						if (firstInGroup == 1 && firstIndexLength>0)
						{
							if (bitReader.remaining() < firstIndexLength)
								break;
							
							index = bitReader.getInt(firstIndexLength);
						}
						else if (firstInGroup==0 && indexDeltaLength>0)
						{
							if (bitReader.remaining() < indexDeltaLength)
								break;
							
							index += bitReader.getInt(indexDeltaLength);
						}
						
						int cts = 0;
						int ctsFlag = 0;
						if (ctsDeltaLength>0)
						{
							if (bitReader.remaining() < 1)
								break;
							
							ctsFlag = bitReader.getBit();
							if (ctsFlag>0)
							{
								if (bitReader.remaining() < ctsDeltaLength)
									break;
							
								cts = bitReader.getIntSigned(ctsDeltaLength);
							}
						}
						
						int dts = 0;
						int dtsFlag = 0;
						if (dtsDeltaLength>0)
						{
							if (bitReader.remaining() < 1)
								break;
							
							dtsFlag = bitReader.getBit();
							if (dtsFlag>0)
							{
								if (bitReader.remaining() < dtsDeltaLength)
									break;

								dts = bitReader.getIntSigned(dtsDeltaLength);
							}
						}
						
						int rapFlag = 0;
						if (randomAccessLength>0)
						{
							if (bitReader.remaining() < 1)
								break;

							rapFlag = bitReader.getBit();
						}
						
						int auxData = 0;
						if (auxiliaryDataLength>0)
						{
							if (bitReader.remaining() < auxiliaryDataLength)
								break;

							auxData = bitReader.getInt(auxiliaryDataLength);
						}

						// The first AU keeps the packet's RTP timestamp; later ones advance by the
						// default duration or samples per frame (1024 samples turns 9000 into
						// 10024), or move to firstTimecode plus the CTS delta.
						if (firstInGroup == 0)
						{
							long rtpRefTime = timestamp.get();
							if (ctsFlag==0)
								rtpRefTime+=(defaultDuration>0?defaultDuration:track.getSamplesPerFrame());
							else
								rtpRefTime=(firstTimecode+cts);
							
							timestamp.setAbs(rtpRefTime);
						}
						
						// A DTS delta is added after the step above, so it offsets the AU's own
						// timecode.
						if (dtsFlag>0)
						{
							long rtpRefTime = timestamp.get()+dts;
							timestamp.setAbs(rtpRefTime);
						}

						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.split(-44 - 59, "")+ marker + FileChunk.split(313 / 66, "") + timestamp.get()+FileChunk.split(27 * 3, "")+ size + FileChunk.split(10 - -4, "")+index+Base64.lastIndexOf("", -42 - -48)+cts+FileChunk.split(743 / 136, "")+dts+Base64.lastIndexOf("", -5 - -7)+rapFlag+FileChunk.split(23 * 5, "")+auxData);

				        if (size > 0)
						{
							// Payload data starts after the AU header section; payloadOffset sums
							// the sizes of earlier AUs, and the headerBytes field adds 0 unless
							// sizeLength is set.
							int payloadpos = offset + payloadStart + headerSize + headerBytes + payloadOffset;
							// An AU whose data runs past the end of the packet is skipped, but its
							// size still advances payloadOffset.
							if (offset+dataLen-payloadpos >= size)
							{
								if (pendingPacket == null)
								{
									pendingPacket = new RTPPacket();
									pendingPacket.setType(8);
									pendingPacket.setCodec(10);
									pendingPacket.setFrameType(15);
									pendingPacket.setTimecode(timestamp.get());
								}
								
								PacketFragment pif = new PacketFragment(buff, payloadpos, size);
								pendingPacket.addFragment(pif);
								
								// Fragment 0 is the start of the pending AU, where an ADTS header
								// would begin.
								IPacketFragment frag = (IPacketFragment)pendingPacket.getFragments().get(0);
								
								if (frag != null && frag.getLen() >= 7)
								{
									AACFrame aacFrame = AACUtils.decodeFrame(frag.getBuffer(), frag.getOffset());
									
									if (aacFrame != null)
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 84 + 58)+pendingPacket.getSize()+FileChunk.split(55 * 27, "")+aacFrame.toString());
										
										// Stripping happens only when the decoded frame size
										// equals the whole pending size, so ordinary raw AAC data
										// is left as is.
										if (aacFrame.getSize() == pendingPacket.getSize())
										{
											if (track.getCodecConfig() == null)
											{
												// The 2-byte codec config is built from the ADTS
												// header only if the track has none yet.
												byte codecConfig[] = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												track.setCodecConfig(codecConfig);
											}
											
											// remove ADTS header - 7 bytes
											frag.setOffset(frag.getOffset() + 7);
											frag.setLen(frag.getLen() - 7);
											pendingPacket.setSize(pendingPacket.getSize() - 7);
										}
									}
								}
			
								// Until RTCP time sync is ready for this timecode, the AU is
								// dropped rather than queued.
								boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
								
								if (!isTimeSyncReady)
								{
									pendingPacket = null;
									if (!isTimeSyncReady)
										checkRTCPMissingWarning();
								}
								else
								{
									// Converts the RTP timestamp to a synced timecode using the
									// track timescale.
									long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), sampleTimeScale);

									if (codecConfigPending)
									{
										byte codecConfig[] = track.getCodecConfig();
										if (codecConfig != null)
										{
											if (debugLog)
											{
												WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 265 / 82)+DebugUtils.formatBytesShort(codecConfig));
												AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
												if (aacFrame != null)
													WMSLoggerFactory.getLogger(null).info(Base64.lastIndexOf("", 1075 / 163)+aacFrame.toString());
											}
		
											// The config is written with the same timecode as the
											// first packet, ahead of it.
											RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
										}
										codecConfigPending = false;
									}
									
									if (debugLog)
										pendingPacket.setDebugLog(debugLog);
								
									pendingPacket.write(track, adjTimecode);
									pendingPacket = null;
								}
							}
						}
		
						// The size is added whether or not the AU was written, keeping later AU
						// offsets aligned.
						payloadOffset+=size;
						auCount++;
						
						firstInGroup=0;
						
						// Stops once the bits consumed reach the declared header length, so
						// padding bits after the last header are never read as an AU.
						if (bitReader.count() >= auHeadersLength)
							break;
						
					} while(true);
				}
			}
			
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Any exception ends processing of this packet after logging; the pending packet and
			// timestamp keep their state for the next call.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.lastIndexOf("", -56 - 2)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers this instance as the timecode provider for RTCP events; call it before packets
	 * arrive so events can reach getAdjTimecode.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 until a packet has been handled and time sync is ready for its timestamp;
	 * otherwise it returns that timestamp converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		long tc = -1L;
		if (lastTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				tc = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		}
		return tc;
	}

}
