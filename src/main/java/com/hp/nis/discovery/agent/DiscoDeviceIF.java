package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * DiscoDeviceIF
 * This interfaces allows one to get device information using MIB-II attributes
 * and verify them against the given device credentials (SNMP read community).
 */

//This makes a contract that any of the drivers implementing this will define these funtions
public interface DiscoDeviceIF
{
    /**
     * Name under which standard MIB drivers implementing this interface are looked up.
     */
    public static final String NAME = "DiscoStandardMibs";

	/**
	 * Sets the default SNMP read/write communities, timeout and retries.
	 */
    public void setSnmpDefaultInfo(String readCom, String writeCom,
                                                    int timeout, int retries);
	/**
	 * Checks STP network for blocked ports.
	 */
	public boolean isStpBlocked(DevID devID, int ifIndex) throws DiscoDeviceException;


	/**
	 * Returns whether spanning tree is enabled(true) or not (false).
	 */
	public boolean isDeviceStpEnabled(DevID devID) throws DiscoDeviceException;

	/**
	 * Returns whether cdp status.
	 */
	public boolean getCdpStatus(DevID devID) throws DiscoDeviceException;

	/**
	 * Returns whether fdp status.
	 */
	public boolean getFdpStatus(DevID devID) throws DiscoDeviceException;

	/**
	 * Returns whether lldp status.
	 */
	public boolean getLldpStatus(DevID devID) throws DiscoDeviceException;
	
	/**
	 * Returns subnet mask
	 */
	public String getSubnetMask(DevID devID) throws DiscoDeviceException;


    /**
     * Whether the device answers the bridge MIB.
     */
    public boolean isBridgeMibSupported(DevID devID) throws DiscoDeviceException;

	/**
	 * Get the bridge MIB entry for a node
	 * @param devID is the device identification from which the MIB is queried.
	 * @return an ArrayList of BridgeMibEntry objects that contain the Bridge Mib Table.
	 */
	public ArrayList getBridgeMibEntries(DevID devID) throws DiscoDeviceException;

	/**
	  * Get the bridge Mib table for the vlans.
	  */
	public ArrayList getDot1qBridgeMibEntries(DevID devID) throws DiscoDeviceException;
	
	/**
	 * Get the port versus STP port index map
	 * For normal devices bridge ports and IfIndices are same,
	 * But for Cisco they are different.
	 * all query functions return index as seen in bridge MIB, hence
	 * a map is needed for bridge port versus IfIndex mapping.
	 * @param devID is the device identification from which the MIB is queried.
	 * @return a hastable which is bridgePort versus bridge mib port
	 */
	public Hashtable getBridgePortsMap(DevID devID) throws DiscoDeviceException;

	/**
	 * Get the port duplex status map - BRIDGE PORT versus DUPLEX INT
	 * Full duplex ports are put in the table. No port means half duplex
	 */
	public Hashtable getPortsDuplexMap(DevID devID) throws DiscoDeviceException;

	/**
	 * Get Arp table using Arp MIB.
	 * @return an ArrayList of ArpTableEntry objects.
	 */
	public ArrayList getArpTable(DevID devID) throws DiscoDeviceException;

	/**
	 * Get Arp table using ip MIB.
	 * @return an ArrayList of ArpTableEntry objects.
	 */
	public ArrayList getIPArpTable(DevID devID) throws DiscoDeviceException;

	/**
	 * Get the sysObjectID of the device.
	 */
	public String getSysOid(DevID devID) throws DiscoDeviceException;

	/**
	 * Get Gateway. The gateway policies is different from other policies.
	 * To find gateway it loops through the first three IP-addrs, and return the
	 * first gateway found. if no gateway found, return null.
	 * @return the IP addr of the gateway
	 */
	
	public String getDefaultGateway(DevID devID) throws DiscoDeviceException;

