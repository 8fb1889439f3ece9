/*
 * MINA demux decoder that claims every input and passes the received bytes on as a single
 * MediaCasterMessage, logging each call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf("",422/87));
	}

	/**
	 * Always claims the buffer, so within the demuxing codec this decoder takes every message.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf("",1103/231));
		return MessageDecoderResult.OK;
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf("",340/65));

		MediaCasterMessage message = new MediaCasterMessage();
		// The array is sized by limit, so the buffer's position must be 0 for get to fill it.
		byte[] data = new byte[in.limit()];
		in.get(data);
		message.setMessage(data);

		// Returning OK after a single write means the whole buffer is consumed as one message.
		out.write(message);

		return MessageDecoderResult.OK;
	}
}
