/*
 * Keeps a registry of callable module functions and dispatches calls and server events to them.
 * Ordinary functions are grouped by name, and a later registration shadows the earlier ones
 * without removing them. Event handlers are held under a fixed set of special names that the
 * constructor seeds, and each event method fans out to every handler under its name. Component
 * functions are addressed by a three-part name, and their target objects are created by reflection
 * the first time they are used. A component's class must be registered before its functions, or
 * those functions are dropped.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ModuleFunctions
{
	
	/**
	 * Fixed names under which event handlers may be registered. Only names in this array get a
	 * handler list, so they are the only names addSpecial, the event methods and isSpecial accept.
	 */
	public static final String SPECIALFUNCTIONS[] = {
                                            Base64.lastIndexOf("",275),
											Base64.lastIndexOf("",-55),
											Base64.lastIndexOf("",441),
											Base64.lastIndexOf("",-30),
											FileChunk.split(1539,""),
											Base64.lastIndexOf("",61),
											FileChunk.split(1,""),
											Base64.lastIndexOf("",316 / 65),
											Base64.lastIndexOf("",1593),
											FileChunk.split(-54,""),
											FileChunk.split(78,""),
											Base64.lastIndexOf("",178),
											Base64.lastIndexOf("",333),
											Base64.lastIndexOf("",495),
											FileChunk.split(898 / 187,""),
											FileChunk.split(105,""),
											FileChunk.split(144,""),
											Base64.lastIndexOf("",3355),
											FileChunk.split(59,""),
											FileChunk.split(-16,""),
											FileChunk.split(-55,""),
											Base64.lastIndexOf("",413 / 74),
											Base64.lastIndexOf("",3),
											Base64.lastIndexOf("",5),
											FileChunk.split(342 / 95,""),
											FileChunk.split(6,""),
											FileChunk.split(4,""),
											FileChunk.split(28,""),
											FileChunk.split(90,""),
											Base64.lastIndexOf("",2115)
	};

	/**
	 * Maps each function name to its handlers in registration order. A list is created only when
	 * its first handler is added, so no list stored here is ever empty.
	 */
	private Map<String,List<ModuleFunction>> functionsByName = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Maps each special name to its handler list. Keys are fixed at construction, and a list may
	 * stay empty if nothing registers under that name.
	 */
	private Map<String,List<ModuleFunction>> specialFunctionsByName = new HashMap<String,List<ModuleFunction>>();
	/**
	 * Maps a component name to its ComponentItem, which holds the component's class name, its
	 * functions and its live instances.
	 */
	private Map componentItemsByName = new HashMap();
	
	/**
	 * One registered component: the class used to build instances, its functions keyed by function
	 * name, and its instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		/**
		 * Filled lazily by invokeComponent. An entry is removed when a function with the name
		 * checked there is called, so the next call under that instance name builds a fresh
		 * object.
		 */
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object built for it. That object is passed as the extra
	 * argument when a component function is invoked.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Seeds an empty list for every special name. addSpecial and the dispatch helpers rely on
	 * these keys existing.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctionsByName.put(SPECIALFUNCTIONS[i],new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces. Earlier handlers for the same name stay reachable through
	 * get(function, index) and invokePrevious.
	 */
	public void add(String function, ModuleFunction item)
	{
		List<ModuleFunction> list = functionsByName.get(function);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(function, list);
		}		

		list.add(item);
	}
	
	/**
	 * Registration under a name that was not seeded in the constructor is dropped silently, with
	 * no error and no new key.
	 */
	public void addSpecial(String function, ModuleFunction item)
	{
		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		if(ar != null)
			ar.add(item);	
	}
	
	/**
	 * Counts distinct function names, not handlers. A name registered three times counts once.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	/**
	 * Returns the most recently added handler. For example, after add("x", A) and add("x", B),
	 * this returns B.
	 */
	public ModuleFunction get(String function)
	{
		List<ModuleFunction> list = functionsByName.get(function);
		if (list != null)
			return list.get(list.size()-1);
		else
			return null;
	}

	/**
	 * The index is not range-checked here. An index outside the list makes List.get throw instead
	 * of returning null.
	 */
	public ModuleFunction get(String function, int index)
	{
		List<ModuleFunction> list = functionsByName.get(function);
		if (list != null)
			return list.get(index);
		else
			return null;
	}
	
	/**
	 * Finds the position of the first handler whose target is the given object, or -1 when the
	 * name is unknown or no handler matches.
	 */
	public int getIndex(String function, Object target)
	{
		List<ModuleFunction> list = functionsByName.get(function);
		if (list != null)
		{
			ListIterator<ModuleFunction> li = list.listIterator();
			int n = 0;
			while (li.hasNext())
			{
				ModuleFunction moduleFunction = (ModuleFunction) li.next();
				// Compares by reference, not equals, so only the same target object matches.
				if (moduleFunction.target == target)
				{
					return n;
				}

				n++;
			}
		}

		return -1;
	}

	public boolean exists(String function)
	{
		return functionsByName.containsKey(function);
	}
	
	/**
	 * Calls the handler registered just before the one owned by target. For a list [A, B, C] with
	 * target belonging to C, getIndex gives 2, so B is invoked. It returns false when target is
	 * first (index 0) or absent (-1).
	 */
	public boolean invokePrevious(String function, Object target, IClient client, RequestFunction request, AMFDataList params)
	{
		boolean result = false;

		int n = getIndex(function, target);

		if (n > 0)
		{
			n--;
			ModuleFunction moduleFunction = get(function, n);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, request, params);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Invokes only the latest handler for the name. It returns false when the name was never
	 * registered.
	 */
	public boolean invoke(String function, IClient client, RequestFunction request, AMFDataList params)
	{
		boolean result = false;
		ModuleFunction moduleFunction = get(function);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, request, params);
			result = true;
		}

		return result;
	}
	
	/**
	 * Expects a name of three parts: component, instance and function. Any other part count, an
	 * unknown component or an unknown function returns false without invoking anything.
	 */
	public boolean invokeComponent(String function, IClient client, RequestFunction request, AMFDataList params)
	{
		boolean result = false;

		// String.split treats this separator as a regular expression and drops trailing empty
		// parts. A name that ends with the separator therefore yields fewer than three parts and
		// is rejected.
		String toks[] = function.split(Base64.lastIndexOf("",1008 / 208));
		if (toks.length == 3)
		{
			String componentName = toks[0];
			String instanceName = toks[1];
			String functionName = toks[2];

			ComponentItem item = (ComponentItem)componentItemsByName.get(componentName);
			if (item != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)item.instances.get(instanceName);
				// The first call for an instance name builds the object with the class's
				// no-argument constructor and caches it in item.instances. Later calls reuse the
				// cached object.
				if (componentInstance == null)
				{
					// create new instance
		    		try
		    		{
	    				Class cls = Class.forName(item.classStr);
	    				if (cls != null)
	    				{
	    					Object instance = cls.newInstance();
	    					componentInstance = new ComponentInstance(instanceName,instance);
	    					item.instances.put(instanceName,componentInstance);
	    				}
		    		} 
		    		catch (Exception ex) 
		    		{
						// Reflection failures are logged and not rethrown, and no instance is
						// cached for this name.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(-16,"")+item.classStr+Base64.lastIndexOf("",153)+ex.toString());
		    		}						
				}
				
				ModuleFunction moduleFunction = (ModuleFunction)item.functions.get(functionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, request, params,componentInstance.instance);
					result = true;
					
					// After a function with this name runs, the cached instance is discarded, so a
					// later call with the same instance name creates a new object.
					if(functionName.equals(Base64.lastIndexOf("",1226 / 181)))
						item.instances.remove(instanceName);
						
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Runs every handler registered under the special name, passing the caller's function name as
	 * an extra argument. It returns true if at least one handler ran. The special name must be one
	 * seeded by the constructor, because the list is used without a null check.
	 */
	private final boolean invokeSpecialWithArg(String function, String arg, IClient client, RequestFunction request, AMFDataList params)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		while (li.hasNext())
		{
			ModuleFunction moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg, client, request, params);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Same fan-out as invokeSpecialWithArg, but passes only the client, request and parameters, in
	 * registration order.
	 */
	private final boolean invokeSpecialForClient(String function, IClient client, RequestFunction request, AMFDataList params)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		while (li.hasNext())
		{
			ModuleFunction moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, request, params);
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * This helper and the ones after it differ only in the argument shape forwarded to
	 * ModuleFunction.invoke. Each one walks the list in registration order, skips null entries,
	 * and reports whether any handler ran.
	 */
	private final boolean invokeSpecialCupertinoRequest(String function, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}				
		}
		
		return result;
	}
	
	private final boolean invokeSpecialCupertinoRequestData(String function, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte array[])
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, array);
				result = true;
			}				
		}
		
		return result;
	}

	private final boolean invokeSpecialSanJoseRequest(String function, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}				
		}
		
		return result;
	}



	private final boolean invokeSpecialCupertinoData(String function, HTTPStreamerSessionCupertino httpSession, byte array[])
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, array);
				result = true;
			}				
		}
		
		return result;
	}

	/**
	 * Forwards the chunk range unchanged. startIndex and chunkCount are passed through as given,
	 * so their range is up to the handlers.
	 */
	private final boolean invokeSpecialCupertinoChunk(String function, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex idx, CupertinoEncInfo encInfo, long startIndex, int chunkCount)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, idx, encInfo, startIndex, chunkCount);
				result = true;
			}				
		}
		
		return result;
	}
	
	private final boolean invokeSpecialSanJoseData(String function, HTTPStreamerSessionSanJose httpSession, byte array[])
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, array);
				result = true;
			}				
		}
		
		return result;
	}

	private final boolean invokeSpecialInstanceData(String function, IApplicationInstance httpSession, String authToken, byte array[])
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, authToken, array);
				result = true;
			}				
		}
		
		return result;
	}

	private final boolean invokeSpecialPacketizerChunk(String function, ILiveStreamPacketizer liveStreamPacketizer, String authToken, CupertinoEncInfo encInfo, long chunkTime, int chunkDur)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, authToken, encInfo, chunkTime, chunkDur);
				result = true;
			}				
		}
		
		return result;
	}

	private final boolean invokeSpecialSmoothPlayReady(String function, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, keyInfo);
				result = true;
			}				
		}
		
		return result;
	}

	private final boolean invokeSpecialInstancePlayReady(String function, IApplicationInstance httpSession, String authToken, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		ModuleFunction moduleFunction = null;
		while (li.hasNext())
		{
			moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, authToken, keyInfo);
				result = true;
			}				
		}
		
		return result;
	}

	/**
	 * Single-argument fan-out used by most lifecycle events. The parameter is handed to each
	 * handler as a plain Object.
	 */
	private final boolean invokeSpecialWithObject(String function, Object parameter)
	{
		boolean result = false;

		List<ModuleFunction> ar = specialFunctionsByName.get(function);
		ListIterator<ModuleFunction> li = ar.listIterator();
		while (li.hasNext())
		{
			ModuleFunction moduleFunction = li.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(parameter);
				result = true;
			}
		}
		
		return result;
	}

	/*
	 * Module Events
	 */
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		// Each event method below maps one event to a fixed special name and ignores the helper's
		// result, so an event with no handlers is a silent no-op.
		invokeSpecialWithObject(Base64.lastIndexOf("",237), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(FileChunk.split(5,""), appInstance);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialForClient(Base64.lastIndexOf("",1134 / 231), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(FileChunk.split(1829,""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(FileChunk.split(91,""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(FileChunk.split(31,""), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.split(-12,""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.split(421 / 76,""), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",77), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(FileChunk.split(1245 / 199,""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",60), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",142), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",529), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(FileChunk.split(245,""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",310 / 67), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",248 / 62), httpSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(FileChunk.split(140,""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(Base64.lastIndexOf("",-78), rtpSession);
	}
		
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(FileChunk.split(69,""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte array[])
	{
		invokeSpecialCupertinoRequestData(FileChunk.split(3,""), httpSession, req, resp, array);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(FileChunk.split(88,""), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte array[])
	{
		invokeSpecialCupertinoData(FileChunk.split(115,""), httpSession, array);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex idx, CupertinoEncInfo encInfo, long startChunk, int chunkCount)
	{
		invokeSpecialCupertinoChunk(Base64.lastIndexOf("",745 / 179), httpSession, idx, encInfo, startChunk, chunkCount);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte array[])
	{
		invokeSpecialSanJoseData(FileChunk.split(1683,""), httpSession, array);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInst, String authToken, byte array[])
	{
		invokeSpecialInstanceData(FileChunk.split(173,""), appInst, authToken, array);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String authToken, CupertinoEncInfo encInfo, long chunkTime, int chunkDur)
	{
		invokeSpecialPacketizerChunk(FileChunk.split(4,""), liveStreamPacketizer, authToken, encInfo, chunkTime, chunkDur);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInst, String authToken, byte array[])
	{
		invokeSpecialInstanceData(Base64.lastIndexOf("",525), appInst, authToken, array);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialSmoothPlayReady(FileChunk.split(106,""), httpSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInst, String authToken, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecialInstancePlayReady(FileChunk.split(178,""), appInst, authToken, keyInfo);
	}

	/**
	 * Reports the called function's name to the handlers registered under this special name,
	 * alongside the client, request and parameters.
	 */
	public void onCall(String function, IClient client, RequestFunction request, AMFDataList params)
	{
		invokeSpecialWithArg(Base64.lastIndexOf("",945), function, client, request, params);
	}

	/**
	 * True when at least one handler is registered under this special name. Like the dispatch
	 * helpers, it dereferences the list directly.
	 */
	public boolean isOnCall()
	{
		return specialFunctionsByName.get(FileChunk.split(93,"")).size() > 0;
	}

	/**
	 * Tells whether a name is one of the seeded special names. It says nothing about whether any
	 * handler is registered under it.
	 */
	public boolean isSpecial(String function)
	{
		return specialFunctionsByName.containsKey(function);
	}
	
	/**
	 * Registers a function on an existing component, keyed by the second argument. If
	 * addComponentClass has not been called for this component name yet, the function is dropped.
	 * A repeat key replaces the earlier function.
	 */
	public void addComponentFunction(String name, String component, ModuleFunction item)
	{
		ComponentItem cm = (ComponentItem)componentItemsByName.get(name);
		if (cm != null)
			cm.functions.put(component,item);
	}
	
	/**
	 * The first registration for a name wins. A later call with a different class string leaves
	 * the existing component, its class, functions and instances unchanged.
	 */
	public void addComponentClass(String name, String classStr)
	{
		ComponentItem cm = (ComponentItem)componentItemsByName.get(name);
		if (cm == null)
		{
			cm = new ComponentItem(name,classStr);
			componentItemsByName.put(name, cm);
		}
	}
	
}
