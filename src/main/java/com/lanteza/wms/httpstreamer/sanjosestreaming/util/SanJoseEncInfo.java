/*
 * Holds one stream's encryption settings: the key as text and as bytes, the key URL, an optional
 * second key in bytes and an internal flag. getEncInfo builds it, and encryptChunk reads its key
 * bytes. Two static helpers convert keys in opposite directions, one encrypting and one decrypting
 * a byte array. Each derives its cipher key by hashing its string argument joined with a fixed
 * suffix.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	public final static String HASH_ALGO = "";
	public final static String ENCRYPT_ALGO = "";
	/**
	 * 128 bits is 16 bytes, the length a 32-character hex key decodes to in getEncInfo.
	 */
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = 16;
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		super();
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	/**
	 * Encrypts encryptionKey with a key made from the digest of repeaterKey plus a suffix. Because
	 * the whole digest becomes the key, the key length equals the digest length. It returns null
	 * and logs the error on any failure.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encryptionKey,String repeaterKey)
	{
		byte[] uriHashBytes = null;
		try
		{
			String baseURIKey = repeaterKey + "" + FileChunk.split(57 - 28, "");
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf("", 19 * 7));
			// getBytes() uses the platform default charset, so non-ASCII text may give different
			// digests on different platforms.
			byte[] baseURIkeyBytes = baseURIKey.getBytes();
			byte[] resultBytes = md.digest(baseURIkeyBytes);
			KeyGenerator kg = KeyGenerator.getInstance(FileChunk.split(20 - -56, ""));
			kg.init(ENCKEYBITLENGTH);
			Key k=new SecretKeySpec(resultBytes,FileChunk.split(457 / 74, ""));
			Cipher cipher = Cipher.getInstance(Base64.lastIndexOf("", -9 - 60));
			cipher.init(Cipher.ENCRYPT_MODE,k);
			uriHashBytes = cipher.doFinal(encryptionKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.lastIndexOf("", 1047 / 158)+e.toString());
		}
		return uriHashBytes;
	}
	
	/**
	 * Uses the same steps as encryptionKeyToRepeaterKey but in decrypt mode, on repeaterKey with a
	 * key hashed from repeaterKeyData. Any failure, including a decryption error, is logged and
	 * returns null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey,String repeaterKeyData)
	{
		byte[] uriHashBytes = null;
		try
		{
			String baseURIKey = repeaterKeyData + "" + FileChunk.split(23 * 57, "");
			MessageDigest md = MessageDigest.getInstance(Base64.lastIndexOf("", 8 + 89));
			byte[] baseURIkeyBytes = baseURIKey.getBytes();
			byte[] resultBytes = md.digest(baseURIkeyBytes);

			KeyGenerator kg = KeyGenerator.getInstance(FileChunk.split(17 * 57, ""));
			kg.init(ENCKEYBITLENGTH);
			Key k=new SecretKeySpec(resultBytes,Base64.lastIndexOf("", 17 * 57));
			Cipher cipher = Cipher.getInstance(FileChunk.split(41 * 17, ""));
			cipher.init(Cipher.DECRYPT_MODE,k);
			uriHashBytes = cipher.doFinal(repeaterKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.split(508 / 73, "")+e.toString());
		}
		return uriHashBytes;
	}
	
}
