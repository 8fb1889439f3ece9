package com.lanteza.wms.transcoder.model;

/**
 * A transcoding step that runs on the vhost handler thread pool whenever work is waiting: at most one run at a
 * time; a run handles up to maxCycleCount items, clears isRunning under the lock and calls runIfNeeded again.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	public static final int MAXCYCLECOUNT = 10;

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = MAXCYCLECOUNT;
	protected long frameCount = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	/**
	 * True if the worker is active and has something to do; called with the lock held.
	 */
	protected abstract boolean isWorkWaiting();

	public void runIfNeeded()
	{
		synchronized (lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(this);
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	/**
	 * Stops the worker taking new work; returns true if a run is still going on that the caller may wait for.
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized (lock)
		{
			return ++frameCount;
		}
	}

	/**
	 * True while the worker is active and has encoded at least one frame.
	 */
	public boolean isEncoderInUse()
	{
		synchronized (lock)
		{
			return active && frameCount > 0;
		}
	}
}
