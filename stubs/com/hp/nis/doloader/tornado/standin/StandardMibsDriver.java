// Stand-in for the standard-MIB discovery driver ("DiscoStandardMibs"): answers the agent's
// MIB-II / bridge / ARP / CDP / FDP queries from the stand-in network file for the DevID's
// address; a device that does not answer the DevID fails as a timed-out query does.
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.discovery.agent.DiscoDeviceException;
import com.hp.nis.discovery.agent.DiscoDeviceIF;
import com.hp.nis.discovery.common.ArpInfo;
import com.hp.nis.discovery.common.CdpInfo;
import com.hp.nis.discovery.common.InterfaceInfo;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.PortMacEntry;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.doloader.tornado.standin.StandinNetwork.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;

public class StandardMibsDriver implements DiscoDeviceIF {
    private TracerIF m_tracer;

    private Device reach(DevID devId) {
        Device d = StandinNetwork.reach(devId);
        if (d == null && m_tracer != null)
            m_tracer.trace(3, "standin: no SNMP answer from " + devId);
        return d;
    }

    private Device dev(DevID devId) throws DiscoDeviceException {
        Device d = reach(devId);
        if (d == null) throw new DiscoDeviceException("SNMP request timed out: " + devId);
        return d;
    }

    private Device devIo(DevID devId) throws IOException {
        Device d = reach(devId);
        if (d == null) throw new IOException("SNMP request timed out: " + devId);
        return d;
    }

    /** A port row: ifIndex ifType ifDescr ifName [alias] [members]; port number = ifIndex. */
    static PortInfo toPort(String[] f) {
        PortInfo p = new PortInfo();
        p.setIfIndex(Integer.parseInt(f[0]));
        p.setIfType(Integer.parseInt(f[1]));
        p.ifDescr = f[2];
        p.setPortName(f[3]);
        p.setPortNumber(p.getIfIndex());
        return p;
    }

    private static String[] portRow(Device d, int ifIndex) {
        for (String[] f : d.rows("port"))
            if (Integer.parseInt(f[0]) == ifIndex) return f;
        return null;
    }

    private static ArrayList<PortInfo> members(Device d, String[] row) {
        ArrayList<PortInfo> out = new ArrayList<>();
        if (row == null || row.length < 6) return out;
        for (int m : StandinNetwork.ports(row[5])) {
            String[] f = portRow(d, m);
            if (f != null) out.add(toPort(f));
        }
        return out;
    }

    private static ArrayList<ArpInfo> arp(Device d) {
        ArrayList<ArpInfo> out = new ArrayList<>();
        for (String[] f : d.rows("arp")) {
            ArpInfo a = new ArpInfo();
            a.ipAddr = f[0];
            a.mac = f[1];
            out.add(a);
        }
        return out;
    }

    /** Rows: localIfIndex neighbourAddress neighbourPort neighbourMac neighbourId. */
    private static ArrayList<CdpInfo> neighbours(Device d, String key) {
        ArrayList<CdpInfo> out = new ArrayList<>();
        for (String[] f : d.rows(key)) {
            CdpInfo c = new CdpInfo();
            c.ifIndex = Integer.parseInt(f[0]);
            c.cIpAddress = f[1];
            c.cDevicePort = f[2];
            c.cMacAddress = f[3];
            c.cDeviceId = f[4];
            out.add(c);
        }
        return out;
    }

    private static boolean protocolOn(Device d, String proto) {
        String on = d.get("linkProtocols");
        return on != null && Arrays.asList(on.split("\\s*,\\s*")).contains(proto);
    }

    public String getSysOid(DevID devID) throws DiscoDeviceException { return dev(devID).get("sysOid"); }
    public String getSysObjId(DevID devID) throws IOException { return devIo(devID).get("sysOid"); }

    public String getMacAddress(DevID devID) throws DiscoDeviceException { return dev(devID).get("mac"); }

