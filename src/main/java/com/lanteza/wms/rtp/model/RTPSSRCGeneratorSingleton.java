/*
 * Lazily created shared instance that draws random SSRCs and remembers each one it hands out in a
 * set.
 */
package com.lanteza.wms.rtp.model;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

// hands out random 32-bit synchronization sources (RFC 3550 8.1), none twice
public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = null;

	private Random random = new Random();
	private Set<Long> used = new HashSet<Long>();

	public static synchronized RTPSSRCGeneratorSingleton getInstance()
	{
		if (instance == null)
			instance = new RTPSSRCGeneratorSingleton();
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		while (ssrc == 0 || used.contains(ssrc))
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		used.add(ssrc);
		return ssrc;
	}
}
