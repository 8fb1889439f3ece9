/*
 * Handles a server stop command. It answers 200 at once and hands the shutdown to a separate
 * thread, so invoke returns without waiting for the stop. That thread closes the requesting
 * client's session, waits half a second and then calls stopServer on the Server singleton.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand {
    
    public static final String COMMAND = "";

    public CommandInterfaceCommandServerStop()
    {
    }
    
    public boolean canHandle(CommandInterfaceRequestMessage req) {
        return true;
    }
    
    public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp) {
    	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(FileChunk.split(45 - -61, ""));
        // The code is set before the stopper starts, because the other thread may close the
        // session right away.
        resp.setResponseCode(200);
        ServerStopper serverStopper = new ServerStopper();
        // The session is set before start() so that run sees it; a null session just skips the
        // close.
        serverStopper.session = req.getIoSession();
        serverStopper.start();
    }

    /**
     * Closes the client session, waits briefly and then stops the server.
     */
    class ServerStopper extends Thread
    {
        /**
         * Package-private, and written by invoke before the thread is started.
         */
        IoSession session = null;
        public ServerStopper(){}
        
        public void run()
        {
            try
            {
                if(session != null)
                    session.close();

                // sleep is static, so this pauses the stopper thread itself for 500 ms between
                // closing the session and stopping the server.
                Thread.currentThread().sleep(500);

                Server.getInstance().stopServer();
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(FileChunk.split(4 + 35, "") + e.toString());
            }
        }
    }
}
