package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

public class LiveStreamPacketizerSanJoseTest
{
	private static final String VHOST = "httpHDSLive";
	private static final String PACKETIZER = "sanjosestreamingpacketizer";
	private static VHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = HTTPTestServer.startVHost(VHOST);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSanJose.class.getName()));
		appInstance = HTTPTestServer.appInstance(vhost, "live");
	}

	@AfterClass
	public static void stop()
	{
		HTTPTestServer.stopVHost(VHOST);
	}

	static byte[] chunkBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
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
	public void liveStreamMakesF4FFragmentsAndBootstrap() throws Exception
	{
		final MediaStreamMap streams = appInstance.getStreams();
		HTTPTestServer.publish(vhost, appInstance, "myStream", HTTPTestServer.liveStream(25000), PACKETIZER);
		Thread.sleep(3000);
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
		java.util.List<SanJoseRepeaterHolder> items = new java.util.ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(items, -1);
		int[] counts = new int[200];
		for (SanJoseRepeaterHolder h : items) counts[h.getRepeaterType()]++;
		for (int i = 0; i < 200; i++) if (counts[i] > 0) System.out.println("TYPE "+i+" "+SanJoseRepeaterHolder.repeaterTypeToString(i)+" x"+counts[i]);
		System.out.println("PLAYLIST "+packetizer.getPlaylistStr()+" FRAG "+packetizer.getPlaylistFragmentStr());
	}
}
