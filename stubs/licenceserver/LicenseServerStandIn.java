/*
 * Stand-in for the licence server that the licence client SubCL (com.lanteza.wms.server) reports to over HTTP; the
 * real one can't be had. It ALWAYS refuses: it reads each request's head and answers 403 Forbidden with no licence
 * headers (a plain socket server, so that requests whose header names are hidden, hence empty, still reach it).
 * SubCL names its licence hosts only through hidden strings, so nothing in the code can point it here; the setting
 * that does is the JVM's HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port of this stand-in>. SubCL's
 * requests then reach this stand-in whatever host their URL names (no host of the code is ever called).
 * Start: java -cp target/classes licenceserver.LicenseServerStandIn [port]
 */
package licenceserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenseServerStandIn extends Thread
{
	private ServerSocket serverSocket = null;
	private int requestCount = 0;

	/** starts on the loopback interface; port 0 picks a free port */
	public int start(int port) throws IOException
	{
		serverSocket = new ServerSocket(port, 16, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
		return serverSocket.getLocalPort();
	}

	public void halt() throws IOException
	{
		serverSocket.close();
	}

	public synchronized int getRequestCount()
	{
		return requestCount;
	}

	public void run()
	{
		while (!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				try
				{
					// the request head ends with an empty line
					InputStream in = socket.getInputStream();
					int last4 = 0;
					int b;
					while ((b = in.read()) >= 0 && (last4 = (last4 << 8) | b) != 0x0d0a0d0a)
						;
					synchronized (this)
					{
						requestCount++;
					}
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					out.flush();
				}
				finally
				{
					socket.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		LicenseServerStandIn standIn = new LicenseServerStandIn();
		int port = standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("licence server stand-in (always refuses) on 127.0.0.1:" + port);
		standIn.join();
	}
}
