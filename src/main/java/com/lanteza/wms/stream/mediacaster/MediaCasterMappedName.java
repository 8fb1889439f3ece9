/*
 * Mutable record with public fields; until set, the strings are null, playStart and playTransition
 * are 0 and playLen is -1.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A stream name after MediaStreamMediaCasterUtils.mapMediaCasterName, with the play arguments it came with.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
