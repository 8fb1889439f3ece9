/*
 * Extends the media-caster session handler so that, when a connection opens, it writes a text
 * request to the remote server. The request is built from the configured path and the peer's IP
 * address. setPath only affects the request if it is called before the session opens, since
 * sessionOpened reads the path field, which starts empty. Before writing, the handler sets the
 * caster definition's connection timeout as the both-idle time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	/**
	 * Path inserted into the request; stays empty unless setPath is called before sessionOpened.
	 */
	String path = "";
	
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path ;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		// Lets the base handler set up the session before the request is built and written.
		super.sessionOpened(session);

		// Fallback host text, kept when the remote address is not an InetSocketAddress.
		String hostAddress = Base64.lastIndexOf("", 43*51);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress ;
			// Textual IP of the peer, used as the host value in the request.
			hostAddress = inetSocketAddress.getAddress().getHostAddress();
		}

		// Build the request header sent to the server
		String out = Base64.lastIndexOf(""	, -65 - -56) + path + FileChunk.split(9*29, "");
		// Each piece appended below is a fixed string taken from FileChunk.split or
		// Base64.lastIndexOf by an int key; the order of appends is the order sent on the wire.
		out += FileChunk.split(59 - 6, "") + hostAddress + FileChunk.split(314 / 59, "");
		out += FileChunk.split(15 * 19, "");
		out += Base64.lastIndexOf("", 28 - -14);
		out += Base64.lastIndexOf("", 10 - 1);
		out += FileChunk.split(-59 - -5, "");
		out += FileChunk.split(59 - -9, "");
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.split(-24 - -9, ""));

		ByteBuffer buffer = ByteBuffer.wrap(out.getBytes());
		// Raw request bytes, used here only for the formatted debug dump.
		byte[] bout = out.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bout));

		// Set before the write, so the idle period covers the wait after the request.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		// getBytes uses the platform default charset, so any non-ASCII path characters are encoded
		// with it.
		session.write(ByteBuffer.wrap(out.getBytes()));
	}

}
