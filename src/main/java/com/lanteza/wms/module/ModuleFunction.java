/*
 * Holds one reflected method together with the object it is called on, and calls it through a set
 * of invoke overloads, one for each callback shape: client requests, PlayReady key data, HTTP
 * streamer sessions with requests or playlist bytes, packetizer events, or a single message. Each
 * overload passes its arguments to Method.invoke in the order it received them and drops any
 * return value. Whatever the called method throws is caught. The cause is taken out of the
 * reflection wrapper, its top stack frame is formatted as Class.method(File:line), and an error
 * naming the function, the cause and that location is logged, so nothing the handler throws
 * reaches the caller.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * The fields are package-private and not final, so code in this package can replace the method or
 * receiver after construction.
 */
public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Must accept exactly the parameter list of the overload it is called through. No overload
	 * checks this, so a mismatch shows up only as a logged IllegalArgumentException.
	 */
	Method targetMethod = null;
	/**
	 * Read only when a call fails, to name the handler in the logged error.
	 */
	String functionName = null;
	/**
	 * Receiver for every overload except the one given an explicit object. Method.invoke ignores
	 * it when targetMethod is static. A null here with an instance method gives a
	 * NullPointerException, which is caught and logged like any other failure.
	 */
	Object target = null;
	
	/**
	 * Stores the four references as given. Nothing checks that targetMethod can be called on
	 * target, so a mismatch only appears later as a logged failure.
	 */
	public ModuleFunction(Class targetClass, Method targetMethod,String functionName,Object target)
	{
		this.targetClass = targetClass;
		this.targetMethod = targetMethod;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * For handlers that take a stream name before the usual client, request and parameter list.
	 */
	public void invoke(String streamName, IClient client, RequestFunction fnRequest,AMFDataList params)
	{
		try
		{
			// The values go in by position, so the handler must declare its parameters in the same
			// order: String, IClient, RequestFunction, AMFDataList.
			targetMethod.invoke(target, streamName, client, fnRequest, params);
		}
		catch (Exception e)
		{
			// Method.invoke wraps anything the handler throws in InvocationTargetException, so
			// getCause yields the handler's own exception. Reflection failures such as a wrong
			// argument count usually have no cause, and then the caught exception itself is
			// reported.
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;
			
			// fileLoc keeps this default text when the root cause has no stack frames.
			String fileLoc = FileChunk.split(1589 / 240, "sicge|b");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";
			
			// Joins the text pieces with functionName, rootCause.toString() (class name plus
			// message) and fileLoc into one log line.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(1275 / 205, "oi~fan$")+functionName+Base64.lastIndexOf("xhs", 23 * 55)+rootCause.toString()+FileChunk.split(15 * 3, "7.")+fileLoc);
			
			// Writes the full trace to standard error as well, since the logged line holds only
			// the top frame.
			rootCause.printStackTrace();
		}
	}

	
	// invokes the method on the given object instead of the stored target
	public void invoke(IClient client, RequestFunction fnRequest, AMFDataList params, Object targetObject)
	{
		try
		{
			// targetObject must be an instance of the method's declaring class unless the method
			// is static. Otherwise the IllegalArgumentException is caught and logged below like a
			// handler failure.
			targetMethod.invoke(targetObject, client, fnRequest, params);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;
			
			String fileLoc = Base64.lastIndexOf("phlff}e", 802 / 145);
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(5 - 57, "%#8 ;4z")+functionName+FileChunk.split(68 + 68, "!3*")+rootCause.toString()+Base64.lastIndexOf(",7", 83 - 29)+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	/**
	 * Same three arguments as the overload above, but with the stored target as receiver.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			targetMethod.invoke(target, client, function, params);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = Base64.lastIndexOf("~bf``g\u007f", 81 + 90);
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("71vnif,", -8 - -6)+functionName+FileChunk.split(-73 + 109, "-?&")+rootCause.toString()+FileChunk.split(1213 / 241, "?&")+fileLoc);
			rootCause.printStackTrace();
		}
	}

	public void invoke(IApplicationInstance appInstance, String name, byte[] data)
	{
		try
		{
			// data is passed as one argument and is not spread into separate values, because
			// byte[] is not an Object[].
			targetMethod.invoke(target, appInstance, name, data);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(1315 / 254, "phlff}e");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(3 * 29, ">6/509u")+functionName+FileChunk.split(28 - 7, "<,7")+rootCause.toString()+Base64.lastIndexOf(":!", 105 + 55)+fileLoc);
			rootCause.printStackTrace();
		}
	}

	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			// The handler receives the application instance, the stream name and the key info, in
			// that order.
			targetMethod.invoke(target, appInstance, streamName, keyInfo);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(63 + 88, "bvrttks");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("lhqgbo#", 53 - 48)+functionName+Base64.lastIndexOf("td\u007f", 53 * 9)+rootCause.toString()+Base64.lastIndexOf("?&", 1190 / 222)+fileLoc);
			rootCause.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			// Two-argument call: the smooth-streaming session first, then the key info.
			targetMethod.invoke(target, httpStreamerSession, keyInfo);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(180 / 53, "vjnhh\u007fg");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("lhqgbo#", 826 / 164)+functionName+FileChunk.split(207 / 34, "/=(")+rootCause.toString()+FileChunk.split(37 * 9, "wn")+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	
	/**
	 * For handlers that take a single argument of any type.
	 */
	public void invoke(Object message)
	{
		try
		{
			// message has the static type Object, so Java wraps it in a one-element array. Even
			// when message is an Object[] at run time, the handler receives it as one argument.
			targetMethod.invoke(target, message);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(367 / 111, "vjnhh\u007fg");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("y\u007fd|\u007fp>", -1 - -49)+functionName+FileChunk.split(-56 - 61, "\"6-")+rootCause.toString()+FileChunk.split(97 + 115, "nu")+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{
			// The handler must take the session, request and response in that order.
			targetMethod.invoke(target, httpSession, req, res);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = Base64.lastIndexOf("*.*,,3+", 29 * 43);
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(61 * 37, "8<%;>3\u007f")+functionName+Base64.lastIndexOf(".2)", 3 * 45)+rootCause.toString()+Base64.lastIndexOf("e`", 27 * 13)+fileLoc);
			rootCause.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest req, IHTTPResponse res)
	{
		try
		{
			// Same shape as the overload above, but for a Cupertino session.
			targetMethod.invoke(target, httpCupertinoStreamerSession, req, res);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(93 + 50, "z~z||c{");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(1201 / 192, "oi~fan$")+functionName+FileChunk.split(22 + 15, ",<'")+rootCause.toString()+FileChunk.split(500 / 130, "9$")+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPRequest req, IHTTPResponse res, byte[] indexPlaylistContents)
	{
		try
		{
			// indexPlaylistContents goes in as the fourth argument. Any return value is dropped,
			// so the handler can report results only through the objects it was given.
			targetMethod.invoke(target, httpCupertinoStreamerSession, req, res, indexPlaylistContents);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(79 + 68, "fz~xxow");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("::#9<=q", 59 * 41)+functionName+FileChunk.split(1050 / 227, "-?&")+rootCause.toString()+Base64.lastIndexOf(">%", 535 / 114)+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, byte[] indexPlaylistContents)
	{
		try
		{
			// Session and playlist bytes only, without the request and response objects.
			targetMethod.invoke(target, httpCupertinoStreamerSession, indexPlaylistContents);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = Base64.lastIndexOf("phlff}e", 29 * 9);
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("rrkqt%i", 35 * 9)+functionName+FileChunk.split(5 * 11, ">\"9")+rootCause.toString()+FileChunk.split(61 * 53, ";\"")+fileLoc);
			rootCause.printStackTrace();
		}
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		try
		{
			// The byte array is again passed as a single argument.
			targetMethod.invoke(target, httpSession, data);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(10 + 71, "$<8::!9");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(21 * 39, "zzcy|}1")+functionName+FileChunk.split(189 / 53, "*>%")+rootCause.toString()+FileChunk.split(100 + 82, ",7")+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	/**
	 * For handlers called with packetizer-level stream details and no session.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer,String streamName,CupertinoEncInfo encInfo,long targetDurationMS, int segmentCount)
	{
		try
		{
			// targetDurationMS and segmentCount are boxed to Long and Integer for the argument
			// array and unboxed again by reflection. The handler may therefore declare them as
			// long and int or as the wrapper types.
			targetMethod.invoke(target, liveStreamPacketizer,streamName,encInfo,targetDurationMS,segmentCount);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(-21 - -1, "9#%!?&<");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.split(-37 - -60, "~voupy5")+functionName+Base64.lastIndexOf("znu", 9 * 27)+rootCause.toString()+FileChunk.split(20 + 39, "!<")+fileLoc);
			rootCause.printStackTrace();
		}
	}
	
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamerSession, IHTTPStreamerCupertinoIndex httpindexFile, CupertinoEncInfo encInfo,long targetDurationMS, int segmentCount)
	{
		try
		{
			// The session-level counterpart of the packetizer overload: the index file takes the
			// place of the packetizer and stream name, and the other three arguments follow in the
			// same order.
			targetMethod.invoke(target, httpCupertinoStreamerSession, httpindexFile,encInfo,targetDurationMS,segmentCount);
		}
		catch (Exception e)
		{
			Throwable rootCause = e.getCause();
			if (rootCause == null)
				rootCause = e;

			String fileLoc = FileChunk.split(562 / 175, "vjnhh\u007fg");
			StackTraceElement[] st = rootCause.getStackTrace();
			if (st != null && st.length > 0)
				fileLoc = st[0].getClassName()+"."+st[0].getMethodName()+"("+st[0].getFileName()+":"+st[0].getLineNumber()+")";

			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.lastIndexOf("wqvnif,", -18 - -48)+functionName+Base64.lastIndexOf("bvm", 39 * 29)+rootCause.toString()+FileChunk.split(614 / 92, "<'")+fileLoc);
			rootCause.printStackTrace();
		}
	}
}
