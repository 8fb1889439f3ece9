/*
 * Contract for one named AMF value kept with a shared-object version, a last operation and a last
 * client id. Data can be set from ready AMFData or from raw bytes, with or without a deserialize
 * context. init sets name, data and version in one call, and flush writes the slot to a
 * PrintWriter with a caller-given indent string.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface ISharedObjectSlot
{
	void init(String name, AMFData data, int version);
	AMFData getData();
	void setData(byte[] dataBuf);
	void setData(byte[] dataBuf,AMFDataContextDeserialize context);
	void setData(AMFData data);
	String getName();
	void setName(String name);
	void incSlotVersion();
	int getSoVersion();
	void setSoVersion(int soVersion);
	int getLastOperation();
	void setLastOperation(int lastOperation);
	int getLastClientId();
	void setLastClientId(int lastClientId);
	void flush(PrintWriter fw,String tabs);
}
