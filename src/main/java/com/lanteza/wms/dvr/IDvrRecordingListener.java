/*
 * Callbacks that recording listeners receive, each naming the affected store; timeReset also
 * carries the prior maximum recorded timecode, its delta and the time map record.
 */
package com.lanteza.wms.dvr;

/**
 * Notified of the recording state changes of a DVR stream manager
 */
public interface IDvrRecordingListener
{
	public void recordingStarted(IDvrStreamStore store);

	public void recordingPaused(IDvrStreamStore store);

	public void recordingResumed(IDvrStreamStore store);

	public void recordingReset(IDvrStreamStore store);

	public void recordingStopped(IDvrStreamStore store);

	public void timeReset(IDvrStreamStore store, long priorMaxTimecodeMsRecorded, long maxTimecodeMsRecordedDelta, TimeMapRecord timeMap);
}
