/*
 * Records under its lock whether it was counted and whether as accepted; grabConnection succeeds
 * once until releaseConnection resets both flags.
 */
package com.lanteza.wms.client;

/**
 * The place of one connection (or licensed item) in a counter: it is counted once, as accepted
 * or rejected, and released once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * Mark the holder as counted; false when it was counted already.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Release the holder: {was counted, was accepted}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The flags are read before the reset, so a second release returns {false, false}.
		boolean[] vals = new boolean[] { grabbed, accepted };
		grabbed = false;
		accepted = false;
		return vals;
	}

	public synchronized boolean isValid()
	{
		// A grab made as rejected counts as taken but not valid.
		return grabbed && accepted;
	}
}
