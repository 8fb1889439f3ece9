/*
 * Exercises the server's RTMP handshake and chunk parsing with a raw loopback client on a shared
 * test server. The first test sends a plain handshake in pieces, then a connect command in chunks
 * cut at several points, and checks that the command arrives whole. The second builds C1 with an
 * HMAC-SHA256 digest and verifies the digests the server puts in S1 and S2, for C0 3 and 6 and for
 * a C1 with a wrong digest. The third installs RC4 ciphers on the server-side client and checks
 * that traffic in both directions passes through them.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTMP handshake and chunk parsing over a loopback socket, through Server.startVHost's acceptor,
 * RtmpRequestDecoder, ServerHandler and RTMPRequestAdapter (from past the licence check of
 * ServerHandler.processMessage, see RTMPTestServer).
 */
public class RTMPHandshakeTest
{
	static RTMPTestServer server = null;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new RTMPTestServer("rtmpHandshake");
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	/**
	 * C0 C1 in two writes, S0 S1 S2 back (S2 echoes C1), then C2 with a set chunk size message and a connect command
	 * of several chunks, cut across TCP writes: the command reaches ModuleConnect.connect as it was sent. connect stops
	 * at ModuleConnect.java:140-143 (hidden connect property name and path separator), so the client stays unconnected.
	 */
	@Test
	public void handshakeAndChunkedConnect() throws Exception
	{
		RTMPTestClient peer = server.connect();
		// This C1 includes C0; bytes 1 to 8 stay zero, and the rest hold i*7 cut to a byte, so the
		// echo in S2 can be compared byte for byte.
		byte[] c1 = new byte[1537];
		c1[0] = 3;
		for (int i = 9; i < c1.length; i++)
			c1[i] = (byte)(i * 7);
		// Splitting C0 C1 at 700 bytes with a pause checks that the server waits for all of it
		// before answering.
		peer.write(Arrays.copyOfRange(c1, 0, 700));
		Thread.sleep(30);
		peer.write(Arrays.copyOfRange(c1, 700, c1.length));
		byte[] s012 = peer.read(1 + 2 * 1536);
		assertEquals(3, s012[0]);
		// S2 takes bytes 1537 to 3072 of the reply and must equal C1 without its C0 byte.
		assertArrayEquals(Arrays.copyOfRange(c1, 1, 1537), Arrays.copyOfRange(s012, 1537, 3073));

		Map<String, Object> props = new LinkedHashMap<String, Object>();
		props.put("app", "live");
		props.put("flashVer", "LNX 11,2,202,235");
		StringBuilder tcUrl = new StringBuilder("rtmp://127.0.0.1/live/");
		while (tcUrl.length() < 300)
			tcUrl.append("x");
		props.put("tcUrl", tcUrl.toString());
		props.put("objectEncoding", 0.0);
		byte[] connect = RTMPTestClient.amf0("connect", 1.0, props);

		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// C2 echoes S1 and is followed by a set chunk size message (chunk stream 2, type 1) whose
		// payload is 100.
		bytes.write(Arrays.copyOfRange(s012, 1, 1537));
		bytes.write(peer.chunks(2, 1, 0, 0, new byte[]{0, 0, 0, 100}));
		// From here the peer splits messages at 100 bytes, as it has just told the server; the
		// 300-character tcUrl forces the connect across several chunks.
		peer.setOutChunkSize(100);
		bytes.write(peer.chunks(3, 20, 0, 0, connect));
		byte[] all = bytes.toByteArray();
		// C2 ends at 1536 and the 16-byte chunk size message at 1552, so cutting at 1540 splits
		// that message's header, while 1600 and 1731 fall inside the connect's chunks.
		int[] cuts = {0, 1540, 1600, 1731, all.length};
		for (int i = 1; i < cuts.length; i++)
		{
			peer.write(Arrays.copyOfRange(all, cuts[i - 1], cuts[i]));
			Thread.sleep(30);
		}

		AMFDataList params = server.awaitConnect(peer.client);
		assertNotNull(params);
		assertEquals(3, params.size());
		assertEquals("connect", params.getString(0));
		assertEquals(1.0, params.getDouble(1), 0);
		AMFDataObj obj = (AMFDataObj)params.get(2);
		assertEquals("live", obj.getString("app"));
		assertEquals(tcUrl.toString(), obj.getString("tcUrl"));
		assertEquals(0.0, obj.getDouble("objectEncoding"), 0);
		assertEquals(100, peer.client.getReceiveChunkSize());
		assertFalse(peer.client.isConnected());
		assertNull(peer.client.getAppInstance());
		peer.close();
	}

