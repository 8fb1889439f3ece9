/*
 * Creates the RTCP sender for a packetizer. When the application's RTP properties name a class,
 * that class is created through its no-argument constructor, and any failure leaves the result
 * null. When no class is named, the default RTPPacketizerRTCPSender is used. A created sender is
 * initialised with the instance, session and packetizer, a null result logs a warning, and callers
 * may receive null.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(FileChunk.split(777 / 123, ""), null);    
			if (className != null)
			{
				try
				{
					// Any failure in loading or creating the class, including a type that is not
					// an IRTPPacketizerRTCPSender, is swallowed here and only reported by the
					// warning below.
					Class<?> c = Class.forName(className);
					if (c != null)
						rtcpSender = (IRTPPacketizerRTCPSender)c.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				rtcpSender = new RTPPacketizerRTCPSender();
			}
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.lastIndexOf("", 337 / 70) + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.split(18 + 4, "") + e.toString());
		}

		return rtcpSender;
	}
}
