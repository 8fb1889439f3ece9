/*
 * Builds the server's handshake blocks from a client handshake. The client's digest position is
 * found by trying scheme 1, then scheme 0, with the text part of the player key. The 32 bytes at
 * that position key the HMAC that signs S2. Every S1 has the same layout (zero time, version,
 * random fill) and is signed last, so its digest covers every other byte, including a public key
 * written in by the provider. The provider is loaded by class name once, on first need, and all
 * callers share it.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server side of the RTMP handshake. A client handshake (C1) with a non zero version carries an
 * HMAC-SHA256 digest at one of two places: the server answers with its own digested handshake (S1)
 * and a handshake (S2) signed with a key derived from the client digest. An older client gets its
 * handshake echoed. The encrypted handshake (type 6) adds a Diffie-Hellman key exchange (done by
 * the transport security provider) that sets the client's RC4 ciphers.
 */
public class RequestConnectHandshake
{
	/**
	 * Every block here has this length, and the digest positions are chosen so that the 32 digest
	 * bytes always fit inside it.
	 */
	public static final int HANDSHAKE_SIZE = 1536;

	// Oakley group 2 (RFC 2409) prime and generator
	public static final BigInteger pHandshake = new BigInteger(
			"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
			"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
			"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	public static final BigInteger gHandshake = BigInteger.valueOf(2);

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };
	private static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	/**
	 * These lengths equal the text parts of the two keys, so C1 and S1 digests are keyed without
	 * the tail. The S2 key derivation uses the whole server key.
	 */
	private static final int PLAYER_KEY_LEN = 30;
	private static final int SERVER_KEY_LEN = 36;
	private static final byte[] SERVER_VERSION = { 3, 5, 1, 1 };

	private static final SecureRandom random = new SecureRandom();

