/*
 * Hashes strings with MD5 and builds digest authentication responses from the hex hashes of the
 * credentials and the request.
 */
package com.lanteza.util;

import java.security.MessageDigest;

/**
 * MD5 hashes and the digest access authentication response (RFC 2617, also used by RTSP).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String value)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Any failure, such as MD5 or UTF-8 being unavailable, gives null, and generateHash
			// then returns null as well.
			return null;
		}
	}

	/**
	 * MD5 of the UTF-8 bytes of value as 32 lower case hex digits.
	 */
	public static String generateHash(String value)
	{
		byte[] hash = generateHashBytes(value);
		return hash == null ? null : BufferUtils.encodeHexString(hash).toLowerCase();
	}

	/**
	 * response = MD5(HA1:nonce:nc:cnonce:qop:HA2) with qop, MD5(HA1:nonce:HA2) without, where
	 * HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// A null or empty qop selects the short form, which leaves nonceCount and clientNonce
		// unused.
		if (qop != null && qop.length() > 0)
			return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":" + qop + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String clientNonce)
	{
		// Gives the same result as generateAuth, so both callers share one computation.
		return generateAuth(method, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
	}
}
