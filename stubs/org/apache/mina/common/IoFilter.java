// Stand-in: MINA 1.0.10's IoFilter interface as the server's MINA fork extends it: each WriteRequest carries
// a write id, given in the order the requests are made. The rest is declared as in the library.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public interface IoFilter
{
	void init() throws Exception;
	void destroy() throws Exception;
	void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;
	void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;
	void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;
	void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;
	void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;
	void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;
	void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;
	void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;
	void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;
	void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;
	void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;
	void filterClose(NextFilter nextFilter, IoSession session) throws Exception;
	void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	public interface NextFilter
	{
		void sessionCreated(IoSession session);
		void sessionOpened(IoSession session);
		void sessionClosed(IoSession session);
		void sessionIdle(IoSession session, IdleStatus status);
		void exceptionCaught(IoSession session, Throwable cause);
		void messageReceived(IoSession session, Object message);
		void messageSent(IoSession session, Object message);
		void filterWrite(IoSession session, WriteRequest writeRequest);
		void filterClose(IoSession session);
	}

	public static class WriteRequest
	{
		private static final AtomicLong nextWriteId = new AtomicLong(0);

		private static final WriteFuture UNUSED_FUTURE = new WriteFuture()
		{
			public boolean isWritten() { return false; }
			public void setWritten(boolean written) { }
			public IoSession getSession() { return null; }
			public Object getLock() { return this; }
			public void join() { }
			public boolean join(long timeoutInMillis) { return true; }
			public boolean isReady() { return true; }
			public void addListener(IoFutureListener listener) { throw new IllegalStateException("This future is not used"); }
			public void removeListener(IoFutureListener listener) { throw new IllegalStateException("This future is not used"); }
		};

		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private final long writeId = nextWriteId.incrementAndGet();

		public WriteRequest(Object message)
		{
			this(message, null, null);
		}

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			if (message == null)
				throw new NullPointerException("message");
			this.message = message;
			this.future = future == null ? UNUSED_FUTURE : future;
			this.destination = destination;
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public Object getMessage()
		{
			return message;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public String toString()
		{
			return message.toString();
		}
	}
}
