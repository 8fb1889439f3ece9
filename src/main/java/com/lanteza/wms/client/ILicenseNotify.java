/*
 * Callbacks a license counter makes when a holder is accepted, rejected with a reason code or
 * disconnected, with the time both as a Date and a timestamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date time, long timeStamp);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date time, long timeStamp);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date time, long timeStamp);
}
