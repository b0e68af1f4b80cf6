/*
 * Serializable contract for one discovery feature: operations that discover, poll, store and
 * delete for a given DeviceInfo while logging to the supplied Tracer, plus a name and a
 * description.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.logger.Tracer;
import com.hp.nis.discovery.common.DeviceInfo;

import java.io.Serializable;

public interface DiscoveryCapability extends Serializable
{
    
    
    public  void discover(
	DeviceInfo 	devInfo, 
	Tracer 	tracer);
    
    
    public  void poll(
	DeviceInfo 	devInfo, 
	Tracer 	tracer);
    
    public  void store(
	DeviceInfo 	devInfo, 
	Tracer 	tracer);
    
    public  void delete(
	DeviceInfo 	devInfo, 
	Tracer 	tracer);
    
    public  String getName();

    
    public  String getDescription();
        
}
