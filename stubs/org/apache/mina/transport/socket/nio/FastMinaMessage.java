// Stand-in: the server's MINA fork's message of many buffers, set as the extra of a ByteBuffer; SocketFilterChain
// (stubs/) writes its buffers in order in place of the buffer that carries it.
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private List<ByteBuffer> bodyList = null;
	private long contentLength = 0;

	public FastMinaMessage(List<ByteBuffer> bodyList, long contentLength)
	{
		this.bodyList = bodyList;
		this.contentLength = contentLength;
	}

	public List<ByteBuffer> getBodyList()
	{
		return bodyList;
	}

	public long getContentLength()
	{
		return contentLength;
	}
}
