/*
 * Links response writes to trackers: getPendingTracker opens the tracker for the response being
 * built, onQueWriteRequest adds each queued write to it and maps its write id, onWriteWriteRequest
 * subtracts bytes as they go out, and onCompleteWriteRequest retires the write.
 * onResponseWriteStop closes the response, so the next getPendingTracker starts a new tracker.
 * lastTracker keeps the tracker most recently written or completed, and every method shares the
 * object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

/**
 * Follows the writes of a client's responses: each response gets a tracker whose sent byte count
 * the players read to see how far behind the client is.
 */
public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private Client client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();

	public ClientWriteListener(Client client)
	{
		this.client = client;
	}

	synchronized public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no response tracker is open are not tracked.
		if (pendingTracker == null)
			return;

		Object message = writeRequest.getMessage();
		int messageSize = 0;
		// Only ByteBuffer messages add to the size; any other message counts as zero bytes but
		// still as a pending write.
		if (message instanceof ByteBuffer)
			messageSize = ((ByteBuffer)message).limit();

		long newTotalSize = pendingTracker.incTotalSize(messageSize);
		pendingTracker.incPacketCount();
		// The send time is stamped when the running total equals this write's size, i.e. on the
		// response's first write, e.g. a first 200-byte write gives total 200.
		if (newTotalSize == messageSize)
			pendingTracker.setSendTime(System.currentTimeMillis());
		trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
	}

	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long total)
	{
		long writeId = writeRequest.getWriteId();
		// Negative write ids are ignored here and in completion.
		if (writeId < 0)
			return;
		ClientResponseTracker responseTracker = trackersByWriteId.get(new Long(writeId));
		if (responseTracker != null)
		{
			// The total argument is subtracted from the tracker's remaining byte count.
			responseTracker.decRemaingSize(total);
			lastTracker = responseTracker;
		}
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;
		ClientResponseTracker responseTracker = trackersByWriteId.remove(new Long(writeId));
		if (responseTracker != null)
		{
			responseTracker.decPacketCount();
			// When a response's last pending write completes, any bytes still counted as remaining
			// are subtracted so getSent equals the full size, and the complete time is stamped.
			if (responseTracker.getPacketCount() == 0)
			{
				long remaining = responseTracker.getRemaining();
				if (remaining != 0)
					responseTracker.decRemaingSize(remaining);
				responseTracker.setCompleteTime(System.currentTimeMillis());
				lastTracker = responseTracker;
			}
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		// Closing the response here leaves writes still in flight attached to their tracker
		// through the write-id map.
		pendingTracker = null;
	}

	synchronized public ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	synchronized public ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}
}
