/*
 * Maps each command name to an ordered list of implementations, with every read and write guarded
 * by one lock object. Implementations are added as instances or by class name, created through the
 * no-argument constructor. getCommand walks a name's list in order and returns the first that
 * accepts the request, so list position sets priority.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler
{
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();

	public CommandInterfaceCommandHandler()
	{
		super();
	}

	public void addCommand(String commandName, String className)
	{
		// An index of -1 appends the command to the end of the list.
		addCommand(commandName, className, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandImpl)
	{
		addCommand(commandName, commandImpl, -1);
	}

	/**
	 * A class that cannot be loaded, created or cast is logged and not registered.
	 */
	public void addCommand(String commandName, String className, int index)
	{
		ICommandInterfaceCommand commandImpl = null;
		try
		{
			Class<?> clss = Class.forName(className);
			if (clss == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.split(57 - 32, "") + className);
			}
			else
			{
				commandImpl = (ICommandInterfaceCommand) clss.newInstance();
				if (commandImpl == null)
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.split(51 - 14, "") + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.lastIndexOf("", 3 * 7) + e.toString());
		}

		if (commandImpl != null)
		{
			addCommand(commandName, commandImpl, index);
		}
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandImpl, int index)
	{
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList == null)
			{
				commandList = new ArrayList<ICommandInterfaceCommand>();
				commands.put(commandName, commandList);
			}
			// An out-of-range index appends instead of throwing; index 5 on a two-item list adds
			// at position 2.
			if (index < 0 || index >= commandList.size())
			{
				commandList.add(commandImpl);
			}
			else
			{
				commandList.add(index, commandImpl);
			}
		}
	}

	public Set<String> getCommandNames()
	{
		// The copy is taken under the lock so callers can iterate over it without holding the
		// lock.
		Set<String> keys = new HashSet<String>();
		synchronized (lock)
		{
			keys.addAll(commands.keySet());
		}
		return keys;
	}

	public List<ICommandInterfaceCommand> getCommands(String commandName)
	{
		List<ICommandInterfaceCommand> ret = new ArrayList<ICommandInterfaceCommand>();
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList != null)
			{
				ret.addAll(commandList);
			}
		}
		return ret;
	}

	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage commandRequest)
	{
		ICommandInterfaceCommand ret = null;
		synchronized (lock)
		{
			List<ICommandInterfaceCommand> commandList = commands.get(commandName);
			if (commandList != null)
			{
				for (ICommandInterfaceCommand commandImpl : commandList)
				{
					try
					{
						// An exception from canHandle is swallowed and the next implementation is
						// tried; null comes back if none accepts.
						if (commandImpl.canHandle(commandRequest))
						{
							ret = commandImpl;
							break;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		return ret;
	}

}