	/**
	 * The server handshake (S1) sent to plain clients.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = createServerHandshake();

	private static IRTMPTransportSecureHandshakeProvider secureHandshakeProvider = null;
	/**
	 * Set before the load is tried, so a failed load is not retried and the provider stays null.
	 */
	private static boolean secureHandshakeProviderLoaded = false;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * On any failure this logs the error and returns a 32-byte array of zeros, so callers that
	 * copy 32 bytes still run.
	 */
	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.hmacSHA256: " + e.toString());
			return new byte[32];
		}
	}

	private static int sum4(byte[] data, int pos)
	{
		// The sum ranges from 0 to 1020.
		return (data[pos] & 0xFF) + (data[pos + 1] & 0xFF) + (data[pos + 2] & 0xFF) + (data[pos + 3] & 0xFF);
	}

	/**
	 * Digest position: scheme 1 from bytes 8-11, scheme 0 from bytes 772-775.
	 */
	private static int getDigestOffset(byte[] data, int offset, int scheme)
	{
		// Example: bytes 8-11 of 1, 2, 3 and 4 sum to 10, which gives offset 22; for scheme 0, a
		// sum of 1000 gives 272 + 776 = 1048. Scheme 1 digests end by byte 771 and scheme 0
		// digests by byte 1535, so neither covers the other's position bytes.
		if (scheme > 0)
			return (sum4(data, offset + 8) % 728) + 12;
		return (sum4(data, offset + 772) % 728) + 776;
	}

	/**
	 * HMAC of a handshake without its 32 digest bytes.
	 */
	private static byte[] computeDigest(byte[] data, int offset, int digestOffset, byte[] key, int keyLen)
	{
		// The hashed message is the block without its digest: with digestOffset 22, bytes 0-21 and
		// 54-1535 make up the 1504 hashed bytes.
		byte[] msg = new byte[HANDSHAKE_SIZE - 32];
		System.arraycopy(data, offset, msg, 0, digestOffset);
		System.arraycopy(data, offset + digestOffset + 32, msg, digestOffset, HANDSHAKE_SIZE - digestOffset - 32);
		return hmacSHA256(key, keyLen, msg, 0, msg.length);
	}

	private static boolean verifyDigest(byte[] data, int offset, int scheme)
	{
		int digestOffset = getDigestOffset(data, offset, scheme);
		byte[] digest = computeDigest(data, offset, digestOffset, PLAYER_KEY, PLAYER_KEY_LEN);
		for (int i = 0; i < 32; i++)
		{
			// A single mismatched byte rejects this scheme.
			if (digest[i] != data[offset + digestOffset + i])
				return false;
		}
		return true;
	}

	private static byte[] createServerHandshake()
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		// The block is filled at random first, then the time field is zeroed and the version is
		// set at bytes 4-7. Signing comes last because it hashes all of these bytes.
		random.nextBytes(handshake);
		handshake[0] = handshake[1] = handshake[2] = handshake[3] = 0;
		System.arraycopy(SERVER_VERSION, 0, handshake, 4, 4);
		signServerHandshake(handshake);
		return handshake;
	}

	private static void signServerHandshake(byte[] handshake)
	{
		int digestOffset = getDigestOffset(handshake, 0, 1);
		byte[] digest = computeDigest(handshake, 0, digestOffset, SERVER_KEY, SERVER_KEY_LEN);
		System.arraycopy(digest, 0, handshake, digestOffset, 32);
	}

	/**
	 * Synchronized so that concurrent first calls load at most one provider.
	 */
	private static synchronized IRTMPTransportSecureHandshakeProvider getSecureHandshakeProvider()
	{
		if (!secureHandshakeProviderLoaded)
		{
			secureHandshakeProviderLoaded = true;
			try
			{
				secureHandshakeProvider = (IRTMPTransportSecureHandshakeProvider)Class.forName("com.lanteza.wms.transport.security.RTMPTransportSecureHandshakeProvider").newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn("RequestConnectHandshake: no secure handshake provider: " + e.toString());
			}
		}
		return secureHandshakeProvider;
	}

	/**
	 * The digest scheme of a client handshake (1: digest after byte 12, 0: digest after byte 776),
	 * or -1 when neither digest is valid.
	 */
	public static int getClientHandshakeLocation(byte[] header, int offset)
	{
		// Scheme 1 is tried first, so a block valid under both schemes reports 1.
		if (verifyDigest(header, offset, 1))
			return 1;
		if (verifyDigest(header, offset, 0))
			return 0;
		return -1;
	}

	public static byte getServerHandshakeType(byte clientType)
	{
		// Type 6 is answered with the provider's type. Without a provider, and for every other
		// type, the answer is 3.
		if (clientType == 6)
		{
			IRTMPTransportSecureHandshakeProvider provider = getSecureHandshakeProvider();
			if (provider != null)
				return provider.getServerHandshakeType(clientType);
		}
		return 3;
	}

	/**
	 * The answer to the client handshake (S2): signed with a key made from the client digest, or
	 * the client handshake itself when it has no valid digest.
	 */
	public static byte[] generateServerHandshake(byte[] header, int offset, int scheme, boolean encrypted)
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		// With no valid digest, the answer is an exact copy of the client block.
		if (scheme < 0)
		{
			System.arraycopy(header, offset, handshake, 0, HANDSHAKE_SIZE);
			return handshake;
		}

		int clientDigestOffset = getDigestOffset(header, offset, scheme);
		// The signing key is the HMAC, under the full server key, of the client's 32 digest bytes.
		byte[] key = hmacSHA256(SERVER_KEY, SERVER_KEY.length, header, offset + clientDigestOffset, 32);
		random.nextBytes(handshake);
		// The last 32 bytes hold the HMAC of the first 1504 random bytes.
		byte[] signature = hmacSHA256(key, key.length, handshake, 0, HANDSHAKE_SIZE - 32);
		System.arraycopy(signature, 0, handshake, HANDSHAKE_SIZE - 32, 32);
		return handshake;
	}

	/**
	 * The server handshake (S1) of an encrypted connection: it carries the server's Diffie-Hellman
	 * public key and is signed after the key is put in.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] header, int offset, int scheme, boolean encrypted)
	{
		byte[] handshake = new byte[HANDSHAKE_SIZE];
		random.nextBytes(handshake);
		handshake[0] = handshake[1] = handshake[2] = handshake[3] = 0;
		System.arraycopy(SERVER_VERSION, 0, handshake, 4, 4);

		IRTMPTransportSecureHandshakeProvider provider = getSecureHandshakeProvider();
		// The provider writes into the block before it is signed, so the digest covers its key.
		// When the connection is not encrypted, or there is no provider, the result is a plain S1
		// with fresh random bytes.
		if (encrypted && provider != null)
			provider.generateServerHandshake(handshake, client, header, offset, scheme);

		signServerHandshake(handshake);
		return handshake;
	}
}
