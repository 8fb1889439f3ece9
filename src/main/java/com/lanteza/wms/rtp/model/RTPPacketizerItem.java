/*
 * Creates packetizers by reflection from a stored class name. Each getInstance call loads the
 * class, makes a new instance through its no-argument constructor and initializes it with the
 * application instance and RTP session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if (packetizerClass != null)
			{
				packetizer = (IRTPPacketizer)packetizerClass.newInstance();	
				packetizer.init(appInstance, rtpSession);
			}
		} 
		catch (Exception e)
		{
			// Any failure, such as class not found, no usable constructor, wrong type or init
			// throwing, is logged and null is returned.
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.lastIndexOf("", 21*37) + e.toString());
		}		
		
		return packetizer;
	}
}
