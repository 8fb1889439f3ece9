/*
 * Tells whether an address string is multicast and treats every failure as no.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	/**
	 * True for an IPv4 class D (224.0.0.0/4) or IPv6 ff00::/8 address or a name that resolves to one.
	 */
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			// Surrounding spaces are trimmed first; a host name is resolved, which may wait on
			// DNS.
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
