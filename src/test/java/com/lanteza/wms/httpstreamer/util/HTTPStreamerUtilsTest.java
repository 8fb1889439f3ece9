/*
 * Checks that parseEncryptionKeyFile reads name/value pairs from a key file and skips lines it
 * cannot use. It also checks that keyFileStrToBytes turns hex or base64 strings into key bytes.
 * The second test covers the per-application, per-stream content keys that a vhost's
 * HTTPStreamerContext hands out, which must be stable for one stream and distinct across streams
 * and applications.
 */
package com.lanteza.wms.httpstreamer.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The key handling that HLS and HDS AES and Smooth PlayReady rest on: the key files that
 * LiveStreamPacketizerCupertinoUtils.getEncInfo, LiveStreamPacketizerSanJoseUtils and PlayReadyUtils read (past their
 * hidden key-file names), and the per-stream content keys of the vhost's HTTPStreamerContext that the packetizers, the
 * VOD indexes and the DVR take when no key file is set.
 */
public class HTTPStreamerUtilsTest
{
	@Test
	public void keyFilesAndKeyStrings() throws Exception
	{
		File keyFile = File.createTempFile("stream", ".key");
		try
		{
			FileOutputStream out = new FileOutputStream(keyFile);
			// The file mixes a comment line, a blank line, a ':' pair padded with spaces, an '='
			// pair, a line with no separator and one with an empty name. Only the two pairs
			// survive, trimmed.
			out.write(("# comment: not a key\n\n  cupertinostreaming-aes128-key: 000102030405060708090A0B0C0D0E0F \n"
				+ "cupertinostreaming-aes128-url=http://localhost:1935/keys/stream.key\n"
				+ "no separator line\n: no name\n").getBytes("UTF-8"));
			out.close();
			Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
			assertEquals(2, params.size());
			assertEquals("000102030405060708090A0B0C0D0E0F", params.get("cupertinostreaming-aes128-key"));
			// '=' before ':' separates; the URL keeps its own colons
			assertEquals("http://localhost:1935/keys/stream.key", params.get("cupertinostreaming-aes128-url"));
		}
		finally
		{
			keyFile.delete();
		}
		// A file that does not exist yields an empty map rather than an exception.
		assertTrue(HTTPStreamerUtils.parseEncryptionKeyFile(new File(keyFile.getPath() + ".missing")).isEmpty());

		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)i;
		// The same 16 bytes, 0 to 15, are expected from three forms: lower-case hex with 0x,
		// upper-case hex with 0X and surrounding spaces, and the base64 form.
		assertArrayEquals(key, HTTPStreamerUtils.keyFileStrToBytes("0x000102030405060708090a0b0c0d0e0f"));
		assertArrayEquals(key, HTTPStreamerUtils.keyFileStrToBytes(" 0X000102030405060708090A0B0C0D0E0F "));
		assertArrayEquals(key, HTTPStreamerUtils.keyFileStrToBytes("AAECAwQFBgcICQoLDA0ODw=="));
		assertNull(HTTPStreamerUtils.keyFileStrToBytes(null));
	}

	@Test
	public void contentKeysPerStream() throws Exception
	{
		VHost vhost = HTTPTestServer.startVHost("httpKeys");
		try
		{
			IApplicationInstance live = HTTPTestServer.appInstance(vhost, "live");
			IApplicationInstance other = HTTPTestServer.appInstance(vhost, "other");
			HTTPStreamerContext context = vhost.getHTTPStreamerContext();
			// Keys are 16 bytes and are made once per application and stream: asking again returns
			// the very same array. Another stream name, or the same name in another application,
			// gets a different key.
			byte[] key = context.getEncKey(live, "myStream");
			assertEquals(16, key.length);
			assertSame(key, context.getEncKey(live, "myStream"));
			assertFalse(Arrays.equals(key, context.getEncKey(live, "myStream2")));
			assertFalse(Arrays.equals(key, context.getEncKey(other, "myStream")));
		}
		finally
		{
			HTTPTestServer.stopVHost("httpKeys");
		}
	}
}
