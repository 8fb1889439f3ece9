// Stand-in: MINA 1.0's CharsetUtil (gone from the 1.1.7 jar): the default charset of this machine.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
