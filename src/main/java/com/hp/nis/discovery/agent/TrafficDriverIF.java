package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.TrafficCaps;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.MsgException;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.util.LinkedHashMap;

/**
 * This interfcae defines APIs to used byDiscoveryAgent to collect the traffic information 
 * from the managed device.
 * 
 */
public interface TrafficDriverIF 
{	
	/**
     * the name of the interface that is used to register/get this interface
     */
    public static final String NAME = "TrafficDriver";
	
	/**
	 * Sets the tracer object to this interface.
	 *
	 * @param tracer the Tracer object. 
	 */
	void setTracer(TracerIF tracer);
	
	
	/**
	 * Cleanup the interface.
	 */	 
	public void destroy();
	
	/**
	 * Returns the information pertaining traffic driver capabilities
	 * of the device.
	 * @param devId the DevID
	 * @return TrafficCaps data object containing traffic driver caps 
	 * of the device
	 */
	public TrafficCaps getCaps(DevID devId) throws MsgException;
	
	/**
	 * Returns the information pertaining traffic driver capabilities
	 *  of the device.
	 * @param target the Target
	 * @return TrafficCaps data object containing traffic driver caps 
	 * of the device
	 */
	public TrafficCaps getCaps(Target target) throws MsgException;	
	
	 
    /**
     * Returns Map containing each XrmonDataSource's index mapped to XrmonDataSource(one-to-one)
     * @param devId the DevID
     * @return Map containing each XrmonDataSource's index mapped to XrmonDataSource(one-to-one)
     */
    public LinkedHashMap getXRmonSamplerMap(DevID devId) throws MsgException;
    
    /**
     * Returns Map containing each XrmonDataSource's index mapped to XrmonDataSource(one-to-one)
     * @param target the Target
     * @return Map containing each XrmonDataSource's index mapped to XrmonDataSource(one-to-one)
     */
    public LinkedHashMap getXRmonSamplerMap(Target target) throws MsgException;
    
    /**
     * Returns Map containing each Rmon Data Source's index mapped to Rmon Data Source(one-to-one)
     * @param devId the DevID
     * @return Map containing each Rmon Data Source's index mapped to Rmon Data Source(one-to-one)
     */
    public LinkedHashMap getRmonIndexMap(DevID devId) throws MsgException;
    
    /**
     * Returns Map containing each Rmon Data Source's index mapped to Rmon Data Source(one-to-one)
     * @param target the Target
     * @return Map containing each Rmon Data Source's index mapped to Rmon Data Source(one-to-one)
     */
    public LinkedHashMap getRmonIndexMap(Target target) throws MsgException;
	
}
