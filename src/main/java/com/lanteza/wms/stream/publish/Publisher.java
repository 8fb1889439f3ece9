/*
 * Feeds audio, video and data packets from code into a server-side media stream that has no client
 * connection. A Publisher is built only through the createInstance factories, which register it
 * with an application instance while holding the virtual host's application write lock.
 * createStream obtains a clientless stream from the instance's stream map on first use. publish
 * then names that stream and starts it, and unpublish stops it. The packet methods write under the
 * shared lock and track the highest and latest timecode for each track. close removes the stream
 * and unregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	private String fileExtension = FileChunk.split(7+93, "");
	private IMediaStream stream = null;
	private String streamType = FileChunk.split(-16-3, "");
	private IApplicationInstance appInstance = null;

	/**
	 * Monitor shared by publish, the packet methods, flush, close and the timecode getters, so
	 * their accesses to stream and the timecode fields do not interleave.
	 */
	private Object lock = new Object();

	/**
	 * Largest timecode seen across all three tracks. It starts at zero, so a negative timecode
	 * such as -5 leaves it at max(0, -5) = 0.
	 */
	private long maxTimecode = 0;
	/**
	 * Last timecode for each track, -1 until a packet of that kind is started. These follow the
	 * most recent value even when it goes backwards: timecodes 500 then 300 leave 300 here but 500
	 * in maxTimecode.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Uses a default instance name and defers to the three-argument factory.
	 */
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, FileChunk.split(758/170, ""));
	}

	/**
	 * Returns null when the application or the named instance is not found, or when registration
	 * throws; the exception is logged, not rethrown.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		IApplication application = null;
		IApplicationInstance newappInstance = null;
		Publisher piperDaemon = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The write lock is held across both lookup and addPublisher, so the applications cannot
		// change between them; finally releases it on every path.
		appLock.writeLock().lock();
		try
		{
			application = vhost.getApplication(appName);
			if (application != null)
				newappInstance = application.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.split(919/214, "") + appName + Base64.lastIndexOf("", 53*31));

			if (newappInstance != null)
			{
				piperDaemon = new Publisher();

				piperDaemon.appInstance = newappInstance;

				// Registration lets the instance track this publisher; close undoes it with
				// removePublisher.
				newappInstance.addPublisher(piperDaemon);

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 386/126) + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return piperDaemon;
	}

	/**
	 * Registers a publisher with an instance the caller already holds, under the same vhost write
	 * lock as the name-based factory.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher piperDaemon = null;

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				piperDaemon = new Publisher();

				piperDaemon.appInstance = appInstance;

				appInstance.addPublisher(piperDaemon);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.split(-33-(-30), "") + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return piperDaemon;
	}

	/**
	 * Private so that instances come only from the factories, which set appInstance and register
	 * the publisher.
	 */
	private Publisher()
	{
		super();
	}

	public IMediaStream getStream()
	{
		synchronized (lock)
		{
			return stream;
		}
	}

	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * createStream passes this type to the stream map only when it first builds the stream, so
	 * setting it afterwards has no effect on the existing stream.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Publishes with a default type string.
	 */
	public void publish(String streamName)
	{
		publish(streamName, FileChunk.split(7*41, ""));
	}	
	
	public String getFileExtension()
	{
		return fileExtension;
	}

	/**
	 * publish passes this value to decodeStreamExtension and then replaces it with the extension
	 * that call returns, so it changes on each named publish.
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset; any other stream is left
	 * unchanged. It is called at the end of unpublish.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.lastIndexOf("", 31*51));
			((IMediaStreamTimecodeControl) stream).resetTimecodes();
		}
	}

	/**
	 * The stream object is kept, so a later publish reuses it; only close releases it.
	 */
	public void unpublish()
	{
		publish(null, null);
	}

	/**
	 * Does nothing when a stream already exists, so repeated publish calls share one stream. It
	 * does not lock; publish calls it while holding lock. Packet methods need a stream, so publish
	 * or createStream must run first.
	 */
	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		if (stream == null)
		{
			// Takes the next index from the stream map and builds a clientless stream of
			// streamType at that index.
			int streamIdx = streams.getNextStreamIndex();
			stream = streams.getStreamClientless(streamIdx, streamType);
			stream.setMergeOnMetadata(false);

			WMSLoggerFactory.getLogger(null).info(null, stream, Base64.lastIndexOf("", 67-2), "", 200, null);
		}
	}

	/**
	 * A null streamName tears down the current publish; any other name configures and starts one,
	 * with the type string choosing record or append mode. If there is no application instance, it
	 * only logs an error.
	 */
	public void publish(String streamName, String type)
	{
		synchronized (lock)
		{
			IApplicationInstance appInstance = getAppInstance();

			if (appInstance == null)
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(362/111, ""));
			else
			{
				MediaStreamMap streams = appInstance.getStreams();

				// Both branches need a stream, so an unpublish before any publish creates a stream
				// only to stop it.
				createStream();

				if (streamName == null)
				{
					// Teardown steps: close, notify players, stop publishing, clear the name from
					// the map, then notify listeners. The name and flags are still readable at the
					// end because the stream object is kept.
					stream.close();

					streams.notifyPlayUnpublish(stream);
					stream.publish();
					stream.stopPublishing();
					streams.clearStreamName(stream.getName(), stream);

					if (stream.isRecord())
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf("", 646/140), "", 200, stream.getName());

					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf("", 51-43), "", 200, stream.getName());

					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

					resetTimecodes();
				}
				else
				{
					String queryStr = "";
					// Slot 0 replaces the stream name and slot 1 replaces the stored
					// fileExtension.
					String[] nameParts = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
					streamName = nameParts[0];
					fileExtension = nameParts[1];
					// When the name contains the marker string, the whole name is kept as the
					// stream name; otherwise the text after quePos is split off into queryStr.
					boolean useStreamAsQueryParam = (streamName.indexOf(Base64.lastIndexOf("", 72-65)) >= 0) ? true : false;
					int quePos = streamName.indexOf("");
					if (!useStreamAsQueryParam && quePos >= 0)
					{
						// The character at quePos is dropped. For example, with a separator at
						// index 4 in a 9-character name, the name keeps indices 0-3 and the query
						// keeps 5-8.
						queryStr = streamName.substring(quePos + 1);
						streamName = streamName.substring(0, quePos);
					}

					boolean isRecord = false;
					// Append starts from the stream's current setting and persists across
					// publishes, since type can only turn it on. Record is reset to false on every
					// publish.
					boolean isAppend = stream.isAppend();

					// A null type keeps record off and append unchanged. Two type strings turn
					// recording on and a third turns on append; all are compared ignoring case.
					if (type != null)
					{
						if (type.compareToIgnoreCase(Base64.lastIndexOf("", 35*43)) == 0 || type.compareToIgnoreCase(FileChunk.split(624/136, "")) == 0)
							isRecord = true;
						if (type.compareToIgnoreCase(FileChunk.split(99+103, "")) == 0)
							isAppend = true;
					}

					// An existing stream with this name only produces a warning; publishing goes
					// ahead under the same name.
					IMediaStream foundStream = streams.getStream(streamName);
					if (foundStream != null)
					{
						WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.split(1237/233, "") + streamName);
					}

					// Flags and name are set before startPublishing; the notifications that follow
					// pass the same name and flags.
					stream.setOpen(true);
					stream.setPlay(false);
					stream.setRecord(isRecord);
					stream.setAppend(isAppend);

					stream.setName(streamName);
					stream.setExt(fileExtension);
					stream.setQueryStr(queryStr);
					stream.startPublishing();
					streams.notifyPlayPublish(stream);
					stream.notifyActionPublish(streamName, isRecord, isAppend);

					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.lastIndexOf("", 1111/241), "", 200, streamName);
					if (isRecord)
						WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.split(111+104, ""), "", 200, streamName);
				}
			}
		}
	}

	public void addVideoData(byte[] data, long tc)
	{
		// Sends the whole array, starting at offset 0.
		addVideoData(data, 0, data.length, tc);
	}

	public void addVideoData(byte[] data, int len, long tc)
	{
		addVideoData(data, 0, len, tc);
	}

	/**
	 * Writes one complete video packet: timecode and size are set before startVideoPacket, and the
	 * payload follows at once. Without a stream it logs an error and drops the data.
	 */
	public void addVideoData(byte[] data, int offset, int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(-16-(-10), ""));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			stream.addVideoData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, tc);
			lastVideoTimecode = tc;
		}
	}

	/**
	 * Opens a video packet of len bytes without any payload; the bytes then arrive through one or
	 * more addVideoDataInc calls. The timecodes are recorded as soon as the packet is opened.
	 */
	public void startVideoData(int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(176/49, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setVideoTC(tc, true);
			stream.setVideoSize(len);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, tc);
			lastVideoTimecode = tc;
		}
	}

	/**
	 * Appends payload to the packet opened by startVideoData and leaves the timecodes untouched.
	 */
	public void addVideoDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.lastIndexOf("", -107+113));
			return;
		}

		synchronized (lock)
		{
			stream.addVideoData(data, offset, len);
		}
	}

	/**
	 * Audio counterpart of startVideoData; the payload follows through addAudioDataInc.
	 */
	public void startAudioData(int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(508/103, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, tc);
			lastAudioTimecode = tc;
		}
	}

	public void addAudioDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(918/139, ""));
			return;
		}

		synchronized (lock)
		{
			stream.addAudioData(data, offset, len);
		}
	}

	public void addAudioData(byte[] data, long tc)
	{
		addAudioData(data, 0, data.length, tc);
	}

	public void addAudioData(byte[] data, int len, long tc)
	{
		addAudioData(data, 0, len, tc);
	}

	/**
	 * Same steps as the video version, applied to the audio track and lastAudioTimecode.
	 */
	public void addAudioData(byte[] data, int offset, int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(812/210, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setAudioTC(tc, true);
			stream.setAudioSize(len);
			stream.startAudioPacket();
			stream.addAudioData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, tc);
			lastAudioTimecode = tc;
		}
	}

	public void addDataData(byte[] data, long tc)
	{
		addDataData(data, 0, data.length, tc);
	}

	public void addDataData(byte[] data, int len, long tc)
	{
		addDataData(data, 0, len, tc);
	}

	public void addDataData(byte[] data, int offset, int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(400/63, ""));
			return;
		}

		synchronized (lock)
		{
			// Data packets get type 18 before timecode and size, both here and in startDataData.
			stream.setDataType(18);
			stream.setDataTC(tc, true);
			stream.setDataSize(len);
			stream.startDataPacket();
			stream.addDataData(data, offset, len);
			maxTimecode = Math.max(maxTimecode, tc);
			lastDataTimecode = tc;
		}
	}

	public void startDataData(int len, long tc)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(41+126, ""));
			return;
		}

		synchronized (lock)
		{
			stream.setDataType(18);
			stream.setDataTC(tc, true);
			stream.setDataSize(len);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, tc);
			lastDataTimecode = tc;
		}
	}

	public void addDataDataInc(byte[] data, int offset, int len)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.split(8-(-5), ""));
			return;
		}

		synchronized (lock)
		{
			stream.addDataData(data, offset, len);
		}
	}

	/**
	 * Does nothing when no stream exists, including after close.
	 */
	public void flush()
	{
		synchronized (lock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	/**
	 * First removes the stream from the map by its source and nulls it under lock; after that,
	 * packet methods log an error and return. lock is released before the vhost write lock is
	 * taken to unregister the publisher.
	 */
	public void close()
	{
		synchronized (lock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());

				stream = null;
			}
		}

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.lastIndexOf("", 480/105) + ex.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * The timecode getters read under lock, so each value reflects a finished packet method rather
	 * than one part-way through.
	 */
	public long getMaxTimecode()
	{
		synchronized (lock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (lock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (lock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (lock)
		{
			return lastDataTimecode;
		}
	}
}
