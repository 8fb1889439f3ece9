/*
 * Collects the first and last timecode and the byte total per media kind from each handled packet.
 * Once one kind spans CALCULATE_DURATION ms, both bitrates are fixed and collection stops. Index 0
 * of the arrays is fed by packet type 8 and becomes audioBitrate; index 1 is fed by type 9 and
 * becomes videoBitrate. All public methods synchronize on the instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source audio and video bitrates (bits per second) from the packet sizes over the first
 * CALCULATE_DURATION milliseconds of the stream, for sources that do not announce them.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long CALCULATE_DURATION = 5000;

	private LiveStreamTranscoder liveStreamTranscoder = null;
	private boolean calculating = true;
	private long[] firstTimecode = {-1, -1};
	private long[] lastTimecode = {-1, -1};
	private long[] byteCount = {0, 0};
	private long videoBitrate = 0;
	private long audioBitrate = 0;

	/**
	 * Only the transcoder is kept, for the context string in the debug log; transcoderStream is
	 * not stored.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
	}

	public synchronized boolean isCalculating()
	{
		return calculating;
	}

	public synchronized void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public synchronized void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int idx;
		switch (packet.getType())
		{
		case 8:
			idx = 0;
			break;
		case 9:
			idx = 1;
			break;
		default:
			return;
		}

		long timecode = packet.getAbsTimecode();
		if (firstTimecode[idx] < 0)
			firstTimecode[idx] = timecode;
		lastTimecode[idx] = timecode;
		byteCount[idx] += packet.getSize();

		// The first kind to reach the span ends the measurement for both, so the other kind's rate
		// comes from what it gathered so far, possibly 0.
		if ((lastTimecode[idx] - firstTimecode[idx]) < CALCULATE_DURATION)
			return;

		audioBitrate = bitrate(0);
		videoBitrate = bitrate(1);
		// Once this is false, handlePacket ignores packets until setCalculating(true), and the
		// counters are not reset.
		calculating = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSessionBitrateCalculator.class);
		if (logger.isDebugEnabled())
			logger.debug("TranscoderSessionBitrateCalculator.handlePacket[" + liveStreamTranscoder.getContextStr() + "]: video: " + videoBitrate + " audio: " + audioBitrate);
	}

	/**
	 * Bits per second = bytes * 8 * 1000 / ms; for example, 500000 bytes over 5000 ms gives
	 * 800000. Returns 0 when the kind had no packet or when all its packets share one timecode.
	 */
	private final long bitrate(int idx)
	{
		long duration = lastTimecode[idx] - firstTimecode[idx];
		if (firstTimecode[idx] < 0 || duration <= 0)
			return 0;
		return (byteCount[idx] * 8L * 1000L) / duration;
	}

	public synchronized long getVideoBitrate()
	{
		return videoBitrate;
	}

	public synchronized long getAudioBitrate()
	{
		return audioBitrate;
	}
}
