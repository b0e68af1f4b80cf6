package com.hp.nis.discovery.common;

import com.hp.nis.doloader.DevID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * VLAN configuration of one device, filled by VLAN discovery and sent to the server: global VLAN
 * settings, the static and dynamic VLANs, and per VLAN id its IP type and port sets. Ordered by
 * device IP.
 */
public class VlanInfo implements Serializable, Comparable<VlanInfo> {

    private static final long serialVersionUID = 1L;

    private String m_ipAddress;
    private String m_sysOid;
    private DevID m_devID;
    private String m_uniqueId;
    private long m_agentId;
    private boolean m_reDisco;
    private boolean m_vlanDiscoDone;
    private boolean m_vlanEnabled;
    private boolean m_gvrpEnabled;
    private int m_maxVlanAllow;
    private int m_maxVlanConfig;
    private int m_defaultVlan;
    private int m_primaryVlan;
    private HashMap m_vlanNames;
    /**
     * The VLAN id arrays stay null until set, so readers must allow null as well as empty.
     */
    private int[] m_staticVlans;
    private int[] m_dynVlans;
    private int[] m_gvrpDisPorts;
    private ArrayList m_portList;
    /**
     * The per-VLAN maps exist from construction and are keyed by VLAN id. A second add for the
     * same id replaces the earlier value.
     */
    private HashMap<Integer, Integer> m_ipTypes = new HashMap<Integer, Integer>();
    private HashMap<Integer, int[]> m_staticPorts = new HashMap<Integer, int[]>();
    private HashMap<Integer, int[]> m_untagPorts = new HashMap<Integer, int[]>();
    private HashMap<Integer, int[]> m_vlanPortsAll = new HashMap<Integer, int[]>();
    private HashMap<Integer, int[]> m_forbidPorts = new HashMap<Integer, int[]>();

    /**
     * Only the IP is required. Everything else stays false, 0 or null until set.
     */
    public VlanInfo(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return m_ipAddress;
    }

    public String getSysObjId() {
        return m_sysOid;
    }

    public void setSysOid(String sysOid) {
        m_sysOid = sysOid;
    }

    /**
     * Access id for the device, or null to use a default one.
     */
    public DevID getDevID() {
        return m_devID;
    }

    public void setDevID(DevID devID) {
        m_devID = devID;
    }

    public boolean isVlanDiscoDone() {
        return m_vlanDiscoDone;
    }

    /**
     * This returns the stored array itself, so changes made by the caller show in this object.
     */
    public int[] getStaticVlans() {
        return m_staticVlans;
    }

    public int[] getDynVlans() {
        return m_dynVlans;
    }

    public void setUniqueId(String uniqueId) {
        m_uniqueId = uniqueId;
    }

    public void setAgentId(long agentId) {
        m_agentId = agentId;
    }

    /**
     * True when this is a re-discovery of a known device.
     */
    public void setReDisco(boolean reDisco) {
        m_reDisco = reDisco;
    }

    public void setVlanDiscoDone(boolean vlanDiscoDone) {
        m_vlanDiscoDone = vlanDiscoDone;
    }

    public void setVlanEnabled(boolean vlanEnabled) {
        m_vlanEnabled = vlanEnabled;
    }

    public void setGvrpEnabled(boolean gvrpEnabled) {
        m_gvrpEnabled = gvrpEnabled;
    }

    public void setMaxVlanAllow(int maxVlanAllow) {
        m_maxVlanAllow = maxVlanAllow;
    }

    public void setMaxVlanConfig(int maxVlanConfig) {
        m_maxVlanConfig = maxVlanConfig;
    }

    public void setDefaultVlan(int defaultVlan) {
        m_defaultVlan = defaultVlan;
    }

    public void setPrimaryVlan(int primaryVlan) {
        m_primaryVlan = primaryVlan;
    }

    /**
     * VLAN names by Integer VLAN id.
     */
    public void setVlanNames(HashMap vlanNames) {
        m_vlanNames = vlanNames;
    }

    public void setStaticVlans(int[] staticVlans) {
        m_staticVlans = staticVlans;
    }

    public void setDynVlans(int[] dynVlans) {
        m_dynVlans = dynVlans;
    }

    /**
     * Ports on which GVRP is disabled.
     */
    public void setGvrpDisPorts(int[] gvrpDisPorts) {
        m_gvrpDisPorts = gvrpDisPorts;
    }

    /**
     * The device's subnets, as read by the VLAN driver.
     */
    public void setPortList(ArrayList portList) {
        m_portList = portList;
    }

    /**
     * Records the IP type of a VLAN, replacing any earlier value for that VLAN.
     */
    public void addIpType(int vlanId, int ipType) {
        m_ipTypes.put(vlanId, ipType);
    }

    public void addStaticPorts(int vlanId, int[] ports) {
        // The port array is stored, not copied, so a caller must not reuse one array for the next
        // VLAN.
        m_staticPorts.put(vlanId, ports);
    }

    public void addUntagPorts(int vlanId, int[] ports) {
        m_untagPorts.put(vlanId, ports);
    }

    /**
     * Records all ports of a VLAN.
     */
    public void addVanPortsAll(int vlanId, int[] ports) {
        m_vlanPortsAll.put(vlanId, ports);
    }

    public void addForbidPorts(int vlanId, int[] ports) {
        m_forbidPorts.put(vlanId, ports);
    }

    /**
     * Ordering uses only DiscoUtils.toLong of the device IP and no equals is defined. Two VlanInfo
     * for one IP compare as 0 yet are unequal, and a sorted set keeps just one of them.
     */
    public int compareTo(VlanInfo o) {
        return Long.compare(DiscoUtils.toLong(m_ipAddress), DiscoUtils.toLong(o.m_ipAddress));
    }
}
