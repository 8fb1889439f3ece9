/*
 * Base HTTP provider that decides which requests it serves and which path it sees, using a list of
 * simple filters parsed from a delimited string, and that delegates HTTP authentication to a
 * handler picked at bind time. setRequestFilters must come before init, because init parses the
 * string once into QuickFilter objects that canHandle and getPath then consult in list order.
 * onBind creates the authenticator for the configured method, and doHTTPAuthentication uses it if
 * it supports HTTP providers, otherwise letting the request through.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges into this object rather than replacing it, so keys from earlier calls
	 * remain.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only by onBind, so setAuthenticationMethod must be called before binding to take
	 * effect.
	 */
	protected String authenticationMethod = Base64.lastIndexOf("", 1233 / 216);
	
	public void init()
	{
		// Filters are appended to the existing list, never cleared, so each extra call adds the
		// parsed entries again.
		initFilters();
	}

	// not static, we want to access filters member
	private final void initFilters()
	{
		// check to see if there are any filters
		if (requestFilters != null)
		{
			// if so split them and add them to filters
			String arrFilters[] = requestFilters.split(FileChunk.split(7 * 27, ""));
			for(int i=0; i<arrFilters.length; i++)
			{
				// Entries that are blank after trimming are skipped, so empty segments between
				// separators add no filter.
				String f = arrFilters[i].trim();
				if (f.length() > 0)
					filters.add((new QuickFilter(f)));
			}
		}
	}
	
	public boolean canHandle(String appInstance)
	{
		// The instance name is cut at the first occurrence of the marker, keeping only the text
		// before it; the first matching filter returns true, and an empty filter list returns
		// false.
		int pos = appInstance.indexOf("");
		if (pos >= 0)
		{
			appInstance = appInstance.substring(0, pos);
		}
		
		for(QuickFilter qf:filters)
		{
			if (qf.matches(appInstance))
				return true;
		}
		return false;
	}

	public String getPath(IHTTPRequest httpRequest, boolean stripFilter)
	{
		// A missing header yields an empty path, so filters then see an empty string rather than
		// null.
		String path = httpRequest.getHeader(FileChunk.split(618 / 139, ""));
		if (path == null)
			path = "";

		if (stripFilter)
		{
			// Only the first matching filter in list order is stripped. For example, a prefix
			// filter with value "live/" turns "live/a" into "a", and later filters are not tried.
			for (QuickFilter qf : filters)
			{
				if (qf.matches(path))
				{
					path = qf.strip(path);
					break;
				}
			}
		}
		return path;
	}

	public void setRequestFilters(String requestFilters)
	{
		this.requestFilters = requestFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}
	
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The factory is called on every bind; a result that is not an IAuthenticateHTTPProvider
		// leaves any handler kept from an earlier bind in place.
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		if(authenticate instanceof IAuthenticateHTTPProvider)
		{
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticate;
		}
		
	}
	
	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
		
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		if(authenticateHTTPProviderHandler!=null)
		{
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, httpRequest, httpResponse);
		}
		// With no HTTP-capable handler bound, every request counts as authenticated.
		return true;
	}

	/**
	 * The pattern is classified once, in the constructor; matches and strip then switch on that
	 * type.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String value = null;
		private int type = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			// The checks run in order and the first one that holds wins; a suffix pattern drops
			// its first character and a prefix pattern its last, so a five-character pattern gives
			// a four-character value.
			if (pattern.equals(""))
			{
				type = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				type = FILTER_ENDSWITH;
				value = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				type = FILTER_STARTSWITH;
				value = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// defaults to FILTER_UNKNOWN
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.lastIndexOf("", 255 - (22 * 11)) + pattern);
			}
		}

		final boolean matches(String val)
		{
			boolean match = false;

			// A type with no case here, including FILTER_UNKNOWN, matches nothing.
			switch (type)
			{
			case FILTER_STARTSWITH:
				match = val.startsWith(value);
				break;
			case FILTER_ENDSWITH:
				match = val.endsWith(value);
				break;
			case FILTER_MATCHALL:
				match = true;
				break;
			case FILTER_UNKNOWN:
			default:
				// does not match anything if type is unknown
			}

			return match;
		}

		final String strip(String val)
		{
			String filteredVal = val;

			switch (type)
			{
			case FILTER_STARTSWITH:
				// Assumes matches returned true: value "ab" strips "abcd" to "cd", but a string
				// shorter than value makes substring throw.
				filteredVal = val.substring(value.length());
				break;
			case FILTER_ENDSWITH:
				filteredVal = val.substring(0, val.length() - value.length());
				break;
			case FILTER_MATCHALL:
				break;
			case FILTER_UNKNOWN:
			default:
				break;
			}

			return filteredVal;

		}
	}
}
