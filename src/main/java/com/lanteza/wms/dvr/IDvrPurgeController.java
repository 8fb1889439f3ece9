/*
 * Contract for a purge controller that init binds to one store, which is then fed the current DVR
 * time.
 */
package com.lanteza.wms.dvr;

/**
 * Purges the entries of a store that fall out of its DVR window
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public void setCurrentDvrTime(long currentTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
