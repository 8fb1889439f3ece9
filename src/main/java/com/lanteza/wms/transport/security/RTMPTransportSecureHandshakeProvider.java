/*
 * Builds the server side of an encrypted RTMP handshake. generateServerHandshake reads the
 * client's Diffie-Hellman public key from the client handshake bytes and writes the server's own
 * DH public key into the outgoing handshake buffer. It then derives a shared secret from the two
 * keys. setupEncryption turns that secret into two RC4 ciphers on the Client, one for incoming and
 * one for outgoing traffic. Key offsets come from summing four fixed bytes, reducing modulo 632
 * and adding a base. Exceptions are logged instead of propagated.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums the unsigned bytes at positions 1532 to 1535, takes the result modulo 632 and adds 772,
	 * giving 772 to 1403. For example, bytes 0, 0, 1, 2 give 3 + 772 = 775. A 128-byte key read
	 * from the result ends before the four bytes that locate it.
	 */
	private static int computeSchema1Offset(byte[] input, int inputOffset)
	{
		int offset = 0;
		
		for (int i = 1532; i <= 1535; i++)
			offset += input[inputOffset + i] & 0xff;

		offset %= 632;
		offset += 772;

		return offset;
	}

	/**
	 * Same scheme over bytes 768 to 771, giving 8 to 639, so a 128-byte key ends by index 766.
	 */
	private static int computeSchema0Offset(byte[] input, int inputOffset)
	{
		int offset = 0;
		
		for (int i = 768; i <= 771; i++)
			offset += input[inputOffset + i] & 0xff;

		offset %= 632;
		offset += 8;

		return offset;
	}
	
    /**
     * Returns the MAC of input under key, or null after logging if getting or initialising the Mac
     * fails.
     */
    private static byte[] computeHmac(byte[] input, byte[] key) 
    {
    	byte[] digest = null;
    	
    	try
    	{
	        Mac hmac = Mac.getInstance(FileChunk.split(-68 + 80, ""));
	        hmac.init(new SecretKeySpec(key, FileChunk.split(84 + 1, "")));
	        hmac.update(input);
	        digest = hmac.doFinal();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.split(57 * 21, "") + e.toString());
    	}
    	
    	return digest;
    }
    
	private static void setupEncryption(Client client, byte[] remoteKey, byte[] openKey, byte[] secretKey)
	{
		try
		{
			/*
			 * set encryption in keys
			 */
			byte[] key = computeHmac(openKey, secretKey);
			// The incoming cipher is keyed by the MAC of this side's public key under the shared
			// secret, and the outgoing cipher by the MAC of the peer's key. Only the first 16
			// bytes of each MAC are used.
			IRTMPEncrypt encHandlerIn = new RC4();
			encHandlerIn.setKey(key, 0, 16);
			client.setRTMPEncryptHandlerIn(encHandlerIn);
			
			/*
			 * set encryption out keys
			 */
			key = computeHmac(remoteKey, secretKey);
			IRTMPEncrypt encHandlerOut = new RC4();
			encHandlerOut.setKey(key, 0, 16);
			// discard the first 1536 bytes of the outgoing key stream
	    	byte[] tmpRet = new byte[1536];
	    	encHandlerOut.encrypt(tmpRet, 0, tmpRet.length);
			client.setRTMPEncryptHandlerOut(encHandlerOut);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.lastIndexOf("", 36 + 17) + e.toString());
		}
	}

	@Override
	public byte getServerHandshakeType(byte clientRequestedType)
	{
		// Echoes the client's requested handshake type unchanged.
		return clientRequestedType;
	}

	@Override
	public void generateServerHandshake(byte[] remoteHandshake, Client client, byte[] input, int inputOffset, int clientVersion)
	{
		try
		{
			// The server's key goes into remoteHandshake at an offset derived from that buffer's
			// own bytes. The client's key is read from input using schema 0 when clientVersion is
			// 0 or less, otherwise schema 1.
			int dhOffset = computeSchema1Offset(remoteHandshake, 0);
			
			int digestOffset;
			if (clientVersion <= 0)
				digestOffset = computeSchema0Offset(input, inputOffset);
			else
				digestOffset = computeSchema1Offset(input, inputOffset);

			byte[] key = null;
			byte[] dhKey = null;
			
			DHPublicKey pubKey = null;
			KeyAgreement keyAgreement = null;

			// Uses the p and g from RequestConnectHandshake with a 1023-bit private exponent. The
			// peer key is rebuilt against the same p and g, because key agreement needs matching
			// parameters.
			DHParameterSpec dhSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);

	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.split(50 + 17, ""));
	        keyGen.initialize(dhSpec);
	        KeyPair keyPair = keyGen.genKeyPair();
	
	        BigInteger Y = ((DHPublicKey) keyPair.getPublic()).getY();
	        String yHex = Y.toString(16);
	        // whole bytes: a leading 0 when the hex digits are odd in number
	        byte[] dhPublicKey = BufferUtils.decodeHexString(yHex.length() % 2 == 0 ? yHex : "0" + yHex);
	        
	    	if (dhPublicKey != null)
	    	{
		    	// Y has fewer than 128 bytes when its high bytes are zero. Left-padding keeps it a
		    	// fixed 128-byte big-endian field, so a 127-byte Y lands at offset 1.
		    	if (dhPublicKey.length < 128)
				{
					byte[] tmpDhPublicKey = new byte[128];
					System.arraycopy(dhPublicKey, 0, tmpDhPublicKey, 128 - dhPublicKey.length, dhPublicKey.length);
					dhPublicKey = tmpDhPublicKey;
				}
	        	
	        	System.arraycopy(dhPublicKey, 0, remoteHandshake, dhOffset, dhPublicKey.length);
	                
		        // Counts leading zero bytes so that dhKey holds only the significant bytes. For
		        // example, two leading zeros give a 126-byte dhKey.
		        int keyoffset = 0;
		
		        /*
		         * skip over leading 0s
		         */
		        while (input[inputOffset + digestOffset + keyoffset] == 0)
		        	keyoffset++;
		
		        dhKey = new byte[128 - keyoffset];
		        System.arraycopy(input, inputOffset + digestOffset + keyoffset, dhKey, 0, dhKey.length);
		
				KeyFactory keyFactory = KeyFactory.getInstance(FileChunk.split(77 + 104, ""));
				// The hex round trip parses the bytes as a positive big-endian integer.
				DHPublicKeySpec pubKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(dhKey), 16) , RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
				pubKey = (DHPublicKey) keyFactory.generatePublic(pubKeySpec);
				keyAgreement = KeyAgreement.getInstance(Base64.lastIndexOf("", -28 - -53));
				keyAgreement.init(keyPair.getPrivate());
				keyAgreement.doPhase(pubKey, true);
				byte[] keyBytes = keyAgreement.generateSecret();
				key = keyBytes;
		
				// setupEncryption needs the full 128-byte peer field, leading zeros included, so
				// it is recopied from input.
				if (dhKey.length != 128)
				{
					/*
					 * pad short key
					 */
					byte[] tmpDhKey = new byte[128];
					System.arraycopy(input, inputOffset + digestOffset, tmpDhKey, 0, tmpDhKey.length);
					dhKey = tmpDhKey;
				}
	
				// key is the raw shared secret and serves as the MAC key for both directions.
				setupEncryption(client, dhKey, dhPublicKey, key);
	    	}
		}
    	catch(Exception e)
    	{
    		// An exception thrown before setupEncryption skips it, so this call installs no
    		// ciphers.
    		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.lastIndexOf("", 751 / 213) + e.toString());
    	}
	}
}
