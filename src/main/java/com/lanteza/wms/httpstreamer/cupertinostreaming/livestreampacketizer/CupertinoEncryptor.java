/*
 * Encrypts the bytes of one media segment with a Cipher in encrypt mode, keyed from the segment's
 * encryption info and given an IV built from the segment index. init must run before encryptChunk
 * for each segment: middle pieces go through update with lastPart false and the final piece
 * through doFinal with lastPart true. close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
	/**
	 * Static, so the provider registration is attempted once for all instances and is not retried
	 * after a failure.
	 */
	public static boolean initProvider = true;
	SecretKeySpec secretKeySpec = null;
	Cipher cipher = null;

	public CupertinoEncryptor()
	{
	}

	public void init(CupertinoEncInfo encInfo, int segmentIndex)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 848 / 236) + ex.toString());
			}
			initProvider = false;
		}

		secretKeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.lastIndexOf("", 122 + 118));

		// The IV is 16 bytes: the first 8 stay zero and the segment index fills the last 8, so
		// every segment index gives its own IV.
		byte[] ivArray = new byte[16];
		BufferUtils.longToByteArray(segmentIndex, ivArray, 8, 8);

		IvParameterSpec ivParameterSpec = new IvParameterSpec(ivArray);

		try
		{
			cipher = Cipher.getInstance(FileChunk.split(57 - -21, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 24 - 40) + ex.toString());
		}
	}

	public void close()
	{
		secretKeySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] mpegPlainBytes, int offset, int len, boolean lastPart)
	{
		byte[] encBytes = null;

		try
		{
			// update may return only part of the output while the cipher holds the rest; doFinal
			// returns what remains. On any exception the method returns null.
			if (lastPart)
				encBytes = cipher.doFinal(mpegPlainBytes, offset, len);
			else
				encBytes = cipher.update(mpegPlainBytes, offset, len);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", 915 / 146) + ex.toString());
		}

		return encBytes;
	}

}
