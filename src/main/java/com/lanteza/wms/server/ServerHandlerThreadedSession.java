/*
 * Queues one session's handler events and replays them in order on an Executor, with at most one
 * task per session running at a time. addEvent appends under lock and submits this Runnable only
 * when the scheduled flag is clear. run drains the queue and clears the flag under the same lock
 * once the queue is empty. An event added while draining is therefore either picked up by the
 * running loop or causes a new submission, and is never stranded. The protocol, set from outside,
 * decides through isThreaded whether callers queue events at all.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	private int protocol = 0; 
	
	public boolean isThreaded()
	{
		return (protocol == 1 || protocol == 16 || protocol == 17);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();

	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}

	public void addEvent(int type, Object event, IdleStatus status, Throwable throwable)
	{
		synchronized (lock)
		{
			// consecutive idle events are collapsed into one
			boolean ignoreEvent = false;
			// Only the newest still-queued event is checked: idle then idle keeps one, but idle,
			// message, idle keeps both idle events.
			if (type == 5 && events.size() > 0)
			{
				ServerHandlerEvent lastEvent = events.getLast();
				if (lastEvent.getType() == 5)
					ignoreEvent = true;
			}
			if (ignoreEvent)
				return;
			ServerHandlerEvent e = new ServerHandlerEvent(type, event, status, throwable);
			events.add(e);
			if (!scheduled)
			{
				scheduled = true;
				executor.execute(this);
			}
		}
	}
	public void run()
	{
		while (true)
		{
			ServerHandlerEvent e = null;

			synchronized (lock)
			{
				if ((e = events.poll()) == null)
				{
					scheduled = false;
					break;
				}
			}

			try
			{
				switch (e.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 4:
					handler.messageReceived(session, e.getMessage());
					break;
				case 5:
					handler.sessionIdle(session, e.getStatus());
					break;
				case 6:
					handler.exceptionCaught(session, e.getCause());
					break;
				default:
					break;
				}
			}
			catch (Exception ex)
			{
				// A handler failure is logged at debug level and the loop moves on to the next
				// event, so one failing event does not stop this session's queue.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.split(-15 - 53, "")+ex.toString());
			}
		}
	}
}
