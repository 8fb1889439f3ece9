/*
 * Parses incoming RTCP compound packets for a depacketizer, anchors RTP timestamps to wall-clock
 * time, forwards SDES items to listeners and answers with receiver reports. handleRTCPPacket walks
 * each block, sends sender-report timing to setTimeSyncValues when AV sync method 1 is in use, and
 * passes each SDES chunk to notifyEventSDES. Depacketizers call isTimeSyncReady and then
 * convertTimeSyncTimecode, which map RTP timestamps to milliseconds. The anchor fields syncTime,
 * syncTimecode and timecodeOffset are shared by these synchronized methods.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;

	/**
	 * -1 means no anchor yet; otherwise it holds sender-report NTP milliseconds, the wall clock
	 * (sync method 2), or 0 (sync method 3).
	 */
	private long syncTime = -1;
	private long syncTimecode = -1;
	/**
	 * syncTimecode in milliseconds, computed lazily by convertTimeSyncTimecode and reset to -1
	 * whenever the anchor changes, so it is recomputed.
	 */
	private long timecodeOffset = -1;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Set the first time isTimeSyncReady finds no anchor; it starts the timeout for giving up on
	 * sender reports.
	 */
	private long waitStartTime = -1;
	/**
	 * Smallest timecode seen by isTimeSyncReady, used as the anchor when falling back to
	 * RTP-timecode sync.
	 */
	private long minTimecode = -1;
	private long lastReceivedTime = -1;
	private long lastSequenceTime = -1;
	private RTPTrack primaryTrack = null;
	/**
	 * The sender-report RTP timestamp is passed through this RolloverLong before it is used as an
	 * anchor.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean logRRInfo = true;

	private boolean sendRTCPRR = false;
	private boolean ignoreReceiverReports = false;
	private IRTPDePacketizer dePacketizer = null;

	/**
	 * True until the first non-positive timescale has been warned about, so the warning is logged
	 * once.
	 */
	private boolean timescaleWarned = true;

	class RTCPTests
	{
		long firstValue = 0;
		long secondValue = 0;

		public RTCPTests(long firstValue, long secondValue)
		{
			this.firstValue = firstValue;
			this.secondValue = secondValue;
		}
	}

	/**
	 * Random, seeded from the current time; written into bytes 4 to 7 of every receiver report
	 * this handler sends.
	 */
	private long localSSRC = 0;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		localSSRC = (new Random(System.currentTimeMillis())).nextLong();
	}

	private final void sendRTCPResponse(SocketAddress address, RTPTrack track, byte[] data, int offset, int length, long senderSSRC)
	{
		try
		{
			// build a receiver report; report blocks are added by the receiver report handler when available
			long remoteSSRC = 0;
			// The remote SSRC is read from bytes 4 to 7 of the incoming packet, only for the log
			// line; shorter packets log 0.
			if (length >= 8)
				remoteSSRC = BufferUtils.byteArrayToLong(data, offset + 04, 4);

			RTPPort rtcpPort = track.getRTCPPort();

			// Header: 0x80 with report count 0, type 201, length word 1, so (1 + 1) * 4 = 8 bytes
			// are sent when no report block is added.
			byte[] rrData = new byte[32];

			rrData[00] = (byte) 0x80; // padding and report count
			rrData[01] = (byte) 201;
			rrData[02] = (byte) 0x00;
			rrData[03] = (byte) 0x01; // length
			BufferUtils.longToByteArray(localSSRC, rrData, 4, 4); // localID
			int rrDataLen = 8;

			boolean isSender = false;

			if (!ignoreReceiverReports && dePacketizer != null)
			{
				RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();

				if (rrHandler != null)
				{
					isSender = rrHandler.fillInRTCP(rrData, 8, senderSSRC);
				}
			}

			// With a report block filled in, the count becomes 1 and the length word 7, so (7 + 1)
			// * 4 = 32 bytes, matching 8 + 24.
			if (isSender)
			{
				rrData[00] = (byte) 0x81; // padding and report count
				rrData[01] = (byte) 201;

				rrData[02] = (byte) 0x00;
				rrData[03] = (byte) 0x07;

				rrDataLen += 24;
			}

			// Logged only for the first reply this handler sends.
			if (logRRInfo)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.lastIndexOf("", -8 - -18) + remoteSSRC + ""
						+ (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + address + "");
				logRRInfo = false;
			}

			if (rtcpPort != null)
				rtcpPort.sendResponse(rrData, 0, rrDataLen, address);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(FileChunk.split(680 / 111, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized, so blocks from different tracks sharing this handler are parsed one packet at
	 * a time.
	 */
	public synchronized void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int length)
	{
		long senderSSRC = -1;

		// The first packet fixes the primary track and settles the reply flags: replies are on,
		// except on multicast RTP ports, and properties can then override both flags; later
		// packets never re-read them.
		if (primaryTrack == null)
		{
			primaryTrack = track;

			sendRTCPRR = true;

			RTPPort rtpPort = track.getRTPPort();
			if (rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if (dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.lastIndexOf("", 19 * 29), sendRTCPRR);
				ignoreReceiverReports = props.getPropertyBoolean(FileChunk.split(53 * 47, ""), ignoreReceiverReports);
			}
		}

		try
		{
			int payloadType;

			track.getRTPStream().touch();

			// Each block's bytes 2 to 3 give its length in 32-bit words minus one, e.g. 0x0006
			// gives (6 + 1) * 4 = 28 bytes. The loop ends when fewer than 4 bytes remain or the
			// offset passes the end.
			for (int offsetIdx = 0;;)
			{
				int dataLen = length - offsetIdx;
				if (dataLen < 4)
					break;

				payloadType = data[offset + offsetIdx + 0] & 0x1f;
				// The second header byte is the packet type; only 200 and 202 are parsed, and any
				// other block is skipped by its length.
				int rtcpUserData = data[offset + offsetIdx + 1] & 0xff;
				int blockLenMinusOne = ((data[offset + offsetIdx + 2] & 0xff) << (byte) 8) + (data[offset + offsetIdx + 3] & 0xff);

				int chunkLen = (blockLenMinusOne + 1) * 4;

				synchronized (track.getRTPStream())
				{
					if (rtcpUserData == RTCPPACKETTYPE_SR)
					{
						byte[] ntpArray = new byte[9];
						// A leading zero byte makes BigInteger read the 64-bit NTP timestamp as
						// unsigned.
						ntpArray[0] = 0x00; //always positive
						System.arraycopy(data, offset + offsetIdx + 8, ntpArray, 1, 8);

						senderSSRC = BufferUtils.byteArrayToLong(data, offset + offsetIdx + 8 + 4, 4);

						BigInteger ntpBI = new BigInteger(ntpArray);

						//big integer division
						final BigDecimal divisor = new BigDecimal(4294967296.0);

						final BigDecimal dividend = new BigDecimal(ntpBI);
						final BigDecimal quotient = dividend.divide(divisor);

						long ntpTimecode = Math.round(quotient.doubleValue() * 1000.0);
						long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + offsetIdx + 16, 4);

						rolloverTimestamp.set(rtpTimecode);

						// Only sync method 1 takes its anchor from sender reports; other methods
						// still log the values.
						if (track.getRTPStream().getAVSyncMethod() == 1)
							setTimeSyncValues(track, ntpTimecode, rolloverTimestamp.get());

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.split(46 + 97, "") + track.getTrackId() + Base64.lastIndexOf("", -62 - -20) + ntpTimecode + Base64.lastIndexOf("", 17 * 45) + rolloverTimestamp.get());
					}
					else if (rtcpUserData == RTCPPACKETTYPE_SDES)
					{
						// The low 5 bits give the chunk count. Each chunk is a 4-byte identifier,
						// then items of type byte, length byte and text, ended by type 0.
						int packetType = 0;
						int count = data[offset + offsetIdx + 0] & 0x1f;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.split(7 * 59, "") + count);

						int index = 4;
						for (int chunkNum = 0; chunkNum < count; chunkNum++)
						{
							long chunkID = BufferUtils.byteArrayToLong(data, offset + offsetIdx + index, 4);
							index += 4;

							String itemName;
							String itemValue;
							Map<String, String> chunkItems = new HashMap<String, String>();
							Map<Integer, Integer> itemCountMap = new HashMap<Integer, Integer>();
							for (;;)
							{
								packetType = BufferUtils.byteArrayToInt(data, offset + offsetIdx + index, 1);
								index++;

								if (packetType == 0)
								{
									// After the terminating zero, index is padded to the next
									// multiple of 4, e.g. 13 becomes 16, so the next chunk starts
									// aligned.
									if (index % 4 != 0)
									{
										index += (4 - (index % 4));
									}
									break;
								}
								else
								{
									itemName = getSDESItemName(packetType, itemCountMap);

									int chunkLenMinusOne2 = BufferUtils.byteArrayToInt(data, offset + offsetIdx + index, 1);
									index++;

									itemValue = "";
									if (chunkLenMinusOne2 > 0)
									{
										itemValue = BufferUtils.byteArrayToString(data, offset + offsetIdx + index, chunkLenMinusOne2);
										index += chunkLenMinusOne2;
									}

									WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.split(-18 - -3, "") + itemName + "" + itemValue);

									chunkItems.put(itemName, itemValue);
								}

								// Stops reading items if the packet ends before a zero terminator.
								if (offsetIdx + index >= length)
									break;
							}

							// Listeners get one call per chunk, with that chunk's identifier and
							// its items.
							notifyEventSDES(track, chunkID, chunkItems);
						}

					}
				}

				offsetIdx += chunkLen;
				if (offsetIdx >= length)
					break;
			}
		}
		catch (Exception e)
		{
			// A parse error abandons the remaining blocks, but the receiver report below is still
			// sent.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf("", 29 * 55) + e.toString());
			e.printStackTrace();
		}

		// A reply goes out after every packet; senderSSRC stays -1 when the packet held no sender
		// report.
		if (isSendRTCPRR() && address != null)
			sendRTCPResponse(address, track, data, offset, length, senderSSRC);
	}

	/**
	 * Types 1 to 8 map to fixed names; other types get a default name with the number appended.
	 * The first item of a type in a chunk keeps the plain name and records 0; repeats get suffix
	 * 1, 2 and so on, so a second type-1 item becomes the name plus "1" and does not overwrite the
	 * first in the chunk map.
	 */
	private final String getSDESItemName(int packetType, Map<Integer, Integer> itemCountMap)
	{
		String itemName = FileChunk.split(33 * 51, "");
		switch (packetType)
		{
			case 1:
				itemName = FileChunk.split(1 - 20, "");
				break;
			case 2:
				itemName = FileChunk.split(123 - 58, "");
				break;
			case 3:
				itemName = Base64.lastIndexOf("", 654 / 100);
				break;
			case 4:
				itemName = Base64.lastIndexOf("", 26 - -33);
				break;
			case 5:
				itemName = Base64.lastIndexOf("", 55 * 41);
				break;
			case 6:
				itemName = Base64.lastIndexOf("", 27 + 99);
				break;
			case 7:
				itemName = FileChunk.split(39 - 27, "");
				break;
			case 8:
				itemName = Base64.lastIndexOf("", -4 - -24);
				break;
			default:

				itemName = FileChunk.split(39 * 59, "") + packetType;
				break;
		}

		Integer key = new Integer(packetType);
		Integer count = itemCountMap.get(key);

		if (count != null)
		{
			int countInt = count.intValue();
			countInt++;
			itemName += "" + countInt + "";
			itemCountMap.put(key, countInt);
		}
		else
		{
			itemCountMap.put(key, 0);
		}

		return itemName;
	}

	/**
	 * Anchors the given timecode to the current wall clock.
	 */
	public synchronized void setTimeSyncValuesNow(long timecode)
	{
		syncTime = System.currentTimeMillis();
		syncTimecode = timecode;
		timecodeOffset = -1;
	}

	/**
	 * With syncTime 0, converted times become milliseconds relative to this timecode.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long timecode)
	{
		syncTime = 0;
		syncTimecode = timecode;
		timecodeOffset = -1;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long timestamp, long timecode)
	{
		// Only the first sender report sets the anchor, unless the stream resyncs on every sender
		// report. The mask keeps the low 33 bits of NTP milliseconds, a range of about 99.4 days.
		if (syncTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncTime = timestamp & 0x1ffffffffL;
			syncTimecode = timecode;
			timecodeOffset = -1;
		}
	}

	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if (minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;

		// Non-sender-report modes are ready at once, anchoring on first use: method 2 to the wall
		// clock, method 3 to the minimum timecode.
		if (track.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();

			if (syncTime == -1)
			{
				if (avSyncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if (avSyncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}

			return true;
		}

		boolean result = syncTime != -1;

		// The first call without an anchor only starts the clock, so a timeout can only happen on
		// a later call. After the stream's maximum wait, if positive, it switches to method 3 and
		// reports ready.
		if (!result)
		{
			if (waitStartTime == -1)
			{
				waitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxWaitTime = track.getRTPStream().getMaxRTCPWaitTime();

				if (maxWaitTime > 0 && System.currentTimeMillis() - waitStartTime > maxWaitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.lastIndexOf("",
							774 / 221));

					track.getRTPStream().setAVSyncMethod(3);

					setTimeSyncValuesRTPTimecode(minTimecode);
					result = true;
				}
			}
		}

		return result;
	}

	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{
		if (timescale <= 0)
		{
			if (timescaleWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.split(-61 - 30, "") + timescale);
				timescaleWarned = false;
			}

			timescale = 1000;
		}

		// Result is syncTime + timecode*1000/timescale - syncTimecode*1000/timescale. Example:
		// syncTime 5000, syncTimecode 90000, timescale 90000 gives offset 1000, so timecode 180000
		// maps to 5000 + 2000 - 1000 = 6000 ms.
		if (timecodeOffset == -1)
			timecodeOffset = Math.round((double) syncTimecode * 1000.0 / (double) timescale);

		long result = syncTime + (timecode * 1000 / timescale) - timecodeOffset;

		return result;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.add(eventListener);
		}
	}

	public void removeEventListener(IRTCPEventNotify eventListener)
	{
		synchronized (eventListeners)
		{
			eventListeners.remove(eventListener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items)
	{
		// Listeners run on a copy taken under the lock, so they can add or remove listeners during
		// the callback.
		ArrayList<IRTCPEventNotify> listenerList = null;
		synchronized (eventListeners)
		{
			listenerList = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		for (IRTCPEventNotify listener : listenerList)
			listener.onSDES(track, ssrc, items);
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
}
