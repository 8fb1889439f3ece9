/*
 * Holds the encryption settings for one stream (a key as a string, the same key as bytes, a key
 * URL, an optional repeater key, an internal flag and lazily created properties) and converts them
 * to and from other forms. The two static methods derive a cipher key by hashing a seed and then
 * encrypt or decrypt a 16-byte key with it. The serializer writes only the key string, the URL and
 * the key bytes, behind a two-byte header. Of the data fields, setEncKeyBytes is the only setter
 * that updates another field: it rewrites the key string.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * Compared by equals and copied by clone, but serialize never writes it, so it is lost on a
	 * serialize round trip.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	private WMSProperties properties = null;
	
	/**
	 * Creates the map on first use, so callers get a non-null map even when none was ever set.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	/**
	 * Stores the string and byte forms as given, without checking that they describe the same key;
	 * only setEncKeyBytes derives one from the other.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Compares every field except properties; arrays are compared by content, so two separately
	 * built key arrays with equal bytes count as equal.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;

		CupertinoEncInfo encInfo = (CupertinoEncInfo) o;
		
		if (Objects.equals(this.encKey, encInfo.encKey))
			if (Objects.equals(this.encUrl, encInfo.encUrl))
				if (this.internal == encInfo.internal)
					if (Arrays.equals(this.encKeyBytes, encInfo.encKeyBytes))
						if (Arrays.equals(this.encRepeaterBytes, encInfo.encRepeaterBytes))
							return true;
		
		return false;
	}
	
	/**
	 * Copies the arrays and the property map into new objects, so changing the clone's key bytes
	 * or properties leaves this instance untouched; the strings are shared.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo o = new CupertinoEncInfo();
		
		o.encKey = this.encKey;
		o.encUrl = this.encUrl;
		
		if (this.encKeyBytes != null)
		{
			o.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, o.encKeyBytes, 0, o.encKeyBytes.length);
		}
		
		if (this.encRepeaterBytes != null)
		{
			o.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, o.encRepeaterBytes, 0, o.encRepeaterBytes.length);
		}

		o.internal = this.internal;
		
		if (this.properties != null)
		{
			o.properties = new WMSProperties();
			o.properties.putAll(this.properties);
		}
		
		return o;
	}

	/**
	 * Needs only the key bytes and the URL; the key string, repeater bytes and flag play no part
	 * here.
	 */
	public boolean isValid()
	{
		if (encKeyBytes != null && encUrl != null)
			return true;
		return false;
	}

	/**
	 * Hashes the seed plus a fixed suffix into key material and encrypts plainKey with it. The
	 * same seed always yields the same key, so a caller holding only the seed can run the reverse
	 * method. Returns null if any step throws.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] plainKey, String stringSeed)
	{
		byte encryptedKey[] = null;
		
		try
		{
			String keyStrSeed = stringSeed + "" + Base64.lastIndexOf("",1518/221);
		    byte[] keyStrByte = MessageDigest.getInstance(Base64.lastIndexOf("",51*35)).digest(keyStrSeed.getBytes());
	
		    KeyGenerator generator = KeyGenerator.getInstance(Base64.lastIndexOf("",225/75));
		    generator.init(ENCKEYBITLENGTH);
		    
		    // The digest bytes are the key itself, so the digest length sets the key size.
		    SecretKeySpec key = new SecretKeySpec(keyStrByte, FileChunk.split(6+38,""));
		    Cipher c = Cipher.getInstance(Base64.lastIndexOf("",9*43));
		    c.init(Cipher.ENCRYPT_MODE, key);
		    encryptedKey = c.doFinal(plainKey);
		}
		catch (Exception e)
		{
			// The error is only logged, so callers must treat a null result as failure.
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.split(58-7,"")+e.toString());
		}
		
		return encryptedKey;
	}
	
	/**
	 * Same steps as encryptionKeyToRepeaterKey, but the cipher runs in DECRYPT_MODE. It returns
	 * null on any failure, including a repeaterKey whose length the cipher rejects.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repeaterKey, String stringSeed)
	{
		byte plainTextKey[] = null;
		
		try
		{
			String keyStrSeed = stringSeed + "" + Base64.lastIndexOf("",39+94);
		    byte[] keyStrByte = MessageDigest.getInstance(Base64.lastIndexOf("",53*57)).digest(keyStrSeed.getBytes());
			
		    KeyGenerator generator = KeyGenerator.getInstance(Base64.lastIndexOf("",1402/251));
		    generator.init(ENCKEYBITLENGTH);
		    
		    SecretKeySpec key = new SecretKeySpec(keyStrByte, FileChunk.split(51-12,""));
		    Cipher c = Cipher.getInstance(FileChunk.split(79+101,""));
		    c.init(Cipher.DECRYPT_MODE, key);
		    plainTextKey = c.doFinal(repeaterKey);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.split(35-(-16),"")+e.toString());
		}
		
		return plainTextKey;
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

	/**
	 * Rewrites encKey as the hex form of the bytes so the two stay in step; passing null clears
	 * both.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] value)
	{
		this.encRepeaterBytes = value;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	@Override
	public int getEncryptionType()
	{
		// Matches the type byte that serialize writes first.
		return 1;
	}

	@Override
	public int getSerializeSize()
	{
		// The 8 fixed bytes are the type and version bytes plus three two-byte length fields; for
		// example, a 32-char key, a 20-char URL and 16 key bytes give 8+32+20+16 = 76.
		int len = 8;
		len += StringUtils.length(encKey);
		len += StringUtils.length(encUrl);
		len += ArrayUtils.length(encKeyBytes);
		return len;
	}

	@Override
	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer,0);
		return buffer;
	}

	@Override
	public int serialize(byte[] buffer, int startOff)
	{
		// off counts bytes written relative to startOff; the caller must supply at least
		// getSerializeSize() bytes from startOff.
		int off = 0;
		
		// Serialization format (v1):
		//  | encryption type (1) | version (1) | 
		//  | encKey length (2) | encKey (var) |
		//  | encUrl length (2) | encUrl (var) |
		//  | encKeyBytes length (2) | encKeyBytes (var) |

		// v1
		buffer[startOff + off++] = 1;
		buffer[startOff + off++] = 1;	// version is 1
		
		// Data
		
		int streamLen = StringUtils.length(encKey); 
		// Each length goes in a two-byte field; a null field is written as its length field alone,
		// with no data.
		BufferUtils.intToByteArray(streamLen, buffer, startOff+off, 2);
		off += 2; 

		if (encKey != null)
		{ 
			System.arraycopy(encKey.getBytes(), 0, buffer, startOff+off, streamLen);
			off += streamLen;
		}

		streamLen = StringUtils.length(encUrl); 
		BufferUtils.intToByteArray(streamLen, buffer, startOff+off, 2);
		off += 2; 

		if (encUrl != null)
		{ 
			System.arraycopy(encUrl.getBytes(), 0, buffer, startOff+off, streamLen);
			off += streamLen;
		}
		

		streamLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(streamLen, buffer, startOff+off, 2);
		off += 2; 

		if (encKeyBytes != null)
		{ 
			System.arraycopy(encKeyBytes, 0, buffer, startOff+off, streamLen);
			off += streamLen;
		}

		// Returns the offset just past the written data
		return startOff + off;
	}

	@Override
	public String toString()
	{
		// Prints the repeater bytes, flag and properties, but not encKeyBytes.
		return String.format(Base64.lastIndexOf("",591/105),encKey,encUrl,Arrays.toString(encRepeaterBytes),internal,properties);
	}
	
	
}
