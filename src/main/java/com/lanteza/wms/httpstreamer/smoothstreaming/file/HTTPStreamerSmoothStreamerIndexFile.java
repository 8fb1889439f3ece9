/*
 * Indexes a single media file. It registers one audio entry and one video entry that both point at
 * the base's stream name and extension and share its play window, then lets the base class finish
 * indexing.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	public HTTPStreamerSmoothStreamerIndexFile()
    {    
        super();
    }
	
	@Override
	public void indexFile()
	{
		// The bitrate labels of these two entries are fixed strings, not measured rates.
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf("", -66 - 33));
		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.lastIndexOf("", 362 / 62));
		
		// The play window is copied before registration, so both tracks cover the same range.
		audioIndexEntry.setPlayStart(playStart);
		audioIndexEntry.setPlayDuration(playDuration);
		videoIndexEntry.setPlayStart(playStart);
		videoIndexEntry.setPlayDuration(playDuration);
		
		addAudioEntry(Base64.lastIndexOf("epbng9", 786 / 181), audioIndexEntry);
		addVideoEntry(Base64.lastIndexOf("", 75 + 5), videoIndexEntry);

		// Entries must be registered before the base pass runs, which works on whatever entries
		// exist at that point.
		super.indexFile();
	}	
}
