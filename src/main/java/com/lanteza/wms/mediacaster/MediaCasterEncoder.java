/*
 * MINA demux encoder that writes ByteBuffer messages through unchanged. It declares ByteBuffer as
 * its only handled type, so the demuxing codec sends those messages here.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	private static final Set messageTypes;

	/**
	 * Built once and wrapped as unmodifiable, so callers of getMessageTypes cannot alter it.
	 */
	static
	{
		Set set = new HashSet();
		set.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(set);
	}

	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.lastIndexOf("",396/130));
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(489/102, ""));
		// A message that is not a ByteBuffer fails here with ClassCastException.
		out.write((ByteBuffer) message);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.split(96, ""));
		return messageTypes;
	}
}
