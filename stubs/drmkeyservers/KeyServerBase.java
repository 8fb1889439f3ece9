/*
 * Stand-in for the DRM key servers that the DRM modules (ModuleDRMEZDRM, ModuleDRMBuyDRM,
 * ModuleDRMVerimatrix) ask for content keys; the real services can't be had. Shared part: a loopback
 * HTTP server and the key derivation. Keys come from the request (an id the stand-in parses out of it)
 * and the server's secret, so one id always gets the same key: key id = name-based UUID of the id,
 * content key = first 16 bytes of SHA-256(secret, key id), checksum = first 8 bytes of the key id
 * encrypted with the content key (AES-ECB), as PlayReady headers carry it.
 */
package drmkeyservers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public abstract class KeyServerBase implements HttpHandler
{
	protected HttpServer server = null;
	protected byte[] secret = null;
	protected int requestCount = 0;

	public KeyServerBase(String secret)
	{
		this.secret = secret.getBytes();
	}

	/** starts on the loopback interface; port 0 picks a free port */
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
		server.createContext("/", this);
		server.start();
		return getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseURL()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public synchronized int getRequestCount()
	{
		return requestCount;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			requestCount++;
		}
		byte[] body = readAll(exchange.getRequestBody());
		try
		{
			answer(exchange, body);
		}
		catch (Exception e)
		{
			send(exchange, 500, "text/plain", e.toString().getBytes());
		}
	}

	protected abstract void answer(HttpExchange exchange, byte[] body) throws Exception;

	protected static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		return out.toByteArray();
	}

	protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public byte[] keyId(String id)
	{
		UUID uuid = UUID.nameUUIDFromBytes(id.getBytes());
		return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
	}

	public byte[] contentKey(byte[] keyId) throws Exception
	{
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(secret);
		sha.update(keyId);
		byte[] key = new byte[16];
		System.arraycopy(sha.digest(), 0, key, 0, 16);
		return key;
	}

	public static byte[] checksum(byte[] contentKey, byte[] keyId) throws Exception
	{
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
		byte[] checksum = new byte[8];
		System.arraycopy(aes.doFinal(keyId), 0, checksum, 0, 8);
		return checksum;
	}

	public static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	public static String base64(byte[] b)
	{
		return java.util.Base64.getEncoder().encodeToString(b);
	}

	/** the text of a request without markup: XML tags become line breaks */
	protected static String[] values(byte[] body)
	{
		return new String(body).replaceAll("<[^>]*>", "\n").split("\r?\n", -1);
	}

	protected static void run(KeyServerBase server, String[] args) throws Exception
	{
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getClass().getSimpleName() + " listening on " + server.getBaseURL());
	}
}
