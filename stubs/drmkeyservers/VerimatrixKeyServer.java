/*
 * Stand-in for the Verimatrix key server (its REST interface) that ModuleDRMVerimatrix (VerimatrixUtils)
 * uses for key files: a GET of the root is the ping; a POST of .../{resource id}/{stream}[/{lifetime}]
 * creates the key file of a stream; a GET of .../{resource id}/{stream}/{position} answers the 16 byte
 * key of that position with the key's URL base in a header; a DELETE of .../{resource id}/{stream}
 * removes the stream's key file. Keys are only answered for created key files.
 * Start: java -cp target/classes drmkeyservers.VerimatrixKeyServer [port]
 */
package drmkeyservers;

import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;

public class VerimatrixKeyServer extends KeyServerBase
{
	private Set<String> keyFiles = new HashSet<String>();

	public VerimatrixKeyServer()
	{
		super("verimatrix-stand-in");
	}

	protected void answer(HttpExchange exchange, byte[] body) throws Exception
	{
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
		if (path.replace("/", "").length() == 0)
		{
			send(exchange, 200, "text/plain", new byte[0]);
			return;
		}
		int n = parts.length;
		if ("GET".equals(method) && n >= 3 && parts[n - 1].matches("\\d+") && parts[n - 3].matches("\\d+"))
		{
			String keyFile = parts[n - 3] + "/" + parts[n - 2];
			synchronized (keyFiles)
			{
				if (!keyFiles.contains(keyFile))
				{
					send(exchange, 404, "text/plain", ("no key file " + keyFile).getBytes());
					return;
				}
			}
			byte[] key = contentKey(keyId(keyFile + "/" + parts[n - 1]));
			exchange.getResponseHeaders().set("X-Key-Location", getBaseURL() + "/key");
			send(exchange, 200, "application/octet-stream", key);
			return;
		}
		int idx = (n >= 3 && parts[n - 3].matches("\\d+")) ? n - 3 : n - 2;
		if (idx < 0 || !parts[idx].matches("\\d+"))
		{
			send(exchange, 400, "text/plain", "resource id and stream expected".getBytes());
			return;
		}
		String keyFile = parts[idx] + "/" + parts[idx + 1];
		synchronized (keyFiles)
		{
			if ("POST".equals(method) || "PUT".equals(method))
			{
				keyFiles.add(keyFile);
				send(exchange, 201, "text/plain", new byte[0]);
			}
			else if ("DELETE".equals(method))
				send(exchange, keyFiles.remove(keyFile) ? 200 : 404, "text/plain", new byte[0]);
			else
				send(exchange, 405, "text/plain", new byte[0]);
		}
	}

	public static void main(String[] args) throws Exception
	{
		run(new VerimatrixKeyServer(), args);
	}
}
