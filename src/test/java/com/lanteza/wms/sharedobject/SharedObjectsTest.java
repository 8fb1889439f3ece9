package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPTestClient;
import com.lanteza.wms.request.RTMPTestServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shared objects over a loopback socket: shared object messages (type 19) from clients joined to an application
 * instance (see RTMPTestServer.connect) go through RequestProcessFunctions to SharedObjectActions, the updates come
 * back as shared object messages.
 */
public class SharedObjectsTest
{
	static RTMPTestServer server = null;

	@BeforeClass
	public static void start() throws Exception
	{
		server = new RTMPTestServer("rtmpSO");
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	static byte[] soMessage(String name, boolean persistent, Object... events) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(name);
		dos.writeInt(0);
		dos.writeInt(persistent ? 2 : 0);
		dos.writeInt(0);
		for (int i = 0; i < events.length; i += 2)
		{
			byte[] data = (byte[])events[i + 1];
			dos.writeByte((Integer)events[i]);
			dos.writeInt(data.length);
			dos.write(data);
		}
		return bos.toByteArray();
	}

	static byte[] slot(String name, Object value) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeUTF(name);
		if (value != null)
			dos.write(RTMPTestClient.amf0(value));
		return bos.toByteArray();
	}

	/**
	 * The next shared object message of the peer: its name and flags, then its events as type, slot name and value.
	 */
	static List<Object> events(RTMPTestClient peer) throws Exception
	{
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(peer.readMessage(19).data));
		List<Object> ret = new ArrayList<Object>();
		ret.add(in.readUTF());
		in.readInt();
		ret.add(in.readInt());
		in.readInt();
		while (in.available() > 0)
		{
			int type = in.readByte();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			ret.add(type);
			if (type == 4 || type == 5 || type == 9)
			{
				int len = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
				ret.add(new String(data, 2, len, "UTF-8"));
				if (type == 4)
					ret.add(RTMPTestClient.decode(Arrays.copyOfRange(data, 2 + len, data.length)).get(0));
			}
			else if (type == 6)
				ret.add(RTMPTestClient.decode(data));
		}
		return ret;
	}

	/**
	 * Two clients use a transient shared object: the first gets use success, clear and the success of its change, the
	 * second the value; a change and a message of one reach both; the object goes when its last client goes.
	 */
	@Test
	public void transientSharedObject() throws Exception
	{
		IApplicationInstance appInstance = server.appInstance("so");
		RTMPTestClient a = server.connect(appInstance);
		RTMPTestClient b = server.connect(appInstance);

		a.send(3, 19, 0, soMessage("so1", false, 1, new byte[0], 3, slot("color", "red")));
		assertEquals(Arrays.asList((Object)"so1", 32, 11, 8, 5, "color"), events(a));
		b.send(3, 19, 0, soMessage("so1", false, 1, new byte[0]));
		assertEquals(Arrays.asList((Object)"so1", 32, 11, 8, 4, "color", "red"), events(b));

		a.send(3, 19, 0, soMessage("so1", false, 3, slot("color", "blue"), 6, RTMPTestClient.amf0("hello", "x")));
		List<Object> hello = Arrays.asList((Object)"so1", 0, 6, Arrays.asList("hello", "x"));
		assertEquals(hello, events(a));
		assertEquals(Arrays.asList((Object)"so1", 0, 5, "color"), events(a));
		assertEquals(hello, events(b));
		assertEquals(Arrays.asList((Object)"so1", 0, 4, "color", "blue"), events(b));

		ISharedObject so = appInstance.getSharedObjects(false).get("so1");
		assertEquals(2, so.getClients().size());
		a.send(3, 19, 0, soMessage("so1", false, 2, new byte[0]));
		long end = System.currentTimeMillis() + 5000;
		while (so.getClients().size() > 1 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(1, so.getClients().size());
		assertEquals("blue", so.getProperty("color").toString());
		b.close();
		while (appInstance.getSharedObjects(false).exists("so1") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(appInstance.getSharedObjects(false).exists("so1"));
		a.close();
	}

	/**
	 * A persistent shared object, in the storage folder that ApplicationInstance.init sets (past the licence check of
	 * Application.java:371, init is its line 385): its updates carry the persistent flag and no clear, and it is
	 * written to its file when its last client goes. The file's element names are hidden (SharedObject.java:1768-1791),
	 * so reading it back stops at SharedObject.java:1817.
	 */
	@Test
	public void persistentSharedObject() throws Exception
	{
		IApplicationInstance appInstance = server.appInstance("pso");
		((ApplicationInstance)appInstance).init();
		RTMPTestClient a = server.connect(appInstance);
		a.send(3, 19, 0, soMessage("scores", true, 1, new byte[0], 3, slot("best", 42.0)));
		assertEquals(Arrays.asList((Object)"scores", 34, 11, 5, "best"), events(a));
		assertTrue(appInstance.getSharedObjects(true).exists("scores"));
		assertEquals(42.0, Double.parseDouble(appInstance.getSharedObjects(true).get("scores").getProperty("best").toString()), 0);

		File file = new File(((ApplicationInstance)appInstance).getRsoStoragePath(), "scores");
		a.close();
		long end = System.currentTimeMillis() + 5000;
		// flushed, then dropped from the list (SharedObject.removeClient)
		while (appInstance.getSharedObjects(true).exists("scores") && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(appInstance.getSharedObjects(true).exists("scores"));
		assertTrue(file.exists());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("scores"));
	}

	// one built with a storage folder and no parent yet keeps its clients under its own lock
	@Test
	public void sharedObjectWithoutParentTakesClients()
	{
		SharedObject so = new SharedObject("loose", false, null);
		Client client = new Client(server.vhost, 7);
		so.addClient(client);
		assertTrue(so.isClient(client));
	}
}
