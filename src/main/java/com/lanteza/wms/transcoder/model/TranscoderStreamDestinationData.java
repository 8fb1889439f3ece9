/*
 * Holds the data-track settings for a destination; it adds only a constructor that records the
 * owning destination and a toString that returns fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{

	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.lastIndexOf("", -31 - -62));
		sb.append("");
		return sb.toString();

	}

}