    public String getMacAddress(DevID devID, boolean withSeparators) throws DiscoDeviceException {
        String mac = dev(devID).get("mac");
        return mac == null || withSeparators ? mac : mac.replace(":", "");
    }

    public ArrayList getArpTable(DevID devID) throws DiscoDeviceException { return arp(dev(devID)); }
    public ArrayList getIPArpTable(DevID devID) throws DiscoDeviceException { return arp(dev(devID)); }
    public ArrayList getCdpInfo(DevID devID) throws DiscoDeviceException { return neighbours(dev(devID), "cdp"); }
    public ArrayList getFdpInfo(DevID devID) throws DiscoDeviceException { return neighbours(dev(devID), "fdp"); }

    public ArrayList getDevicePorts(DevID devID) throws DiscoDeviceException {
        ArrayList<PortInfo> out = new ArrayList<>();
        for (String[] f : dev(devID).rows("port")) out.add(toPort(f));
        return out;
    }

    public PortInfo getDevicePortAttr(DevID devID, int ifIndex) throws DiscoDeviceException {
        String[] f = portRow(dev(devID), ifIndex);
        if (f == null) throw new DiscoDeviceException("no port with ifIndex " + ifIndex + " on " + devID.getIpAddress());
        return toPort(f);
    }

    public ArrayList getTrunkMembers(DevID devID, int trunkPort) throws DiscoDeviceException {
        Device d = dev(devID);
        return members(d, portRow(d, trunkPort));
    }

    /** Members of the device's mesh port(s) (ifDescr starting with "Mesh"). */
    public ArrayList getMeshMembers(DevID devID) throws DiscoDeviceException {
        Device d = dev(devID);
        ArrayList<PortInfo> out = new ArrayList<>();
        for (String[] f : d.rows("port"))
            if (f[2].startsWith("Mesh")) out.addAll(members(d, f));
        return out;
    }

    public String getFriendlyPortName(DevID devID, int ifIndex) throws DiscoDeviceException {
        String[] f = portRow(dev(devID), ifIndex);
        return f == null || f.length < 5 || f[4].equals("-") ? "" : f[4];
    }

    /** Rows: address mask ifIndex. */
    public ArrayList getIpInterfaces(DevID devID) throws DiscoDeviceException {
        ArrayList<InterfaceInfo> out = new ArrayList<>();
        for (String[] f : dev(devID).rows("ip")) {
            InterfaceInfo i = new InterfaceInfo();
            i.ipAddr = f[0];
            i.subnetMask = f[1];
            i.ifIndex = Integer.parseInt(f[2]);
            out.add(i);
        }
        return out;
    }

    /** The mask of the IP interface with the queried address, else of the first one. */
    public String getSubnetMask(DevID devID) throws DiscoDeviceException {
        String mask = null;
        for (String[] f : dev(devID).rows("ip")) {
            if (f[0].equals(devID.getIpAddress())) return f[1];
            if (mask == null) mask = f[1];
        }
        return mask;
    }

    public SysInfo getSystemInfo(DevID devID) throws DiscoDeviceException {
        Device d = dev(devID);
        SysInfo s = new SysInfo();
        s.setSysName(d.get("sysName"));
        s.setSysContact(d.get("sysContact"));
        s.setSysLocation(d.get("sysLocation"));
        return s;
    }

    public String getSnmpEngineID(DevID devID) throws DiscoDeviceException { return dev(devID).get("engineId"); }
    public String getDefaultGateway(DevID devID) throws DiscoDeviceException { return dev(devID).get("gateway"); }
    public boolean isIpForwardingEnabled(DevID devID) throws DiscoDeviceException { return dev(devID).is("ipForwarding"); }
    public boolean getCdpStatus(DevID devID) throws DiscoDeviceException { return protocolOn(dev(devID), "cdp"); }
    public boolean getFdpStatus(DevID devID) throws DiscoDeviceException { return protocolOn(dev(devID), "fdp"); }
    public boolean getLldpStatus(DevID devID) throws DiscoDeviceException { return protocolOn(dev(devID), "lldp"); }
    public boolean isDeviceStpEnabled(DevID devID) throws DiscoDeviceException { return dev(devID).is("stp"); }
    public boolean isBridgeMibSupported(DevID devID) throws DiscoDeviceException { return dev(devID).is("bridgeMib"); }

