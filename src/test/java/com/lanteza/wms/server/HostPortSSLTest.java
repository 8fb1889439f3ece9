/*
 * Generates a self-signed PKCS12 keystore with the running JDK's keytool inside the vhost home and
 * gives the host port an SSL config that points at it. The test then starts the vhost and connects
 * a TLS client using the vhost package's trust managers. It passes when the handshake presents the
 * generated certificate and the vhost holds one session flagged as SSL.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.WowzaTrustManagerFactory;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.mina.common.IoSession;
import org.junit.Test;

// A HostPort with an SSL config (as VHostUtils.loadHostPortSSLConfig would set it) is bound by the server's start
// with the vhost's SSL context factory; a TLS client completes the handshake and becomes a secure vhost session
public class HostPortSSLTest
{
	@Test
	public void sslHostPort() throws Exception
	{
		HostPort hostPort = ServerTestSupport.loopbackHostPort();
		ServerTestSupport support = new ServerTestSupport("_ssl_", hostPort);
		File keyStore = new File(support.home, "keystore.p12");
		// keytool is taken from the JVM running the test; the key is valid for 2 days, which is
		// enough for a single run.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// keytool must exit with 0; inheritIO sends its output to the test log.
		assertEquals(0, keytool.waitFor());

		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(keyStore.getPath());
		sslConfig.setKeyStorePass("secret");
		sslConfig.setKeyStoreType("PKCS12");
		sslConfig.setSSLProtocol("TLS");
		sslConfig.setAlgorithm("SunX509");
		hostPort.setSSLConfig(sslConfig);
		support.start();
		SSLSocket socket = null;
		try
		{
			SSLContext clientContext = SSLContext.getInstance("TLS");
			// Null key managers mean the client presents no certificate; a null random source
			// leaves the default in place.
			clientContext.init(null, WowzaTrustManagerFactory.trustManagers, null);
			socket = (SSLSocket)clientContext.getSocketFactory().createSocket("127.0.0.1", hostPort.getPort());
			socket.setSoTimeout(5000);
			socket.startHandshake();
			// The peer must be the name given to keytool, which shows the server used this
			// keystore.
			assertEquals("CN=localhost", socket.getSession().getPeerPrincipal().getName());

			List sessions = support.vhost.getSessions();
			// Read after the handshake has completed, so the accepted connection is already a
			// vhost session.
			assertEquals(1, sessions.size());
			assertTrue(HostPortAcceptTest.sessionInfo((IoSession)sessions.get(0)).isSSL());
		}
		finally
		{
			if (socket != null)
				socket.close();
			support.stop();
		}
	}
}
