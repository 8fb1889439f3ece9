/*
 * MINA demux encoder for RtmpResponseMessage: getMessageTypes names the only class it accepts, and
 * encode turns one message into a single buffer holding the header text followed by the body.
 */
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

// Writes an RtmpResponseMessage as an HTTP response (RTMPT, HTTP and HTTP streaming sessions):
// status line and headers, then the body. RTMP, RTSP and SIP responses are written as plain buffers.
public class RtmpResponseEncoder implements MessageEncoder
{
	private static final Set messageTypes;

	static
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(set);
	}

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage res = (RtmpResponseMessage)message;

		// RTMPT replies carry the RTMP tunnelling content type
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		// Set only when the caller has not already put its own Content-Type header.
		if (sessionInfo != null && sessionInfo.getProtocol() == 3 && !res.getHeaders().containsKey("Content-Type"))
			res.setHeader("Content-Type", "application/x-fcs");

		byte[] header = res.getHeaderText().getBytes("ISO-8859-1");
		// Sized exactly: the header's byte count plus getContentLength, which is also the length
		// of the one body buffer that getBodyList returns.
		ByteBuffer buf = ByteBuffer.allocate(header.length + res.getContentLength());
		buf.put(header);
		for (ByteBuffer body : res.getBodyList())
			buf.put(body);
		// flip sets the limit to the bytes written and the position to 0, so the write sends the
		// whole response.
		buf.flip();
		out.write(buf);
	}
}
