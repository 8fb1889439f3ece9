/*
 * Feeds one live stream's packets and timecode resets to a set of named live packetizers on a
 * thread pool. handlePacket and resetTimecodes append a PacketHolder to a queue under lock and
 * submit this runner only when no run is pending. run drains the queue in order, at most
 * maxCycleCount holders per pass, and forwards holders only while this stream is still the one
 * registered under its name. For each packetizer it tracks codecs, resets on a codec change, and
 * injects a codec config packet before media when one is still owed. setLiveStreamPacketizers must
 * be called before the first packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	
	private ThreadPool threadPool = null;
	/**
	 * Last packetizer started per name; run replaces entries in this caller-supplied map when the
	 * stream map returns a different one.
	 */
	private Map<String,ILiveStreamPacketizer> packetizers = null;
	private Map<String,TranscoderInfo> transcoderInfos = new HashMap<String,TranscoderInfo>();
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();

	/**
	 * Set on submit and cleared only at the end of run, so at most one run per runner is queued or
	 * running.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	private List<String> names = new ArrayList<String>();
	
	/**
	 * Same meaning as in the DVR runner: pending means config may still be owed, and -1 means no
	 * codec seen since the last reset.
	 */
	class TranscoderInfo
	{
		boolean audioPending = true;
		boolean videoPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset()
		{
			audioPending = true;
			videoPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}
	
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}

	/**
	 * Names are snapshotted here; keys added to the map later are not visited by run.
	 */
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		names.clear();
		names.addAll(this.packetizers.keySet());
	}

	/**
	 * Queued so the reset is applied after packets already waiting.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(packet));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Called from run with lock already held; the reentrant monitor lets it lock again.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (!scheduled && packetHolders.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run()
	{
		List<String> names = this.names;
		int cycleCount = 0;
		boolean done = false;
		
		// The registered stream is looked up once per run, so a replacement registered mid-pass is
		// only noticed by the next run.
		String streamName = stream.getName();
		MediaStreamMap mediaStreamMap = stream.getStreams();
		IMediaStream currentStream = mediaStreamMap.getStream(streamName);

		while (true)
		{
			try
			{
				do
				{
					PacketHolder packetHolder = null;
					synchronized (lock)
					{
						cycleCount++;
						// With the default 20, a pass takes at most 20 holders; the 21st cycle
						// ends it and the tail of run reschedules for the rest.
						if (cycleCount > maxCycleCount)
							done = true;
						else if (packetHolders.size() > 0)
							packetHolder = packetHolders.remove(0);
						else
							done = true;
					}

					// packets are only forwarded while this stream is still the registered one
					if (stream == currentStream && packetHolder != null)
					{
						for (String text : names)
						{
							ILiveStreamPacketizer currentRecorder = packetizers.get(text);
							
							// Looks up the packetizer for this stream and name in the stream map,
							// which decides who receives the packet.
							ILiveStreamPacketizer recorder = mediaStreamMap.getLiveStreamPacketizer(streamName, text, true);
							
							if (recorder == null)
								continue;
								
							TranscoderInfo recorderInfo = transcoderInfos.get(text);
							if (recorderInfo == null)
							{
								recorderInfo = new TranscoderInfo();
								transcoderInfos.put(text, recorderInfo);
							}
								
							// A different packetizer is started on this stream and cached, and
							// both flags are set so it gets config before media.
							if (recorder != currentRecorder)
							{
								recorder.startStream(stream);
								packetizers.put(text, recorder);
								recorderInfo.audioPending = true;
								recorderInfo.videoPending = true;
							}
							
							else if (recorder.getStartStream() != stream)
							{
								// Same packetizer but attached to another stream: its state is
								// reset before this holder is applied.
								resetPacketizer(recorder,recorderInfo);
							}
							
							if (packetHolder.command == COMMAND_PACKET)
							{
								boolean resetRecorder = false;
								int packetType = packetHolder.packet.getType();
								
								// FLV tag types: 8 = audio, 9 = video
								if (packetType == 8)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										// The first non-empty audio packet records the codec; a
										// different codec later resets the packetizer, which also
										// sets both flags pending again.
										int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
										if (recorderInfo.audioCodec < 0)
											recorderInfo.audioCodec = audioCodec;
										else if (recorderInfo.audioCodec != audioCodec)
											resetRecorder = true;
									}
								}
								else if (packetType == 9)
								{
									if (packetHolder.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
										if (recorderInfo.videoCodec < 0)
											recorderInfo.videoCodec = videoCodec;
										else if (recorderInfo.videoCodec != videoCodec)
											resetRecorder = true;
									}
								}
							
								if (resetRecorder)
									resetPacketizer(recorder,recorderInfo);
								
								AMFPacket configPacket = null;
								if (recorderInfo.audioPending || recorderInfo.videoPending)
								{
									// codec 10 = AAC audio, codec 7 = H.264 video
									if (recorderInfo.audioPending && packetType == 8)
									{
										// Empty packets keep the flag pending; AAC media without
										// config pulls the stored config at this packet's
										// timecode, and any other case clears the flag without
										// injecting.
										recorderInfo.audioPending = false;
										if (packetHolder.packet.getSize() <= 0)
											recorderInfo.audioPending = true;
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.audioPending = true;
										}
									}
									else if (recorderInfo.videoPending && packetType == 9)
									{
										recorderInfo.videoPending = false;
										if (packetHolder.packet.getSize() <= 0)
											recorderInfo.videoPending = true;
										else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet))
										{
											configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
											if (configPacket == null)
												recorderInfo.videoPending = true;
										}
									}
								}
								
								if (configPacket != null)
								{
									// The copy takes the media packet's timecode so it arrives
									// just ahead of it, leaving the stored config packet
									// untouched.
									AMFPacket configPacketAdjusted = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									configPacketAdjusted.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									configPacketAdjusted.addData(configPacket.getData(),0,configPacket.getSize());
									recorder.handlePacket(stream, configPacketAdjusted);
								}
								
								// Unlike the DVR runner, packets go to the packetizer with no
								// license check.
								recorder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
								resetPacketizer(recorder,recorderInfo);
						}
					}
				}
				while (!done);
				
				// Clearing scheduled and rechecking the queue under one lock ensures holders added
				// during the pass get a new run.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfPending();
				}
				return;
			}
			catch (Exception e)
			{
				// The failing holder is already dequeued and is dropped; the outer loop resumes
				// draining with the same cycleCount.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", 1505) +
						e.toString());
			}
		}
	}

	private final void resetPacketizer(ILiveStreamPacketizer recorder,TranscoderInfo recorderInfo)
	{
		// Clears codec tracking and marks config pending before telling the packetizer to reset on
		// this stream.
		recorderInfo.reset();
		recorder.resetStream(stream);
	}
}
