/*
 * Holds process-wide helpers: the default locale and time zones captured at class load, ${name}
 * expansion, adding the Bouncy Castle JCE provider once, and turning milliseconds since 1970 into
 * 64-bit NTP timestamps.
 */
package com.lanteza.util;

import java.security.Security;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SystemUtils
{
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds from 1900-01-01 to 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// Replaces each ${name} by its value: from the map first, then the system properties, then the environment.
	public static String expandEnvironmentVariables(String str, Map env)
	{
		if (str == null)
			return null;
		// Map values replace every occurrence first, and the result is scanned afterwards, so a
		// map value may itself hold ${...} names.
		if (env != null)
		{
			Iterator iter = env.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				if (entry.getValue() != null)
					str = str.replace("${" + entry.getKey() + "}", entry.getValue().toString());
			}
		}
		int start = 0;
		while ((start = str.indexOf("${", start)) >= 0)
		{
			int end = str.indexOf('}', start);
			// An unclosed ${ ends the scan and leaves the rest unchanged.
			if (end < 0)
				break;
			String name = str.substring(start + 2, end);
			String value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// An unknown name stays as written, and the scan moves past it.
			if (value == null)
			{
				start = end + 1;
				continue;
			}
			str = str.substring(0, start) + value + str.substring(end + 1);
			// Resuming after the inserted value keeps it from being expanded again; e.g.
			// "${home}/x" with home=/u gives "/u/x".
			start += value.length();
		}
		return str;
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		// Being synchronized, the check and the add can't interleave between two calls of this
		// method.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new BouncyCastleProvider());
	}

	// NTP timestamp: 32 bits of seconds since 1900, 32 bits of fraction
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// E.g. 1500 ms gives seconds 2208988801 and fraction 500 * 2^32 / 1000 = 2^31.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}
}
