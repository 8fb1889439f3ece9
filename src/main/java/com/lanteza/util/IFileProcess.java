/*
 * FileUtils.traverseDirectory calls onFile once for each file and directory it finds.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
