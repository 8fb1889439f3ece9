/*
 * Keeps per-player sending state behind one lock and chooses a path per call: play checks the RTP
 * stream, then runs playLive or playVOD, each handing audio and video packets to the track
 * packetizers through sendPacket and flushing each track it used once at the end. Live state is
 * the last packet sequence seen plus optional target sequences; on-demand state is a read-ahead
 * queue filled by readVODPackets and a play clock set by resetVODThrottling. peekVODPackets and
 * resetVODThrottling let callers prepare a range before packets flow.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Sends the packets of a stream to the tracks of an RTP stream (RTSP play and RTPUtils.startRTPPull).
// Live: the new packets of the published source stream. On demand: the packets of the RTP stream's media reader,
// paced by the clock (vodClockTime is when the packet with timecode vodClockTC is due).
public class RTPPlayer
{
	/**
	 * Read-ahead past the play clock; playVOD adds elapsed wall-clock milliseconds to vodClockTC,
	 * so timecodes are milliseconds and each read reaches 500 beyond the current position.
	 */
	public static final int VODREADAHEAD = 500;

	private IMediaStream stream = null;
	/**
	 * Guards all live and on-demand state; setLock swaps it so an owner can share one lock with
	 * the player, which must happen before other threads call in.
	 */
	private Object lock = new Object();

	// live
	private long lastSeq = -1;
	/**
	 * -1 means no target; otherwise packets of that kind with a lower sequence are skipped, and a
	 * video target also turns off the key-frame wait.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	private boolean waitForKeyFrame = true;

	// on demand
	private PlaylistCursor cursor = null;
	private List<AMFPacket> vodPackets = new ArrayList<AMFPacket>();
	/**
	 * Limit of the last read, -1 before any; a read to an equal or lower limit returns at once.
	 */
	private long vodReadTC = -1;
	private boolean vodHitEnd = false;
	/**
	 * -1 until the play clock starts; playVOD starts it at the range start when nothing else has.
	 */
	private long vodClockTime = -1;
	private long vodClockTC = 0;

	public RTPPlayer(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetAudioSeq = seq;
		}
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		synchronized(lock)
		{
			targetVideoSeq = seq;
		}
	}

	// live: start again at the next key frame; the on-demand read position is kept (packets peeked for RTP-Info stay queued)
	public void reset()
	{
		synchronized(lock)
		{
			lastSeq = -1;
			waitForKeyFrame = true;
		}
	}

	// on demand: the media reader was positioned again
	private final void resetVOD()
	{
		cursor = null;
		vodPackets.clear();
		vodReadTC = -1;
		vodHitEnd = false;
		vodClockTime = -1;
	}

	/**
	 * stream is never set again, so from here on getRTPStream returns null and play always returns
	 * 0.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			reset();
			resetVOD();
			stream = null;
		}
	}

	private final RTPStream getRTPStream()
	{
		IMediaStream parent = stream;
		return parent == null ? null : parent.getRTPStream();
	}

	/**
	 * Falls back to 1 when the track or its packetizer is missing, as the two callers below do
	 * when there is no RTP stream.
	 */
	private static int getNextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = getRTPStream();
		return rtpStream == null ? 1 : getNextSequence(rtpStream.getVideoTrack());
	}

	// on demand: reads packets of the media reader up to windowTC past the start position and keeps them for sending
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int windowTC)
	{
		synchronized(lock)
		{
			// A negative start counts as 0: with start -200 and window 1000, packets up to
			// timecode 1000 are read.
			long startTC = Math.max(rtpStream.getVODStartTimeTC(), 0);
			readVODPackets(rtpStream, startTC + windowTC);
			// A copy, so the caller can iterate while playVOD later drains the queue; the peeked
			// packets stay queued and are still sent.
			return new ArrayList<AMFPacket>(vodPackets);
		}
	}

	// on demand: the packet with this timecode is due now
	public void resetVODThrottling(long timecode)
	{
		synchronized(lock)
		{
			vodClockTime = System.currentTimeMillis();
			vodClockTC = timecode;
		}
	}

	private final void readVODPackets(RTPStream rtpStream, long toTC)
	{
		// Example: after a read to 1500, a read to 1400 does nothing; once the reader hit its end
		// nothing more is read until resetVOD.
		if (vodHitEnd || toTC <= vodReadTC)
			return;

		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return;

		// Kept between calls so each read continues where the last stopped; resetVOD drops it, so
		// the next read starts with a fresh cursor.
		if (cursor == null)
			cursor = new PlaylistCursor();

		cursor.getWriteControl().setMaxTC(toTC);
		mediaReader.writePackets(vodPackets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		// Recorded even when the reader stopped short of toTC.
		vodReadTC = toTC;
		if (cursor.getWriteResults().isHitEnd())
			vodHitEnd = true;
	}

	private final int sendPacket(OutputStream out, IMediaStream source, RTPStream rtpStream, AMFPacket packet, Set<RTPTrack> usedTracks)
	{
		// Only audio (8) and video (9) reach a packetizer; any other type sends nothing.
		int type = packet.getType();
		if (type != 8 && type != 9)
			return 0;

		// A single stream track, when present, carries both kinds; otherwise each kind goes to its
		// own track.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
			track = type == 8 ? rtpStream.getAudioTrack() : rtpStream.getVideoTrack();
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		if (packetizer == null)
			return 0;

		// Recorded so flush can finish this track once, after all of this call's packets.
		usedTracks.add(track);
		return packetizer.handleAMFPacket(out, source, track, packet, packet.getAbsTimecode());
	}

	private final int flush(OutputStream out, IMediaStream source, Set<RTPTrack> usedTracks)
	{
		int bytes = 0;
		for (RTPTrack track : usedTracks)
			bytes += track.getRTPPacketizer().flushPackets(out, source, track);
		return bytes;
	}

	private static boolean isKeyFrame(AMFPacket packet)
	{
		// A key frame when the upper four bits of the first byte equal 1; an empty packet never
		// counts as one.
		return packet.getSize() > 0 && ((packet.getFirstByte() >> 4) & 0x0F) == 1;
	}

	public int play(IMediaStream parent, OutputStream out)
	{
		int bytes = 0;
		try
		{
			// Returns 0 when there is no RTP stream, it is paused, or an exception is thrown and
			// logged.
			synchronized(lock)
			{
				RTPStream rtpStream = getRTPStream();
				if (rtpStream == null || rtpStream.isPaused())
					return 0;

				if (rtpStream.isLive())
					bytes = playLive(rtpStream, out);
				else
					bytes = playVOD(rtpStream, out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPlayer.class).error("RTPPlayer.play: " + e.toString());
		}
		return bytes;
	}

	private final int playLive(RTPStream rtpStream, OutputStream out)
	{
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance == null)
			return 0;

		IMediaStream source = appInstance.getStreams().getStream(rtpStream.getStreamName());
		if (source == null)
			return 0;

		List<AMFPacket> packets = source.getPlayPackets();
		if (packets == null || packets.size() == 0)
			return 0;

		int start = 0;
		if (lastSeq == -1)
		{
			// With a target set, start stays 0 and the target checks in the loop do the skipping.
			if (targetAudioSeq < 0 && targetVideoSeq < 0)
			{
				// no position was announced: begin at the last video key frame (or with the newest packet)
				start = packets.size() - 1;
				for (int i = packets.size() - 1; i >= 0; i--)
				{
					AMFPacket packet = packets.get(i);
					if (packet.getType() == 9 && isKeyFrame(packet))
					{
						start = i;
						break;
					}
				}
			}
		}
		else
		{
			// Skips what was already examined: with lastSeq 41 and sequences 40, 41, 42, start
			// becomes 2; if nothing is newer, nothing is sent.
			while (start < packets.size() && packets.get(start).getSeq() <= lastSeq)
				start++;
		}

		int bytes = 0;
		Set<RTPTrack> usedTracks = new HashSet<RTPTrack>();
		for (int i = start; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			// Set before the filters, so a skipped packet is not examined again on the next call.
			lastSeq = packet.getSeq();

			int type = packet.getType();
			if (type == 8 && packet.getSeq() < targetAudioSeq)
				continue;
			if (type == 9)
			{
				if (packet.getSeq() < targetVideoSeq)
					continue;
				// Only video waits: audio is sent before the first key frame, and with no video
				// target the first video sent is a key frame.
				if (waitForKeyFrame && targetVideoSeq < 0)
				{
					if (!isKeyFrame(packet))
						continue;
					waitForKeyFrame = false;
				}
			}
			bytes += sendPacket(out, source, rtpStream, packet, usedTracks);
		}
		bytes += flush(out, source, usedTracks);
		return bytes;
	}

	private final int playVOD(RTPStream rtpStream, OutputStream out)
	{
		if (rtpStream.isResetPlayStream())
		{
			// a new range was requested: the reader was positioned at VODStartTimeTC
			resetVOD();
			rtpStream.setResetPlayStream(false);
		}

		if (vodClockTime == -1)
			resetVODThrottling(Math.max(rtpStream.getVODStartTimeTC(), 0));

		// Example: a clock started at timecode 10000 250 ms ago gives playTC 10250 and a read up
		// to 10750.
		long playTC = vodClockTC + (System.currentTimeMillis() - vodClockTime);
		readVODPackets(rtpStream, playTC + VODREADAHEAD);

		long playLen = rtpStream.getVODPlayLen();
		IMediaStream source = stream;
		int bytes = 0;
		Set<RTPTrack> usedTracks = new HashSet<RTPTrack>();
		while (vodPackets.size() > 0)
		{
			AMFPacket packet = vodPackets.get(0);
			long tc = packet.getAbsTimecode();
			// Packets later than the clock stay queued for a later call.
			if (tc > playTC)
				break;
			vodPackets.remove(0);
			// playLen is compared with the packet's own timecode, and 0 or less means no limit;
			// with playLen 30000, a packet at 30040 is dropped with the rest of the queue and
			// reading stops.
			if (playLen > 0 && tc > playLen)
			{
				vodPackets.clear();
				vodHitEnd = true;
				break;
			}
			bytes += sendPacket(out, source, rtpStream, packet, usedTracks);
			// Set for every packet passed to sendPacket, including types that send nothing, so it
			// holds the last timecode handed on.
			rtpStream.setVODLastTimeTC(tc);
		}
		bytes += flush(out, source, usedTracks);
		return bytes;
	}
}
