/*
 * Lets callers ask whether a transcoder worker is still running.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorker
{
	public boolean isRunning();
}
