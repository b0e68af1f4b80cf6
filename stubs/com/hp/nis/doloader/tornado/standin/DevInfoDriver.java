// Stand-in for the device-information driver ("DiscoDevInfo"): the unique id and product data of
// a stand-in device, from the stand-in network file; no answer fails as a timed-out query does.
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.discovery.agent.DiscoDevInfoIF;
import com.hp.nis.discovery.common.ProductInfo;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.doloader.tornado.standin.StandinNetwork.Device;

import java.io.IOException;

public class DevInfoDriver implements DiscoDevInfoIF {
    private static Device dev(DevID devId) throws IOException {
        Device d = StandinNetwork.reach(devId);
        if (d == null) throw new IOException("SNMP request timed out: " + devId);
        return d;
    }

    /** sysObjectID and base MAC address: "<sysOid>-<mac>". */
    public String getUniqueId(DevID devID) throws IOException {
        Device d = dev(devID);
        return d.get("sysOid") + "-" + d.get("mac");
    }

    public ProductInfo getProductInfo(DevID devID) throws IOException {
        Device d = dev(devID);
        ProductInfo p = new ProductInfo();
        p.m_firmwareVersion = d.get("firmware");
        p.m_romVersion = d.get("rom");
        p.m_serialNumber = d.get("serial");
        p.m_productNumber = d.get("productNumber");
        return p;
    }

    public String getProductID(DevID devID) throws IOException { return dev(devID).get("productNumber"); }

    // not used by the agent's jobs
    public SysInfo getSysInfo(DevID devID) { throw new UnsupportedOperationException(); }
    public void setMgmtServerURL(DevID devID, String serverURL) { throw new UnsupportedOperationException(); }
    public void setTracer(TracerIF tracer) { throw new UnsupportedOperationException(); }
}
