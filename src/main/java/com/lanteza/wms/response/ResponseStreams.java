/*
 * Queues each stream with media ready only once, and drains the queue in one call. A snapshot is
 * taken and the queue cleared under the lock, then each stream's player writes outside it, so a
 * stream added during output waits for the next call.
 */
package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playing streams that have media to send: each one's player writes its packets on the
 * stream's data, audio and video chunk streams of the client.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> pending = null;
		synchronized (this)
		{
			pending = new ArrayList<IMediaStream>(streams);
			streams.clear();
		}

		int bytesWritten = 0;
		for (IMediaStream stream : pending)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A stream with no player is dropped from this round.
				if (player == null)
					continue;
				// audio, video and data bytes and packet counts
				long[] playStats = new long[8];
				bytesWritten += player.play((OutputStream)out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), playStats);
				// Even slots 0, 2 and 4 are added as bytes and odd slots 1, 3 and 5 as counts;
				// slots 6 and 7 are not read here.
				client.incrementMediaOutBytes(playStats[0] + playStats[2] + playStats[4], playStats[1] + playStats[3] + playStats[5]);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ResponseStreams.class).error("ResponseStreams.output: " + e.toString());
			}
		}
		return bytesWritten;
	}
}
