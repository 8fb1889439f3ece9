/*
 * Builds and initialises a depacketizer for a configured item by reflection, and returns null on
 * any failure. Item properties go in first and the application's RTP properties after, so
 * application values override item values. An optional wrapper class named in the merged
 * properties wraps the created instance and is returned in its place. setProperties runs before
 * init because init reads its settings from the properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		// Same as the three-argument form, but with no application-level properties.
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		
		try
		{
			WMSProperties mergedProperties = new WMSProperties();
			if(rtpDePacketizerItem != null)
				mergedProperties.putAll(rtpDePacketizerItem.getProperties());
			if(appInstance != null)
				mergedProperties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			// A wrapper that fails to load is logged and dropped, and the depacketizer is returned
			// unwrapped.
			String rtpDePacketizerWrapperClassName = mergedProperties.getPropertyStr(FileChunk.split(-9 - -49, ""));
			if(rtpDePacketizerWrapperClassName != null)
			{
				try
                {
					Class<?> rtpDePacketizerWrapperClass = Class.forName(rtpDePacketizerWrapperClassName);
                    rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)rtpDePacketizerWrapperClass.newInstance();
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.split(20 - -13, "") + rtpDePacketizerWrapperClassName + FileChunk.split(56 + 74, "") + e.toString());
                    e.printStackTrace();
                    rtpDePacketizerWrapper = null;
                }
			}
			
			// A null item throws here and ends in the outer catch, which logs the error and
			// returns null.
			String baseClassName = rtpDePacketizerItem.getBaseClass();
			try
            {
            	Class<?> baseClass = Class.forName(baseClassName);
                if(baseClass==null)
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.split(109 - 92, "") + rtpDePacketizerWrapperClassName + "");
                else
                	rtpDePacketizer = (IRTPDePacketizer)baseClass.newInstance();
            }
            catch (Exception e)
            {
            	// A LicensingException is swallowed without logging, and the result stays null.
            	if(!(e instanceof LicensingException))
            	{
                    WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.split(81 - 59, "") + baseClassName + Base64.lastIndexOf("", 1261 / 208) + e.toString());
                    e.printStackTrace();
            	}
            }
			
            if(rtpDePacketizer != null)
			{
				if(rtpDePacketizerWrapper != null)
				{
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				
				rtpDePacketizer.setProperties(mergedProperties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
			
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.lastIndexOf("", 107 - 27) + e.toString());
            e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}
}
