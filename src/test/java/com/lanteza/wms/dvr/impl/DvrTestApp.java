/*
 * Builds a one-application setup for the DVR tests. The vhost gets one DVR store definition and
 * one live packetizer definition that names the Manager subclass. The application instance keeps
 * its DVR storage and stream keys in the test's folder. Tests get a DVR manager by asking the
 * instance's stream map for that packetizer by stream name. Manager and Store override
 * initProperties, replacing the configured class names with concrete classes after the base class
 * has read its properties.
 */
package com.lanteza.wms.dvr.impl;

import java.io.File;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

/**
 * Test set-up: a vhost and an application instance with a DVR store and the DVR packetizer, configured the way
 * the vhost's and application's config loaders would (their XML paths are hidden). The managers and stores it
 * makes begin past the hidden class-name property keys: they carry the class names that configuration supplies.
 */
public class DvrTestApp
{
	public static final String PACKETIZER = "dvrstreamingpacketizer";

	public final File dir;
	public final VHost vhost;
	public final IApplicationInstance appInstance;

	public DvrTestApp(File dir, String storeName)
	{
		this.dir = dir;
		// The server-wide client id generator is initialised with empty properties before any
		// vhost or application is built.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = new VHost("_defaultVHost_");
		// The store definition is filed under the given name. The repeater test passes an empty
		// name and gets a manager whose stores are repeater stores.
		vhost.getDvrStoreList().getDvrStoreDefs().put(storeName, new DvrStoreItem(storeName));
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, Manager.class.getName()));
		appInstance = new Application("dvr", vhost).getAppInstance("_definst_");
		// The manager's file system later appears under this storage dir, in a folder named by the
		// instance's context string.
		appInstance.getDvrApplicationContext().setStorageDir(dir.getAbsolutePath());
		appInstance.setStreamKeyDir(dir.getAbsolutePath());
		appInstance.getDvrApplicationContext().setStoreName(storeName);
	}

	public IDvrStreamManager manager(String streamName)
	{
		// The true flag lets the stream map create the packetizer, an instance of Manager, for
		// this stream name.
		return (IDvrStreamManager)appInstance.getStreams().getLiveStreamPacketizer(streamName, PACKETIZER, true);
	}

	/** DvrLiveStreamManager past its hidden class-name keys */
	public static class Manager extends DvrLiveStreamManager
	{
		protected void initProperties()
		{
			// super runs first, so the assignments below are the values left in the fields.
			super.initProperties();
			dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
			chunkReaderClass = com.lanteza.wms.dvr.impl.io.DvrDefaultChunkReader.class.getName();
			chunkWriterClass = com.lanteza.wms.dvr.impl.io.DvrDefaultChunkWriter.class.getName();
			manifestPersisterClass = DvrManifestPersister.class.getName();
			manifestWriterClass = com.lanteza.wms.dvr.impl.io.DvrDefaultTextWriter.class.getName();
			manifestReaderClass = com.lanteza.wms.dvr.impl.io.DvrDefaultTextReader.class.getName();
			chunkMemoryCacheClass = DvrChunkMemoryCache.class.getName();
			dvrRecordingsLoaderClass = com.lanteza.wms.dvr.DvrRecordingsLoader.class.getName();
		}

		protected IDvrStreamStore constructStreamStore(String streamName)
		{
			// With storage, stores are DvrTestApp.Store; without it the base class chooses, which
			// gives repeater stores in the repeater test.
			if (hasStorage)
				return new Store(this, streamName);
			return super.constructStreamStore(streamName);
		}
	}

	/** DvrRecordableStreamStore past its hidden class-name keys */
	public static class Store extends DvrRecordableStreamStore
	{
		public Store(IDvrStreamManager manager, String streamName)
		{
			super(manager, streamName);
		}

		protected void initProperties()
		{
			super.initProperties();
			manifestPersisterClass = DvrManifestPersister.class.getName();
			chunkMemoryCacheClass = DvrChunkMemoryCache.class.getName();
			purgeControlClass = DvrPurgeController.class.getName();
		}
	}
}
