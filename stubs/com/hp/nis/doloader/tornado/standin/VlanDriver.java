// Stand-in for the VLAN driver ("HpVlanDevice"): the VLAN configuration of a stand-in device from
// the stand-in network file (vlan rows: id name static|dynamic ports untaggedPorts forbiddenPorts
// ipType); no answer fails as a timed-out query does.
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.discovery.agent.DeviceUtil;
import com.hp.nis.discovery.agent.VlanDeviceIF;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.doloader.tornado.standin.StandinNetwork.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VlanDriver implements VlanDeviceIF {
    private static Device dev(DevID devId) throws IOException {
        Device d = StandinNetwork.reach(devId);
        if (d == null) throw new IOException("SNMP request timed out: " + devId);
        return d;
    }

    private static String[] vlan(DevID devId, int vlanId) throws IOException {
        for (String[] f : dev(devId).rows("vlan"))
            if (Integer.parseInt(f[0]) == vlanId) return f;
        throw new IOException("no vlan " + vlanId + " on " + devId.getIpAddress());
    }

    /** Ids of the static (or dynamic) VLANs. */
    private static int[] vlanIds(DevID devId, boolean isStatic) throws IOException {
        List<String[]> rows = dev(devId).rows("vlan");
        return rows.stream().filter(f -> f[2].equals("static") == isStatic)
                .mapToInt(f -> Integer.parseInt(f[0])).toArray();
    }

    public boolean isVlanEnabled(DevID devid) throws IOException { return dev(devid).is("vlanEnabled"); }
    public boolean isGvrpEnabled(DevID devid) throws IOException { return dev(devid).is("gvrp"); }
    public int[] getGvrpDisabledPorts(DevID devid) throws IOException { return StandinNetwork.ports(dev(devid).get("gvrpDisabledPorts")); }
    public int getMaxVlansAllowed(DevID devid) throws IOException { return dev(devid).getInt("maxVlans"); }
    public int getMaxVlansConfigured(DevID devid) throws IOException { return dev(devid).rows("vlan").size(); }
    public int getDefaultVlan(DevID devid) throws IOException { return dev(devid).getInt("defaultVlan"); }
    public int getPrimaryVlan(DevID devid) throws IOException { return dev(devid).getInt("primaryVlan"); }

    /** VLAN id (Integer) to name (String). */
    public HashMap getVlanNames(DevID devid) throws IOException {
        HashMap<Integer, String> names = new HashMap<>();
        for (String[] f : dev(devid).rows("vlan")) names.put(Integer.parseInt(f[0]), f[1]);
        return names;
    }

    public int[] getStaticVlans(DevID devid) throws IOException { return vlanIds(devid, true); }
    public int[] getDynamicVlans(DevID devid) throws IOException { return vlanIds(devid, false); }
    public int getIpType(DevID devid, int vlanId) throws IOException { return Integer.parseInt(vlan(devid, vlanId)[6]); }
    public int[] getPorts(DevID devid, int vlanId) throws IOException { return StandinNetwork.ports(vlan(devid, vlanId)[3]); }
    public int[] getUntaggedPorts(DevID devid, int vlanId) throws IOException { return StandinNetwork.ports(vlan(devid, vlanId)[4]); }
    public int[] getForbiddenPorts(DevID devid, int vlanId) throws IOException { return StandinNetwork.ports(vlan(devid, vlanId)[5]); }

    /** The ports of a static VLAN are static; a dynamic (learnt) VLAN has none. */
    public int[] getStaticPorts(DevID devid, int vlanId) throws IOException {
        String[] f = vlan(devid, vlanId);
        return f[2].equals("static") ? StandinNetwork.ports(f[3]) : new int[0];
    }

    /** The device's IP subnets as "subnet/mask" text, from its IP interfaces. */
    public ArrayList getSubnets(DevID devid) throws IOException {
        ArrayList<String> out = new ArrayList<>();
        for (String[] f : dev(devid).rows("ip")) out.add(DeviceUtil.getSubnetAddr(f[0], f[1]) + "/" + f[1]);
        return out;
    }

    /** No connection is kept to a stand-in device: nothing to open or close. */
    public void setOpened(boolean opened) { }
    public void closeSnmp(boolean close) { }

    // not used by the agent's jobs
    public void setSnmpInfo(String IP, String deviceCommunityString, String ipType) { throw new UnsupportedOperationException(); }
    public String getAddr(DevID devid) { throw new UnsupportedOperationException(); }
    public String getVlanName(DevID devid, int vlanId) { throw new UnsupportedOperationException(); }
    public boolean isStaticVlan(DevID devid, int vlanId) { throw new UnsupportedOperationException(); }
    public int[] getVlans(DevID devid) { throw new UnsupportedOperationException(); }
    public int[] getVlans(DevID devid, int port) { throw new UnsupportedOperationException(); }
    public boolean contains(DevID devid, int vlanId, int port) { throw new UnsupportedOperationException(); }
    public void enableTaggedMode(DevID devid, int port) { throw new UnsupportedOperationException(); }
    public void disableTaggedMode(DevID devid, int port) { throw new UnsupportedOperationException(); }
    public boolean isTaggedMode(DevID devid, int port) { throw new UnsupportedOperationException(); }
    public void addVlan(DevID devid, int vlanid, String vlanName) { throw new UnsupportedOperationException(); }
    public void addVlan(DevID devid, int vlanId, int port) { throw new UnsupportedOperationException(); }
    public void removeVlan(DevID devid, int vlanId, int port) { throw new UnsupportedOperationException(); }
    public void removeVlan(DevID devid, int vlanId) { throw new UnsupportedOperationException(); }
    public void setTracerObj(TracerIF tracer) { throw new UnsupportedOperationException(); }
}
