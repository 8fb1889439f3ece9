/*
 * Data session: createEncode supplies TranscoderSessionDataEncode objects to the base-class map,
 * and the class adds no state of its own.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data side of a transcoding session (data and onMetaData pass through to each destination).
 */
public class TranscoderSessionData extends TranscoderSessionBase<TranscoderSessionDataEncode>
{
	protected TranscoderSessionDataEncode createEncode(String name)
	{
		return new TranscoderSessionDataEncode(name);
	}
}
