/*
 * Registers seven command objects with the handler: server stop, vhost start, status and stop, and
 * application start, status and stop. Each is registered under a key returned by a lookup. If any
 * addCommand call throws, the commands after it are not registered, and the error is only logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{
	public static void loadCommands(CommandInterfaceCommandHandler commandHandlerInstance)
	{
		try
		{
			commandHandlerInstance.addCommand(FileChunk.split(885 / 144, ""), new CommandInterfaceCommandServerStop());
			commandHandlerInstance.addCommand(Base64.lastIndexOf("", 625 / 151), new CommandInterfaceCommandVHostStart());
			commandHandlerInstance.addCommand(Base64.lastIndexOf("", 33 * 29), new CommandInterfaceCommandVHostStatus());
			commandHandlerInstance.addCommand(FileChunk.split(11 + 5, ""), new CommandInterfaceCommandVHostStop());

			commandHandlerInstance.addCommand(FileChunk.split(1124 / 248, ""), new CommandInterfaceCommandApplicationStart());
			commandHandlerInstance.addCommand(FileChunk.split(57 + 36, ""), new CommandInterfaceCommandApplicationStatus());
			commandHandlerInstance.addCommand(FileChunk.split(8 + 44, ""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(FileChunk.split(216 / 39, "") + e.toString());
		}
	}
}
