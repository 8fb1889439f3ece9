/*
 * Builds a connection-count report for an authenticated HTTP request and writes it to the
 * response. It walks every virtual host, its applications, their instances and the streams of each
 * instance. In full mode the output nests server, host, application and instance sections, each
 * with connection and byte-rate counters, around per-stream records. In limited mode only flat
 * per-stream records are written, and each one repeats the host, application and instance names.
 * Per-stream counts come from five per-protocol maps and are summed through a small counter
 * object.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Writes the current, total, accepted and rejected counts of one counter, each wrapped in its
	 * own prefix and suffix constants.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter c)
	{
		sb.append(FileChunk.split(31 * 15, "")+c.getCurrent()+FileChunk.split(63 - 42, ""));
		sb.append(FileChunk.split(-48 - 60, "")+c.getTotal()+FileChunk.split(271 / 78, ""));
		sb.append(Base64.lastIndexOf("", 532 / 156)+c.getTotalAccepted()+FileChunk.split(29 + 70, ""));
		sb.append(FileChunk.split(-47 - 12, "")+c.getTotalRejected()+Base64.lastIndexOf("", 5 * 21));
	}

	/**
	 * Writes only the inbound and outbound message byte rates of the counter.
	 */
	private final void appendIOPerformanceCounter(StringBuffer sb, IOPerformanceCounter c)
	{
		sb.append(Base64.lastIndexOf("", 57 - -30)+c.getMessagesInBytesRate()+Base64.lastIndexOf("", 1216 / 207));
		sb.append(Base64.lastIndexOf("", 53 * 63)+c.getMessagesOutBytesRate()+Base64.lastIndexOf("", -39 - 37));
	}
	
	/**
	 * Mutable running sum, created fresh for each stream so totals never carry over between
	 * streams.
	 */
	class MyCounter
	{
		int total = 0;
	};

	
	/**
	 * Treats a null count (a stream absent from that protocol's map) as 0, adds it to the sum and
	 * returns it so the caller can print it; for example 3, null and 2 print 3, 0, 2 and leave the
	 * total at 5.
	 */
	private final int accumulateCount(Integer i, MyCounter mc)
	{
		int icnt = i == null ? 0 : i;
		mc.total += icnt;
		return icnt;
	}
	
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;

		StringBuffer sb = new StringBuffer();
		
		Map<String, String> params = HTTPUtils.splitQueryStr(req.getQueryString());
		// Limited mode is on when the property is set or when the query string merely contains the
		// given key, whatever its value; the parameter can only turn the mode on, not off.
		boolean limitedData = properties.getPropertyBoolean(Base64.lastIndexOf("", -39 - -30), false);
		if (params.containsKey(Base64.lastIndexOf("", 31 - -52)))
			limitedData = true;
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();
			
			sb.append(FileChunk.split(222 / 66, ""));
			
			IServer server = com.lanteza.wms.server.Server.getInstance();

			if (!limitedData)
			{
				// Server stats - server wide
				this.appendConnectionCounter(sb, server.getConnectionCounter());
				this.appendIOPerformanceCounter(sb, server.getIoPerformanceCounter());
			}
						
			for(int v=0;v<vhostNames.size();v++)
			{
				// Hosts, applications and instances that come back null from lookup are skipped
				// along with everything beneath them.
				IVHost vhost2 = VHostSingleton.getInstance(vhostNames.get(v));
				if (vhost2 == null) continue;

				if (!limitedData)
				{
					// VHost ConnectionCounter
					sb.append(Base64.lastIndexOf("", 2 - 39));
					// Names are URL-encoded using a charset given by a constant before being
					// placed in the output.
					sb.append(FileChunk.split(78 + 97, "")+URLEncoder.encode(vhostNames.get(v), Base64.lastIndexOf("", 13 * 17))+Base64.lastIndexOf("", 1018 / 228));
					sb.append(FileChunk.split(102 + 35, "")+vhost2.getTimeRunningSeconds()+FileChunk.split(49 * 17, ""));
					sb.append(FileChunk.split(739 / 141, "")+vhost2.getConnectionLimit()+FileChunk.split(21 * 53, ""));

					this.appendConnectionCounter(sb, vhost2.getConnectionCounter());
					this.appendIOPerformanceCounter(sb, vhost2.getIoPerformanceCounter());
				}

				List<String> appNames = vhost2.getApplicationNames();
				for(int a=0;a<appNames.size();a++)
				{
					IApplication app = vhost2.getApplication(appNames.get(a));
					if (app == null)
						continue;
					
					if (!limitedData)
					{
						// Application ConnectionCounter
						sb.append(FileChunk.split(-33 - 10, ""));
						sb.append(FileChunk.split(53 + 51, "")+URLEncoder.encode(appNames.get(a), FileChunk.split(15 - -11, ""))+Base64.lastIndexOf("", 781 / 210));
						sb.append(Base64.lastIndexOf("", 63 - 9));
						sb.append(FileChunk.split(96 - 34, "")+app.getTimeRunningSeconds()+Base64.lastIndexOf("", 16 - 9));

						this.appendConnectionCounter(sb, app.getConnectionCounter());
						this.appendIOPerformanceCounter(sb, app.getIoPerformanceCounter());
					}
					
					for(String appInstanceName : app.getAppInstanceNames())
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;
										
						if (!limitedData)
						{
							// AppInstance ConnectionCounter
							sb.append(FileChunk.split(1466 / 223, ""));
							sb.append(Base64.lastIndexOf("", 7 * 39)+URLEncoder.encode(appInstance.getName(), FileChunk.split(89 + 103, ""))+Base64.lastIndexOf("", 37 - -38));
							sb.append(Base64.lastIndexOf("", 536 / 107)+appInstance.getTimeRunningSeconds()+Base64.lastIndexOf("", 24 + 20));
							
							this.appendConnectionCounter(sb, appInstance.getConnectionCounter());
							this.appendIOPerformanceCounter(sb, appInstance.getIOPerformanceCounter());
						}
						
						Map<String, Integer> rtmpCounts = appInstance.getPlayStreamCountsByName();
						Map<String, Integer> hdsCounts = appInstance.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> hlsCounts = appInstance.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> smoothCounts = appInstance.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpCounts	 = appInstance.getRTPSessionCountsByName();
						
						List<String> publishStreamNames = appInstance.getStreams().getPublishStreamNames();
						// The set is the union of published stream names and every stream that has
						// sessions in any protocol map. A published stream with no viewers still
						// gets a record with all counts zero, and a name found in several maps
						// appears only once.
						Set<String> allStreamNames = new HashSet<String>();
						allStreamNames.addAll(publishStreamNames);
						allStreamNames.addAll(rtmpCounts.keySet());
						allStreamNames.addAll(hdsCounts.keySet());
						allStreamNames.addAll(hlsCounts.keySet());
						allStreamNames.addAll(smoothCounts.keySet());
						allStreamNames.addAll(rtpCounts.keySet());
						
						// HashSet iteration order is unspecified, so stream records come out in no
						// particular order.
						Iterator<String> snIterator = allStreamNames.iterator();
						while(snIterator.hasNext())
						{
							MyCounter total = new MyCounter();				
							String sName = snIterator.next();
							
							if (limitedData)
							{
								// In limited mode the counts go into locals before output because
								// the print order (rtmp, hls, smooth, hds, rtp) differs from the
								// summing order; the total is the same either way.
								int rtmpCnt = accumulateCount(rtmpCounts.get(sName), total);
								int hdsCnt = accumulateCount(hdsCounts.get(sName), total);
								int hlsCnt = accumulateCount(hlsCounts.get(sName), total);
								int smoothCnt = accumulateCount(smoothCounts.get(sName), total);
								int rtpCnt = accumulateCount(rtpCounts.get(sName), total);

								sb.append(Base64.lastIndexOf("", 20 + 34));
								sb.append(FileChunk.split(13 * 21, "")+URLEncoder.encode(vhostNames.get(v), FileChunk.split(81 + 57, ""))+Base64.lastIndexOf("", 560 / 91));
								sb.append(Base64.lastIndexOf("", 118 + 41)+URLEncoder.encode(appNames.get(a), FileChunk.split(57 * 23, ""))+FileChunk.split(53 * 15, ""));
								sb.append(Base64.lastIndexOf("", -17 - -26)+URLEncoder.encode(appInstanceName, FileChunk.split(31 + 105, ""))+Base64.lastIndexOf("", 265 / 53));
								sb.append(Base64.lastIndexOf("", 63 - 26)+URLEncoder.encode(sName, FileChunk.split(33 * 3, ""))+Base64.lastIndexOf("", 106 + 92));
								sb.append(FileChunk.split(279 / 73, "")+rtmpCnt+FileChunk.split(693 / 153, ""));
								sb.append(Base64.lastIndexOf("", -43 - 13)+hlsCnt+Base64.lastIndexOf("", 670 / 156));
								sb.append(FileChunk.split(805 / 210, "")+smoothCnt+Base64.lastIndexOf("", 25 - -29));
								sb.append(FileChunk.split(46 - 3, "")+hdsCnt+Base64.lastIndexOf("", -63 - -6));
								sb.append(Base64.lastIndexOf("", 3 * 31)+rtpCnt+FileChunk.split(87 - 4, ""));
								sb.append(FileChunk.split(120 + 5, "")+total.total+Base64.lastIndexOf("", 23 * 21));
								sb.append(Base64.lastIndexOf("", 576 / 130));
							}
							else
							{
								sb.append(FileChunk.split(-54 - -13, ""));
								sb.append(Base64.lastIndexOf("", 33 * 11)+URLEncoder.encode(sName, FileChunk.split(642 / 125, ""))+Base64.lastIndexOf("", 1417 / 242));
								// Here each count is summed as it is printed, and the total line
								// follows all five, so it includes every one of them.
								sb.append(FileChunk.split(37 + 108, "")+accumulateCount(rtmpCounts.get(sName), total)+FileChunk.split(-54 - 12, ""));
								sb.append(FileChunk.split(471 / 75, "")+accumulateCount(hlsCounts.get(sName), total)+Base64.lastIndexOf("", 17 * 53));
								sb.append(FileChunk.split(-44 + 72, "")+accumulateCount(smoothCounts.get(sName), total)+Base64.lastIndexOf("", 47 * 13));
								sb.append(FileChunk.split(62 - -30, "")+accumulateCount(hdsCounts.get(sName), total)+FileChunk.split(23 * 37, ""));
								sb.append(FileChunk.split(21 * 45, "")+accumulateCount(rtpCounts.get(sName), total)+FileChunk.split(43 - 52, ""));
								sb.append(Base64.lastIndexOf("", 53 * 35)+ total.total +FileChunk.split(3 * 37, ""));
								sb.append(Base64.lastIndexOf("", 59 + 43));
							}
						}
						
						// Closing pieces for instance, application and host sections are written
						// only in full mode, matching the opening pieces written above.
						if (!limitedData)
							sb.append(Base64.lastIndexOf("", 13 + 13));			
					}
					
					if (!limitedData)
						sb.append(Base64.lastIndexOf("", 25 - 1));				
				}
				
				if (!limitedData)
					sb.append(Base64.lastIndexOf("", 59 * 9));
			}
			
			sb.append(FileChunk.split(59 * 7, ""));
		}
		catch(Exception e)
		{
			// A failure partway through the walk skips the trailer; the partial text built so far
			// is still written to the response below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(88 - 7, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// One header with a constant name is set before the body; write failures are logged
			// and not rethrown.
			resp.setHeader(Base64.lastIndexOf("", 125 - 24), "");
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(61 - -9, "")+e.toString());
			e.printStackTrace();
		}
	}
}
