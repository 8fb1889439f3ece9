package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	private static final String VHOST = "httpSmoothLive";
	private static final String PACKETIZER = "smoothstreamingpacketizer";
	private static VHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = HTTPTestServer.startVHost(VHOST);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSmoothStreaming.class.getName()));
		appInstance = HTTPTestServer.appInstance(vhost, "live");
	}

	@AfterClass
	public static void stop()
	{
		HTTPTestServer.stopVHost(VHOST);
	}

	static byte[] bytes(PacketFragmentList list)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object o : list.getFragments())
		{
			PacketFragment f = (PacketFragment)o;
			out.write(f.getBuffer(), f.getOffset(), f.getLen());
		}
		return out.toByteArray();
	}

	static String boxes(byte[] b, int pos, int end)
	{
		StringBuilder sb = new StringBuilder();
		while (pos + 8 <= end)
		{
			long size = ((b[pos] & 0xFFL) << 24) | ((b[pos+1] & 0xFF) << 16) | ((b[pos+2] & 0xFF) << 8) | (b[pos+3] & 0xFF);
			String type = new String(b, pos + 4, 4);
			sb.append(type).append('(').append(size).append(") ");
			if (size < 8) break;
			pos += size;
		}
		return sb.toString();
	}

	@Test
	public void liveStreamMakesFragmentsAndManifest() throws Exception
	{
		final MediaStreamMap streams = appInstance.getStreams();
		HTTPTestServer.publish(vhost, appInstance, "myStream", HTTPTestServer.liveStream(25000), PACKETIZER);
		HTTPTestServer.await("fragments", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
				return packetizer != null && packetizer.getPlaylistDuration() > 100000000L;
			}
		});
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		System.out.println("DUR "+packetizer.getPlaylistDuration()+" vbr "+packetizer.getVideoBitrate()+" abr "+packetizer.getAudioBitrate());
		System.out.println("ISMC "+packetizer.getXMLISMC());
		System.out.println("SAMPLESV "+packetizer.getXMLSamplesVideo()+" A "+packetizer.getXMLSamplesAudio());
		System.out.println("QLV "+packetizer.getXMLQualityLevelVideo()+" QLA "+packetizer.getXMLQualityLevelAudio());
		PacketFragmentList v = packetizer.getVideoPacket(0, true);
		if (v != null) { byte[] b = bytes(v); System.out.println("VFRAG "+b.length+" "+boxes(b,0,b.length)); }
		PacketFragmentList a = packetizer.getAudioPacket(0, true);
		if (a != null) { byte[] b = bytes(a); System.out.println("AFRAG "+b.length+" "+boxes(b,0,b.length)); }
	}
}
