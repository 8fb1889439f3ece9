/*
 * Builds a Smooth streamer from a streamer item the way the vhost would, then feeds
 * onPublishChunked a chunked POST head followed by two body chunks, in order. Each call gets a
 * fresh response. Only the message whose bytes end the chunked body gets a valid response, with
 * code 200; the head and the middle chunk leave their responses unanswered. The vhost is started
 * inside the test and stopped in finally, so a failed assertion does not leave it running.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

/**
 * Smooth push ingest: a chunked POST is never recognised as one (RtmpRequestDecoder.java:245/256/275: header separator,
 * header name and method hidden), and a plain POST never reaches onPublish (every path ends with the hidden suffix of
 * HTTPStreamerAdapterSmoothStreamer.java:300, so onManifest takes it). Past those stops serviceMsg hands a chunked request
 * to onPublishChunked (:279), here with the messages RtmpRequestDecoder makes of one: the head, then the body's chunks.
 */
public class SmoothPushIngestTest
{
	@Test
	public void chunkedPushIsAnsweredAtItsEnd() throws Exception
	{
		String name = "smoothPush";
		VHost vhost = HTTPTestServer.startVHost(name);
		try
		{
			// the streamer made by class name and initialised as VHostUtils.loadHTTPStreamerAdapter and VHost.init do
			HTTPStreamerItem item = new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName());
			item.setApplicationContextClass(HTTPStreamerApplicationContextSmoothStreamer.class.getName());
			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
			// The instance is made by reflection from the item's base class. init comes last, once
			// the ID, item, vhost and properties are set.
			HTTPStreamerAdapterSmoothStreamer streamer = (HTTPStreamerAdapterSmoothStreamer)Class.forName(item.getBaseClass()).newInstance();
			streamer.setID(item.getName());
			streamer.setHTTPStreamerItem(item);
			streamer.setVHost(vhost);
			streamer.setProperties(item.getProperties());
			streamer.init();

			// the head (its Content-Length is 0 for a chunked body): nothing is answered yet
			String path = "live/myStream.isml/Streams(video)";
			RtmpRequestMessage head = HTTPTestServer.request(vhost, null, 32, "POST /" + path + " HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n", path);
			// Marks the head as belonging to a chunked body, just as chunk() marks each message
			// that follows it.
			head.setChunkedMsg(true);
			assertFalse(push(streamer, vhost, head).isResponseValid());
			// a chunk of the body: still nothing; the chunk that ends the body (0 CRLF CRLF) is answered with 200
			assertFalse(push(streamer, vhost, chunk("10\r\n0123456789abcdef\r\n")).isResponseValid());
			// In the earlier chunk, the size field 10 is hex for its 16 data bytes. This chunk
			// holds 8 data bytes followed by the zero-size chunk that ends the body, so the
			// response becomes valid only here.
			RtmpResponseMessage end = push(streamer, vhost, chunk("8\r\n01234567\r\n0\r\n\r\n"));
			assertTrue(end.isResponseValid());
			assertEquals(200, end.getResponseCode());
		}
		finally
		{
			HTTPTestServer.stopVHost(name);
		}
	}

	/** a body chunk of a chunked request as RtmpRequestDecoder fills it: no head, the content length the bytes read */
	static RtmpRequestMessage chunk(String bytes) throws Exception
	{
		// The content length is the whole string, size fields and CRLFs included, with a header
		// length of 0. Under ISO-8859-1 each char is one byte, so the string length equals the
		// byte count.
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(32);
		req.setChunkedMsg(true);
		req.setHeaderLength(0);
		req.setContentLength(bytes.length());
		req.setBody(ByteBuffer.wrap(bytes.getBytes("ISO-8859-1")));
		return req;
	}

	static RtmpResponseMessage push(HTTPStreamerAdapterSmoothStreamer streamer, VHost vhost, RtmpRequestMessage req)
	{
		// A new response on every call lets each step's answer be checked on its own, without
		// earlier calls leaving state in it.
		RtmpResponseMessage resp = new RtmpResponseMessage(vhost.getName());
		streamer.onPublishChunked(System.currentTimeMillis(), null, vhost, req, resp);
		return resp;
	}
}
