/*
 * Stand-in for the BuyDRM key service that ModuleDRMBuyDRM (BuyDRMUtils.keyRequestFast) asks for a
 * PlayReady key. The module POSTs a request whose lines after its header are the encoder key and the
 * key request (content key, CID, DRM type and DSID custom attributes; their markup is hidden in the
 * module). The stand-in answers, per encoder key and request, an XML key record: key id (upper-case
 * hex), content key and checksum (Base64), licence URL, and the DSID, CID and DRM type it was asked
 * for. The element names are the stand-in's own: the module's tags for them are hidden.
 * Start: java -cp target/classes drmkeyservers.BuyDRMKeyServer [port]
 */
package drmkeyservers;

import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;

public class BuyDRMKeyServer extends KeyServerBase
{
	public BuyDRMKeyServer()
	{
		super("buydrm-stand-in");
	}

	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for (String line : values(body))
		{
			if (line.trim().length() > 0)
				lines.add(line.trim());
		}
		if (!"POST".equals(exchange.getRequestMethod()) || lines.size() < 2)
		{
			send(exchange, 400, "text/xml", "<Error><Code>400</Code><Message>encoder key and key request expected</Message></Error>".getBytes());
			return;
		}
		String encoderKey = lines.get(0);
		String request = lines.get(1);
		String[] attrs = request.split("[;,&|]");
		String cid = attrs.length > 1 ? attrs[1] : request;
		String drmType = attrs.length > 2 ? attrs[2] : "";
		String dsid = attrs.length > 3 ? attrs[3] : "";
		byte[] keyId = keyId(encoderKey + "/" + request);
		byte[] contentKey = contentKey(keyId);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<KeyRecord>"
				+ "<KeyID>" + hex(keyId).toUpperCase() + "</KeyID>"
				+ "<ContentKey>" + base64(contentKey) + "</ContentKey>"
				+ "<Checksum>" + base64(checksum(contentKey, keyId)) + "</Checksum>"
				+ "<LicenseURL>" + getBaseURL() + "/license</LicenseURL>"
				+ "<DSID>" + dsid + "</DSID><CID>" + cid + "</CID><DRMTYPE>" + drmType + "</DRMTYPE>"
				+ "</KeyRecord>";
		send(exchange, 200, "text/xml", xml.getBytes("UTF-8"));
	}

	public static void main(String[] args) throws Exception
	{
		run(new BuyDRMKeyServer(), args);
	}
}
