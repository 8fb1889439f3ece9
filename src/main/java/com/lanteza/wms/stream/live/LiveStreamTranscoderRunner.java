/*
 * Queues events for one stream (media packets, metadata, timecode resets, close and shutdown) and
 * delivers them on a thread-pool worker to each named live stream transcoder the stream exposes.
 * Every public enqueue method appends a PacketHolder under lock and schedules run() only when the
 * running flag is clear, so at most one run() drains the queue at a time and items reach
 * transcoders in arrival order. For each transcoder a TranscoderInfo remembers the audio and video
 * codec last seen and whether a codec config packet still has to be sent, and a codec change
 * resets that transcoder. One run() pass handles at most maxCycleCount items, then clears the flag
 * and reschedules itself if items remain. Shutdown also releases the transcoder from the license
 * counter and from server registration.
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
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type. Which code an entry gets depends on the enqueue
	 * method that created it, and run() dispatches on it.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	public static final int COMMAND_CLOSE = 3; 
	public static final int COMMAND_ONMETADATA = 4; 
	public static final int COMMAND_SHUTDOWN = 5;

	/**
	 * Pool that executes this runnable. Each enqueue method and scheduleIfPending submits work to
	 * it.
	 */
	private ThreadPool threadPool = null;
	/**
	 * Set by setLiveStreamTranscoders. run() reads only the name list and fetches each transcoder
	 * from the stream by name.
	 */
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Per-name codec state, created lazily inside run(). Only the single active worker touches it,
	 * so it is not guarded by lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();

	/**
	 * FIFO queue shared by producer threads and the worker, guarded by lock.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * True from the moment a run() is submitted until that run() finishes, guarded by lock. This
	 * keeps a second worker from being submitted while one is pending or active.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Upper bound on items handled in one run() pass. With 20, items 1 to 20 are processed and the
	 * 21st iteration stops the loop, leaving the rest for a rescheduled pass.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Copy of the transcoder map's keys. run() iterates these names.
	 */
	private List<String> transcoderNames = new ArrayList<String>();

	/**
	 * Codec bookkeeping for one transcoder. It decides when to reset the transcoder and when to
	 * send it a cached codec config packet first.
	 */
	class TranscoderInfo
	{
		/**
		 * Stays true until a packet of that media type has been handled that either needs no
		 * separate config or was preceded by a cached config.
		 */
		boolean audioConfigNeeded = true;
		boolean videoConfigNeeded = true;
		/**
		 * -1 means no non-empty packet of that type has been seen since the last reset.
		 */
		int videoCodec = -1;
		int audioCodec = -1;

		/**
		 * Returns to the initial state, so the next audio and video packets record the codec again
		 * and the config check runs again.
		 */
		final void reset()
		{
			audioConfigNeeded = true;
			videoConfigNeeded = true;
			audioCodec = -1;
			videoCodec = -1;
		}
		
	}
	
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	/**
	 * Replaces the name list with the map's current keys. Names for which the stream later returns
	 * no transcoder are skipped in run().
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		this.transcoderNames.clear();
		this.transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	/**
	 * Every enqueue method follows this pattern: append under lock, then submit this runnable only
	 * if no worker is pending or running.
	 */
	public void resetTimecodes()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	    
	/**
	 * isSequenceHeader is kept in PacketHolder.flag and passed unchanged to each transcoder's
	 * handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isSequenceHeader)
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(packet, timecode, isSequenceHeader));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

    /**
     * Called at the end of run() while lock is already held, which Java monitors allow. An item
     * queued after the loop ended is still picked up by a fresh pass.
     */
    private final void scheduleIfPending()
    {
        synchronized (lock) {
            if (!running && packetHolders.size() > 0) {
                running = true;
                threadPool.execute(this);
            }
        }
    }

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	/**
	 * A value of zero or less makes every pass stop before taking an item.
	 */
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	/**
	 * Drains the queue one item at a time. The lock is held only while taking an item, so
	 * producers are not blocked while transcoders run.
	 */
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		
		stream.getName();
		stream.getStreams();
		
		do
		{
            try {
                PacketHolder packetHolder = null;
                int size;
                synchronized (lock) {
                    // The counter rises once per iteration, including the one that finds the queue
                    // empty.
                    if (++cycleCount > maxCycleCount) {
                        done = true;
                    } else if ((size = packetHolders.size()) > 0) {
                        // Removing index 0 keeps first-in, first-out order.
                        packetHolder = packetHolders.remove(0);
                    } else {
                        done = true;
                    }
                }

                if (packetHolder != null) {

                    for (String transcoderName : transcoderNames) {
                        // Looked up on the stream for every item. A name with no current
                        // transcoder gets nothing, including close and shutdown.
                        ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
                        if (liveStreamTranscoder == null)
                            continue;

                        TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
                        if (transcoderInfo == null) {
                            transcoderInfo = new TranscoderInfo();
                            transcoderInfos.put(transcoderName, transcoderInfo);
                        }

                        if (packetHolder.type == LiveStreamTranscoderRunner.COMMAND_PACKET) {
                            boolean needsReset = false;

                            // packet type 8 = audio, 9 = video
                            int type = packetHolder.packet.getType();
                            // Codec ids are taken only from non-empty packets. Empty packets
                            // neither record a codec nor trigger a reset.
                            if (type == 8) {
                                if (packetHolder.packet.getSize() > 0) {
                                    int codecId = FLVUtils.getAudioCodec(packetHolder.packet);
                                    if (transcoderInfo.audioCodec < 0) {
                                        transcoderInfo.audioCodec = codecId;
                                    } else if (transcoderInfo.audioCodec != codecId) {
                                        needsReset = true;
                                    }
                                }
                            } else if (type == 9) {
                                if (packetHolder.packet.getSize() > 0) {
                                    int codecId = FLVUtils.getVideoCodec(packetHolder.packet);
                                    if (transcoderInfo.videoCodec < 0) {
                                        transcoderInfo.videoCodec = codecId;
                                    } else if (transcoderInfo.videoCodec != codecId) {
                                        needsReset = true;
                                    }
                                }
                            }

                            // The reset clears both codecs to -1, so the changed codec is recorded
                            // by the next packet of that type rather than by this one.
                            if (needsReset) {
                                this.resetTranscoder(liveStreamTranscoder, transcoderInfo);
                            }

                            // After a reset both flags are true. Only the flag matching this
                            // packet's type is examined. An empty packet leaves its flag set. A
                            // codec that is not id 10 for audio or id 7 for video clears the flag
                            // at once. For those two ids, a packet that is not itself a config
                            // looks up a cached config at its timecode, and if none is cached the
                            // flag stays set to retry on the next packet.
                            AMFPacket cachedPacket = null;
                            if (transcoderInfo.audioConfigNeeded || transcoderInfo.videoConfigNeeded) {
                                if (transcoderInfo.audioConfigNeeded && type == 8) {
                                    transcoderInfo.audioConfigNeeded = false;
                                    if (packetHolder.packet.getSize() <= 0) {
                                        transcoderInfo.audioConfigNeeded = true;
                                    } else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
                                        cachedPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
                                        if (cachedPacket == null) {
                                            transcoderInfo.audioConfigNeeded = true;
                                        }
                                    }
                                } else if (transcoderInfo.videoConfigNeeded && type == 9) {
                                    transcoderInfo.videoConfigNeeded = false;
                                    if (packetHolder.packet.getSize() <= 0) {
                                        transcoderInfo.videoConfigNeeded = true;
                                    } else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
                                        cachedPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
                                        if (cachedPacket == null) {
                                            transcoderInfo.videoConfigNeeded = true;
                                        }
                                    }
                                }
                            }

                            com.lanteza.wms.client.LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
                            if (cachedPacket != null) {
                                // The cached config is copied into a new packet stamped with the
                                // current packet's timecode. This leaves the cached packet
                                // unchanged and puts the config just ahead of the media packet.
                                AMFPacket queuePacket = new AMFPacket(cachedPacket.getType(), cachedPacket.getSrc(), cachedPacket.getSize());
                                queuePacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
                                queuePacket.addData(cachedPacket.getData(), 0, cachedPacket.getSize());
                                // Each transcoder call is skipped unless the transcoder holds a
                                // valid license.
                                if (licenseHolder != null && licenseHolder.isValid()) {
                                    liveStreamTranscoder.handlePacket(stream, queuePacket);
                                }
                            }

                            if (licenseHolder != null && licenseHolder.isValid()) {
                                liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
                            }
                        } else if (packetHolder.type == LiveStreamTranscoderRunner.COMMAND_ONMETADATA) {
                            com.lanteza.wms.client.LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
                            if (licenseHolder != null && licenseHolder.isValid()) {
                                liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
                            }
                        } else if (packetHolder.type == LiveStreamTranscoderRunner.COMMAND_RESETSTREAM) {
                            // Explicit reset, shared with the codec-change path.
                            this.resetTranscoder(liveStreamTranscoder, transcoderInfo);
                        } else if (packetHolder.type == LiveStreamTranscoderRunner.COMMAND_CLOSE) {
                            // Local state is reset before closing, and the catch logs the error so
                            // the remaining transcoders still receive the close.
                            try {
                                transcoderInfo.reset();

                                com.lanteza.wms.client.LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
                                if (licenseHolder != null && licenseHolder.isValid()) {
                                    liveStreamTranscoder.close(stream);
                                }
                            } catch (Exception e) {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", 368/73)+e.toString());
                            }
                        } else if (packetHolder.type == LiveStreamTranscoderRunner.COMMAND_SHUTDOWN) {
                            try {
                                // After shutting down a licensed transcoder, the application
                                // instance is notified that the transcoder was destroyed.
                                transcoderInfo.reset();

                                com.lanteza.wms.client.LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
                                if (licenseHolder != null && licenseHolder.isValid()) {
                                    liveStreamTranscoder.shutdown(stream);
                                    stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
                                }
                            } catch (Exception e) {
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", -66-56)+e.toString());
                            }

                            // release the transcoder's license counter entry and verify the license bytes
                            LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
                            if (licenseHolder != null) {
                                while (true) {
                                    try {
                                        IApplicationInstance appInstance;
                                        appInstance = stream.getStreams().getAppInstance();
                                        int at = 1;
                                        BigInteger xs;
                                        BigInteger ys;
                                        byte ls1[];
                                        byte ls2[];
                                        byte ucp2[];
                                        xs = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(55*55, ""));
                                        ys = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(39*39, ""));

                                        ls1 = xs.toByteArray();
                                        ls2 = ys.toByteArray();

                                        ucp2 = null;
                                        byte lc3[] = new byte[ModuleConnect.lc.length];
                                        System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);
                                        for (int i = 0; i < lc3.length; i++)
                                            lc3[i] = (byte)(lc3[i] ^ ls1[(i + 11) % ls1.length]);

                                        // Disconnect runs while holding the monitor of the
                                        // server-level license counter for index 1.
                                        synchronized (Server.getInstance().getLicenseCounter(at)) {
                                            ((ApplicationInstance)appInstance).getLicenseCounter(at).disconnect(licenseHolder, lc3);
                                        }

                                        byte lc2[] = new byte[ModuleConnect.lc.length];
                                        System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
                                        for (int i = 0; i < ModuleConnect.lc.length; i++) {
                                            byte olc = lc2[i];

                                            lc2[i] = (byte)(lc2[i] ^ ls1[(i + 11) % ls1.length]);
                                            byte xlc1 = lc2[i];
                                            lc2[i] = (byte)(lc2[i] ^ ls2[(i + 8) % ls2.length]);
                                            byte xlc2 = lc2[i];

                                            if (lc3[i] != lc2[i]) {
                                                WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf("", 46-(-6)) + i + FileChunk.split(53*45, "") + lc3[i] + Base64.lastIndexOf("", 176/40) + lc2[i] + Base64.lastIndexOf("", 52-45) + olc + "" + xlc1 + "" + xlc2 + "" + Base64.lastIndexOf("", 704/108) + ls1.length + "" + ls2.length + Base64.lastIndexOf("", 42+41) + lc3.length + "" + ModuleConnect.lc.length + "" + lc2.length + "");
                                                System.exit(1);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                    break;
                                }
                            }

                            // The same derivation is passed to server unregistration, followed by
                            // a byte-by-byte comparison that ends the JVM on mismatch. Exceptions
                            // are discarded, so processing moves on to the next transcoder.
                            try {
                                BigInteger xs;
                                BigInteger ys;
                                byte ls1[];
                                byte ls2[];
                                xs = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.split(44+64, ""));
                                ys = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf("", 48-(54)));

                                ls1 = xs.toByteArray();
                                ls2 = ys.toByteArray();

                                byte lc3[] = new byte[ModuleConnect.lc.length];
                                System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);
                                for (int i = 0; i < lc3.length; i++)
                                    lc3[i] = (byte)(lc3[i] ^ ls1[(i + 11) % ls1.length]);

                                Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, lc3);

                                if (lc3 != null) {
                                    byte lc2[] = new byte[ModuleConnect.lc.length];
                                    System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
                                    for (int i = 0; i < ModuleConnect.lc.length; i++) {
                                        lc2[i] = (byte)(lc2[i] ^ ls1[(i + 11) % ls1.length]);
                                        lc2[i] = (byte)(lc2[i] ^ ls2[(i + 13) % ls2.length]);
                                        if (lc2[i] != lc3[i]) {
                                            WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.lastIndexOf("", 59+87) + lc3[i] + "" + lc2[i]);
                                            System.exit(1);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // An exception while handling one item is logged and the loop continues with the
                // next item.
                WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.lastIndexOf("", 46-(-53))+e.toString());
            }
		}
		while (!done);
		
		// Clearing the flag and checking for pending items happen under one lock hold. Without
		// this, an item queued in between could sit unprocessed.
		synchronized(lock)
		{
			running = false;
			scheduleIfPending();
		}
	}

	/**
	 * Clears the codec state whether or not the license is valid. resetStream is called only for a
	 * transcoder with a valid license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) {
		transcoderInfo.reset();
		
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid()) {
			liveStreamTranscoder.resetStream(stream);
		}
	}
	
	
	/**
	 * Queue entry. packet is null for command-only entries, and timecode and flag are used only by
	 * metadata entries.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = LiveStreamTranscoderRunner.COMMAND_PACKET; 
		/**
		 * Used for the reset, close and shutdown commands.
		 */
		public PacketHolder(int type)
		{
			this.type = type;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = LiveStreamTranscoderRunner.COMMAND_PACKET;
		}
		/**
		 * Always typed as metadata, whatever packet is passed.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = LiveStreamTranscoderRunner.COMMAND_ONMETADATA;
		}
	}


}
