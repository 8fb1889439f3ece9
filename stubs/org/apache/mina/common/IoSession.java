// Stand-in: MINA 1.0.10's IoSession interface as the server's MINA fork extends it. The library's members are
// declared here as they are in the jar; the fork's members (write listeners, write request ids, bytes waiting,
// idle time in milliseconds) are default methods that keep their state in session attributes.
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.support.IWriteListener;

public interface IoSession
{
	String WRITE_LISTENERS = IoSession.class.getName() + ".writeListeners";
	String PENDING_WRITE_IDS = IoSession.class.getName() + ".pendingWriteIds";
	String MESSAGE_BYTES_WAITING = IoSession.class.getName() + ".messageBytesWaiting";

	IoService getService();
	IoServiceConfig getServiceConfig();
	IoHandler getHandler();
	IoSessionConfig getConfig();
	IoFilterChain getFilterChain();
	WriteFuture write(Object message);
	CloseFuture close();
	Object getAttachment();
	Object setAttachment(Object attachment);
	Object getAttribute(String key);
	Object setAttribute(String key, Object value);
	Object setAttribute(String key);
	Object removeAttribute(String key);
	boolean containsAttribute(String key);
	Set<String> getAttributeKeys();
	TransportType getTransportType();
	boolean isConnected();
	boolean isClosing();
	CloseFuture getCloseFuture();
	SocketAddress getRemoteAddress();
	SocketAddress getLocalAddress();
	SocketAddress getServiceAddress();
	int getIdleTime(IdleStatus status);
	long getIdleTimeInMillis(IdleStatus status);
	void setIdleTime(IdleStatus status, int idleTime);
	int getWriteTimeout();
	long getWriteTimeoutInMillis();
	void setWriteTimeout(int writeTimeout);
	TrafficMask getTrafficMask();
	void setTrafficMask(TrafficMask trafficMask);
	void suspendRead();
	void suspendWrite();
	void resumeRead();
	void resumeWrite();
	long getReadBytes();
	long getWrittenBytes();
	long getReadMessages();
	long getWrittenMessages();
	long getWrittenWriteRequests();
	int getScheduledWriteRequests();
	int getScheduledWriteBytes();
	long getCreationTime();
	long getLastIoTime();
	long getLastReadTime();
	long getLastWriteTime();
	boolean isIdle(IdleStatus status);
	int getIdleCount(IdleStatus status);
	long getLastIdleTime(IdleStatus status);

	// The session keeps whole seconds: a time under a second becomes one second.
	default void setIdleTimeInMillis(IdleStatus status, int idleTimeMillis)
	{
		setIdleTime(status, idleTimeMillis <= 0 ? 0 : (idleTimeMillis + 999) / 1000);
	}

	default void addWriteListener(IWriteListener listener)
	{
		List<IWriteListener> listeners = getWriteListeners();
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	default void clearWriteListeners()
	{
		getWriteListeners().clear();
	}

	@SuppressWarnings("unchecked")
	default List<IWriteListener> getWriteListeners()
	{
		synchronized (this)
		{
			List<IWriteListener> listeners = (List<IWriteListener>)getAttribute(WRITE_LISTENERS);
			if (listeners == null)
			{
				listeners = new CopyOnWriteArrayList<IWriteListener>();
				setAttribute(WRITE_LISTENERS, listeners);
			}
			return listeners;
		}
	}

	// Id of the oldest write request still waiting to be written, -1 when none waits.
	@SuppressWarnings("unchecked")
	default long getFirstWriteRequestId()
	{
		java.util.Queue<Long> pending = (java.util.Queue<Long>)getAttribute(PENDING_WRITE_IDS);
		if (pending == null)
			return -1;
		Long first = pending.peek();
		return first == null ? -1 : first.longValue();
	}

	// Bytes received on this session that are still being handled.
	default long getMessageBytesWaiting()
	{
		AtomicLong waiting = (AtomicLong)getAttribute(MESSAGE_BYTES_WAITING);
		return waiting == null ? 0 : waiting.get();
	}
}