	/**
	 * Appended to the server key text to form the full server key: S1's digest uses only the text
	 * part, while S2's key is derived from the whole key.
	 */
	private static final byte[] KEY_TAIL = RTMPTestClient.hex("F0EEC24A8068BEE82E00D0D1029E7E576EEC5D2D29806FAB93B8E636CFEB31AE");

	private static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	// digest of a 1536 byte handshake at offset pos (the 32 digest bytes left out)
	private static byte[] digest(byte[] hs, int pos, byte[] key) throws Exception
	{
		// With pos 13, for example, this hashes bytes 0 to 12 and 45 to 1535, which is 1504 bytes
		// in all.
		byte[] msg = concat(Arrays.copyOfRange(hs, 0, pos), Arrays.copyOfRange(hs, pos + 32, 1536));
		return hmac(key, msg, 0, msg.length);
	}

	// digest place of scheme 1: from bytes 8-11
	private static int digestPos(byte[] hs)
	{
		// The sum of four unsigned bytes, taken mod 728, plus 12 puts the digest between byte 12
		// and byte 739, so its 32 bytes always fit; bytes 1, 0, 0, 0 give 13.
		return ((hs[8] & 0xFF) + (hs[9] & 0xFF) + (hs[10] & 0xFF) + (hs[11] & 0xFF)) % 728 + 12;
	}

	/**
	 * A C1 with a version and a digest (RTMP handshake with HMAC-SHA256 digests): S1 carries a digest made with the
	 * server key, S2 is signed with a key made from C1's digest. A C1 whose digest is wrong gets itself back as S2.
	 * C0 6 (encrypted) is answered with S0 6; the Diffie-Hellman part stops at RTMPTransportSecureHandshakeProvider.java:128
	 * (hidden key pair algorithm), so no ciphers are set.
	 */
	@Test
	public void digestAndEncryptedHandshakes() throws Exception
	{
		byte[] playerKey = "Genuine Adobe Flash Player 001".getBytes("ISO-8859-1");
		byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes("ISO-8859-1"), KEY_TAIL);
		for (int c0 : new int[]{3, 6})
		{
			byte[] c1 = new byte[1536];
			new java.util.Random(c0).nextBytes(c1);
			// A seeded random C1 gets nonzero bytes 4 to 7 so that the digest scheme applies; the
			// player-keyed digest is then written at its computed place.
			c1[4] = 10;
			c1[5] = 0;
			c1[6] = 45;
			c1[7] = 2;
			int pos = digestPos(c1);
			System.arraycopy(digest(c1, pos, playerKey), 0, c1, pos, 32);

			RTMPTestClient peer = server.connect();
			peer.write(concat(new byte[]{(byte)c0}, c1));
			byte[] s012 = peer.read(1 + 2 * 1536);
			assertEquals(c0, s012[0]);
			byte[] s1 = Arrays.copyOfRange(s012, 1, 1537);
			byte[] s2 = Arrays.copyOfRange(s012, 1537, 3073);
			int s1Pos = digestPos(s1);
			// S1's digest is keyed with the first 36 bytes of the server key, which is exactly the
			// text before KEY_TAIL.
			assertArrayEquals(digest(s1, s1Pos, Arrays.copyOf(serverKey, 36)), Arrays.copyOfRange(s1, s1Pos, s1Pos + 32));
			// S2's key is the HMAC of C1's 32 digest bytes under the full server key, and S2's
			// last 32 bytes sign its first 1504.
			byte[] s2Key = hmac(serverKey, c1, pos, 32);
			assertArrayEquals(hmac(s2Key, s2, 0, 1504), Arrays.copyOfRange(s2, 1504, 1536));
			// C0 6 marks the client as encrypted even though no ciphers are installed.
			assertEquals(c0 == 6, peer.client.isEncrypted());
			assertNull(peer.client.getRTMPEncryptHandlerIn());
			assertNull(peer.client.getRTMPEncryptHandlerOut());
			peer.close();
		}

