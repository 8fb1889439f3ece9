package com.lanteza.wms.request;
import java.util.*;
import org.junit.Test;
public class ExploreTest {
  @Test public void explore() throws Exception {
    org.apache.log4j.BasicConfigurator.configure(); org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
    RTMPTestServer ts = new RTMPTestServer("rtx");
    try {
      RTMPTestClient c = ts.connect();
      byte[] s = c.handshake();
      Map<String,Object> props = new LinkedHashMap<String,Object>();
      props.put("app", "live"); props.put("flashVer", "LNX 11,2,202,235"); props.put("tcUrl", "rtmp://127.0.0.1/live"); props.put("objectEncoding", 0.0);
      c.send(3, 20, 0, RTMPTestClient.amf0("connect", 1.0, props));
      for (int i = 0; i < 5; i++) {
        RTMPTestClient.Message m = c.readMessage();
        System.out.println("msg csid=" + m.csid + " type=" + m.type + " sid=" + m.streamId + " len=" + m.data.length + " " + com.lanteza.util.BufferUtils.encodeHexString(m.data));
      }
    } finally { ts.stop(); }
  }
}
