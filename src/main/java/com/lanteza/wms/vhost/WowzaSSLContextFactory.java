/*
 * Builds a server-side SSLContext from a keystore file. The keystore is loaded with the given
 * password and turned into key managers, which are paired with the shared trust managers from
 * WowzaTrustManagerFactory. A static initializer fixes the default key manager algorithm from a
 * JVM security property. When a server property enables it, the supported and enabled cipher
 * suites and protocols of a throwaway engine are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{

    public static final String PROTOCOL = "TLS";

    public static final String KEYSTORE_TYPE = "";
    
    /**
     * Assigns the blank final declared below, and falls back to a fixed name when the security
     * property is unset.
     */
    static
    {	
    	String KEY_MANAGER_FACTORY_LOCAL_ALGORITHM = Security.getProperty(Base64.lastIndexOf("", 51-6));
    	if (KEY_MANAGER_FACTORY_LOCAL_ALGORITHM == null)
    		KEY_MANAGER_FACTORY_LOCAL_ALGORITHM = FileChunk.split(225/37, "");
    	KEY_MANAGER_FACTORY_ALGORITHM = KEY_MANAGER_FACTORY_LOCAL_ALGORITHM;
    }
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    
    public static SSLContext createServerContext(String strKeystoreFilePath, String strKeystorePW, String strKeystoreType, String strSSLProtocol, String strAlgorithm)
    		throws GeneralSecurityException, IOException
    {
    	SSLContext sslContext;
        // The same password opens both the keystore and its private keys, so the two must match.
        char[] passStore = strKeystorePW.toCharArray();
       	
        File fileKeyFile = new File(strKeystoreFilePath);
        // Checked up front so that a missing file fails with its path in the message.
        if(!fileKeyFile.exists())
        	throw(new IOException(Base64.lastIndexOf("", 811/140)+strKeystoreFilePath));
   	
        KeyStore keystore = KeyStore.getInstance(strKeystoreType);
        InputStream inFile = null;
        try
        {
        	inFile = new FileInputStream(fileKeyFile);
        	keystore.load(inFile,passStore);
        }
        finally
        {
        	// Closes the stream even when load fails, for example on a wrong password. A close
        	// error is ignored so that the load error is the one that propagates.
        	if(inFile != null)
        		try {inFile.close();} catch (IOException e){}
        }

        // Checked exceptions from key manager or context setup reach the caller unchanged.
        KeyManagerFactory factory = KeyManagerFactory.getInstance(strAlgorithm);
        factory.init(keystore, passStore);
        
        sslContext = SSLContext.getInstance(strSSLProtocol);
        // A null random source makes the JSSE provider use its default SecureRandom.
        sslContext.init(factory.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

        // Logging is off unless the server property is set; the default is false.
        boolean verboseSSLLog = Server.getInstance().getProperties().getPropertyBoolean(Base64.lastIndexOf("", 56+11), false);
        if (verboseSSLLog)
        {
        	// The engine is created only to read its cipher and protocol lists, and is then
        	// discarded.
        	SSLEngine e = sslContext.createSSLEngine();
            if (e != null)
            {
                String[] ciphers = e.getSupportedCipherSuites();
                if (ciphers != null)
                {
                    String ciphersList = "";
                    // Each list is joined into one string and logged under its own message prefix.
                    // A null array skips that log line.
                    for (int i=0; i < ciphers.length; i++) {
                        if (ciphersList.length() > 0) ciphersList += "";
                        ciphersList += ciphers[i];
                    }
                    WMSLoggerFactory.getLogger(null).info(FileChunk.split(41+45, "")+ciphersList);
                }
                String[] ciphersEnabled = e.getEnabledCipherSuites();
                if (ciphersEnabled != null)
                {
                    String ciphersEnabledlist = "";
                    for (int i=0; i < ciphersEnabled.length; i++)
                    {
                        if (ciphersEnabledlist.length() > 0) ciphersEnabledlist += "";
                        ciphersEnabledlist += ciphersEnabled[i];
                    }
                    WMSLoggerFactory.getLogger(null).info(FileChunk.split(17*37, "")+ciphersEnabledlist);
                }

                String[] protocols = e.getSupportedProtocols();
                if (protocols != null)
                {
                    String protocolsList = "";
                    for (int i=0; i < protocols.length; i++) {
                        if (protocolsList.length() > 0) protocolsList += "";
                        protocolsList += protocols[i];
                    }
                    WMSLoggerFactory.getLogger(null).info(FileChunk.split(-38+59, "")+protocolsList);
                }

                String[] protocolsEnabled = e.getEnabledProtocols();
                if (protocolsEnabled != null)
                {
                    String protocolsEnabledList = "";
                    for (int i=0; i < protocolsEnabled.length; i++)
                    {
                        if (protocolsEnabledList.length() > 0) protocolsEnabledList += "";
                        protocolsEnabledList += protocolsEnabled[i];
                    }
                    WMSLoggerFactory.getLogger(null).info(FileChunk.split(1285/197, "")+protocolsEnabledList);
                }
                e = null;
            }
        }
        
        return sslContext;
    }
}
