package com.lanteza.wms.vhost;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// Trust managers of the HostPort SSL contexts: client certificates are not checked
public class WowzaTrustManagerFactory
{
	private static final X509TrustManager trustManager = new X509TrustManager()
	{
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	};

	public static final TrustManager[] trustManagers = new TrustManager[] { trustManager };
}
