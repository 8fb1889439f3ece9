/*
 * Stand-in for the EZDRM key service that ModuleDRMEZDRM (EZDRMUtils.keyRequest) asks for a PlayReady
 * key. The module POSTs a text request whose lines are: credentials, website id, asset id, user
 * (their markup is hidden in the module). The stand-in answers the asset's key as XML: key id (hex),
 * content key and checksum (Base64) and the licence URL. The element names are the stand-in's own: the
 * module's XPath expressions for them are hidden.
 * Start: java -cp target/classes drmkeyservers.EZDRMKeyServer [port]
 */
package drmkeyservers;

import com.sun.net.httpserver.HttpExchange;

public class EZDRMKeyServer extends KeyServerBase
{
	public EZDRMKeyServer()
	{
		super("ezdrm-stand-in");
	}

	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		String[] lines = values(body);
		if (!"POST".equals(exchange.getRequestMethod()) || lines.length < 3)
		{
			send(exchange, 400, "text/plain", "website id and asset id expected".getBytes());
			return;
		}
		String websiteId = lines[1].trim();
		String assetId = lines[2].trim();
		byte[] keyId = keyId(websiteId + "/" + assetId);
		byte[] contentKey = contentKey(keyId);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KeyResponse>"
				+ "<KeyID>" + hex(keyId) + "</KeyID>"
				+ "<ContentKey>" + base64(contentKey) + "</ContentKey>"
				+ "<Checksum>" + base64(checksum(contentKey, keyId)) + "</Checksum>"
				+ "<LicenseURL>" + getBaseURL() + "/license/" + websiteId + "</LicenseURL>"
				+ "</KeyResponse>";
		send(exchange, 200, "text/xml", xml.getBytes("UTF-8"));
	}

	public static void main(String[] args) throws Exception
	{
		run(new EZDRMKeyServer(), args);
	}
}
