package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RTMPTestClient;
import com.lanteza.wms.request.RTMPTestServer;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObjects;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * ModuleFLVPlayback and ModuleFastSharedObject as modules of an application instance, called by a client over a
 * loopback socket (modules added and registered as RTMPTestServer.addModule describes).
 */
public class ModulesTest
{
	/**
	 * checkBandwidth of ModuleFLVPlayback calls the client back (the call's name is hidden, ModuleFLVPlayback.java:68;
	 * its onConnect/onConnectAccept are special functions, never registered: ModuleFunctions.java:32).
	 * setSharedObjectProperties of ModuleFastSharedObject reads an AMF3 command's ECMA array of "so.property" keys; its
	 * split of a key into object and property stops at the hidden separator (ModuleFastSharedObject.java:58), so the
	 * object keeps its value and the connection goes on.
	 */
	@Test
	public void flvPlaybackAndFastSharedObject() throws Exception
	{
		RTMPTestServer server = new RTMPTestServer("rtmpModules");
		try
		{
			IApplicationInstance appInstance = server.appInstance("modules");
			RTMPTestServer.addModule(appInstance, "flvplayback", ModuleFLVPlayback.class);
			RTMPTestServer.addModule(appInstance, "fastso", ModuleFastSharedObject.class);
			RTMPTestClient peer = server.connect(appInstance);

			peer.send(3, 20, 0, RTMPTestClient.amf0("checkBandwidth", 0.0, null));
			RTMPTestClient.Message msg = peer.readMessage(20);
			assertEquals(4, msg.csid);
			List<Object> call = RTMPTestClient.decode(msg.data);
			assertEquals(3, call.size());
			assertEquals(Arrays.asList((Object)0.0, null), call.subList(1, 3));

			ISharedObject so = ((SharedObjects)appInstance.getSharedObjects(false)).getOrCreate("so1");
			so.setProperty("color", "red");
			ByteArrayOutputStream cmd = new ByteArrayOutputStream();
			cmd.write(0);
			cmd.write(RTMPTestClient.amf0("setSharedObjectProperties", 0.0, null));
			byte[] key = "so1.color".getBytes("UTF-8");
			cmd.write(new byte[]{0x11, 0x09, 0x01, (byte)((key.length << 1) | 1)});
			cmd.write(key);
			cmd.write(new byte[]{0x06, 0x09, 'b', 'l', 'u', 'e', 0x01});
			peer.send(3, 17, 0, cmd.toByteArray());

			peer.send(3, 20, 0, RTMPTestClient.amf0("checkBandwidth", 0.0, null));
			assertEquals(4, peer.readMessage(20).csid);
			assertEquals("red", so.getProperty("color").toString());

			// onConnect keeps the connect call's bandwidth-check boolean for onConnectAccept (in a client property
			// whose name is hidden, ModuleFLVPlayback.java:33)
			AMFDataList connect = new AMFDataList();
			connect.add("connect");
			connect.add(1.0);
			connect.add(new AMFDataItem());
			connect.add(false);
			new ModuleFLVPlayback().onConnect(peer.client, new RequestFunction(), connect);
			assertEquals(Boolean.FALSE, peer.client.getProperties().get(""));
			peer.close();
		}
		finally
		{
			server.stop();
		}
	}
}