    /** Forwarding table rows: mac port; empty without the bridge MIB. */
    public ArrayList getDot1qBridgeMibEntries(DevID devID) throws DiscoDeviceException {
        Device d = dev(devID);
        ArrayList<PortMacEntry> out = new ArrayList<>();
        if (!d.is("bridgeMib")) return out;
        for (String[] f : d.rows("fdb")) {
            PortMacEntry e = new PortMacEntry();
            e.setMacAddr(f[0]);
            e.setPortNum(Integer.parseInt(f[1]));
            out.add(e);
        }
        return out;
    }

    public String getStackingInfo(DevID devID) throws IOException { return devIo(devID).get("stacking"); }

    public void setDiscoDeviceTracer(TracerIF tracer) { m_tracer = tracer; }
    /** No connection is kept to a stand-in device: nothing to open or close. */
    public void setOpened(boolean isOpened) { }
    public void closeSnmp(boolean forceClose) { }

    // not used by the agent's jobs
    public void setSnmpDefaultInfo(String readCom, String writeCom, int timeout, int retries) { throw new UnsupportedOperationException(); }
    public boolean isStpBlocked(DevID devID, int ifIndex) { throw new UnsupportedOperationException(); }
    public ArrayList getBridgeMibEntries(DevID devID) { throw new UnsupportedOperationException(); }
    public Hashtable getBridgePortsMap(DevID devID) { throw new UnsupportedOperationException(); }
    public Hashtable getPortsDuplexMap(DevID devID) { throw new UnsupportedOperationException(); }
    public String getTargetMacAddr(DevID devID, String targetDevAddr) { throw new UnsupportedOperationException(); }
    public int getIpIfIndex(DevID devID) { throw new UnsupportedOperationException(); }
    public String getMacAddrIndirect(DevID devID, String targetDevAddr) { throw new UnsupportedOperationException(); }
    public void updateArpMacAddrs(DevID devID, Hashtable mapToUpdate) { throw new UnsupportedOperationException(); }
    public PortInfo getDevicePortAttr(int ifIndex) { throw new UnsupportedOperationException(); }
    public ArrayList getCompleteIpInterfaces(DevID devID) { throw new UnsupportedOperationException(); }
    public ArrayList getFdpInformation() { throw new UnsupportedOperationException(); }
    public ArrayList getLldpInfo(DevID devID) { throw new UnsupportedOperationException(); }
    public int whereIs(DevID devID, String macAddress) { throw new UnsupportedOperationException(); }
    public int[] getPortDetailsByTargetMac(DevID devID, String macAddress) { throw new UnsupportedOperationException(); }
    public int[] getPortDetailsByTargetMac(DevID devID, String macAddress, boolean listGetAll, HashMap resultMap) { throw new UnsupportedOperationException(); }
    public int whereIsQMib(DevID devID, String macAddress, int vlanId) { throw new UnsupportedOperationException(); }
    public int[] getDeviceVlanIds(DevID devID) { throw new UnsupportedOperationException(); }
    public void pingTarget(DevID devID, String serverIP) { throw new UnsupportedOperationException(); }
    public ArrayList getChassisIp(DevID devID) { throw new UnsupportedOperationException(); }
    public int getRadioPortIfIndex(DevID devID, String portName) { throw new UnsupportedOperationException(); }
    public int pingTargetDevice(DevID devID, String targetIp, int timeOut) { throw new UnsupportedOperationException(); }
}
