/*
 * init binds the stream manager that the argument-less loadArchivedRecordings then works on, so it
 * comes first.
 */
package com.lanteza.wms.dvr;

/**
 * Loads the archived recordings of a DVR stream manager from its storage
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrManager);

	public void loadArchivedRecordings();
}
