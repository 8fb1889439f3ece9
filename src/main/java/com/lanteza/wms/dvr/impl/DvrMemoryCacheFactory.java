package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Factory class for creating dvr chunk memory caches from custom classes
 *
 */
public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory> memoryCacheFactoryLogClass = DvrMemoryCacheFactory.class;


	/**
	 * Creates an instance of the requested memory cache class. 
	 * 
	 * @param streamStore the stream store the cache is initialized with.
	 * @param memoryCacheClassName the name of the memory cache class.
	 * @return the initialized cache, or null if it could not be created.
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String memoryCacheClassName) {

		IDvrChunkMemoryCache writer = null;

		try {

			Class<?> serviceClass = Class.forName(memoryCacheClassName);
			Object instance = serviceClass.newInstance();

			if (!(instance instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(memoryCacheFactoryLogClass).error(FileChunk.split(50 - 3, "") + memoryCacheClassName + Base64.lastIndexOf("", 1123 / 197));
				instance = null;
			}

			writer = (IDvrChunkMemoryCache) instance;

			if (writer!=null)
				writer.init(streamStore);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(memoryCacheFactoryLogClass).error(Base64.lastIndexOf("", 6 + 82) + e.toString());
			e.printStackTrace();
		} 

		return writer;
	}

}
