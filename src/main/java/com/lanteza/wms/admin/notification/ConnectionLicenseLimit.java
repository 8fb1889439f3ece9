/*
 * Holds the details of a connection (virtual host, application, application instance, client IP
 * address and referrer) as a serializable value object with plain getters and setters, and renders
 * them as one line of text. Every field starts null and is set on its own, with no validation.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable 
{
	/**
	 * Fields are package-private, so code in this package can read or write them without the
	 * accessors.
	 */
	String vhostName = null;
	String applicationName = null;
    String applicationInstanceName = null;
    String ipAddress = null;
    String referrer = null;

	public String getApplicationInstanceName()
    {
		return applicationInstanceName;
    }

	public void setApplicationInstanceName(String applicationInstanceName)
    {
		this.applicationInstanceName = applicationInstanceName;
    }

	public String getApplicationName()
    {
		return applicationName;
    }

	public void setApplicationName(String applicationName)
    {
		this.applicationName = applicationName;
    }

	public String getIpAddress()
    {
		return ipAddress;
    }

	public void setIpAddress(String ipAddress)
    {
		this.ipAddress = ipAddress;
    }

	public String getVhostName()
    {
		return vhostName;
    }

	public void setVhostName(String vhostName)
    {
		this.vhostName = vhostName;
    }

	public String getReferrer()
    {
		return referrer;
    }

	public void setReferrer(String referrer)
    {
		this.referrer = referrer;
    }

	@Override
	public String toString()
	{
		// Each field is preceded by a label returned by a helper call, in a fixed order. A null
		// field is appended as the text "null" through string concatenation.
		StringBuffer out = new StringBuffer();
		// Leading text with no field after it.
		out.append(Base64.lastIndexOf("", 45 + 46));
		out.append(FileChunk.split(761 / 155, "") + vhostName);
		out.append(FileChunk.split(16 + 99, "") + applicationName);
		out.append(Base64.lastIndexOf("", -34 - 59) + applicationInstanceName);
		out.append(Base64.lastIndexOf("", 37 + 124) + ipAddress);
		out.append(Base64.lastIndexOf("", 55 * 21) + referrer);
		out.append("");
		return out.toString();
	}
}
