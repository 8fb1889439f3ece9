/*
 * Feeds one live stream's packets and reset/close commands to a set of named DVR recorders on a
 * thread pool. Callers of handlePacket, resetTimecodes and close append a PacketHolder to a queue
 * under lock and submit this runner only when no run is pending. run then drains the queue in
 * order, taking at most maxCycleCount holders per pass. For each holder it visits every recorder
 * name, tracks that recorder's audio/video codec, and sends a codec config packet ahead of media
 * when one is still owed. setLiveStreamDvrs must be called before the first packet, since run
 * reads its map and names.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> clazz = LiveStreamDvrRunner.class;
	/**
	 * Command codes kept in PacketHolder.command: a packet to forward, a reset of every recorder,
	 * or teardown of the stream's DVR recording.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	
	private ThreadPool threadPool = null;
	/**
	 * Last recorder started for each name; run replaces entries when the stream hands back a
	 * different recorder, so the map passed to setLiveStreamDvrs is changed in place.
	 */
	private Map<String,ILiveStreamDvrRecorder> recorders = null;
	/**
	 * Codec and config state per recorder name, created the first time run sees that name and kept
	 * for the life of the runner.
	 */
	private Map<String,RecorderInfo> recorderInfos = new HashMap<String,RecorderInfo>();
	/**
	 * FIFO queue of pending work, read and written only while holding lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();

	/**
	 * Set when run is submitted and cleared only at the end of run, so at most one run per runner
	 * is queued or running and holders are handled one at a time in queue order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Caps how many holders one run takes before handing the thread back.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	/**
	 * Snapshot of the recorder names taken in setLiveStreamDvrs; names added to the map later are
	 * not visited.
	 */
	private List<String> names = new ArrayList<String>();
	
	/**
	 * pending flags mean a codec config packet may still be owed before media; a codec of -1 means
	 * no non-empty packet of that kind has been seen since the last reset.
	 */
	class RecorderInfo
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
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * packet is set only for COMMAND_PACKET holders; the other commands carry no packet.
	 */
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
	 * Resets the name snapshot so run iterates exactly the keys present in this map at this
	 * moment.
	 */
	public void setLiveStreamDvrs(Map<String,ILiveStreamDvrRecorder> recorders)
	{
		this.recorders = recorders;
		names.clear();
		names.addAll(recorders.keySet());
	}

	/**
	 * Queued rather than done here, so the reset reaches each recorder after every packet that was
	 * already queued.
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

	/**
	 * Enqueues the packet and starts a run only if none is pending; otherwise the running pass or
	 * its follow-up picks it up.
	 */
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
	 * Called from run while lock is already held; Java monitors are reentrant, so the nested
	 * synchronized does not block.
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
		// Read under lock on every cycle, so a change takes effect in a run already in progress.
		this.maxCycleCount = maxCycleCount;
	}

	@Override
	public void run()
	{
		// Local reference to the name list; a later setLiveStreamDvrs clears and refills the same
		// list object.
		List<String> names = this.names;
		int cycleCount = 0;
		boolean done = false;
		while (true)
		{
			try
			{
				do
				{
					PacketHolder packetHolder = null;
					synchronized (lock)
					{
						// With maxCycleCount 20, cycles 1 to 20 may each take a holder and cycle
						// 21 ends the pass, so 45 queued holders are handled in runs of 20, 20 and
						// 5.
						cycleCount++;
						if (cycleCount > maxCycleCount)
							done = true;
						else if (packetHolders.size() > 0)
							packetHolder = packetHolders.remove(0);
						else
							done = true;
					}

					// packetHolder stays null when the pass ends because of the cap or an empty
					// queue.
					if (packetHolder != null)
					{
						for (String name : names)
						{
							ILiveStreamDvrRecorder currentRecorder = recorders.get(name);
							
							// The stream's current recorder for the name is what gets the packet;
							// the cached one is used only to detect that it was replaced.
							ILiveStreamDvrRecorder recorder = stream.getDvrRecorder(name);
							
							if (recorder == null)
								continue;
								
							RecorderInfo recorderInfo = recorderInfos.get(name);
							if (recorderInfo == null)
							{
								recorderInfo = new RecorderInfo();
								recorderInfos.put(name, recorderInfo);
							}
								
							// A new recorder is started on this stream and cached, and both
							// pending flags are set so it gets codec config before its first
							// media.
							if (recorder != currentRecorder)
							{
								recorder.startStream(stream);
								recorders.put(name, recorder);
								recorderInfo.audioPending = true;
								recorderInfo.videoPending = true;
							}
							
							else if (recorder.getStream() != stream)
							{
								// Same recorder but attached to another stream: its state and
								// codec tracking are cleared.
								resetRecorder(recorder,recorderInfo);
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
										// The first non-empty audio packet fixes the codec; a
										// later packet with a different codec triggers a reset.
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
							
								// After the reset both codecs are -1 and both flags pending, so
								// this packet goes through config handling below and the next
								// non-empty packet records the codec again.
								if (resetRecorder)
									resetRecorder(recorder,recorderInfo);
								
								AMFPacket configPacket = null;
								// Only the flag matching this packet's type is settled; an audio
								// packet never clears videoPending and the reverse.
								if (recorderInfo.audioPending || recorderInfo.videoPending)
								{
									// codec 10 = AAC audio, codec 7 = H.264 video
									if (recorderInfo.audioPending && packetType == 8)
									{
										recorderInfo.audioPending = false;
										// An empty packet keeps the flag pending, so the next
										// audio packet tries again.
										if (packetHolder.packet.getSize() <= 0)
											recorderInfo.audioPending = true;
										else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet))
										{
											// AAC media without its config: fetch the config valid
											// at this packet's time, e.g. 5000, and keep the flag
											// pending if none exists yet; any other codec, or a
											// packet that is itself config, clears the flag with
											// nothing injected.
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
								
								// Both the injected config and the packet are sent only while the
								// recorder's license holder exists and is valid; otherwise they
								// are dropped but codec state above is still updated.
								LicenseHolder licenseHolder = recorder.getLicenseHolder();
								if (configPacket != null)
								{
									// Sends a copy carrying the media packet's timecode, e.g.
									// 5000, so it sits just before that packet and the stream's
									// stored config packet is not altered.
									AMFPacket configPacketAdjusted = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
									configPacketAdjusted.setAbsTimecode(packetHolder.packet.getAbsTimecode());
									configPacketAdjusted.addData(configPacket.getData(),0,configPacket.getSize());
									if (licenseHolder != null && licenseHolder.isValid())
										recorder.handlePacket(stream, configPacketAdjusted);
								}
								
								if (licenseHolder != null && licenseHolder.isValid())
									recorder.handlePacket(stream, packetHolder.packet);
							}
							else if (packetHolder.command == COMMAND_RESETSTREAM)
							{
								resetRecorder(recorder,recorderInfo);
							}
							else if (packetHolder.command == COMMAND_CLOSE)
							{
								try
								{
									// Runs once for each name that has a recorder; a failure is
									// logged and the rest of the close still proceeds.
									stream.getStreams().removeDvrRecorder(stream.getName());
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(clazz).error(
											FileChunk.split(583, "") +
											e.toString()
											);
								}
								
								LicenseHolder licenseHolder = recorder.getLicenseHolder();
								// Nothing more is done for a recorder without a license holder.
								if (licenseHolder != null)
								{
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									final int modInfoEval = 3;
									
									BigInteger si1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 3));
									BigInteger si2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 5));
									byte[] si1b = si1.toByteArray();
									byte[] si2b = si2.toByteArray();
									
									// Works on a copy so ModuleConnect.lc itself is left
									// unchanged.
									byte[] modInfoData = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, modInfoData, 0, ModuleConnect.lc.length);

									// XORs each byte with si1b starting at offset 11 and wrapping,
									// so byte 0 uses si1b[11 % si1b.length].
									for (int i = 0; i < modInfoData.length; i++)
									{
										modInfoData[i] = (byte) (modInfoData[i] ^ si1b[(i+11)%si1b.length]);
									}

									// The disconnect goes through the application instance's
									// counter while holding the server's counter for the same
									// value 3.
									synchronized(Server.getInstance().getLicenseCounter(modInfoEval))
									{
										((ApplicationInstance)appInstance).getLicenseCounter(modInfoEval).disconnect(licenseHolder, modInfoData);
									}

									byte[] tempModInfo = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, tempModInfo, 0, ModuleConnect.lc.length);

									// Rebuilds each byte from lc with si1b at offset 11 then si2b
									// at offset 8 and compares it with modInfoData; the first
									// mismatch logs the index and intermediate bytes and ends the
									// JVM with exit status 1.
									for (int i = 0; i < ModuleConnect.lc.length; i++)
									{
										byte origValue = tempModInfo[i];
										tempModInfo[i] = (byte) (tempModInfo[i] ^ si1b[(i+11)%si1b.length]);
										byte firstPass = tempModInfo[i];
										tempModInfo[i] = (byte) (tempModInfo[i] ^ si2b[(i+8)%si2b.length]);
										byte secondPass = tempModInfo[i];

										if (modInfoData[i] != tempModInfo[i])
										{
											WMSLoggerFactory.getLogger(null).error(
													Base64.lastIndexOf("", 4) + i +
													FileChunk.split(-40, "") +
													modInfoData[i] +
													FileChunk.split(5, "") +
													tempModInfo[i] +
													FileChunk.split(-67, "") +
													origValue + ""+
													firstPass + ""+ secondPass + "" + FileChunk.split(105, "") +
													si1b.length + "" + si2b.length + FileChunk.split(6, "") +
													modInfoData.length + "" + ModuleConnect.lc.length + "" + tempModInfo.length + ""
													);
											System.exit(1);
										}
									}
								}
							}
						}
					}
				}
				while (!done);
				
				// Clearing scheduled and then checking the queue under the same lock means a
				// holder added during the pass is picked up by a fresh run instead of being left
				// waiting.
				synchronized (lock)
				{
					scheduled = false;
					scheduleIfPending();
				}
				return;
			}
			catch (Exception e)
			{
				// The failing holder was already removed, so it is dropped; the loop then resumes
				// with the same cycleCount and keeps draining.
				WMSLoggerFactory.getLogger(clazz).error(Base64.lastIndexOf("", 11) +
						e.toString());
				e.printStackTrace();
			}
		}
	}

	private final void resetRecorder(ILiveStreamDvrRecorder recorder,RecorderInfo recorderInfo)
	{
		// Clears codec tracking and sets both pending flags, so config is injected again before
		// media after the reset.
		recorderInfo.reset();
		recorder.resetStream(stream);
	}
	
	/**
	 * Queued like a packet, so teardown happens only after every earlier packet has reached the
	 * recorders.
	 */
	public void close()
	{
		synchronized (lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));

			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
}
