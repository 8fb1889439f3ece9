/*
 * Contract for a stream's DVR storage. init fixes the base path and stream container, and the
 * methods create, move, list and delete file systems, containers and named artifacts.
 * getAbsolutePath turns a name into the local path that DvrDefaultTextWriter opens with
 * FileOutputStream.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of a DVR stream: a base path holding containers (folders) of artifacts (files)
 */
public interface IDvrFileSystem
{
	/**
	 * Separator placed between container and artifact names, always a forward slash.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean moveFileSystem(String toStreamContainer);

	public boolean delete(String name);

	public boolean delete(String streamContainer, String name);

	public String[] listContainerArtifacts(String streamContainer);

	public String[] listContainers();

	public boolean createContainer(String streamContainer);

	public boolean rename(String fromName, String toName);

	public boolean exists(String name);

	public boolean exists(String streamContainer, String name);

	public boolean doesStreamContainerExist(String streamContainer);

	public String getAbsolutePath(String name);

	public String getBasePath();

	public long getSize(String name);
}
