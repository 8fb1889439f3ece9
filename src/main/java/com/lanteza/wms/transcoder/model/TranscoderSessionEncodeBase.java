/*
 * Per-destination name, lock and setup flag; subclasses guard all their fields with lock.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Common part of the per-destination encode state of the video, audio and data sessions.
 */
public class TranscoderSessionEncodeBase
{
	protected String name = null;
	protected Object lock = new Object();
	protected boolean setup = false;

	public TranscoderSessionEncodeBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * The assignment is not synchronized, and a thread already inside a synchronized block keeps
	 * holding the old lock.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True once the destination's encoder was set up (or found to pass through).
	 */
	public boolean isSetup()
	{
		synchronized (lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}
}
