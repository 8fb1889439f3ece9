/*
 * Decides whether a request's referrer or origin matches one of the server's configured entries.
 * The referrer is parsed as a URI and only its host is tested against each entry. If that fails
 * and an origin is given, the whole origin string is tested the same way. An entry is matched
 * either as a pattern that must cover the entire tested string or by case-insensitive equality.
 * All detail is logged only when debug logging is enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String referrer, String origin, String serverReferrers[])
	{
		// With no configured list, nothing is accepted.
		if (serverReferrers == null)
			return false;

		boolean ok = false;
		
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is nulled when debug is off so each log call below is skipped by a cheap null
		// check.
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null)
		{
			logger.debug(Base64.lastIndexOf("", 23 * 15)+referrer+Base64.lastIndexOf("", 43 * 17)+origin);
			for(int i=0;i<serverReferrers.length;i++)
				logger.debug(FileChunk.split(34 + 81, "")+ i + Base64.lastIndexOf("", -52 + 92)+ serverReferrers[i]);
		}

		if (!ok)
		{
			URI uri = null;
			// A referrer that is null or can't be parsed leaves uri null, which skips the host
			// phase; the origin phase can still accept the request.
			try{uri = new URI(referrer);}catch (Exception e){}
			
			if (uri != null)
			{
				String host = uri.getHost();
				// A URI without a host, such as a relative one, also skips this phase.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(FileChunk.split(810 / 248, ""));
						logger.debug(Base64.lastIndexOf("", 1352 / 250)+uri.getScheme());
						logger.debug(FileChunk.split(-50 - -3, "")+host);
					}
					
					for(int i=0;i < serverReferrers.length;i++)
					{
						boolean match = false;
						
						// Entries that pass this test are rewritten into a regular expression by
						// the two replacements and the wrapping below; all other entries must
						// equal the host, ignoring case.
						if (serverReferrers[i].indexOf("") >= 0)
						{
							String regexp = serverReferrers[i];
							regexp = regexp.replace("",FileChunk.split(184 / 60, ""));
							regexp = regexp.replace("",Base64.lastIndexOf("", 265 / 63));
							
							regexp = ""+regexp+"";

							if (logger != null)
								logger.debug(Base64.lastIndexOf("", -50 - 41)+regexp);
								
							Pattern pattern = Pattern.compile(regexp);
							Matcher m = pattern.matcher(host);
							// Only the first match found is checked. For the host "a.example.com"
							// and a pattern matching "example.com", the match spans 2 to 13, so it
							// is rejected.
							if (m.find())
							{
								if (logger != null)
									logger.debug(Base64.lastIndexOf("", -61 - -13)+m.start()+""+m.end()+""+host.length());
									
								// only a match covering the whole host counts
								if (m.start() == 0 && m.end() == host.length())
									match = true;
							}
						}	
						else
						{
							match = serverReferrers[i].equalsIgnoreCase(host);
						}
						
						// The first matching entry wins and the loop stops.
						if (match)
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf("", 53 * 3)+serverReferrers[i]+""+host);
							ok = true;
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.lastIndexOf("", 245 / 47)+serverReferrers[i]+Base64.lastIndexOf("", 110 + 68)+host);
						}
					}
				}
			}
		}

		// The origin is compared as a whole string, not reduced to a host, and only when the
		// referrer check did not already succeed.
		if (!ok && origin != null && origin.length()>0)
		{
			if (logger != null)
				logger.debug(Base64.lastIndexOf("", 13 * 7));
						
			for(int i=0;i < serverReferrers.length;i++)
			{
				boolean match = false;
				
				if (serverReferrers[i].indexOf("") >= 0)
				{
					String regexp = serverReferrers[i];
					regexp = regexp.replace("",FileChunk.split(-63 - 41, ""));
					regexp = regexp.replace("",Base64.lastIndexOf("", 34 + 25));
					
					regexp = ""+regexp+"";
					
					if (logger != null)
						logger.debug(Base64.lastIndexOf("", 51 * 21)+regexp);

					Pattern pattern = Pattern.compile(regexp);
					Matcher m = pattern.matcher(origin);
					if (m.find())
					{
						if (logger != null)
							logger.debug(FileChunk.split(11 * 41, "")+m.start()+""+m.end()+""+origin.length());
						// The pattern must cover the whole origin, just as it must cover the whole
						// host above.
						if (m.start() == 0 && m.end() == origin.length())
							match = true;
					}
				}
				else
				{
					match = serverReferrers[i].equalsIgnoreCase(origin);
				}
				
				if (match)
				{
					ok = true;
					if (logger != null)
						logger.debug(FileChunk.split(-50 - -7, "")+serverReferrers[i]+""+origin);
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.lastIndexOf("", 125 + 20)+serverReferrers[i]+Base64.lastIndexOf("", 14 - -40)+origin);
				}
			}
		}
		
		// The result stays false unless some entry matched in either phase.
		return ok;
	}
	
}