	/**
	 * This method gets the mac address for only direct host.
	 * @return mac address for the target
	 */
	public String getTargetMacAddr(DevID devID, String targetDevAddr) throws DiscoDeviceException;
	
	/**
	 * Get mac address
	 * @return mac address
	 */
	public String getMacAddress(DevID devID) throws DiscoDeviceException;

    /**
     * Get mac address
     * @return mac address with separators or without
     */
    public String getMacAddress(DevID devID, boolean withSeparators) throws DiscoDeviceException;
	
	/**
	  * 	Get the index of valid IP interface
	  */
	public int getIpIfIndex(DevID devID) throws DiscoDeviceException;
	
	/**
	 * If targetDevAddr is not found in local cache,it is obtained by
	 * asking the device, which normally is a gateway/routher.
	 * @return mac address for the target
	 */
	public String getMacAddrIndirect(DevID devID, String targetDevAddr) throws DiscoDeviceException;
	
	/**
	  * Updates the given map with ARP mac addresses.
	  */
	public void updateArpMacAddrs(DevID devID, Hashtable mapToUpdate) throws DiscoDeviceException;
	
	/**
	 * Gets device port information of the device.
	 * @return An ArrayList of port objects.
	 */
	public ArrayList getDevicePorts(DevID devID)throws DiscoDeviceException;
	
	/**
	 * Device port Attributes of the given port.
	 * @return the port attributes
	 */
	public PortInfo getDevicePortAttr(DevID devID, int ifIndex) throws DiscoDeviceException;
	/**
	 * Device port Attributes of the given port.
	 * @return the port attributes
	 */
	public PortInfo getDevicePortAttr( int ifIndex) throws DiscoDeviceException;
	
	/**
	 * Returns a PortInfo list of the Mesh Members
	 * @param devID - The devID of the Mesh device
	 * @return ArrayList of DevicePorts
	 */
	public ArrayList getMeshMembers(DevID devID) throws DiscoDeviceException;
	
	/**
	 * Returns a PortInfo list of the trunk Members
	 * @param devID - The devID of the trunk port
	 * @param trunkPort - the trunk port
	 * @return ArrayList of DevicePorts
	 */
	public ArrayList getTrunkMembers(DevID devID, int trunkPort) throws DiscoDeviceException;
	
	/**
	 * Returns a SysInfo object containing sysName, sysContact and sysLocation
	 */
	public SysInfo getSystemInfo(DevID devID)throws DiscoDeviceException;
	
	/**
	 * Get the list of IP addresses and subnet Masks.
	 * All IP interfaces are returned.
	 * @return a list IpAddrMask list.
	 */
	public ArrayList getIpInterfaces(DevID devID) throws DiscoDeviceException;

	/**
	 * Get the list of IP interface properties.
	 * This return more information about IP adress.
	 * @return InterfaceInfo objects list.
	 */
	public ArrayList getCompleteIpInterfaces(DevID devID) throws DiscoDeviceException;

	/**
	 * Get device list as seen by the CDP.
	 * @return ArrayList
	 */
	public ArrayList getCdpInfo(DevID devID) throws DiscoDeviceException;

	/** 
	 * Get Fdp info
	 */
	public ArrayList getFdpInfo(DevID devID) throws DiscoDeviceException;
	
	/** 
	 * Get Fdp info
	 */
	public ArrayList getFdpInformation() throws Exception;

	/** 
	 * Get Lldp info
	 */
	public ArrayList getLldpInfo(DevID devID) throws DiscoDeviceException ;
	
	/** 
	 * Based on the local switch db it tells the port number where the device MAC
	 * is currently talking to. Just scans local switch db. returns -1 if
	 * nothing found.<br>
	 * This is to be based on IfIndex so that the result matches with agent devicemap.
	 * @throws DiscoDeviceException
	 */
	public int whereIs(DevID devID, String macAddress)throws DiscoDeviceException;

