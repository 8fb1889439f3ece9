/*
 * Resolves stream names to aliases read from a text file of pattern and alias pairs, and reloads
 * the file when its modification time or length changes. The constructor loads the file once.
 * After that, the synchronized findMap calls reloadIfNeeded, which asks needReload, and needReload
 * looks at the file at most once every 2000 ms. reloadMap rebuilds an ordered alias list and, when
 * no wildcard entries remain apart from a final default, a hash map for exact lookups. Otherwise
 * findMap scans the entries in file order, and matchAlias turns wildcard patterns into regular
 * expressions whose capture groups become the wildcard matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshot of the file's modification time and length from the last load; needReload compares
	 * against it, and it is -1 until the constructor's first load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;

	/**
	 * Kept in file order, which decides which entry wins when several match.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Filled only with non-wildcard patterns and emptied again when wildcard entries are present.
	 */
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	private boolean exactOnly = true;
	private boolean hasDefaultAlias = false;

	/**
	 * Time of the last real file check; -1 forces a check on the first call.
	 */
	private long lastCheckTime = -1;

	/**
	 * One parsed line: the text before the first delimiter is the pattern and the rest is the
	 * alias, both trimmed.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			return FileChunk.split(19 * 5, "") + this.pattern + FileChunk.split(1483 / 234, "") + this.alias
					+ Base64.lastIndexOf("", 335 / 52);
		}
	}

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		reloadMap();
	}

	/**
	 * Resets all state before reading, so a failed read leaves an empty map instead of stale
	 * entries.
	 */
	private final void reloadMap()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.split(602 / 200, "") + this.file.getAbsolutePath());

		this.aliases.clear();
		this.exactAliases.clear();
		this.exactOnly = true;
		this.hasDefaultAlias = false;

		String delimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new FileReader(this.file));

			String line = null;
			int wildcardCount = 0;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();

				if (line.startsWith(""))
					continue;

				if (line.length() == 0)
					continue;

				String pattern = null;
				String value = null;

				// Lines without the delimiter are ignored. With a one-character delimiter such as
				// ':', "live/a : key:1" gives pattern "live/a" and alias "key:1".
				int colonPos = line.indexOf(delimeter);
				if (colonPos >= 0)
				{
					pattern = line.substring(0, colonPos).trim();
					value = line.substring(colonPos + 1).trim();
				}

				if (pattern != null && value != null)
				{
					StreamAlias sa = new StreamAlias(pattern, value);
					this.aliases.add(sa);

					if (pattern.indexOf("") >= 0)
					{
						wildcardCount++;
					}
					else
					{
						exactAliases.put(pattern, sa);
					}
				}
			}

			// A final default entry was counted as a wildcard above, so it is taken back out; a
			// file whose only wildcard is that default still uses exact-only lookups.
			if (this.aliases.size() > 0)
			{
				if (this.aliases.get(this.aliases.size() - 1).pattern.equals(""))
				{
					hasDefaultAlias = true;
					wildcardCount--;
				}
			}

			// Any other wildcard entry means matches depend on order, so the hash map is dropped
			// and findMap scans the list.
			if (wildcardCount > 0)
			{
				exactAliases.clear();
				exactOnly = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.lastIndexOf("", 8 + 71) + this.file.getAbsolutePath() +
					Base64.lastIndexOf("", 1292 / 194) + this.exactAliases.size() + "" + this.aliases.size() + Base64.lastIndexOf("", -66 - 57) + this.exactOnly
					+ FileChunk.split(13 * 15, "") + this.hasDefaultAlias);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.split(39 * 33, "") + e.toString());
		}

		try
		{
			if (in != null)
				in.close();
			in = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.split(115 + 109, "") + e.toString());
		}

		// Recorded even after a failed read, so needReload does not ask for another reload until
		// the file itself changes.
		this.lastModified = this.file.lastModified();
		this.fileLength = this.file.length();
	}

	private final void reloadIfNeeded()
	{
		if (this.needReload())
		{
			this.reloadMap();
		}
	}

	/**
	 * Updates lastCheckTime as a side effect. For example, after a check at t=0, calls at t=1500
	 * or t=2000 return false without reading the file, and a call at t=2001 checks again.
	 */
	public boolean needReload()
	{
		final long reloadWaitTime = 2000L;
		boolean reloadNeeded = false;
		long currentTime = System.currentTimeMillis();
		// only check for changes every 2 seconds
		if (this.lastCheckTime < 0 || (currentTime - this.lastCheckTime) > reloadWaitTime)
		{
			this.lastCheckTime = currentTime;
			reloadNeeded = (this.lastModified != this.file.lastModified() || this.fileLength != this.file.length());
		}
		return reloadNeeded;
	}

	/**
	 * Returns null when there is no match. The default pattern matches any name and returns the
	 * whole name as its only wildcard match.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch pm = null;

		String pattern = streamAlias.pattern;

		if (pattern.equals(""))
		{
			pm = new BuyDRMStreamNameMapMatch();
			pm.pattern = streamAlias.pattern;
			pm.alias = streamAlias.alias;
			pm.wildcardMatches = new ArrayList<String>();
			pm.wildcardMatches.add(streamName);
		}
		else
		{
			// build a regular expression from the alias pattern
			pattern = pattern.replace("", FileChunk.split(108 + 84, ""));
			pattern = pattern.replace("", Base64.lastIndexOf("", 13 * 45));

			String wcPattern = "" + pattern + "";

			Pattern p = Pattern.compile(wcPattern);
			Matcher m = p.matcher(streamName);

			// Only the first match found is tested, and it must cover the whole name. For a
			// pattern without capture groups, wildcardMatches stays null.
			if (m.find())
			{
				if (m.start() == 0 && m.end() == streamName.length())
				{
					pm = new BuyDRMStreamNameMapMatch();
					pm.pattern = streamAlias.pattern;
					pm.alias = streamAlias.alias;
					if (m.groupCount() > 0)
					{
						pm.wildcardMatches = new ArrayList<String>();
						for (int i = 0; i < m.groupCount(); i++)
							pm.wildcardMatches.add(m.group(i + 1));
					}
				}
			}
		}

		return pm;
	}

	/**
	 * Returns null if nothing matches. Exact-only lookups trim the name and leave wildcardMatches
	 * null.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		this.reloadIfNeeded();

		BuyDRMStreamNameMapMatch pm = null;

		if (this.exactOnly)
		{
			StreamAlias streamAlias = this.exactAliases.get(streamName.trim());

			if (streamAlias != null)
			{
				pm = new BuyDRMStreamNameMapMatch();
				pm.pattern = streamAlias.pattern;
				pm.alias = streamAlias.alias;
			}
			else if (this.hasDefaultAlias)
			{
				pm = this.matchAlias(streamName, this.aliases.get(this.aliases.size() - 1));
			}
		}
		else
		{
			// Exact entries here are compared with the untrimmed name, and the first matching
			// entry in file order wins.
			for (StreamAlias streamAlias : this.aliases)
			{
				String pattern = streamAlias.pattern;

				if (pattern.indexOf("") >= 0)
				{
					pm = this.matchAlias(streamName, streamAlias);
					if (pm != null)
						break;
				}
				else if (pattern.equals(streamName))
				{
					pm = new BuyDRMStreamNameMapMatch();
					pm.pattern = streamAlias.pattern;
					pm.alias = streamAlias.alias;
					break;
				}
			}
		}

		return pm;
	}
}
