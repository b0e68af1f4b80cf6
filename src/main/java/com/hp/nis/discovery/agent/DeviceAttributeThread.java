/*
 * Worker that takes devices from its input queue one at a time and reads their ports, trunk and
 * mesh members, interfaces, forwarding, engine ID, gateway, protocol and spanning-tree state
 * through a standard driver. It stores these on the DeviceInfo and reports the device to the
 * server. The engine's inc and dec bracket the worker's whole life, and enter and leave bracket
 * each device. A device of source 1 waits for its lock; any other device is skipped if another
 * thread holds it.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterfaceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class DeviceAttributeThread  extends Thread
{
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue;
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;
    private DomainController m_controller;
    /**
     * When true, getDeviceAttribute sends no disco message and only posts a discovered event for
     * devices that are not rediscoveries.
     */
    public boolean m_isManual = false;
    
    public DeviceAttributeThread (DomainController controller, PriorityBlockingQueue<DeviceInfo> inputQueue,PriorityBlockingQueue<DeviceInfo> outputQueue)
    {
        m_inputQueue = inputQueue;
        m_outputQueue = outputQueue;
        m_controller = controller;
    }
    
    /**
     * Leaves both queues null, so run cannot take devices until the setters supply them.
     */
    public DeviceAttributeThread (DomainController controller,boolean manual)
    {
        m_controller = controller;
        m_isManual = manual;
    }
    
    public PriorityBlockingQueue<DeviceInfo> getInputQueue()
    {
        return m_inputQueue;
    }
    
    public void setInputQueue(PriorityBlockingQueue<DeviceInfo> inputQueue)
    {       
       m_inputQueue=inputQueue;
    }
    
    public PriorityBlockingQueue<DeviceInfo> getOutputQueue()
    {
        return m_outputQueue;
    }
    
    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> outputQueue)
    {      
        m_outputQueue=outputQueue;
    }
    
    public void run()
    {
        try
        {
        	// Paired with the dec at the end of run, which every exit caught below reaches.
        	m_controller.getDeviceAttributeEngine().inc();
        	
        	Log.println(" Started with Priority : "+ Thread.currentThread().getPriority());
            
            DeviceInfo dev = null;
            // take blocks until a device arrives and never returns null, so the loop only ends
            // through an exception.
            while((dev = m_inputQueue.take()) != null)
            {
               	try
                {
               		
               		// While the server asks the agent to slow down, the worker holds the device
               		// and re-checks every 10 seconds; an interrupt during this sleep ends the wait
               		// and is kept, so a stop ends the worker.
               		while(m_controller.getAgent().getAgentToSlowDown())
               		{
               			// agent runs too fast and heavy, get server instruction to
               			// slow down, sleep for 10 seconds and re-check the condition again.
               			Log.println("Server instructed to slowDown...sleeping for 10 seconds");
               			try
               			{
               				// Holding the device here keeps it out of the queue while the agent is
               				// throttled.
               				Thread.sleep(10000);
               			}
               			catch(InterruptedException ie)
               			{
               				Thread.currentThread().interrupt();
               				break;
               			}
               			
               		}
               		// Matched by leave in the finally block, which runs even on the continue paths
               		// below.
               		m_controller.getDeviceAttributeEngine().enter();
               		
            		// Deleted devices are skipped, and the finally block still balances the enter.
            		if (dev == null || dev.isDeleted())
            		{
            			Log.println("Dev is null "+dev.getPrimaryIpAddress());
            			continue;
            		}
                   
                    // A device already completed is not read again; it is sent to the server at
                    // once with code 23.
                    if (dev.isDeviceAttributeComplete())
                    {
                    	Log.println("Device Attribute is completed: "+dev.getPrimaryIpAddress());
                        Object [] payload = new Object[1]; 
                        payload[0] = dev; 
                        
                        DomainController.dispatchToServer( payload , 23L );
                        continue;
                    }
                                       
                   
                    if (dev.getSource() == 1)
                    {
                        dev.lock(); // guarantee to lock.
                    }
                    else 
                    {
                    	// A locked device is dropped from the queue here, not re-queued.
                    	if (dev.tryLock() == false)
                    	{
                    		Log.println(dev.getPrimaryIpAddress()+" :device is locked ");
                    		continue; // device is locked by others.
                    	}
                    }
                    
                    getDeviceAttribute(dev);
                    
                    // Set only when getDeviceAttribute returns without throwing.
                    dev.setDeviceAttributeComplete(true);                  
                    
                }
                catch (Exception ex)
                {
                	if (dev != null)
                		Log.printError("Device attribute fails for: "+dev.getPrimaryIpAddress(), ex);
                	else
                		Log.printError("Device attribute fails",ex);
                }
                finally
                {
                	
                	// Unlocks only when this thread holds the lock, which covers the early
                	// continues and failures before locking.
                	if (dev.getLock().isHeldByCurrentThread())
                		dev.unlock();
                    
                	try
                    {
                		 m_controller.getDeviceAttributeEngine().leave();
                    }
                	catch(InterruptedError iex)
                	{
                		// Rethrown so it escapes the device loop and reaches the handler below.
                		throw iex;
                	}
                }
            }
        }
        catch (InterruptedException ie)
        {
            // An interrupt while the engine is in run state 2 or stopped ends the worker; while it
            // runs, run() is called again, recursing on the same thread to resume taking devices.
            if (m_controller.getDeviceAttributeEngine().getRunState() == 2
                    || !m_controller.getDeviceAttributeEngine().isActive())
            {
                Log.printError(Thread.currentThread().getName() + ": Interrupted!Stopping.", ie);
                
            }
            else
            {
                // The recursive call runs inc again, and each level runs its own dec on the way
                // out.
                run();
            }            
        }
        catch(InterruptedError iex)
        {
        	Log.printError(Thread.currentThread().getName() + ": Interrupted by error!Stopping." );
        }
        m_controller.getDeviceAttributeEngine().dec();
    }
    
    
    public void getDeviceAttribute(DeviceInfo dev)
    {
    	 Log.println("Start discovering device attribures for: "+dev.getPrimaryIpAddress());
    	 dev.setAgentId(m_controller.getDomainId());
    	 DiscoDeviceIF stdDriver=null;    	
    	 DevID devId = dev.getDevID();
    	 dev.setNeighborMap(dev.getNeighborMap());
    	 ArrayList<PortInfo> portsList = null;
    	 try
    	 { 
    		 Log.println("Discover device ports for: "+dev.getPrimaryIpAddress());
    		 
    		 // Without a DevID, a default one is built for the primary address, given the global
    		 // credentials and stored on the device.
    		 if(devId==null) 
				{
    			devId = DeviceUtil.getDefaultDevID(dev.getPrimaryIpAddress());
					m_controller.setGlobalDeviceAccessCredentials(devId);
	    			dev.setDevID(devId);
				}
    		 stdDriver = DeviceUtil.getStandardDriver(dev.getPrimaryIpAddress(), devId);
    		 stdDriver.setOpened(true);
    		 portsList = stdDriver.getDevicePorts(devId);
    		 
    		 
    	 }
    	 catch (Exception ex) 
    	 {
    		 Log.printError("getDevicePorts Failed : "+dev.getPrimaryIpAddress(),ex );    		 
    	 }
    	 // A null list means the driver failed; outside a discovery cycle the device is also
    	 // dropped from the controller's list and the agent's IP map.
    	 if(portsList == null) 
    	 {
    		 Log.println("Problem when discovering device ports, ignore this device : "+dev.getPrimaryIpAddress());
    		 if (stdDriver != null)
    			 stdDriver.closeSnmp(false);
    		 if (! dev.isDiscoCycle())
    		 {
    			 m_controller.getDeviceInfoList().remove(dev);
    			 m_controller.getAgent().removeIpFromDevToIpMap(dev.getPrimaryIpAddress());
    		 }
    		 return;
    	 }  
    	 
    	 Iterator it = portsList.iterator();
    	 while(it.hasNext())
    	 {
    		 try
    		 {
    			 PortInfo portInfo = (PortInfo)it.next();
    			 if(portInfo != null)
    			 {
    				 // Trunk members are read by ifIndex for ports of type 54 or 161 whose
    				 // description starts with Trk or Dyn; a failure on one port is logged and the
    				 // loop goes on.
    				 if(portInfo.ifType == 54 || portInfo.ifType == 161 )
    				 {
    					 if(portInfo.ifDescr.startsWith("Trk")
    						||portInfo.ifDescr.startsWith("Dyn"))
    					 {
    						 ArrayList trunk = null;
    						 Log.println("getTrunkMembers : for device: "+dev.getPrimaryIpAddress());
    						 trunk = stdDriver.getTrunkMembers(devId, portInfo.ifIndex);
    	    				 portInfo.setTrunkMembers(trunk); 
    					 }
    				 }    				 
    			 }
    		 }
    		 catch(Exception exr)
    		 {
    			 Log.printError("getTrunkMembers : Failed ",exr );
    		 }
    	 }
    	 Iterator itt = portsList.iterator();
    	 while(itt.hasNext())
    	 {
    		 try
    		 {
    			 PortInfo portInfo = (PortInfo)itt.next();
    			 if(portInfo != null)
    			 {

    			     // getMeshMembers takes only the DevID, so every matching Mesh port gets its
    			     // own device-wide list.
    			     if(portInfo.ifType == 54 )
    				 {
    					 if(portInfo.ifDescr.startsWith("Mesh"))
    					 {
        					 ArrayList mesh = null;
        					 
        					 Log.println("getMeshMembers : for device: "+dev.getPrimaryIpAddress());
        					 mesh = stdDriver.getMeshMembers(devId);
        					 portInfo.setMeshMembers(mesh);
        				 }
    				 }    				 
    			 }
    		 }
    		 catch(Exception exr)
    		 {
    			 Log.printError("getMeshMembers : Failed ",exr );
    		 }
    	 }
    	 
    	 // Friendly names are filled in before the list is stored on the device.
    	 DeviceUtil.updatePortFriendlyNames(dev, devId, portsList, stdDriver);
    	 
    	 dev.setPortList(portsList);
    	     	         	 
    	 try
    	 {
    		 Log.println("Discovering Interfaces for: "+dev.getPrimaryIpAddress());
    		 // Here the returned list is only logged.
    		 ArrayList<InterfaceInfo> list = DeviceUtil.getCompleteIpInterfaces(dev,stdDriver); 
    		 if(list != null)
    		 {
    			 Iterator<InterfaceInfo> iter = list.iterator();
    			 while(iter.hasNext())
    			 { 
    				 InterfaceInfo info = iter.next();    				
    				 Log.println("IpAddress : "+info.ipAddr +", subentAddr : "+info.subnetMask+", discoSrc : "+dev.getSource()
    						 	+", dev.ipAddress : "+dev.getIpAddress());
    			 }   			
    		 }
    	 }
    	 catch(Exception ex)
    	 {
    		 Log.printError("Error getting the device interfaces",ex);
    	 }


    	 //Finished populating interface information in deviceInfo...
    	 //Now need to get: ipForwarding, snmpEngineID, GateWay, discoProto
    	  boolean isIpForward = DeviceUtil.isIpForwardingEnabled(dev,devId,stdDriver);
    	  dev.setIpForward(isIpForward);	 
    	  String engineId = DeviceUtil.getSnmpEngineID(dev,devId, stdDriver);
    	  // A null engine ID leaves the device's previous value in place.
    	  if(engineId !=null)
    		  dev.setSnmpEngineID(engineId);
    	  String gateWay = DeviceUtil.getDefaultGateway(dev, stdDriver);

    	  dev.setGateWay(gateWay);
    	  long discoProto = DeviceUtil.discoProtoStatus(dev,stdDriver);
    	  dev.setDiscoProto(discoProto);
    	  boolean isStp = DeviceUtil.isDeviceStpEnabled(dev,stdDriver);
    	  dev.setStpEnable(isStp);
    	  // device attribute finished here. 
    	  stdDriver.closeSnmp(false);
    	  Log.println("****** ONLY FOR TESTING ***********");
    	  Log.println("Snmp EngineID : "+dev.getSnmpEngineID());
    	  Log.println("Disco Proto is : "+dev.getDiscoProto());
    	  Log.println("GateWay is : "+dev.getGateWay());
    	  
    	 // Read after the driver is closed, using the device's IP address and sysObjId rather than
    	 // the driver.
    	 dev.setStacking(DeviceUtil.getStackingInfo(dev.getIpAddress(), devId, dev.getSysObjId()));    	
    	 
    	 // The agent's map is updated before any message is sent, so it already holds the new
    	 // attributes.
    	 m_controller.getAgent().updateDeviceMap(dev);
    	
    	 if (! m_isManual)
    	 {
    		 dev.setSecondaryDiscoveryComplete(false);
    		 Log.println("****Dispatch newDevice (procurce/host) MSG to DISCO SERVER :"+dev.getIpAddress()
    		 		+": "+dev.getMacAddr()+": "+dev.getSysObjId()+": "+dev.getUniqueId());
    		 try {
     			 	dev.setAgentId(m_controller.getDomainId());
    				 Object [] payload = new Object[1]; 
    				 payload[0] = dev; 
    				 // The message goes from this domain to the server address with the name
    				 // "disco" and code 2.
    				 DAddr daddr = new DAddr(m_controller.getDomainId());
    				 Msg msg = new Msg(daddr,DomainController.getSerAddr(),
    						"disco",2L, payload
    				 );
    				 m_controller.getAgent().getDispatcher().postMsg(msg);
    				            
    				 if (dev.isDiscoCycle())
    				 {
    					 DeviceUtil.PostDeviceDiscoveredEvent(dev.getPrimaryIpAddress());
    				 }
    		 }
    		 catch (Exception ex){
   				// A failure is only logged, and the device still counts as complete in run.
   				Log.println("doDiscovery Failed: :"+dev.getPrimaryIpAddress()); 
    		 }
    	 }
    	 else
    	 {
    		 // A manual device gets its agent ID here, since the branch above is skipped.
    		 dev.setAgentId(m_controller.getDomainId());
    		 // device is discovered by user manually. Dispatch Event to server
    		 if (! dev.isRedisco())
    			 DeviceUtil.PostDeviceDiscoveredEvent(dev.getPrimaryIpAddress());
    	 }
    	
    	 	    	
    	 
    }
}
