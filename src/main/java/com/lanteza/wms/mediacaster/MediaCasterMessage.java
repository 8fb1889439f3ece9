package com.lanteza.wms.mediacaster;

// the raw bytes that MediaCasterDecoder read from a media caster session
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
