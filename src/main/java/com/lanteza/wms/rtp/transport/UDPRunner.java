/*
 * Each runner owns a FIFO queue and at most one scheduled run at a time, so the messages queued on
 * one runner are handled one after another. Without an executor, handleMessage calls the handler
 * directly on the caller's thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// hands received datagrams to their handler on the executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler messageHandler = null;
		Object message = null;

		Message(SocketAddress remoteAddress, IUDPMessageHandler messageHandler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.messageHandler = messageHandler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler messageHandler, Object message)
	{
		if (executor == null)
		{
			messageHandler.handleMessage(remoteAddress, message);
			return;
		}

		synchronized(queue)
		{
			queue.add(new Message(remoteAddress, messageHandler, message));
			// A run that is already draining the queue will pick this message up, so only the
			// first message after an idle spell submits the runner.
			if (running)
				return;
			running = true;
		}
		executor.execute(this);
	}

	public void run()
	{
		while(true)
		{
			Message message = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// Clearing running under the same lock as the empty check means a message
					// added at that moment is either taken by this loop or schedules a new run.
					running = false;
					return;
				}
				message = queue.removeFirst();
			}

			try
			{
				message.messageHandler.handleMessage(message.remoteAddress, message.message);
			}
			catch(Exception e)
			{
				// A failing handler is logged and the loop goes on with the next message.
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
