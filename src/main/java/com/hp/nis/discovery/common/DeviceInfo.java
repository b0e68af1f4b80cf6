package com.hp.nis.discovery.common;

import com.hp.nis.doloader.DevID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A device found by discovery: its addresses and identity, how to reach it, what each discovery
 * stage found, and which stages are done. Workers lock a device while they work on it. The
 * natural order puts type 1 (managed switch or router) devices first and type 4 (unknown) devices last.
 */
public class DeviceInfo implements Serializable, Comparable<DeviceInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * One lock per device, created with the object. A copy read back by deserialization starts
     * unlocked, whatever state the sent object was in.
     */
    private final ReentrantLock m_lock = new ReentrantLock();

    private String m_ipAddress;
    private Vector<String> m_ipAddresses = new Vector<String>();
    private ArrayList<InterfaceInfo> m_interfaces = new ArrayList<InterfaceInfo>();
    private String m_uniqueId;
    private String m_sysOid;
    private String m_macAddr;
    private String m_dnsName;
    private int m_devType;
    private DevID m_devID;
    private DeviceAccessCredentials m_deviceAccessCredentials;
    private int m_source;
    private long m_clientId;
    private long m_agentId;
    private boolean m_status;
    private boolean m_deleted;
    /**
     * New devices start on the default credentials. setUseDefaults(false) switches them to their
     * own.
     */
    private boolean m_useDefaults = true;
    private String m_discoAttributesFilter;
    private boolean m_manualDiscoDone;
    private boolean m_redisco;
    private boolean m_discoCycle;

    /**
     * Each stage flag starts false and changes only through its setter. Nothing here orders the
     * stages or resets the flags between cycles.
     */
    private boolean m_classificationComplete;
    private boolean m_arpDiscoveryComplete;
    private boolean m_linkLayerDiscovereyComplete;
    private boolean m_topologyMappingComplete;
    private boolean m_deviceInspectionComplete;
    private boolean m_deviceAttributeComplete;
    private boolean m_devAttThreadStatus;
    private boolean m_secondaryDiscoveryComplete;

    private ProductInfo m_productInfo;
    private SysInfo m_sysInfo;
    private TrafficCaps m_trafficCaps;
    private ArrayList<PortInfo> m_portList;
    private HashMap<Integer, ArrayList> m_neighborMap = new HashMap<Integer, ArrayList>();
    private ArrayList m_cdpNeighborsSameList;
    private HashMap<Integer, String> m_portIndexDescMap = new HashMap<Integer, String>();
    private HashMap<Integer, String> m_portIndexFmMap = new HashMap<Integer, String>();
    private boolean m_ipForward;
    private String m_snmpEngineID;
    private String m_gateWay;
    private long m_discoProto;
    private boolean m_stpEnable;
    private String m_stacking;

    /**
     * Only the IP is set. The address list, interfaces and maps start empty, the port list starts
     * null, and the type starts at 0.
     */
    public DeviceInfo(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    // ---- locking

    /**
     * The lock behind lock, tryLock and unlock.
     */
    public ReentrantLock getLock() {
        return m_lock;
    }

    /**
     * Blocks until the lock is held. Each lock or successful tryLock needs exactly one unlock in
     * the same thread, because holds are counted.
     */
    public void lock() {
        m_lock.lock();
    }

    /**
     * Takes the lock only if it is free (or already held by this thread).
     */
    public boolean tryLock() {
        // Returns false at once instead of waiting, so a worker can pass over a device another
        // worker holds.
        return m_lock.tryLock();
    }

    /**
     * Throws IllegalMonitorStateException if the calling thread does not hold the lock.
     */
    public void unlock() {
        m_lock.unlock();
    }

    // ---- addresses and identity

    /**
     * The address the device is known and managed by.
     */
    public String getIpAddress() {
        return m_ipAddress;
    }

    /**
     * Same as getIpAddress.
     */
    public String getPrimaryIpAddress() {
        return m_ipAddress;
    }

    /**
     * Changes only the managed address. The new address shows up in getIpAddresses only if an
     * interface added it.
     */
    public void setIpAddr(String ipAddress) {
        m_ipAddress = ipAddress;
    }

    /**
     * All IP addresses of the device; the live list, never null.
     */
    public Vector<String> getIpAddresses() {
        // Vector synchronizes each call separately. A caller that iterates or checks then adds
        // should hold the Vector's monitor, as addInterface does.
        return m_ipAddresses;
    }

    /**
     * Adds an IP interface, and its address to getIpAddresses if not there yet.
     */
    public void addInterface(InterfaceInfo info) {
        if (info == null) {
            // A null interface is ignored without error.
            return;
        }
        // The two monitors are taken one after the other, never nested. Between the two steps, a
        // reader can see the interface before its address is listed.
        synchronized (m_interfaces) {
            m_interfaces.add(info);
        }
        synchronized (m_ipAddresses) {
            // The check and the add happen under one monitor, so two threads adding the same
            // address list it only once. A null address still records the interface.
            if (info.ipAddr != null && !m_ipAddresses.contains(info.ipAddr)) {
                m_ipAddresses.add(info.ipAddr);
            }
        }
    }

    /**
     * A copy of the IP interfaces added so far.
     */
    public ArrayList<InterfaceInfo> getInterfaces() {
        // Copied under the monitor so callers can iterate the result without locking. The
        // InterfaceInfo objects are shared, not copied.
        synchronized (m_interfaces) {
            return new ArrayList<InterfaceInfo>(m_interfaces);
        }
    }

    public String getUniqueId() {
        return m_uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        m_uniqueId = uniqueId;
    }

    public String getSysObjId() {
        return m_sysOid;
    }

    public void setSysOid(String sysOid) {
        m_sysOid = sysOid;
    }

    public String getMacAddr() {
        return m_macAddr;
    }

    public void setMacAddr(String macAddr) {
        m_macAddr = macAddr;
    }

    public void setDnsName(String dnsName) {
        m_dnsName = dnsName;
    }

    /**
     * Device type: 1 managed switch or router, 3 host, 4 unknown.
     */
    public int getDevType() {
        return m_devType;
    }

    public void setDevType(int devType) {
        m_devType = devType;
    }

    public DevID getDevID() {
        return m_devID;
    }

    public void setDevID(DevID devID) {
        m_devID = devID;
    }

    public DeviceAccessCredentials getDeviceAccessCredentials() {
        return m_deviceAccessCredentials;
    }

    public void setDeviceAccessCredentials(DeviceAccessCredentials deviceAccessCredentials) {
        m_deviceAccessCredentials = deviceAccessCredentials;
    }

    /**
     * How the device was found: 1 manual discovery, 2 link layer, 3 ARP or seed, 4 ping sweep.
     */
    public int getSource() {
        return m_source;
    }

    public void setSource(int source) {
        m_source = source;
    }

    /**
     * Client that asked for a manual discovery of this device.
     */
    public void setClientId(long clientId) {
        m_clientId = clientId;
    }

    /**
     * Id of the agent that discovered the device.
     */
    public void setAgentId(long agentId) {
        m_agentId = agentId;
    }

    /**
     * Polled status: true when the device answered.
     */
    public boolean getStatus() {
        return m_status;
    }

    public void setStatus(boolean status) {
        m_status = status;
    }

    public boolean isDeleted() {
        return m_deleted;
    }

    /**
     * False when the device is to be reached with its own credentials rather than the default
     * ones.
     */
    public void setUseDefaults(boolean useDefaults) {
        m_useDefaults = useDefaults;
    }

    /**
     * Attribute filter of the current manual discovery; see DiscoDevicePackage.getDiscoAttributes.
     */
    public String getDiscoAttributesFilter() {
        return m_discoAttributesFilter;
    }

    public void setDiscoAttributesFilter(String discoAttributesFilter) {
        m_discoAttributesFilter = discoAttributesFilter;
    }

    public void setManualDiscoDone(boolean manualDiscoDone) {
        m_manualDiscoDone = manualDiscoDone;
    }

    /**
     * True while a re-discovery runs all its stages in one thread.
     */
    public boolean isRedisco() {
        return m_redisco;
    }

    public void setRedisco(boolean redisco) {
        m_redisco = redisco;
    }

    /**
     * True while the device takes part in a scheduled discovery cycle.
     */
    public boolean isDiscoCycle() {
        return m_discoCycle;
    }

    public void setDiscoCycle(boolean discoCycle) {
        m_discoCycle = discoCycle;
    }

    // ---- progress through the discovery stages

    public boolean isClassificationComplete() {
        return m_classificationComplete;
    }

    public void setClassificationComplete(boolean complete) {
        m_classificationComplete = complete;
    }

    public boolean isArpDiscoveryComplete() {
        return m_arpDiscoveryComplete;
    }

    public void setArpDiscoveryComplete(boolean complete) {
        m_arpDiscoveryComplete = complete;
    }

    public boolean isLinkLayerDiscovereyComplete() {
        return m_linkLayerDiscovereyComplete;
    }

    public void setLinkLayerDiscovereyComplete(boolean complete) {
        m_linkLayerDiscovereyComplete = complete;
    }

    public void setTopologyMappingComplete(boolean complete) {
        m_topologyMappingComplete = complete;
    }

    public boolean isDeviceInspectionComplete() {
        return m_deviceInspectionComplete;
    }

    public void setDeviceInspectionComplete(boolean complete) {
        m_deviceInspectionComplete = complete;
    }

    public boolean isDeviceAttributeComplete() {
        return m_deviceAttributeComplete;
    }

    public void setDeviceAttributeComplete(boolean complete) {
        m_deviceAttributeComplete = complete;
    }

    /**
     * True while attribute discovery is pending or running for the device.
     */
    public void setDevAttThreadStatus(boolean status) {
        m_devAttThreadStatus = status;
    }

    public boolean isSecondaryDiscoveryComplete() {
        return m_secondaryDiscoveryComplete;
    }

    public void setSecondaryDiscoveryComplete(boolean complete) {
        m_secondaryDiscoveryComplete = complete;
    }

    // ---- discovered attributes

    public ProductInfo getProductInfo() {
        return m_productInfo;
    }

    public void setProductInfo(ProductInfo productInfo) {
        m_productInfo = productInfo;
    }

    public void setSysInfo(SysInfo sysInfo) {
        m_sysInfo = sysInfo;
    }

    public void setTrafficCaps(TrafficCaps trafficCaps) {
        m_trafficCaps = trafficCaps;
    }

    /**
     * The device's ports, or null when not read yet or already released.
     */
    public ArrayList<PortInfo> getPortList() {
        return m_portList;
    }

    public void setPortList(ArrayList<PortInfo> portList) {
        m_portList = portList;
    }

    /**
     * Link-layer neighbours (lists of CdpInfo) by local ifIndex; the live map, never null.
     */
    public HashMap<Integer, ArrayList> getNeighborMap() {
        return m_neighborMap;
    }

    public void setNeighborMap(HashMap<Integer, ArrayList> neighborMap) {
        // A null argument becomes an empty map, which keeps getNeighborMap and PrintAll free of
        // null checks.
        m_neighborMap = neighborMap != null ? neighborMap : new HashMap<Integer, ArrayList>();
    }

    /**
     * CDP neighbours that share one local port but have different IPs.
     */
    public void setCdpNeighborsSamleList(ArrayList sameList) {
        m_cdpNeighborsSameList = sameList;
    }

    public void addElementToPortIndexDescMap(int ifIndex, String description) {
        // A later put for the same ifIndex replaces the earlier text.
        synchronized (m_portIndexDescMap) {
            m_portIndexDescMap.put(ifIndex, description);
        }
    }

    /**
     * Records the friendly name (ifAlias) of a port; "" when it has none.
     */
    public void addElementToPortIndexFmMap(int ifIndex, String friendlyName) {
        synchronized (m_portIndexFmMap) {
            m_portIndexFmMap.put(ifIndex, friendlyName);
        }
    }

    /**
     * Prints each port ifIndex with its description and friendly name to standard output.
     */
    public void printPortIndexDecMap() {
        StringBuilder sb = new StringBuilder("Ports of " + m_ipAddress + ":");
        // The description map is always locked before the friendly-name map. The add methods take
        // only one of them each, so no opposite order exists.
        synchronized (m_portIndexDescMap) {
            synchronized (m_portIndexFmMap) {
                // A sorted copy of the keys prints ports in ascending ifIndex order. A port with
                // only a friendly name and no description is not printed.
                for (Integer ifIndex : new TreeSet<Integer>(m_portIndexDescMap.keySet())) {
                    sb.append("\n  ").append(ifIndex).append(" : ").append(m_portIndexDescMap.get(ifIndex));
                    String friendly = m_portIndexFmMap.get(ifIndex);
                    // Empty names are skipped, so a port stored with "" prints like a port with no
                    // entry at all.
                    if (friendly != null && friendly.length() > 0) {
                        sb.append(" : ").append(friendly);
                    }
                }
            }
        }
        System.out.println(sb);
    }

    public void setIpForward(boolean ipForward) {
        m_ipForward = ipForward;
    }

    public String getSnmpEngineID() {
        return m_snmpEngineID;
    }

    public void setSnmpEngineID(String snmpEngineID) {
        m_snmpEngineID = snmpEngineID;
    }

    public String getGateWay() {
        return m_gateWay;
    }

    public void setGateWay(String gateWay) {
        m_gateWay = gateWay;
    }

    /**
     * Link-layer protocol bits: CDP enabled 1, supported 8; LLDP enabled 2, supported 0x10; FDP
     * enabled 4, supported 0x20.
     */
    public long getDiscoProto() {
        return m_discoProto;
    }

    public void setDiscoProto(long discoProto) {
        m_discoProto = discoProto;
    }

    public void setStpEnable(boolean stpEnable) {
        m_stpEnable = stpEnable;
    }

    public void setStacking(String stacking) {
        m_stacking = stacking;
    }

    // ----

    /**
     * A one-line summary of the device's identity and discovered attributes.
     */
    public String PrintAll() {
        // Reads the fields without locking. A null port list prints as 0 ports, and the neighbour
        // map is never null.
        return getClass().getSimpleName() + "[ip=" + m_ipAddress + ", addresses=" + m_ipAddresses
                + ", uniqueId=" + m_uniqueId + ", sysOid=" + m_sysOid + ", mac=" + m_macAddr
                + ", dns=" + m_dnsName + ", type=" + m_devType + ", source=" + m_source
                + ", agent=" + m_agentId + ", ports=" + (m_portList == null ? 0 : m_portList.size())
                + ", neighbours=" + m_neighborMap.size() + ", gateway=" + m_gateWay
                + ", ipForward=" + m_ipForward + ", stp=" + m_stpEnable + ", discoProto=" + m_discoProto
                + ", engineId=" + m_snmpEngineID + ", stacking=" + m_stacking + "]";
    }

    /**
     * Orders by device type only: type 1 first, type 4 last, all others in between.
     */
    public int compareTo(DeviceInfo o) {
        // Devices of the same type compare as 0, while equals stays identity. A TreeSet or TreeMap
        // keyed on DeviceInfo would keep only one device per type.
        return Integer.compare(rank(m_devType), rank(o.m_devType));
    }

    private static int rank(int devType) {
        // rank(1)=0, rank(4)=2, and every other type, including 0 and 3, ranks 1. Sorting types 4,
        // 3, 1 therefore gives 1, 3, 4.
        return devType == 1 ? 0 : (devType == 4 ? 2 : 1);
    }

    public String toString() {
        // Shows only the IP; PrintAll gives the full summary.
        return getClass().getSimpleName() + "[" + m_ipAddress + "]";
    }
}
