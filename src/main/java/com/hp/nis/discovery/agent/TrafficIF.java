package com.hp.nis.discovery.agent;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;

/**
 * This interfcae defines APIs to used byDiscoveryAgent to collect the traffic information 
 * from the managed device.
 * 
 */
public interface TrafficIF
{	
	/**
     * the name of the interface that is used to register/get this interface
     */
    public static final String NAME = "TrafficInfo";
    
	/**
	 * Returns the sFlow version of the managed device.
	 */
	public String getSFlowVersion(DevID devID) throws IOException ; 
	
	
	/**
	 * Sets the tracer object to this interface.
	 *
	 * @param tracer the Tracer object. 
	 */
	void setTracer(TracerIF tracer);
}
