/*
 * Creates a media caster by reflection from the class name stored in its definition, then
 * initialises it with the stream item, definition, application instance, id and stream extension.
 * A failure anywhere in that path is logged and the method returns null, so callers must check the
 * result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			// An unknown class name throws ClassNotFoundException, which ends in the catch below.
			Class mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			if (mediaCasterClass == null)
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.lastIndexOf("", 515 / 108)+mediaCasterDef.getBaseClass());
			else
			{
				// Needs an accessible no-argument constructor. A class that does not implement
				// IMediaCaster fails the cast, which is also caught.
				mediaCaster = (IMediaCaster)mediaCasterClass.newInstance();
				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 1320 / 238)+mediaCasterDef.getBaseClass());
				else
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf("", 63 + 107) + mediaCasterDef.getName() + Base64.lastIndexOf("", 630 / 142)+e.toString());
			e.printStackTrace();
		}
		return mediaCaster;
	}

}
