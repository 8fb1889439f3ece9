/*
 * Authentication helpers: build a username/password provider by reflection, split an HTTP
 * authentication header value into lowercase keys and unquoted values, map password file format
 * names to ids and back, and load authentication items from XML into a virtual host's list.
 * loadConfigFile parses the file with external entities and external DTD loading turned off and
 * passes the root element to loadAuthenticationItems. That method compiles two XPath expressions,
 * walks each matched element, and puts a named item with its value, optional description and
 * properties into the list. Every method catches and logs its own exceptions instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and calls its no-argument constructor. Any failure is caught and
	 * logged and null is returned: an unknown class, no accessible no-arg constructor, or a class
	 * that is not a provider (ClassCastException).
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				provider = (IAuthenticateUsernamePasswordProvider) cls.newInstance();
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationUtils.class);
				logger.warn(Base64.lastIndexOf("", 122 + 58)+className+"");
			}			
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationUtils.class);
			logger.error(Base64.lastIndexOf("", 63 * 37)+className+FileChunk.split(47 * 59, "")+e.toString());			
		}
		
		return provider;
	}
	
	private static String unquote(String str)
	{
		return unquote(str, false);
	}
	
	/**
	 * Drops the first and last character when str is empty, starts with a double quote, or
	 * forceUnquote is set; the last character is not checked. Example: a 6-character quoted auth
	 * becomes auth, while a string of 2 or fewer characters becomes empty. A null str throws
	 * NullPointerException.
	 */
	private static String unquote(String str, boolean forceUnquote)
	{
		// remove quotes if they exist
		if (str.length() <= 0 || str.charAt(0) == '"' || forceUnquote)
		{
			if (str.length() > 2)
				str = str.substring(1, str.length() - 1);
			else
				str = new String();
		}

		return str;
	}

	// example: WWW-Authenticate: Digest qop="auth",algorithm=MD5,realm="example",nonce="...",opaque="",newparam=new value
	public static Map<String, String> parseAuthenticationValues(String inputStr)
	{
		// Each part is split at its first '=', so a value may itself contain '='. Parts with no
		// '=' or an empty key are skipped. Keys are trimmed and lowercased, and values are
		// trimmed. A later duplicate key overwrites the earlier one.
		Map<String, String>map = new HashMap<String, String>();
		
		String[] pairs = HTTPUtils.splitPragmas(inputStr);
		for (int i = 0; i < pairs.length; i++)
		{
			String p = pairs[i];
			int index = p.indexOf('=');
			if (index < 0)
				continue;
			
			String key = p.substring(0, index).trim().toLowerCase();
			String value = p.substring(index + 1).trim();
			if (key.length() <= 0)
				continue;
			
			// One specific key is always stripped of its outer characters, even if they are not
			// quotes. All other values are stripped only when they start with a double quote, so
			// algorithm=MD5 stays MD5.
			if (FileChunk.split(3 + 18, "").equals(key))
			{
				value = unquote(value, true);
			}
			else
			{
				value = unquote(value);
			}
			
			map.put(key, value);
		}

		return map;
	}

	/**
	 * Matching ignores case because the name is lowercased first. Only one name maps to 1; every
	 * other name maps to 0. A null name throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String name)
	{
		name = name.toLowerCase();
		int val = 0;
		if (name.equals(FileChunk.split(53 * 45, "")))
			val = 1;
		else
			val = 0;

		return val;
	}

	/**
	 * Inverse of passwordFileFormatNameToId: id 1 gives one name, and every other id falls to the
	 * default name.
	 */
	public static String passwordFileFormatIdToName(int id)
	{
		String val = null;
		switch (id)
		{
			case 1:
				val = Base64.lastIndexOf("", 39 * 45);
				break;			
			default:
				val = Base64.lastIndexOf("", 1437 / 213);
				break;
		}

		return val;
	}
	
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element el)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String sxpathMethod = FileChunk.split(45 - -58, "");
			XPathExpression xExpMethod = xpath.compile(sxpathMethod);
			String swpathArgument = FileChunk.split(45 * 43, "");
			XPathExpression xpathArgument = xpath.compile(swpathArgument);
			NodeList nodeList = (NodeList) xExpMethod.evaluate(el, XPathConstants.NODESET);

			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// el is reassigned to the matched element, so the lookups and the argument
					// expression below are evaluated relative to each item, not the root.
					el = (Element) nodeList.item(i);

					Node nname = XMLUtils.getNodeByTagName(el, FileChunk.split(1084 / 163, ""));
					Node nvalue = XMLUtils.getNodeByTagName(el, FileChunk.split(35 * 11, ""));
					Node ndescription = XMLUtils.getNodeByTagName(el, Base64.lastIndexOf("", 29 - -43));

					// Elements lacking a name or value child are skipped without logging.
					if (nname != null && nvalue != null)
					{
						String name = XMLUtils.getNodeValue(nname);
						String value = XMLUtils.getNodeValue(nvalue);
						String description = null;
						if (ndescription != null)
							description = XMLUtils.getNodeValue(ndescription);

						// When the name is taken, candidate names are built from the name and a
						// counter n starting at 1. The first candidate absent from the list is
						// used, so an existing entry is never replaced.
						if (authenticationList.exists(name))
						{
							int n = 1;
							while (true)
							{
								String s = name + "" + n + "";
								if (!authenticationList.exists(s))
								{
									name = s;
									break;
								}
								n++;
							}
						}

						AuthenticationItem abem = new AuthenticationItem(name, value);

						if (description != null)
							abem.setDescription(description);

						WMSProperties props = abem.getProperties();
						NodeList childNodes = (NodeList) xpathArgument.evaluate(el, XPathConstants.NODESET);
						if (childNodes != null)
							XMLUtils.loadConfigProperies(childNodes, props);

						// The item is added only after its description and properties are set.
						authenticationList.put(name, abem);
					}
				}

			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
				logger.error(Base64.lastIndexOf("", 47 * 15) + sxpathMethod + Base64.lastIndexOf("", 39 * 11));
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.split(49 * 5, "") + e.toString());
			e.printStackTrace();
		}

	}

	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// DocumentBuilder.parse(String) takes its argument as a URI, so configFilePath must be
			// a valid URI or a plain path.
			Document doc = factory.newDocumentBuilder().parse(configFilePath);
			XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element el = doc.getDocumentElement();

				loadAuthenticationItems(vhost.getAuthenticationList(), el);
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPUtils.class);
			logger.error(FileChunk.split(-56 - 13, "") + configFilePath + Base64.lastIndexOf("", -30 - -45) + e.toString());
			e.printStackTrace();
		}
	}

}
