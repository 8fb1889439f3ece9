package com.lanteza.wms.transcoder.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;

/**
 * Builds what the live transcoder runs in, the way the server builds it, from the first line past each stop:
 * a vhost with its handler pool, an application instance with a live stream type (the loaders stop at hidden
 * config names), a published source stream, and a LiveStreamTranscoder as its constructor leaves it (the constructor
 * stops at its licence check, LiveStreamTranscoder:63-69). The codec library is the stand-in built from
 * stubs/native (README); the program never loads it (TranscoderSessionNative:97), so this loads it.
 */
public class TranscoderTestHost
{
	public static final String NATIVE_LIB = "target/native/libtranscoderstub.so";
	// AVC decoder configuration record: baseline, 640x360, 25 fps
	public static final byte[] SOURCE_AVCC = BufferUtils.decodeHexString("0142c01effe100136742c01eda0280bfe58400000fa000030d421001000468ce3c80");

	public File home;
	public VHost vhost;
	public IApplicationInstance appInstance;

	public TranscoderTestHost() throws Exception
	{
		File lib = new File(NATIVE_LIB);
		if (!lib.exists())
			throw new IllegalStateException("build the codec library stand-in first (README): " + lib.getAbsolutePath());
		System.load(lib.getAbsolutePath());

		home = Files.createTempDirectory("transcoder").toFile();
		Server.getInstance();
		vhost = (VHost)VHostSingleton.getInstance("transcoderTest" + System.nanoTime(), true);
		vhost.init(home.getAbsolutePath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	public IMediaStream publishSource(String name)
	{
		Publisher source = Publisher.createInstance(appInstance);
		source.setStreamType(appInstance.getStreamType());
		source.publish(name);
		return source.getStream();
	}

	/**
	 * A LiveStreamTranscoder as its field initializers leave it, the constructor's licence check skipped.
	 */
	public static LiveStreamTranscoder newTranscoder() throws Exception
	{
		LiveStreamTranscoder lst = (LiveStreamTranscoder)sun.reflect.ReflectionFactory.getReflectionFactory()
			.newConstructorForSerialization(LiveStreamTranscoder.class, LiveStreamTranscoderBase.class.getDeclaredConstructor()).newInstance();
		set(lst, "transcoderSession", new TranscoderSession());
		set(lst, "transcoderStream", new TranscoderStream());
		set(lst, "actionListeners", new HashSet<ILiveStreamTranscoderActionNotify>());
		set(lst, "licenseHolder", new LicenseHolder());
		set(lst, "streamNameGroupDelayStartTimeout", 5000L);
		lst.setVideoDecodingBuffers(1);
		lst.setVideoEncodingBuffers(2);
		lst.setAudioDecodingBuffers(1);
		lst.setAudioEncodingBuffers(2);
		lst.setSortPackets(true);
		lst.setSortBufferSize(750);
		lst.setSortFlushInterval(75);
		lst.setSourceStreamFrameRate(29.97);
		lst.setSourceStreamMaxFrameRate(80.0);
		lst.setAddTranscoderInfoToOnMetadata(true);
		return lst;
	}

	private static void set(Object obj, String name, Object value) throws Exception
	{
		Field f = LiveStreamTranscoder.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * A destination as the template loader builds it (TranscoderStreamUtils.loadTemplateStream, which stops at its
	 * hidden element names): H.264 video at width x height (fit height), AAC audio, or pass-through (-1).
	 */
	public static TranscoderStreamDestination addDestination(TranscoderStream transcoderStream, String name, int videoCodec, int width, int height, int audioCodec)
	{
		TranscoderStreamDestination dst = new TranscoderStreamDestination();
		dst.setName(name);
		dst.setStreamName(name);
		transcoderStream.putDestination(name, dst);
		TranscoderStreamDestinationVideo video = dst.addVideo();
		video.setCodec(videoCodec);
		video.setFrameSizeWidth(width);
		video.setFrameSizeHeight(height);
		video.setBitrate(300000);
		video.init(dst);
		TranscoderStreamDestinationAudio audio = dst.addAudio();
		audio.setCodec(audioCodec);
		audio.setBitrate(96000);
		audio.init(dst);
		return dst;
	}

	public static LiveStreamTranscoderItem item()
	{
		return new LiveStreamTranscoderItem("transcode", LiveStreamTranscoder.class.getName());
	}

	public static AMFPacket packet(int type, long tc, byte[] data)
	{
		AMFPacket p = new AMFPacket(type, 1, data.length);
		p.setDataBuffer(data);
		p.setAbsTimecode(tc);
		return p;
	}

	public static AMFPacket videoConfig()
	{
		byte[] data = new byte[5 + SOURCE_AVCC.length];
		data[0] = 0x17;
		System.arraycopy(SOURCE_AVCC, 0, data, 5, SOURCE_AVCC.length);
		return packet(9, 0, data);
	}

	/**
	 * An H.264 frame (one NAL unit); level is its first payload byte, which the stand-in decoder shows as the gray level.
	 */
	public static AMFPacket videoFrame(long tc, boolean key, int level)
	{
		return packet(9, tc, new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, (byte)level, 0, 0, 2, (byte)(key ? 0x65 : 0x41), 0});
	}

	public static AMFPacket audioConfig()
	{
		return packet(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}); // AAC LC, 44100 Hz, stereo
	}

	public static AMFPacket audioFrame(long tc)
	{
		return packet(8, tc, new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60});
	}

	public static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	public void shutdown()
	{
		VHostSingleton.shutdown(vhost.getName());
		for (File f : home.listFiles())
			f.delete();
		home.delete();
	}
}
