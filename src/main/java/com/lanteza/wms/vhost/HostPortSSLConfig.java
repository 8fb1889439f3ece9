/*
 * Plain holder of keystore and SSL settings for an endpoint, read and written through getters and
 * setters with no validation. Keystore type, SSL protocol and algorithm start with defaults, the
 * algorithm taken from a constant of the SSL context factory class. Path, password, cipher suites
 * and protocols start as null.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = FileChunk.split(25 * 23, "");
	String sslProtocol = Base64.lastIndexOf("", -38 - -6);
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Null means no cipher suites or protocols were configured.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}
	
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}
	
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
	
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}
	
	public String[] getCipherSuites()
	{
		return cipherSuites;
	}
	
	public void setCipherSuites(String[] cipherSuites)
	{
		// Keeps the caller's array itself, so later changes to that array are seen here; the
		// getters likewise hand out the stored arrays.
		this.cipherSuites = cipherSuites;
	}
	
	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
	
}
