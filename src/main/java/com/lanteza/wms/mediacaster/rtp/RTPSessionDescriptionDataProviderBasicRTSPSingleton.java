/*
 * Keeps a process-wide registry of I/O sessions grouped by an application-instance key. Every
 * change is made while holding the map's lock and is logged with the new list size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{ 
    /**
     * Created eagerly; both static methods always work on this instance's map.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    private Map<String,List<IoSession>> sessions = new HashMap<String,List<IoSession>>();

    public static void addSession(String appInstance, IoSession ioSession)
    {
		synchronized(instance.sessions)
		{
			List<IoSession> ioSessions = instance.sessions.get(appInstance);
			if (ioSessions == null)
			{
				ioSessions = new ArrayList<IoSession>();
				instance.sessions.put(appInstance, ioSessions);
			}
			// There is no duplicate check, so a session added twice is listed twice.
			ioSessions.add(ioSession);
	    	
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf("", 6)+appInstance+Base64.lastIndexOf("", 41)+ioSessions.size());
		}
	}
	
    public static void removeSession(String appInstance, IoSession ioSession)
    {
		synchronized(instance.sessions)
		{
			List<IoSession> ioSessions = instance.sessions.get(appInstance);
			// An unknown key gets an empty list stored before removal, so the key stays in the
			// map.
			if (ioSessions == null)
			{
				ioSessions = new ArrayList<IoSession>();
				instance.sessions.put(appInstance, ioSessions);
			}
			
			// Removes one occurrence only; removed is false when the session was not in the list.
			boolean removed = ioSessions.remove(ioSession);
			
	    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.lastIndexOf("", 4)+appInstance+Base64.lastIndexOf("", 915)+ioSessions.size()+""+removed);				
		}
    }

}
