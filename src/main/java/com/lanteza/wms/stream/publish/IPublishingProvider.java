/*
 * Contract that a publisher drives by calling play repeatedly, with seek, duration, real-time
 * start time and the onMetaData flag adjusting the item and close ending it.
 */
package com.lanteza.wms.stream.publish;

/**
 * Source of the packets a Stream publishes for one playlist item (a file or another live stream).
 */
public interface IPublishingProvider
{
	/**
	 * Hands the packets that are due to the publisher.
	 * @return false once the item has played to its end
	 */
	public boolean play(Publisher publisher);

	public boolean seek(long seekPosition);

	public boolean seek(long seekPosition, int flags);

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long startTime);

	public void setSendOnMetadata(boolean sendOnMetadata);

	public void close();
}
