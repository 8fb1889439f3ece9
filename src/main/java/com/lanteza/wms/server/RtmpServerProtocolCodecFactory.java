/*
 * Builds the demuxing codec for the server's host-port acceptors, with one request decoder and one
 * response encoder as its only registered pair.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

// Codec of the server's TCP sessions: RtmpRequestDecoder in, RtmpResponseEncoder out
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
