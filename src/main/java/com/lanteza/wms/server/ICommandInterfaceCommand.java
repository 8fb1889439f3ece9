/*
 * canHandle reports whether this command takes a request, and invoke handles it by writing into
 * resp.
 */
package com.lanteza.wms.server;

// One command of the command interface (CommandInterfaceCommandFactory loads them)
public interface ICommandInterfaceCommand
{
	public boolean canHandle(CommandInterfaceRequestMessage req);
	public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp);
}
