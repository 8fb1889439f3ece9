/*
 * Builds a container's manifest name by placing the container name between a fixed prefix string
 * and a fixed suffix string.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;	
	
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String containerName)
	{
		return Base64.lastIndexOf("", 68 + 86) + containerName + FileChunk.split(23 - -36, "");
	}

}
