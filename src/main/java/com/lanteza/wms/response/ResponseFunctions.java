/*
 * Serializes queued messages in arrival order. Each message is taken out under the lock and
 * written outside it, so producers can keep adding while output runs.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages waiting to be sent to a connection, in order. A message marked doBreak ends the
 * output: what follows it waits for the next response.
 */
public class ResponseFunctions
{
	private List<ResponseFunction> functions = new ArrayList<ResponseFunction>();

	public synchronized void add(ResponseFunction function)
	{
		functions.add(function);
	}

	public synchronized void clear()
	{
		functions.clear();
	}

	public synchronized boolean isPending()
	{
		return functions.size() > 0;
	}

	public int output(IFasterByteArrayOutputStream out, int chunkSize)
	{
		int bytesWritten = 0;
		while (true)
		{
			ResponseFunction function = null;
			synchronized (this)
			{
				if (functions.size() <= 0)
					break;
				function = functions.remove(0);
			}
			try
			{
				byte[] bytes = function.toBytes(false, chunkSize);
				out.write(bytes);
				bytesWritten += bytes.length;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseFunctions.class).error("ResponseFunctions.output: " + e.toString());
			}
			// A failed message is logged and dropped, and the doBreak check still runs. Messages
			// after a break stay queued for the next output call.
			if (function.doBreak)
				break;
		}
		return bytesWritten;
	}
}
