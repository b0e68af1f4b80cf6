// Stand-in for the traffic driver ("TrafficDriver"): RMON / extended-RMON capabilities of a
// stand-in device from the stand-in network file (rmon / xrmon: the ifIndexes with statistics or
// samplers); no answer fails as a timed-out query does.
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.discovery.agent.TrafficDriverIF;
import com.hp.nis.discovery.common.TrafficCaps;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.doloader.tornado.standin.StandinNetwork.Device;
import com.procurve.netmgmt.core.fsnmp.MsgException;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.util.LinkedHashMap;

public class TrafficDriver implements TrafficDriverIF {
    private static Device dev(DevID devId) throws MsgException {
        Device d = StandinNetwork.reach(devId);
        if (d == null) throw new MsgException("SNMP request timed out: " + devId);
        return d;
    }

    /** Data-source index (1, 2, ...) to its data source, the interface "ifIndex.<n>". */
    private static LinkedHashMap<Integer, String> sources(Device d, String key) {
        LinkedHashMap<Integer, String> map = new LinkedHashMap<>();
        for (int ifIndex : StandinNetwork.ports(d.get(key))) map.put(map.size() + 1, "ifIndex." + ifIndex);
        return map;
    }

    public TrafficCaps getCaps(DevID devId) throws MsgException {
        Device d = dev(devId);
        TrafficCaps caps = new TrafficCaps();
        caps.setRmonSupported(!sources(d, "rmon").isEmpty());
        caps.setXRmonSupported(!sources(d, "xrmon").isEmpty());
        return caps;
    }

    public LinkedHashMap getRmonIndexMap(DevID devId) throws MsgException { return sources(dev(devId), "rmon"); }
    public LinkedHashMap getXRmonSamplerMap(DevID devId) throws MsgException { return sources(dev(devId), "xrmon"); }

    /** Nothing is held open for a stand-in device. */
    public void destroy() { }

    // not used by the agent's jobs
    public void setTracer(TracerIF tracer) { throw new UnsupportedOperationException(); }
    public TrafficCaps getCaps(Target target) { throw new UnsupportedOperationException(); }
    public LinkedHashMap getXRmonSamplerMap(Target target) { throw new UnsupportedOperationException(); }
    public LinkedHashMap getRmonIndexMap(Target target) { throw new UnsupportedOperationException(); }
}
