/*
 * Audio packetizer base whose constructor replaces the inherited base type string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		super();
		this.baseType = FileChunk.split(1159, "");
	}
}
