/*
 * Lets RandomAccessReaderFactory give a reader the stream's and the client's IO counters.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioCounter);
}
