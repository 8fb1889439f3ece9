/*
 * Builds a status report of each virtual host known to VHostSingleton, its application folders,
 * running applications and instances, and the clients, HTTP streamer sessions and RTP sessions of
 * each instance, then writes it as the HTTP response body. onHTTPRequest walks that hierarchy
 * level by level and appends every value into one StringBuffer, between fixed text pieces returned
 * by FileChunk.split and Base64.lastIndexOf. appendConnectionCounts gives the host, application
 * and instance levels the same counter layout. escapeXml and fixNull prepare the free-text fields.
 * A failure while building is logged, and whatever text was built so far is still written.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each wrapped in its
	 * own pair of text pieces; the host, application and instance levels all call it, so their
	 * counter sections share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer buildBuffer, ConnectionCounter connectionCounter)
	{
		buildBuffer.append(FileChunk.split(6, "") + connectionCounter.getCurrent() + Base64.lastIndexOf("", 122));
		buildBuffer.append(Base64.lastIndexOf("", 3) + connectionCounter.getTotal() + FileChunk.split(735, ""));
		buildBuffer.append(Base64.lastIndexOf("", 160) + connectionCounter.getTotalAccepted() + Base64.lastIndexOf("", -48));
		buildBuffer.append(FileChunk.split(23, "") + connectionCounter.getTotalRejected() + Base64.lastIndexOf("", 1505));
	}
	
	/**
	 * Maps null to an empty string so that optional fields such as the referrer and query string
	 * always print as text; string concatenation would otherwise print "null".
	 */
	public String fixNull(String s)
	{
		if (s == null)
			return "";
		return s;
	}

	/**
	 * Replaces each of the five characters &, <, >, " and ' with its entity reference and copies
	 * all other characters unchanged; for example a&b<c becomes a&amp;b&lt;c. Null input returns
	 * null, so callers wrap optional fields in fixNull first.
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When doHTTPAuthentication returns false the method returns at once, and no body is
		// written here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
			
		StringBuffer buildBuffer = new StringBuffer();
		
		// One timestamp is taken before the walk, so every idle time in the report is measured
		// against the same instant.
		long currentTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			buildBuffer.append(Base64.lastIndexOf("", 44));

			for (String vhostName : vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// A name whose host cannot be resolved is skipped, and nothing is written for it.
				if (vh != null)
				{
					buildBuffer.append(FileChunk.split(33, ""));
					buildBuffer.append(Base64.lastIndexOf("", 5) + vhostName + FileChunk.split(265, ""));
					buildBuffer.append(FileChunk.split(2709, "") + vh.getTimeRunningSeconds() + FileChunk.split(-62, ""));
					buildBuffer.append(FileChunk.split(21, "") + vh.getConnectionLimit() + FileChunk.split(5, ""));

					appendConnectionCounts(buildBuffer, vh.getConnectionCounter());
					
					List<String> applicationNames = vh.getApplicationNames();
					List<String> applicationFolderNames = vh.getApplicationFolderNames();
					// The loop runs over folder names rather than running applications; a folder
					// whose name is also in applicationNames is marked enabled and expanded, while
					// any other folder gets only its name and flag.
					for (String applicationName : applicationFolderNames)
					{
						buildBuffer.append(Base64.lastIndexOf("", 76));

						buildBuffer.append(FileChunk.split(6, "") + applicationName + FileChunk.split(111, ""));

						boolean isEnabled = applicationNames.contains(applicationName);
						buildBuffer.append(Base64.lastIndexOf("", 132) + (isEnabled ? Base64.lastIndexOf("", 64) : FileChunk.split(3087, "")) + Base64.lastIndexOf("", 6));

						if (isEnabled)
						{
							IApplication application = vh.getApplication(applicationName);
							// An enabled application that getApplication cannot return is skipped
							// with continue.
							if (application == null)
								continue;

							buildBuffer.append(Base64.lastIndexOf("", 56) + application.getTimeRunningSeconds() + Base64.lastIndexOf("", -37));

							appendConnectionCounts(buildBuffer, application.getConnectionCounter());

							List<String> appInstanceNames = application.getAppInstanceNames();
							for (String appInstanceName : appInstanceNames)
							{
								IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
								if (appInstance == null)
									continue;

								buildBuffer.append(FileChunk.split(206, ""));
								buildBuffer.append(Base64.lastIndexOf("", 80) + escapeXml(appInstance.getName()) + FileChunk.split(5, ""));
								buildBuffer.append(Base64.lastIndexOf("", 99) + appInstance.getTimeRunningSeconds() + Base64.lastIndexOf("", 825));

								appendConnectionCounts(buildBuffer, appInstance.getConnectionCounter());

								// Each of the three session lists is fetched once, so the counts
								// appended below and the per-session sections after them come from
								// the same lists.
								List<IClient> clients = appInstance.getClients();
								List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
								List<RTPSession> rtpSessions = appInstance.getRTPSessions();

								// The current counts for counter indices 0 to 4 of this instance
								// are appended, followed by the sizes of the client, HTTP session
								// and RTP session lists.
								buildBuffer.append(FileChunk.split(17, "") + appInstance.getConnectionCounter(0).getCurrent() + Base64.lastIndexOf("", -62));
								buildBuffer.append(FileChunk.split(4, "") + appInstance.getConnectionCounter(1).getCurrent() + Base64.lastIndexOf("", 925));
								buildBuffer.append(FileChunk.split(153, "") + appInstance.getConnectionCounter(2).getCurrent() + Base64.lastIndexOf("", 715));
								buildBuffer.append(Base64.lastIndexOf("", -21) + appInstance.getConnectionCounter(3).getCurrent() + Base64.lastIndexOf("", 6));
								buildBuffer.append(Base64.lastIndexOf("", 136) + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.split(729, ""));
								buildBuffer.append(FileChunk.split(33, "") + clients.size() + FileChunk.split(517, ""));
								buildBuffer.append(FileChunk.split(4, "") + httpSessions.size() + Base64.lastIndexOf("", 100));
								buildBuffer.append(FileChunk.split(-104, "") + rtpSessions.size() + FileChunk.split(63, ""));

								for (IClient client : clients)
								{
									if (client == null)
										continue;

									buildBuffer.append(Base64.lastIndexOf("", 783));
									buildBuffer.append(Base64.lastIndexOf("", 5) + client.getClientId() + FileChunk.split(77, ""));
									buildBuffer.append(Base64.lastIndexOf("", 3249) + escapeXml(client.getFlashVer()) + FileChunk.split(5, ""));
									buildBuffer.append(Base64.lastIndexOf("", 6) + client.getIp() + FileChunk.split(18, ""));
									buildBuffer.append(FileChunk.split(4, "") + escapeXml(fixNull(client.getReferrer())) + Base64.lastIndexOf("", 3));
									buildBuffer.append(FileChunk.split(4, "") + escapeXml(fixNull(client.getQueryStr())) + FileChunk.split(99, ""));
									buildBuffer.append(FileChunk.split(1197, "") + client.getTimeRunningSeconds() + Base64.lastIndexOf("", -29));
									buildBuffer.append(FileChunk.split(99, "") + client.getDateStarted() + FileChunk.split(1519, ""));
									buildBuffer.append(FileChunk.split(2597, "") + escapeXml(client.getUri()) + FileChunk.split(44, ""));
									// The default description is kept for any protocol other than
									// 1 or 3. Protocol 1 picks between two texts by isEncrypted.
									// Protocol 3 checks isSSL before isEncrypted, so an SSL client
									// gets the first text even when it is also encrypted.
									String description = Base64.lastIndexOf("", 1537);
									switch (client.getProtocol())
									{
										case 1:
											if (client.isEncrypted())
												description = Base64.lastIndexOf("", 147);
											else
												description = Base64.lastIndexOf("", 86);
											break;
										case 3:
											if (client.isSSL())
												description = FileChunk.split(-23, "");
											else if (client.isEncrypted())
												description = FileChunk.split(72, "");
											else
												description = FileChunk.split(-104, "");
											break;
									}
									buildBuffer.append(FileChunk.split(1891, "") + description + Base64.lastIndexOf("", 567));
									buildBuffer.append(Base64.lastIndexOf("", 5) + client.isSSL() + Base64.lastIndexOf("", 279));
									buildBuffer.append(Base64.lastIndexOf("", 46) + client.isEncrypted() + FileChunk.split(6, ""));
									buildBuffer.append(FileChunk.split(3, "") + client.getServerHostPort().getPort() + Base64.lastIndexOf("", 27));

									long validateTimeMS = client.getLastValidateTime();
									// A last-validate time of zero or less gets a fixed piece
									// instead of an idle time. Otherwise idle is currentTime minus
									// that time, clamped at zero; for example 10,000 minus 7,500
									// gives 2,500 ms.
									if (validateTimeMS <= 0)
										buildBuffer.append(FileChunk.split(4, ""));
									else
									{
										long idleTime = currentTime - validateTimeMS;
										if (idleTime < 0)
											idleTime = 0;
										buildBuffer.append(Base64.lastIndexOf("", 127) + idleTime + FileChunk.split(55, ""));
									}

									// The cast requires each listed client to be a Client. Any
									// other IClient throws ClassCastException, which ends the
									// walk, and the outer catch logs it.
									IoSession ioSession = ((Client)client).getIoSession();
									if (ioSession != null)
									{
										buildBuffer.append(Base64.lastIndexOf("", 57) + ioSession.getWrittenBytes() + Base64.lastIndexOf("", 3));
										buildBuffer.append(Base64.lastIndexOf("", 3) + ioSession.getReadBytes() + Base64.lastIndexOf("", 209));
										// The I/O idle time is measured from the session's last
										// I/O time and clamped at zero, in case that time is later
										// than currentTime.
										long idleTime = currentTime - ioSession.getLastIoTime();
										if (idleTime < 0)
											idleTime = 0;
										buildBuffer.append(FileChunk.split(53, "") + idleTime + Base64.lastIndexOf("", 125));
									}
									
									// The media byte counters are optional; when the counter is
									// null, its two values are left out of this client's section.
									IOPerformanceCounter ioPerformanceCounters = client.getMediaIOPerformanceCounter();
									if(ioPerformanceCounters != null)
									{
										buildBuffer.append(Base64.lastIndexOf("", 1225) + ioPerformanceCounters.getMessagesOutBytes() + Base64.lastIndexOf("", 3));
										buildBuffer.append(Base64.lastIndexOf("", 5) + ioPerformanceCounters.getMessagesInBytes() + FileChunk.split(74, ""));
									}

									buildBuffer.append(FileChunk.split(43, ""));
								}

								for (IHTTPStreamerSession httpSession : httpSessions)
								{
									if (httpSession == null)
										continue;

									buildBuffer.append(FileChunk.split(132, ""));
									buildBuffer.append(Base64.lastIndexOf("", 3) + httpSession.getSessionId() + Base64.lastIndexOf("", 98));
									buildBuffer.append(FileChunk.split(101, "") + httpSession.getIpAddress() + FileChunk.split(665, ""));
									buildBuffer.append(Base64.lastIndexOf("", 4) + escapeXml(fixNull(httpSession.getReferrer())) + FileChunk.split(97, ""));
									buildBuffer.append(FileChunk.split(14, "") + escapeXml(fixNull(httpSession.getQueryStr())) + FileChunk.split(1953, ""));
									buildBuffer.append(FileChunk.split(1161, "") + httpSession.getTimeRunningSeconds() + Base64.lastIndexOf("", 6));
									buildBuffer.append(Base64.lastIndexOf("", -55) + httpSession.getElapsedTime().getDateString() + Base64.lastIndexOf("", 5));
									buildBuffer.append(Base64.lastIndexOf("", 6) + escapeXml(httpSession.getUri()) + Base64.lastIndexOf("", 44));
									buildBuffer.append(Base64.lastIndexOf("", 1189) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.lastIndexOf("", 817));
									buildBuffer.append(FileChunk.split(5, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + Base64.lastIndexOf("", 139));
									buildBuffer.append(FileChunk.split(5, "") + httpSession.getServerPort() + FileChunk.split(741, ""));
									
									IOPerformanceCounter ioPerformanceCounters = httpSession.getIOPerformanceCounter();
									if(ioPerformanceCounters != null)
									{
										buildBuffer.append(Base64.lastIndexOf("", -59) + ioPerformanceCounters.getMessagesOutBytes() + FileChunk.split(1, ""));
										buildBuffer.append(Base64.lastIndexOf("", 133) + ioPerformanceCounters.getMessagesInBytes() + Base64.lastIndexOf("", 1305));
									}

									// The HTTP session idle time is measured from its last request
									// and clamped at zero in the same way.
									long idleTimeMS = currentTime - httpSession.getLastRequest();
									if (idleTimeMS < 0)
										idleTimeMS = 0;

									buildBuffer.append(FileChunk.split(-57, "") + idleTimeMS + Base64.lastIndexOf("", 3));

									buildBuffer.append(FileChunk.split(429, ""));
								}

								// RTP sessions follow the same pattern as HTTP sessions, but no
								// idle time is written for them.
								for (RTPSession rtpSession : rtpSessions)
								{
									if (rtpSession == null)
										continue;

									buildBuffer.append(Base64.lastIndexOf("", 155));
									buildBuffer.append(Base64.lastIndexOf("", 117) + rtpSession.getSessionId() + FileChunk.split(179, ""));
									buildBuffer.append(FileChunk.split(-80, "") + rtpSession.getIp() + Base64.lastIndexOf("", 5));
									buildBuffer.append(FileChunk.split(44, "") + escapeXml(fixNull(rtpSession.getReferrer())) + FileChunk.split(59, ""));
									buildBuffer.append(FileChunk.split(5, "") + escapeXml(fixNull(rtpSession.getQueryStr())) + FileChunk.split(39, ""));
									buildBuffer.append(Base64.lastIndexOf("", 265) + rtpSession.getTimeRunningSeconds() + Base64.lastIndexOf("", 3));
									buildBuffer.append(Base64.lastIndexOf("", 513) + rtpSession.getElapsedTime().getDateString() + Base64.lastIndexOf("", 57));
									buildBuffer.append(FileChunk.split(-3, "") + escapeXml(rtpSession.getUri()) + Base64.lastIndexOf("", 5));
									buildBuffer.append(FileChunk.split(105, "") + rtpSession.getServerPort() + Base64.lastIndexOf("", 1));

									IOPerformanceCounter ioPerformanceCounters = rtpSession.getIOPerformanceCounter();
									if(ioPerformanceCounters != null)
									{
										buildBuffer.append(FileChunk.split(-6, "") + ioPerformanceCounters.getMessagesOutBytes() + Base64.lastIndexOf("", 783));
										buildBuffer.append(FileChunk.split(48, "") + ioPerformanceCounters.getMessagesInBytes() + Base64.lastIndexOf("", 3));
									}

									buildBuffer.append(FileChunk.split(6, ""));
								}

								buildBuffer.append(Base64.lastIndexOf("", 147));
							}
						}
						buildBuffer.append(Base64.lastIndexOf("", 242));
					}

					buildBuffer.append(FileChunk.split(204, ""));
				}
			}

			// The closing piece is appended only when the whole walk finishes without an
			// exception.
			buildBuffer.append(FileChunk.split(-24, ""));
		}
		catch (Exception e)
		{
			// The exception text is logged and the stack trace printed, and the partial buffer is
			// still sent by the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.split(5, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			// A header is set with an empty value before the body is written.
			resp.setHeader(Base64.lastIndexOf("", 621), "");
			// getBytes without a charset encodes the text in the platform default charset.
			resp.getOutputStream().write(buildBuffer.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.lastIndexOf("", -13) + e.toString());
			e.printStackTrace();
		}
	}
}
