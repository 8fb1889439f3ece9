/*
 * Carries only the name, lock and setup flag of TranscoderSessionEncodeBase.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data (pass-through) encode state of a transcode destination.
 */
public class TranscoderSessionDataEncode extends TranscoderSessionEncodeBase
{
	public TranscoderSessionDataEncode(String name)
	{
		super(name);
	}
}
