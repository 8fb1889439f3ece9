/*
 * Batches reads on one IRandomAccessReader. addRequest only queues a file range and the place its
 * bytes should go. flushReads sorts the queue by file position and merges neighbouring ranges into
 * groups. It reads each group with one seek and read under the reader's lock, then copies each
 * request's share out of the work buffer. Every flush empties the queue, including one that fails.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Read optimizer over an IRandomAccessReader: requests are sorted by file position and neighbouring requests
 * (gaps below the buffer size) are read with one read into a work buffer.
 */
public class DirectRandomAccessReadOptimizer implements IRandomAccessReadOptimizer
{
	/**
	 * One queued read: size bytes starting at filePos, copied into buffer from offset.
	 */
	class ReadRequest
	{
		long filePos = 0;
		int size = 0;
		byte[] buffer = null;
		int offset = 0;
	}

	protected IRandomAccessReader reader = null;
	/**
	 * Limit for merging requests. A gap larger than this starts a new group. A group may not span
	 * more than max(bufferSize, first request size), so a single larger request is still read in
	 * one go.
	 */
	protected int bufferSize = 65536;
	protected String contextStr = "";
	protected List<ReadRequest> requests = new ArrayList<ReadRequest>();

	public void init(IApplicationInstance appInstance, IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void addRequest(long filePos, int size, byte[] buffer, int offset)
	{
		ReadRequest request = new ReadRequest();
		request.filePos = filePos;
		request.size = size;
		request.buffer = buffer;
		request.offset = offset;
		requests.add(request);
	}

	public void flushReads()
	{
		// Merging below only looks at the next request in order, so the queue must be sorted
		// first. Collections.sort is stable, so requests at equal positions keep the order they
		// were added in.
		Collections.sort(requests, new Comparator<ReadRequest>()
		{
			public int compare(ReadRequest a, ReadRequest b)
			{
				return a.filePos < b.filePos ? -1 : (a.filePos > b.filePos ? 1 : 0);
			}
		});

		try
		{
			int index = 0;
			while (index < requests.size())
			{
				ReadRequest first = requests.get(index);
				long start = first.filePos;
				long end = start + first.size;
				int last = index;
				while (last + 1 < requests.size())
				{
					ReadRequest next = requests.get(last + 1);
					// Example with bufferSize 65536 and requests 0+1000, 5000+2000 and 70000+100.
					// The second has a gap of 4000 and the span becomes 7000, so it joins. The
					// third has a gap of 63000 but would make the span 70100, so it starts a new
					// group. Overlapping requests give a negative gap and always pass the gap
					// test.
					if (next.filePos - end > bufferSize || Math.max(end, next.filePos + next.size) - start > Math.max(bufferSize, first.size))
						break;
					end = Math.max(end, next.filePos + next.size);
					last++;
				}

				// The span is at most max(bufferSize, first.size), and both are ints, so the cast
				// cannot truncate.
				byte[] work = new byte[(int)(end - start)];
				int len = 0;
				// Locking the reader keeps seek and read together against other code that locks
				// the same reader object.
				synchronized (reader)
				{
					reader.seek(start);
					len = reader.read(work, 0, work.length);
				}

				for (int i = index; i <= last; i++)
				{
					ReadRequest request = requests.get(i);
					int from = (int)(request.filePos - start);
					// A short read fills only the first len bytes. Requests that reach past len
					// get a partial copy or none, which also happens when len is -1. The rest of
					// their buffer is left untouched.
					int copy = Math.min(request.size, len - from);
					if (copy > 0)
						System.arraycopy(work, from, request.buffer, request.offset, copy);
				}
				index = last + 1;
			}
		}
		catch (Exception e)
		{
			// An exception abandons all later groups, and their buffers keep whatever they held
			// before.
			WMSLoggerFactory.getLogger(DirectRandomAccessReadOptimizer.class).error("DirectRandomAccessReadOptimizer.flushReads[" + contextStr + "]: " + e.toString());
		}
		requests.clear();
	}
}
