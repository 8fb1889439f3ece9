// Stand-in: MINA 1.1.7's filter chain of a socket session, own code, with the server's MINA fork's additions:
// a buffer that carries a FastMinaMessage is written as that message's buffers; each queued write request is
// told to the session's write listeners (queued, written, done) and its id kept until it is written
// (IoSession.getFirstWriteRequestId); received bytes count as waiting while the chain handles them
// (IoSession.getMessageBytesWaiting).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.common.support.AbstractIoFilterChain;
import org.apache.mina.common.support.DefaultWriteFuture;
import org.apache.mina.common.support.IWriteListener;

class SocketFilterChain extends AbstractIoFilterChain
{
	SocketFilterChain(IoSession session)
	{
		super(session);
	}

	public void fireMessageReceived(IoSession session, Object message)
	{
		long size = message instanceof ByteBuffer ? ((ByteBuffer)message).remaining() : 0;
		AtomicLong waiting = waiting(session);
		waiting.addAndGet(size);
		try
		{
			super.fireMessageReceived(session, message);
		}
		finally
		{
			waiting.addAndGet(-size);
		}
	}

	protected void doWrite(IoSession session, WriteRequest writeRequest)
	{
		ByteBuffer buffer = (ByteBuffer)writeRequest.getMessage();
		if (buffer.getExtra() instanceof FastMinaMessage)
		{
			List<ByteBuffer> bodyList = ((FastMinaMessage)buffer.getExtra()).getBodyList();
			buffer.setExtra(null);
			for (int i = 0; i < bodyList.size(); i++)
			{
				WriteFuture future = i == bodyList.size() - 1 ? writeRequest.getFuture() : new DefaultWriteFuture(session);
				queue((SocketSessionImpl)session, new WriteRequest(bodyList.get(i), future, writeRequest.getDestination()));
			}
			if (bodyList.isEmpty())
				writeRequest.getFuture().setWritten(true);
		}
		else
			queue((SocketSessionImpl)session, writeRequest);
		if (session.getTrafficMask().isWritable())
			((SocketSessionImpl)session).getIoProcessor().flush((SocketSessionImpl)session);
	}

	private void queue(SocketSessionImpl session, final WriteRequest writeRequest)
	{
		final ByteBuffer buffer = (ByteBuffer)writeRequest.getMessage();
		buffer.mark();
		final int size = buffer.remaining();
		if (size == 0)
			session.increaseScheduledWriteRequests();
		else
			session.increaseScheduledWriteBytes(size);

		final List<IWriteListener> listeners = session.getWriteListeners();
		final Queue<Long> pending = pendingWriteIds(session);
		pending.add(Long.valueOf(writeRequest.getWriteId()));
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(writeRequest);
		IoFutureListener done = new IoFutureListener()
		{
			public void operationComplete(IoFuture future)
			{
				pending.remove(Long.valueOf(writeRequest.getWriteId()));
				for (IWriteListener listener : listeners)
				{
					listener.onWriteWriteRequest(writeRequest, size);
					listener.onCompleteWriteRequest(writeRequest);
				}
			}
		};
		if (writeRequest.getFuture() instanceof DefaultWriteFuture)
			writeRequest.getFuture().addListener(done);
		session.getWriteRequestQueue().add(writeRequest);
	}

	protected void doClose(IoSession session) throws IOException
	{
		((SocketSessionImpl)session).getIoProcessor().remove((SocketSessionImpl)session);
	}

	@SuppressWarnings("unchecked")
	private static synchronized Queue<Long> pendingWriteIds(IoSession session)
	{
		Queue<Long> pending = (Queue<Long>)session.getAttribute(IoSession.PENDING_WRITE_IDS);
		if (pending == null)
		{
			pending = new ConcurrentLinkedQueue<Long>();
			session.setAttribute(IoSession.PENDING_WRITE_IDS, pending);
		}
		return pending;
	}

	private static synchronized AtomicLong waiting(IoSession session)
	{
		AtomicLong waiting = (AtomicLong)session.getAttribute(IoSession.MESSAGE_BYTES_WAITING);
		if (waiting == null)
		{
			waiting = new AtomicLong();
			session.setAttribute(IoSession.MESSAGE_BYTES_WAITING, waiting);
		}
		return waiting;
	}
}
