/*
 * Drains the client's request queue on one thread: each loop takes the next request under the
 * lock, then parses its bytes into a list of functions and runs them outside the lock. The loop
 * ends when the running flag is cleared or the queue is empty, and it clears running itself so
 * callers can see the worker is idle. Any exception stops the loop and is logged, and the finally
 * block always resets running and thread.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Turns a client's received bytes into messages (RequestProcessData) and runs them
 * (RequestProcessFunctions). As a Runnable it works off the request data queued on its client.
 */
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		// processNextRequest fills the list, which processFunctions then runs, both with the same
		// vhost and client.
		List functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				synchronized (this)
				{
					// setRunning(false) stops the loop before the next request, never in the
					// middle of one.
					if (!running)
						break;
					requestData = client.getNextRequestData();
					if (requestData == null)
					{
						// Cleared in the same locked block that found the queue empty, so
						// isRunning turns false exactly when the worker gives up.
						running = false;
						break;
					}
				}
				ByteBuffer buffer = requestData.getRequestByteBuffer();
				// The whole buffer, from 0 to its limit, is handed over as the bytes to process.
				processNextReq(client.getVHost(), client, buffer, 0, buffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
		}
		finally
		{
			synchronized (this)
			{
				running = false;
				thread = null;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
