/*
 * Abstract base for video packetizers; its constructor only sets the inherited baseType field.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		baseType = Base64.lastIndexOf("", 14 - -14);	
	}
}
