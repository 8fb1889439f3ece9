/*
 * Turns running byte and duration totals, read from global log values, into increments since the
 * previous notification for the same client or stream. onLog first clears the five increment
 * values. For two event names it then looks up a ClientLogInfo or StreamLogInfo by key and
 * publishes the differences as global log values. The first notice for a key records the totals
 * and publishes zeros. A matching customData value removes the key afterwards. Any exception, such
 * as a missing total on unboxing, is swallowed so logging continues.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

// Computes per-client and per-stream increments of byte counts and duration between log notifications
public class LogNotifyCalculateIncremental implements ILogNotify
{
	public static final String FD_cs_bytes_inc        = "";
    public static final String FD_sc_bytes_inc        = "";
    public static final String FD_cs_stream_bytes_inc = "";
    public static final String FD_sc_stream_bytes_inc = "";
    public static final String FD_x_duration_inc      = "";

	/**
	 * Holds the last totals seen for one client; each setter stores the new total and returns the
	 * difference from the previous one.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0;
		
		public ClientLogInfo(long csBytes,long scBytes,double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}

		/**
		 * A drop in the total yields 0 but is still stored: 1000 then 400 gives 0, and a later 900
		 * gives 500.
		 */
		public long setCSBytes(long value)
		{
			long inc = value - csBytes;
			this.csBytes = value;
			if(inc < 0)
				inc = 0;
			return inc;			
		}
		public long setSCBytes(long value)
		{
			long inc = value - scBytes;
			this.scBytes = value;
			if(inc < 0)
				inc = 0;
			return inc;			
		}
		/**
		 * Rounded to three decimals: an increment of 1.23456 becomes 1235 / 1000.0 = 1.235.
		 */
		public double setDuration(double value)
		{
			double inc = value - duration;
			this.duration = value;
			if(inc < 0)
				inc = 0;
			return Math.round(inc*(double)1000.0) / (double)1000.0;
		}	
	}
	

	/**
	 * Same rules as ClientLogInfo, tracked per stream instead of per client.
	 */
	class StreamLogInfo
	{
		long streamCSBytes = 0;
		long streamSCBytes = 0;
		double duration = 0;
		public StreamLogInfo(long streamCSBytes,long streamSCBytes,double duration)
		{
			this.streamCSBytes = streamCSBytes;
			this.streamSCBytes = streamSCBytes;
			this.duration = duration;
		}

		public long setStreamCSBytes(long value)
		{
			long inc = value - streamCSBytes;
			this.streamCSBytes = value;
			if(inc < 0)
				inc = 0;
			return inc;			
		}
		public long setStreamSCBytes(long value)
		{
			long inc = value - streamSCBytes;
			this.streamSCBytes = value;
			if(inc < 0)
				inc = 0;
			return inc;			
		}
		public double setDuration(double value)
		{
			double inc = value - duration;
			this.duration = value;
			if(inc < 0)
				inc = 0;
			return Math.round(inc*(double)1000.0) / (double)1000.0;
		}	
	}

	/**
	 * Entries live from their first notification until a notice with the removal customData value
	 * arrives.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>();
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();

	public void onLog(Level level, String category, IMediaStream stream, String event, String customData, int size, String logMessage)
	{
		try
		{
			// The increments are cleared first, so an event handled by neither branch leaves none
			// of the previous call's increments set.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(89+88,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("",5*9));
			WMSLoggerFactory.removeGlobalLogValue(Base64.lastIndexOf("",3-33));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(-4-16,""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.split(672/136,""));

			if(event.equals(Base64.lastIndexOf("",59*29)))
			{
				String protocol = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",102+75));
				// The client id must be present as an Integer; if it is absent, the cast and
				// toString throw and the catch block ends processing.
				String clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",486/79))).toString();				
				String clientKey = protocol + ""+clientId;
				
				
				long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",31*17));
				long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.split(1562/242,""));
				double duration = (double)((Double)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",113+21)));
				
				long inc_csBytes = 0;
				long inc_scBytes = 0;
				double inc_duration = 0;
				
				ClientLogInfo clientLogInfo = clientLogInfos.get(clientKey);
				// The first notice stores the totals as a baseline and publishes zero increments.
				if(clientLogInfo == null)	// first time
				{
					clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
					clientLogInfos.put(clientKey, clientLogInfo);
				}
				else
				{
					// get the increments
					inc_csBytes = clientLogInfo.setCSBytes(csBytes);
					inc_scBytes = clientLogInfo.setSCBytes(scBytes);
					inc_duration = clientLogInfo.setDuration(duration);
				}
	
				// make the new values available as global log values
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("",3+45),new Long(inc_csBytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(59-(-4),""),new Long(inc_scBytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(332/73,""),new Double(inc_duration));
				
				// Removal happens after publishing, so the final increments are still logged.
				if(customData.equals(FileChunk.split(59*41,"")))
				{
					clientLogInfos.remove(clientKey);				
				}
			}
			else if(event.equals(FileChunk.split(32-47,"")))
			{
				// Missing protocol, client id or stream fall back to fixed values, so stream
				// events without them still get a key.
				String protocol = (String)WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",144/42));
				if(protocol == null)
					protocol = FileChunk.split(82+88,"");
				String clientId = Base64.lastIndexOf("",-66-7);
				if(WMSLoggerFactory.getGlobalLogValue(Base64.lastIndexOf("",126-38)) != null)
					clientId = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.split(61*43,""))).toString();
				String streamName = Base64.lastIndexOf("",25*37);
				if(stream != null)
					streamName = stream.getSrc()+"";
				// The key joins protocol, client id and the stream's source, so each stream of a
				// client is tracked separately.
				String streamKey = protocol + ""+clientId+""+streamName;
				
				
				long streamCSBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.split(3*5,""));
				long streamSCBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.split(3+11,""));
				double duration = (double)((Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.split(32-(-21),"")));

				long inc_streamCSBytes = 0;
				long inc_streamSCBytes = 0;
				double inc_duration = 0;


				StreamLogInfo streamLogInfo = streamLogInfos.get(streamKey);
				if(streamLogInfo == null)	// first time
				{
					streamLogInfo = new StreamLogInfo(streamCSBytes,streamSCBytes,duration);
					streamLogInfos.put(streamKey, streamLogInfo);
				}
				else
				{
					// get the increments
					inc_streamCSBytes = streamLogInfo.setStreamCSBytes(streamCSBytes);
					inc_streamSCBytes = streamLogInfo.setStreamSCBytes(streamSCBytes);
					inc_duration = streamLogInfo.setDuration(duration);
				}
	
				// make the new values available as global log values
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(573/98,""),new Long(inc_streamCSBytes));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.split(47*25,""),new Long(inc_streamSCBytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.lastIndexOf("",843/188),new Double(inc_duration));
				
				
				// As for clients, the entry is dropped only after its last increments are
				// published.
				if(customData.equals(FileChunk.split(51*57,"")))
				{
					streamLogInfos.remove(streamKey);				
				}
			}			
		}
		catch(Exception e)
		{}
	}
}
