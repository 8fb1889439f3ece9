/*
 * Keeps the file's user-to-password map in memory and reloads it lazily: every lookup first
 * compares the file's modification time with the last one seen and rereads the file only when they
 * differ. Reload and lookups share the object's lock, so no lookup sees a half-filled map. The
 * session and vhost setters are accepted and ignored.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

// A password file: one "username password" pair a line, '#' starts a comment; read again when the file changes
public class AuthenticationPasswordFile implements IAuthenticateUsernamePasswordProvider
{
	private File file = null;
	/**
	 * Starts at -1 so the first lookup always differs from it and loads the file.
	 */
	private long lastModified = -1;
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	private final synchronized void checkLoad()
	{
		long modified = file.lastModified();
		if (modified == lastModified)
			return;
		// The time is stored before reading, so a failed read leaves an empty or partial map that
		// is not retried until the file changes again.
		lastModified = modified;
		passwords.clear();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Everything after '#' is dropped, e.g. "bob secret # admin" gives bob -> secret;
				// a third word is ignored, and a later line for the same user wins.
				int pos = line.indexOf('#');
				if (pos >= 0)
					line = line.substring(0, pos);
				String[] parts = line.trim().split("\\s+");
				// Lines with fewer than two words, such as blank or comment-only lines, are
				// skipped.
				if (parts.length >= 2)
					passwords.put(parts[0], parts[1]);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error("AuthenticationPasswordFile.load: " + file + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	public synchronized String getPassword(String username)
	{
		checkLoad();
		return passwords.get(username);
	}

	public synchronized boolean userExists(String username)
	{
		checkLoad();
		return passwords.containsKey(username);
	}

	public void setRTPSession(RTPSession rtpSession)
	{
	}

	public void setVHost(IVHost vhost)
	{
	}
}
