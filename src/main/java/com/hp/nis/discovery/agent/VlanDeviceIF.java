package com.hp.nis.discovery.agent;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract vlan device interface
 *
 */
public interface VlanDeviceIF
{

    /**
     * Driver name passed to DevClass.getDriver to find the implementation for a device type.
     */
    final static String NAME = "HpVlanDevice";

 /**
    * Sets the community and IP for snmp access
    *
    */
   public void setSnmpInfo(String IP, String deviceCommunityString, String ipType);

    /**
     * return IP address of the device to be created
     *
     * @throws IOException
     *        thrown if an I/O exception occurs
     */
    public String getAddr(DevID devid) throws IOException;

     /**
     * Get the IP type of a vlan.
     *
     */
	public int getIpType(DevID devid,int vlanId) throws IOException;

    /**
     * Get whether vlans are enabled on the device.
     *
     */
    public boolean isVlanEnabled(DevID devid) throws IOException;

    /**
     * get whether GVRP is enabled.
     *
     */
    public boolean isGvrpEnabled(DevID devid) throws IOException;

    /**
     * get disabled GVRP ports on device.
     *
     */
    public int[] getGvrpDisabledPorts(DevID devid) throws IOException;

    /**
     * get max number of Vlans allowed on device.
     *
     */
     public int getMaxVlansAllowed(DevID devid) throws IOException;

    /**
     * Get max number of Vlans configured on device.
     *
     */
	 public int getMaxVlansConfigured(DevID devid) throws IOException;

     /**
     * Get default vlan of the device.
     *
     */
	public int getDefaultVlan(DevID devid) throws IOException;

     /**
     * Get primary vlan of the device.
     *
     */
	public int getPrimaryVlan(DevID devid) throws IOException;
  /**
    * Get the name of a vlan.
    *
    */
   public String getVlanName(DevID devid,int vlanId) throws IOException;
   
   /**
    * Map of VLAN names; callers look up entries with Integer VLAN ids and cast the values to
    * String.
    */
   public HashMap getVlanNames(DevID devid) throws IOException;
   

     /**
     * Checks if the vlan id is static.
     */
   public boolean isStaticVlan(DevID devid,int vlanId) throws IOException;
     /**
      * Get supported vlans by the device.
      *
      */
     public int[] getVlans(DevID devid) throws IOException;

    /**
     * Get static vlans of the device.
     *
     */
    public int[] getStaticVlans(DevID devid) throws IOException;

    /**
     * Get dynamic vlans of the device.
     *
     */
    public int[] getDynamicVlans(DevID devid) throws IOException;
	
	/**
     * return a list of vlans to which a port belongs to
     *
     * @exception if an I/O exception occurs
     * @return vlan id list
     */
     public int[] getVlans(DevID devid, int port) throws IOException;
	
   /**
    * get list of ports for a vlan
    *
    * @param vlanId vlan ID
 	* @return all ports of the vlan
    **/
     public int[] getPorts(DevID devid,int vlanId) throws IOException;
   
   /**
    * get list of static ports for a vlan
    *
    * @param vlanId vlan ID
 	* @return static ports of the vlan
    **/
     public int[] getStaticPorts(DevID devid,int vlanId) throws IOException;
	 
	/**
    * get list of untagged ports for a vlan
    *
    * @param vlanId vlan ID
 	* @return untagged ports of the vlan
    **/
     public int[] getUntaggedPorts(DevID devid,int vlanId) throws IOException;
	   
	/**
    * get list of forbidden ports for a vlan
    *
    * @param vlanId vlan ID
 	* @return forbidden ports of the vlan
    **/
     public int[] getForbiddenPorts(DevID devid,int vlanId) throws IOException;	
     
     /**
      * Returns true if vlan contains this tagged port;otherwise, return false.
      *
      * @param port port number
      * @return true if the port is added; otherwise, return false.
      */
    public boolean contains(DevID devid,int vlanId, int port) throws IOException;

    /**
     * enable tagged mode for link or trunk
     * If the tagged mode was enabled and it is done again, the method will
     * throw IllegalArgumentException("Port No.: already in the tagged mode")
     * if it was set failed, the method will throw java.io.IOException()
     * @param port tagged port (link or trunk) id
     */
    public void enableTaggedMode(DevID devid,int port) throws IOException, IllegalArgumentException;

    /**
     * disable tagged mode for link or trunk
     * If the tagged mode was enabled and it is done again, the method will have no
     * effect.
     * If it was set to untagged mode failed, the method will throw java.io.IOException().
     * @param port tagged port (link or trunk) number
     */
    public void disableTaggedMode(DevID devid,int port) throws IOException, IllegalArgumentException;

    /**
     * get if port is in tagged mode
     *
     * @param port tagged port (link or trunk) number
     * @return if tagged mode is set
     */
    public boolean isTaggedMode(DevID devid,int port) throws IOException;

    /**
     * add a Vlan
     *
     * @param vlanId vlan ID
     * @exception if an I/O exception occurs
     */
     public void addVlan(DevID devid,int vlanid, String vlanName)throws IOException, IllegalArgumentException;

	/**
     * Add a port to this Vlan
     *
     * @param port port number
     * @exception if an I/O exception occurs
     */
    public void addVlan(DevID devid,int vlanId, int port)throws IOException, IllegalArgumentException;

	/**
     * remove a port from this vlan
     *
     * @param port port number
     * @exception if an I/O exception occurs
     */
   public void removeVlan(DevID devid,int vlanId, int port)throws IOException, IllegalArgumentException;
   
   /**
     * remove a vlan
     *
     * @param vlanId vlan id
     * @exception if an I/O exception occurs
     */
   public void removeVlan(DevID devid,int vlanId)throws IOException, IllegalArgumentException;

    /**
     * set tracer object for debugging
     *
     * @param tracer message trace object
     */
    public void setTracerObj(TracerIF tracer);

    /**
     * Get the subnets of the device.
     *
     */
    public ArrayList getSubnets(DevID devid) throws IOException;
    
     /**
     * Set an indication that an connection to the device has been opened
     *
     */
    public void setOpened(boolean opened);

    /**
     * close the Snmp connection to this device. If close is true, do unconditional close;
     * otherwise, close it only when snmp access info for the device is changed.
     *
     * @param  close if true, close it no matter what
     */
    public void closeSnmp(boolean close);
} // end