	/** 
 	 * Based on the local switch db it tells the port number and device ip/IfIndex where the device MAC
	 * is currently talking to. Just scans local switch db. returns -1 if
	 * nothing found.<br>
	 * This is to be based on IfIndex so that the result matches with agent devicemap.
	 * @return int [] of ifIndex, ifType, deviceIP value
	 * @throws DiscoDeviceException
	 */
	public int [] getPortDetailsByTargetMac(DevID devID, String macAddress) throws DiscoDeviceException;

	/** overloaded method that takes additional param to control listGetAll and hashMap usage
	 * 
	 * @param devID
	 * @param macAddress
	 * @param listGetAll
	 * @param resultMap
	 * @throws DiscoDeviceException
	 */
	public int[] getPortDetailsByTargetMac(DevID devID, String macAddress, boolean listGetAll, HashMap resultMap) throws DiscoDeviceException;
	/** 
	 * Based on the local switch db it tells the port number where the device MAC
	 * is currently talking to. Just scans local switch db. returns -1 if
	 * nothing found.  This one works with dot1Q mibs<br>
	 * This is to be based on IfIndex so that the result matches with agent devicemap.
	 * @throws DiscoDeviceException
	 */
	public int whereIsQMib(DevID devID, String macAddress, int vlanId)throws DiscoDeviceException;

	/** 
	 * Gets the list of available VLANS id's for the passed Device.
	 * like VLAN1, VLAN100
	 * @exception DiscoDeviceException any error from device
	 */
	public int[] getDeviceVlanIds(DevID devID) throws DiscoDeviceException;

	/**
	 * Get the snmp engine id of the device. Rfc 3411 defines snmp engine id.
	 * This mib should be used by systems supporting v3 snmp.
	 * @return Engine id string
	 * @exception DiscoDeviceException
	*/
	public String getSnmpEngineID(DevID devID) throws DiscoDeviceException;
	
	/**
	  * Ping Target device
	  */
	public void pingTarget( DevID devID, String serverIP) throws DiscoDeviceException;

	/**
	 * Set the tracer for runtime tracing of messages.
	 * Message are passed out to the tracer as soon as they are
	 * ready to be output.
	 * @param tracer
	 */
	public void setDiscoDeviceTracer(TracerIF tracer);

	/**
	 * Get the IP-Addrs of chassis and its FE cards.
	 * @return array of IPAddrIfIndex objects
	 */
	public ArrayList getChassisIp(DevID devID) throws DiscoDeviceException;
	
	/**
	 * Gets the sysObjectID of the device.
	 * @return sysobjectid of the device
	 */
	public String getSysObjId(DevID devID) throws IOException;
	
	/**
	 * Return true if ip forwarding is enabled else false
	 */
	public boolean isIpForwardingEnabled(DevID devID)throws DiscoDeviceException;

    /**
     * Gets the ifIndex of the radio port with the given name
     */
	public int getRadioPortIfIndex(DevID devID, String portName)throws IOException;

    /**
     * Friendly name
     */
	public String getFriendlyPortName(DevID devID, int ifIndex)throws DiscoDeviceException;


	//ICMP MIBS
	
	/**
	 * Use ICMP mibs to ping the target device.
	 * @param devID
	 * @param targetIp
	 * @param timeOut
	 * @return -1 if error happens during ping operation;if successfully done ,ip's response time is returned
	 * @throws DiscoDeviceException
	 */
	public int pingTargetDevice(DevID devID,String targetIp,int timeOut) throws DiscoDeviceException;
	
	/**
	 * Sets a flag to indicate whether the connection is already opened.
	 * @param  isOpened whether the connection is already opened
	 */
	 public void setOpened(boolean isOpened);
	
	/**
	 * Closes the SNMP connection.
	 * @param  forceClose whether to force the close
	 */
	 public void closeSnmp(boolean forceClose);
	/**
     * Stacking info
     */
	public String getStackingInfo(DevID devID)throws IOException;

} // end of interface
