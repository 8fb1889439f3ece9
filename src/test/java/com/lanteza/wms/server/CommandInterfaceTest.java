package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.vhost.HostPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// The command interface, bound by the server's start on the host port that Server.xml would name
public class CommandInterfaceTest
{
	static ICommandInterfaceCommand loadedCommand(Server server, Class<?> type)
	{
		CommandInterfaceCommandHandler handler = server.getCommandInterfaceCommandHandler();
		for (String name : handler.getCommandNames())
		{
			for (ICommandInterfaceCommand command : handler.getCommands(name))
			{
				if (type.isInstance(command))
					return command;
			}
		}
		return null;
	}

	@Test
	public void commandInterface() throws Exception
	{
		Server server = Server.getInstance();
		HostPort hostPort = ServerTestSupport.loopbackHostPort();
		server.setCommandInterfaceHostPort(hostPort);
		ServerTestSupport support = new ServerTestSupport("_commands_");
		support.start();
		try
		{
			// a request over the wire: its authorization headers have hidden names (CommandInterface.isAuthorized), so 404
			Socket socket = new Socket("127.0.0.1", hostPort.getPort());
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			out.write("GET /command HTTP/1.1\r\n\r\n".getBytes());
			out.flush();
			String statusLine = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
			socket.close();
			assertTrue(statusLine, statusLine.contains(" 404 "));

			// the commands the factory loaded, past the authorization: vhost stop reads a query parameter whose name is
			// hidden (400); vhost status first reloads the vhost list, which drops the vhosts VHosts.xml does not list, so its
			// page is empty (200, no body);
			// server stop needs neither and stops the server
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			loadedCommand(server, CommandInterfaceCommandVHostStop.class).invoke(new CommandInterfaceRequestMessage(), response);
			assertEquals(400, response.getResponseCode());
			assertTrue(server.isVHostRunning("_commands_"));
			response = new CommandInterfaceResponseMessage();
			loadedCommand(server, CommandInterfaceCommandVHostStatus.class).invoke(new CommandInterfaceRequestMessage(), response);
			assertEquals(200, response.getResponseCode());
			assertEquals(null, response.getBody());
			assertFalse(server.getVHostList().getVHostMap().containsKey("_commands_"));

			response = new CommandInterfaceResponseMessage();
			loadedCommand(server, CommandInterfaceCommandServerStop.class).invoke(new CommandInterfaceRequestMessage(), response);
			assertEquals(200, response.getResponseCode());
			for (int i = 0; i < 500 && (server.isRunning() || server.isVHostRunning("_commands_")); i++)
				Thread.sleep(20);
			assertFalse(server.isRunning());
			assertFalse(server.isVHostRunning("_commands_"));
		}
		finally
		{
			support.stop();
			server.setCommandInterfaceHostPort(null);
		}
	}

	// a second request in the same read is looked at from the buffer's position: its header is not complete yet
	@Test
	public void secondRequestInOneRead()
	{
		ByteBuffer in = ByteBuffer.wrap("GET /first HTTP/1.1\r\n\r\nGET /b HTTP/1.1\r\n".getBytes());
		in.position(23);
		assertEquals(MessageDecoderResult.NEED_DATA, new CommandInterfaceRequestDecoder().decodable(null, in));
	}
}
