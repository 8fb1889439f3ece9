/*
 * Implementations take their reader in init, collect reads with addRequest and perform them with
 * flushReads. DirectRandomAccessReadOptimizer merges nearby requests within setBufferSize bytes.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Collects read requests (file position, length, destination) and performs them together in file order.
 */
public interface IRandomAccessReadOptimizer
{
	public void init(IApplicationInstance appInstance, IRandomAccessReader reader);
	public void setBufferSize(int bufferSize);
	public void setContextStr(String contextStr);
	public void addRequest(long filePos, int size, byte[] buffer, int offset);
	public void flushReads();
}
