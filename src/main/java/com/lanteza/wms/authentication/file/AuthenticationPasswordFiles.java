/*
 * A lazily created singleton that caches one password-file object per absolute path, so every user
 * of the same file shares its loaded map and its reload checks.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// The password files in use, one instance per file
public class AuthenticationPasswordFiles
{
	private static AuthenticationPasswordFiles instance = null;

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static synchronized AuthenticationPasswordFiles getInstance()
	{
		if (instance == null)
			instance = new AuthenticationPasswordFiles();
		return instance;
	}

	// null when the file does not exist
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// A missing file is never cached, so a call made after the file appears creates the entry.
		if (!file.exists())
			return null;
		// Keying by absolute path lets relative and absolute File objects for the same location
		// share one entry.
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
