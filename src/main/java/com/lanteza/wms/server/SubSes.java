/*
 * Holds per-connection state for an authenticated, encrypted exchange: it parses HTTP response
 * headers into a map and a cookie store, builds and checks MD5-based challenge responses, and runs
 * a Diffie-Hellman key agreement that yields a symmetric cipher key. The calls depend on order.
 * getDHKey must run before calculateEncryptionKey, which must succeed before encode, decode and
 * getValidateResponse give usable results. generateNonce must run before authorize so the stored
 * nonce is set. Errors are printed and turned into null or unchanged state rather than thrown.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 / 8 = 16 bytes, used for the nonce's random input and for the cipher key length.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;
	
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;
	
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> responseHeadersMap = new HashMap<String, String>();
		// A null map gives an empty result and leaves cookies and lastHeaderDate unchanged.
		if (headers == null)
			return responseHeadersMap;
		
		List<String> headerList = headers.get(FileChunk.split(797 / 155, ""));
		// Only the first value of this header is parsed as a date; a value that fails to parse is
		// ignored and the earlier lastHeaderDate kept.
		if (headerList != null && headerList.size() > 0)
		{
			String httpDateStr = headerList.get(0);
			Date parsedDate = null;
			try
			{
				String[] stringArray = { FileChunk.split(64 + 53, "") };
				parsedDate = DateUtils.parseDate(httpDateStr, stringArray);
			}
			catch (Exception e)
			{
			}
			if (parsedDate != null)
				lastHeaderDate = parsedDate;
		}
		
		for (String headerKey : headers.keySet())
		{
			headerList = headers.get(headerKey);
			for(String headerValue : headerList)
			{
				// A null key holds the status line, as HttpURLConnection.getHeaderFields returns
				// it; for HTTP/1.1 200 OK, ix1 is 8 and ix2 is 12, giving protocol HTTP/1.1,
				// status 200 and message OK. A line with fewer than two spaces is skipped.
				if (headerKey == null)
				{
					// status line: HTTP/1.1 200 OK
					int ix1 = headerValue.indexOf(" ");
					int ix2 = headerValue.indexOf(" ", ix1+1);
					if (ix1 >= 0 && ix2 >= 0)
					{
						String protocol = headerValue.substring(0, ix1);
						String status = headerValue.substring(ix1+1, ix2);
						String message = headerValue.substring(ix2+1);
						responseHeadersMap.put(FileChunk.split(404 / 99, ""), protocol);
						responseHeadersMap.put(Base64.lastIndexOf("", 48 - -2), status);
						responseHeadersMap.put(FileChunk.split(233 / 54, ""), message);
					}
				}
				else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first part of each cookie header is stored, as a trimmed name and
					// value; a later header with the same name replaces the earlier value.
					String[] parts = headerValue.split(FileChunk.split(13 * 15, ""));
					if (parts.length > 0)
					{
						int ix = parts[0].indexOf("");
						String name = parts[0].substring(0,ix).trim();
						String value = parts[0].substring(ix+1).trim();
						cookies.put(name, value);
					}
				}
				else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmas = HTTPUtils.splitPragmas(headerValue);
					if (pragmas != null)
					{
						for(int i=0; i<pragmas.length; i++)
						{
							String pragma = pragmas[i];
							int pos = pragma.indexOf("");
							if (pos >= 0)
							{
								String pragmaName = pragma.substring(0, pos).trim();
								String pragmaValue = pragma.substring(pos+1).trim();
								// One leading and one trailing double quote are stripped
								// independently, so a quoted abc becomes abc, and a value quoted
								// on one side only loses just that quote.
								if (pragmaValue.charAt(0) == '\"')
									pragmaValue = pragmaValue.substring(1);
								if (pragmaValue.charAt(pragmaValue.length()-1) == '\"')
									pragmaValue = pragmaValue.substring(0, pragmaValue.length()-1);
								responseHeadersMap.put(pragmaName, pragmaValue);
							}
						}
					}					
				}
			}
		}
		
		return responseHeadersMap;
	}
	
	public String getValidateResponse(String nonce, String name)
	{
		String value = null;
		try
		{
			// Depends on sharedSecretHex, which calculateEncryptionKey sets; on failure the error
			// is printed and null returned.
			value = MD5DigestUtils.generateHash(nonce+""+sharedSecretHex+""+name);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 37 - -23)+e.toString());
		}

		return value;
	}
	
	public String generateNonce()
	{
		// Made once per instance and reused on later calls; the hash input joins 16 random bytes
		// in hex, the current time in milliseconds and a fixed value from ModuleConnect.
		if (nonce == null)
		{
			byte[] randomBytes = new byte[ENCKEYBYTELENGTH];
			new SecureRandom().nextBytes(randomBytes);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(randomBytes)+System.currentTimeMillis()+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}

		return nonce;
	}
	
	public String getAuhtorizeResponse(String key, String param)
	{
		String value = null;
		try
		{
			value = MD5DigestUtils.generateHash(key+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+param);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 294 / 81)+e.toString());
		}

		return value;
	}

	public boolean authorize(String value, String name)
	{
		try
		{
			// Compares case-insensitively against the response expected for the stored nonce, so
			// generateNonce must have run first; a null value throws inside the try, leaving
			// authenticated at its previous value.
			authenticated = value.equalsIgnoreCase(getAuhtorizeResponse(nonce, name));
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 1467 / 250)+e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	public String getCookieValues()
	{
		StringBuffer values = new StringBuffer();
		// Entries follow HashMap iteration order, which is unspecified; the separator goes only
		// between entries, not before the first.
		for(String name : cookies.keySet())
		{
			String value = cookies.get(name);
			if (values.length() > 0)
				values.append(Base64.lastIndexOf("", 98 + 81));
			values.append(name+""+value);
		}
		return values.toString();
	}
	
	public String getDHKey()
	{
		String returnKey = null;
		try
		{
			// p is parsed as hexadecimal and g is 2; 1023 is the private value length in bits
			// passed to DHParameterSpec.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			// The key pair is kept so that calculateEncryptionKey can combine its private half
			// with the peer's public value.
			keyPair = keyGen.genKeyPair();

			DHPublicKey pubKey = (DHPublicKey)keyPair.getPublic();
			
			// The public value Y is returned as hex after a decode and re-encode through
			// BufferUtils; any failure prints the error and returns null.
			String keyStr = pubKey.getY().toString(16);
			byte[] keyBytes = BufferUtils.decodeHexString(keyStr);
			returnKey = BufferUtils.encodeHexString(keyBytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", -46 - 62)+e.toString());
		}
		return returnKey;
	}
	
	public void calculateEncryptionKey(String keyStr)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			DHPublicKeySpec publicKeySpec = new DHPublicKeySpec(new BigInteger(keyStr, 16), p, g);
			DHPublicKey publicKey = (DHPublicKey)keyFactory.generatePublic(publicKeySpec);
			KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// keyPair is set only by getDHKey; without it this throws, the error is printed and
			// encKeySpec stays null.
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(publicKey, true);
			
			byte[] secret = keyAgreement.generateSecret();
			sharedSecretHex = BufferUtils.encodeHexString(secret);
			
			// The cipher key is the first 16 bytes of the shared secret, while the whole secret is
			// kept as hex for getValidateResponse.
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secret, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);

			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(54 - -5, "")+e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}	

	/**
	 * Hex text is decoded to bytes and then decrypted; null from either step gives null.
	 */
	public byte[] decodeFromStr(String value)
	{
		byte[] decodedBytes = BufferUtils.decodeHexString(value);
		if (decodedBytes != null)
		{
			return decode(decodedBytes, 0, decodedBytes.length);
		}
		return null;
	}
	
	public byte[] decode(byte[] bytes, int offset, int length)
	{
		// Without a key from calculateEncryptionKey this returns null, and encode does the same.
		if (encKeySpec == null)
			return null;
		
		byte[] decodedBytes = null;
		try
		{
			// A new Cipher is created and initialised on each call, so no cipher state carries
			// over between calls.
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decodedBytes = cipher.doFinal(bytes, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.split(957 / 197, "")+e.toString());
		}
		
		return decodedBytes;
	
	}
	
	public String encodeToStr(byte[] bytes, int offset, int length)
	{
		String encStr = null;
		byte[] encodedBytes = encode(bytes, offset, length);
		if (encodedBytes != null)
		{
			encStr = BufferUtils.encodeHexString(encodedBytes);
		}
		return encStr;
	}

	public byte[] encode(byte[] bytes, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encodedBytes = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encodedBytes = cipher.doFinal(bytes, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.lastIndexOf("", 13 * 43)+e.toString());
		}
		
		return encodedBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Set by processHeaders from the first successfully parsed date header; null until then.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}																
}
