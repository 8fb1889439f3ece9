/*
 * Keeps packetizer definitions in a HashMap keyed by name. getLiveStreamPacketizerDefs hands out
 * the live map, so edits go straight into it, while getLiveStreamPacketizerNames returns a
 * separate copy of the keys in no fixed order.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return this.liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(this.liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		// Returns null for an unknown name; containsLiveStreamPacketizerDef tells that apart from
		// a stored null.
		return this.liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return this.liveStreamPacketizerDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.split(177, ""), new Object[] { this.liveStreamPacketizerDefs });
	}
}