		// This C1 has a version byte but no valid digest at its position 13, so the server answers
		// with C1 itself as S2.
		byte[] c1 = new byte[1536];
		c1[4] = 10;
		c1[8] = 1;
		RTMPTestClient peer = server.connect();
		peer.write(concat(new byte[]{3}, c1));
		assertArrayEquals(c1, Arrays.copyOfRange(peer.read(1 + 2 * 1536), 1537, 3073));
		peer.close();
	}

	/**
	 * Encrypted traffic, from past the key exchange (RTMPTransportSecureHandshakeProvider.java:128, :59): the client's
	 * RC4 ciphers set as its setupEncryption sets them (out key stream advanced by 1536 bytes). C2 and what follows are
	 * read through the in cipher, the server's output goes through the out cipher.
	 */
	@Test
	public void encryptedTrafficPastTheKeyExchange() throws Exception
	{
		// An all-zero C1 after C0 6 gets through the handshake, and the reply starts with S0 6.
		RTMPTestClient peer = server.connect();
		byte[] c1 = new byte[1537];
		c1[0] = 6;
		peer.write(c1);
		assertEquals(6, peer.read(1 + 2 * 1536)[0]);

		byte[] keyIn = RTMPTestClient.hex("00112233445566778899aabbccddeeff");
		byte[] keyOut = RTMPTestClient.hex("ffeeddccbbaa99887766554433221100");
		RC4 in = new RC4();
		in.setKey(keyIn, 0, 16);
		peer.client.setRTMPEncryptHandlerIn(in);
		RC4 out = new RC4();
		out.setKey(keyOut, 0, 16);
		// The server's out cipher is advanced 1536 bytes, as the client's setup does, and
		// fromServer skips the same amount so both key streams stay aligned.
		out.encrypt(new byte[1536], 0, 1536);
		peer.client.setRTMPEncryptHandlerOut(out);

		Cipher toServer = Cipher.getInstance("ARCFOUR");
		toServer.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIn, "ARCFOUR"));
		// The server's in cipher starts unadvanced but also decrypts C2, consuming 1536 bytes of
		// key stream; so toServer skips the same amount, and C2 is sent as plain zeros.
		toServer.update(new byte[1536]);
		Cipher fromServer = Cipher.getInstance("ARCFOUR");
		fromServer.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyOut, "ARCFOUR"));
		fromServer.update(new byte[1536]);

		Map<String, Object> props = new LinkedHashMap<String, Object>();
		props.put("app", "secure");
		peer.write(concat(new byte[1536], toServer.update(peer.chunks(3, 20, 0, 0, RTMPTestClient.amf0("connect", 1.0, props)))));
		AMFDataList params = server.awaitConnect(peer.client);
		assertNotNull(params);
		assertEquals("secure", ((AMFDataObj)params.get(2)).getString("app"));

		peer.client.call("encrypted", null, "out");
		peer.client.doIdle();
		// A 12-byte header with 0x04 in its first byte is a full header on chunk stream 4: length
		// in bytes 4 to 6, type at 7, then the stream id.
		byte[] head = fromServer.update(peer.read(12));
		assertEquals(0x04, head[0]);
		assertEquals(20, head[7]);
		int len = ((head[4] & 0xFF) << 16) | ((head[5] & 0xFF) << 8) | (head[6] & 0xFF);
		List<Object> call = RTMPTestClient.decode(fromServer.update(peer.read(len)));
		// A call sent without a handler goes out with transaction id 0.
		assertEquals(Arrays.asList((Object)"encrypted", 0.0, null, "out"), call);
		peer.close();
	}
}
