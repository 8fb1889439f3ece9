package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live transcoding and its notifies: LiveStreamTranscoder.init (past its constructor's licence check) builds the
 * TranscoderSession with its workers, packet sorter and destinations; packets go in at TranscoderSession.handlePacket
 * (LiveStreamTranscoder.handlePacket stops at its licence holder, LiveStreamTranscoder:246).
 */
public class LiveStreamTranscoderTest
{
	private static TranscoderTestHost host;

	@BeforeClass
	public static void setUp() throws Exception
	{
		host = new TranscoderTestHost();
	}

	@AfterClass
	public static void tearDown()
	{
		host.shutdown();
	}

	static ILiveStreamTranscoderActionNotify recorder(final List<String> events, final Map<String, Object> infos)
	{
		return (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(LiveStreamTranscoderTest.class.getClassLoader(),
			new Class[] {ILiveStreamTranscoderActionNotify.class}, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getDeclaringClass() == Object.class)
						return method.getName().equals("equals") ? (Object)(proxy == args[0]) : method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : "recorder";
					events.add(method.getName());
					Object last = args[args.length - 1];
					if (last instanceof MediaCodecInfoVideo || last instanceof MediaCodecInfoAudio)
						infos.put(method.getName(), last);
					return null;
				}
			});
	}

	@Test
	public void transcodesLiveSourceIntoDestination() throws Exception
	{
		IMediaStream source = host.publishSource("cam");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final Map<String, Object> infos = new ConcurrentHashMap<String, Object>();
		lst.addActionListener(recorder(events, infos));
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderTestHost.addDestination(stream, "cam_180p", 7, 320, 180, 10);
		stream.getSource().init(stream);
		// the source's one decode parameter has a hidden name; resolving it stops at TranscoderNativeParameterInfo:320
		stream.getSource().getVideo().getEncodingParameters().clear();

		lst.init("cam", source, "live", host.appInstance, TranscoderTestHost.item());
		assertTrue(lst.isTemplateLoaded());
		assertEquals(events.toString(), "onInitStart", events.get(0));
		assertEquals("onInitStop", events.get(events.size() - 1));
		assertTrue(events.containsAll(java.util.Arrays.asList("onSessionDestinationCreate", "onSessionVideoEncodeCreate", "onSessionAudioEncodeCreate", "onSessionVideoEncodeInit", "onSessionAudioEncodeInit")));

		final TranscoderSession session = lst.getTranscodingSession();
		assertTrue(session.getNativeObj() != 0);
		session.handlePacket(source, TranscoderTestHost.videoConfig());
		session.handlePacket(source, TranscoderTestHost.audioConfig());
		for (int i = 0; i < 10; i++)
		{
			session.handlePacket(source, TranscoderTestHost.videoFrame(i * 40, i == 0, 100));
			session.handlePacket(source, TranscoderTestHost.audioFrame(i * 23));
		}

		final IMediaStream out = session.getSessionDestination("cam_180p").getPublisher().getStream();
		TranscoderTestHost.waitFor("encoded video and audio", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return out.getVideoTC() == 360 && session.getEncoderCounts()[TranscoderSession.TRANSCODERCOUNT_AUDIOVIDEO] == 1;
			}
		});

		MediaCodecInfoVideo decoded = (MediaCodecInfoVideo)infos.get("onSessionVideoDecodeCodecInfo");
		assertEquals(640, decoded.getVideoWidth());
		assertEquals(360, decoded.getVideoHeight());
		MediaCodecInfoVideo encoded = (MediaCodecInfoVideo)infos.get("onSessionVideoEncodeCodecInfo");
		assertEquals(7, encoded.getCodecId());
		assertEquals(320, encoded.getVideoWidth());
		assertEquals(180, encoded.getVideoHeight());
		assertEquals(25.0, encoded.getFrameRate(), 0.01);
		assertEquals(7, out.getPublishVideoCodecId());
		// the AAC output stops at its codec config: AACUtils.decodeFrame reads the empty AACUtils.AAC_SAMPLERATES (AACUtils:8)
		assertEquals(10, out.getPublishAudioCodecId());
		assertTrue(!infos.containsKey("onSessionAudioEncodeCodecInfo"));
		assertEquals(11, session.getMediaPacketsVideoProcessed()); // the codec config and ten frames

		lst.shutdown(source);
		assertEquals(0, session.getNativeObj());
		assertEquals("onShutdownStop", events.get(events.size() - 1));
		assertTrue(!session.getPacketSorter().isAlive() || waitDead(session.getPacketSorter()));
	}

	static byte[] bgra(int w, int h, int b, int g, int r)
	{
		byte[] px = new byte[w * h * 4];
		for (int i = 0; i < w * h; i++)
		{
			px[i * 4] = (byte)b;
			px[i * 4 + 1] = (byte)g;
			px[i * 4 + 2] = (byte)r;
			px[i * 4 + 3] = (byte)255;
		}
		return px;
	}

	@Test
	public void overlaysFrameGrabsAndFrameNotifies() throws Exception
	{
		IMediaStream source = host.publishSource("cam2");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderStreamDestination dst = TranscoderTestHost.addDestination(stream, "cam2_180p", 7, 320, 180, -1);
		stream.getSource().init(stream);
		stream.getSource().getVideo().getEncodingParameters().clear();
		lst.init("cam2", source, "live", host.appInstance, TranscoderTestHost.item());
		final TranscoderSession session = lst.getTranscodingSession();

		// a red overlay on the source (0,0 8x8, scaled from 4x4), a blue one on the destination (10,10 4x4)
		TranscoderVideoOverlayFrame red = new TranscoderVideoOverlayFrame(4, 4, bgra(4, 4, 0, 0, 255));
		red.setDstWidth(8);
		red.setDstHeight(8);
		stream.getSource().getVideo().addOverlay(0, red);
		TranscoderVideoOverlayFrame blue = new TranscoderVideoOverlayFrame(4, 4, bgra(4, 4, 255, 0, 0));
		blue.setDstX(10);
		blue.setDstY(10);
		dst.getVideo().addOverlay(1, blue);

		final Map<String, java.awt.image.BufferedImage> grabs = new ConcurrentHashMap<String, java.awt.image.BufferedImage>();
		stream.getSource().getVideo().grabFrame(new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(java.awt.image.BufferedImage image)
			{
				grabs.put("source", image);
			}
		}, 64, 36);
		dst.getVideo().grabFrame(new ITranscoderFrameGrabResult()
		{
			public void onGrabFrame(java.awt.image.BufferedImage image)
			{
				grabs.put("destination", image);
			}
		});

		final List<String> frameEvents = Collections.synchronizedList(new ArrayList<String>());
		InvocationHandler count = new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				frameEvents.add(method.getName());
				return null;
			}
		};
		session.getSessionVideo().addFrameListener((ITranscoderVideoDecoderNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ITranscoderVideoDecoderNotify.class}, count));
		session.getSessionVideo().getEncode("cam2_180p").addFrameListener((ITranscoderVideoEncoderNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {ITranscoderVideoEncoderNotify.class}, count));

		session.handlePacket(source, TranscoderTestHost.videoConfig());
		for (int i = 0; i < 3; i++)
			session.handlePacket(source, TranscoderTestHost.videoFrame(i * 40, i == 0, 100));
		TranscoderTestHost.waitFor("frame grabs", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return grabs.size() == 2 && session.getSessionDestination("cam2_180p").getPublisher().getStream().getVideoTC() == 80;
			}
		});

		java.awt.image.BufferedImage src = grabs.get("source");
		assertEquals(64, src.getWidth());
		assertEquals(36, src.getHeight());
		assertEquals(0xFF0000, src.getRGB(7, 7) & 0xFFFFFF);
		assertEquals(0x646464, src.getRGB(8, 8) & 0xFFFFFF);
		java.awt.image.BufferedImage out = grabs.get("destination");
		assertEquals(320, out.getWidth());
		assertEquals(180, out.getHeight());
		assertEquals(0xFF0000, out.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0000FF, out.getRGB(13, 13) & 0xFFFFFF);
		assertEquals(0x646464, out.getRGB(14, 14) & 0xFFFFFF);
		assertEquals(3, Collections.frequency(frameEvents, "onBeforeDecodeFrame"));
		assertEquals(3, Collections.frequency(frameEvents, "onAfterScaleFrame"));
		assertEquals(3, Collections.frequency(frameEvents, "onAfterEncodeFrame"));
		lst.shutdown(source);
	}

	@Test
	public void destinationFrameSizesFrameSkipsAndPassThrough() throws Exception
	{
		IMediaStream source = host.publishSource("cam3");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderTestHost.addDestination(stream, "fitwidth", 7, 320, 100, -1).getVideo().setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH);
		TranscoderStreamDestinationVideo match = TranscoderTestHost.addDestination(stream, "match", 7, 0, 0, -1).getVideo();
		match.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE);
		match.setSkipFrameCount(1);
		TranscoderTestHost.addDestination(stream, "keys", 7, 160, 90, -1);
		TranscoderTestHost.addDestination(stream, "pass", -1, 0, 0, -1);
		stream.getSource().init(stream);
		stream.getSource().getVideo().getEncodingParameters().clear();
		lst.init("cam3", source, "live", host.appInstance, TranscoderTestHost.item());
		final TranscoderSession session = lst.getTranscodingSession();
		session.getSessionVideo().getEncode("keys").setKeyFramesOnly(true);

		final List<String> encoded = Collections.synchronizedList(new ArrayList<String>());
		for (final String name : new String[] {"fitwidth", "match", "keys"})
		{
			session.getSessionVideo().getEncode(name).addFrameListener(new ITranscoderVideoEncoderNotify()
			{
				public void onBeforeEncodeFrame(TranscoderSessionVideoEncode encode, TranscoderStreamDestinationVideo video, long frameIndex)
				{
					encoded.add(name);
				}

				public void onAfterEncodeFrame(TranscoderSessionVideoEncode encode, TranscoderStreamDestinationVideo video, long frameIndex)
				{
				}
			});
		}

		session.handlePacket(source, TranscoderTestHost.videoConfig());
		for (int i = 0; i < 10; i++)
			session.handlePacket(source, TranscoderTestHost.videoFrame(i * 40, i % 5 == 0, 100));
		TranscoderTestHost.waitFor("encoded frames", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return encoded.size() == 18 && session.getSessionDestination("pass").getPublisher().getStream().getVideoTC() == 360;
			}
		});

		// fit width keeps the source's aspect; skipping one frame in two restarts at each key frame; key frames only
		assertEquals(10, Collections.frequency(encoded, "fitwidth"));
		assertEquals(6, Collections.frequency(encoded, "match"));
		assertEquals(2, Collections.frequency(encoded, "keys"));
		assertSize(320, 180, session.getSessionVideo().getEncode("fitwidth").getCodecInfo());
		assertSize(640, 360, session.getSessionVideo().getEncode("match").getCodecInfo());
		assertSize(160, 90, session.getSessionVideo().getEncode("keys").getCodecInfo());
		assertEquals(1, session.getVideoEncoderWorker("pass").isPassThrough() ? 1 : 0);
		lst.shutdown(source);
	}

	private long now = 1000000L;

	private void behind(TranscoderSession session, TranscoderAMFPacketHolder waiting, long behindMs, int samples)
	{
		for (int i = 0; i < samples; i++, now += 1001)
		{
			waiting.systime = now - behindMs;
			session.updateBehindFilter(now);
		}
	}

	@Test
	public void behindFilterDropsVideoThenAudioAsTheBacklogGrows() throws Exception
	{
		IMediaStream source = host.publishSource("cam4");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderTestHost.addDestination(stream, "cam4_180p", 7, 320, 180, 10);
		stream.getSource().init(stream);
		lst.init("cam4", source, "live", host.appInstance, TranscoderTestHost.item());
		TranscoderSession session = lst.getTranscodingSession();
		TranscoderSessionVideo video = session.getSessionVideo();
		TranscoderSessionVideoEncode encode = video.getEncode("cam4_180p");
		TranscoderAMFPacketHolder waiting = new TranscoderAMFPacketHolder(TranscoderTestHost.videoFrame(0, true, 1));
		video.addPacket(waiting);

		// the average of the last five one-second samples against 1500/2500/3500/4000/6000 ms (audio: 6000 ms)
		behind(session, waiting, 1000, 6);
		assertEquals(0, encode.getSkipFrameCount());
		behind(session, waiting, 2600, 5);
		assertEquals(2, encode.getSkipFrameCount());
		assertEquals(0, video.getDecoderFilter());
		behind(session, waiting, 3600, 5);
		assertEquals(4, encode.getSkipFrameCount());
		behind(session, waiting, 4500, 5);
		assertEquals(0, encode.getSkipFrameCount());
		assertEquals(1, video.getDecoderFilter());
		assertEquals(0, session.getSessionAudio().getDecoderFilter());
		behind(session, waiting, 7000, 5);
		assertEquals(255, video.getDecoderFilter());
		assertEquals(255, session.getSessionAudio().getDecoderFilter());
		video.popPacket();
		behind(session, waiting, 0, 5);
		assertEquals(0, video.getDecoderFilter());
		assertEquals(0, session.getSessionAudio().getDecoderFilter());
		lst.shutdown(source);
	}

	@Test
	public void nameGroupMemberWithoutVideoHasItsBitrate() throws Exception
	{
		IMediaStream source = host.publishSource("cam5");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderStreamDestination dst = TranscoderTestHost.addDestination(stream, "cam5_audio", 7, 320, 180, 10);
		dst.setVideo(null);
		stream.getSource().init(stream);
		lst.init("cam5", source, "live", host.appInstance, TranscoderTestHost.item());

		// an audio-only rendition: its bitrate is the audio bitrate, nothing of video is waited for
		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName("cam5_audio");
		TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
		member.checkRediness(rediness, lst, stream);
		assertTrue(rediness.toString(), rediness.hasBitrate() && !rediness.videoCodecIdMissing && !rediness.sizeMissing);
		lst.shutdown(source);
	}

	@Test
	public void aacCodecConfigWithoutSorterIsPublishedWhole() throws Exception
	{
		IMediaStream source = host.publishSource("cam6");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		lst.setSortPackets(false);
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderTestHost.addDestination(stream, "cam6_aac", -1, 0, 0, 10);
		stream.getSource().init(stream);
		lst.init("cam6", source, "live", host.appInstance, TranscoderTestHost.item());
		TranscoderSession session = lst.getTranscodingSession();
		session.handlePacket(source, TranscoderTestHost.audioConfig());
		session.handlePacket(source, TranscoderTestHost.audioFrame(0));
		final IMediaStream out = session.getSessionDestination("cam6_aac").getPublisher().getStream();
		TranscoderTestHost.waitFor("the AAC encoder", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return out.getPublishAudioCodecId() == 10;
			}
		});

		// the config as sendAACCodecConfig hands it on with the encoded frame it was made from (its own codec
		// config stops at AACUtils.decodeFrame, which reads the empty AACUtils.AAC_SAMPLERATES, AACUtils:8): the
		// packet length given to the stream is that of the config (the stream's receiver stops at its licence,
		// LiveReceiver:2028)
		TranscoderPacket frame = new TranscoderPacket();
		frame.buffer = new byte[20];
		frame.len = 20;
		assertTrue(session.getAudioEncoderWorkers().get(0).sendAACFrame(frame, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		assertEquals(4, out.getAudioSize());
		lst.shutdown(source);
	}

	@Test
	public void decoderErrorStatusEndsThePollOfThePacket() throws Exception
	{
		IMediaStream source = host.publishSource("cam7");
		LiveStreamTranscoder lst = TranscoderTestHost.newTranscoder();
		TranscoderStream stream = lst.getTranscodingStream();
		TranscoderTestHost.addDestination(stream, "cam7_180p", 7, 320, 180, -1);
		stream.getSource().init(stream);
		stream.getSource().getVideo().getEncodingParameters().clear();
		lst.init("cam7", source, "live", host.appInstance, TranscoderTestHost.item());
		final TranscoderSession session = lst.getTranscodingSession();
		session.handlePacket(source, TranscoderTestHost.videoConfig());
		session.handlePacket(source, TranscoderTestHost.videoFrame(40, true, 100));
		final TranscoderWorkerVideoDecoder decoder = session.getVideoDecoderWorker();
		TranscoderTestHost.waitFor("the first frame", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return session.getSessionDestination("cam7_180p").getPublisher().getStream().getVideoTC() == 40 && !decoder.isRunning();
			}
		});

		// a decoder that fails the next packet with an error status and no result bits (after 50 polls: done)
		final java.util.concurrent.atomic.AtomicInteger polls = new java.util.concurrent.atomic.AtomicInteger();
		decoder.nativeSession = new TranscoderSessionNative()
		{
			public long videoDecoderDecode(long sessionId, long videoDecoderBufferSetID, TranscoderLongByReference result)
			{
				if (polls.incrementAndGet() > 50)
					result.value = TranscoderSessionNative.DECODERESULT_FRAMEDONE;
				return 1;
			}
		};
		session.handlePacket(source, TranscoderTestHost.videoFrame(80, false, 100));
		TranscoderTestHost.waitFor("the decoder run", new java.util.concurrent.Callable<Boolean>()
		{
			public Boolean call()
			{
				return polls.get() > 0 && !decoder.isRunning();
			}
		});
		assertEquals(1, polls.get());
		lst.shutdown(source);
	}

	private static void assertSize(int width, int height, MediaCodecInfoVideo info)
	{
		assertNotNull(info);
		assertEquals(width + "x" + height, info.getVideoWidth() + "x" + info.getVideoHeight());
	}

	private static boolean waitDead(Thread t) throws InterruptedException
	{
		t.join(2000);
		return !t.isAlive();
	}
}
