package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.ArpInfo;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.PortClassList;
import com.hp.nis.discovery.common.PortClassTransferObject;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.PortMacEntry;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DevMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Worker that takes devices from a shared priority queue, classifies each device's ports from its
 * forwarding database and ARP cache, and dispatches the ports whose class changed to the server.
 */
public class PortClassificationThread extends Thread {
	
	private PriorityBlockingQueue<DeviceInfo> m_inputQueue;
	private DomainController m_controller;
	
	/**
	 * Holds the ports marked for the current device only; it is cleared when each device is taken
	 * from the queue and sent by notifyServer in the finally block.
	 */
	private PortClassList m_modifiedPortList;
	
	public PortClassificationThread(DomainController controller, PriorityBlockingQueue<DeviceInfo> inputQueue) {
		this.m_inputQueue = inputQueue;
		this.m_controller = controller;		
		Log.println(" Thread with Queue " + inputQueue.toString() + " created..");
	}
	
	/**
	 * Leaves the input queue null, so run() on an instance built this way fails when it first
	 * calls take().
	 */
	public PortClassificationThread(DomainController controller) {
		this.m_controller = controller;		
		
	}	
	
	public void run() {
		try {
			m_controller.getPortClassifierEngine().inc();
			DeviceInfo dev = null;
			Log.println(" Starting PortClassifier Thread ..." );
			// take() blocks until a device arrives and never returns null, so the loop ends only
			// through an exception.
			while((dev = m_inputQueue.take()) != null) {
				m_controller.getPortClassifierEngine().enter();
				clearModifiedList();
				try {
					Log.println(" Got " +  dev.getIpAddress() + " from input queue..");
					// The continue still runs the finally block, so a skipped device is still
					// unlocked, cleared and released.
					if(dev.isDeleted()) {
						Log.println(" Warn:" +  dev.getIpAddress() + " seems to be deleted. Skipping..");
						continue;
					}
					// Lowers this worker's priority and pauses before and after each device, which
					// spaces out classification work.
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					Thread.sleep(9 * 1000);
					
					startPortClassifier(dev);
					
					Thread.sleep(5 * 1000);
					
				} catch (Error err) {	
					// InterruptedError is passed up so the outer handler stops the thread; any
					// other Error is logged and the loop goes on to the next device.
					if( err instanceof InterruptedError) throw err;					
					if(dev != null) {
						Log.printError("Error during port-classification of device .." + dev.getPrimaryIpAddress());	
					}							
				} catch(InterruptedException ie) {
					// An interrupt in the pauses is a stop request for the outer handler.
					throw ie;
				} catch(Exception ex) {
					if(dev != null) {
						Log.printError("PortClassification failed for " + dev.getPrimaryIpAddress() , ex);	
					} else 
						Log.printError("PortClassification failed" , ex);
				} finally {
					// A lock may still be held if classification threw before releasing it; it is
					// released only when held by this thread, which avoids an illegal unlock.
					if(dev.getLock().isHeldByCurrentThread()) { // in case we didn't get a chance to unlock it then unlock it.															
						dev.unlock();
					}
					
					// Runs before the port list is cleared, so the server gets the classes found
					// for this device even after a failure partway through.
					notifyServer();
					
					if(dev.getPortList() != null)
						dev.getPortList().clear(); // we are done with classification 
					
					DiscoveryAgent.releaseDataStructuresOf(dev.getIpAddress());
					
					try {
						m_controller.getPortClassifierEngine().leave();						
					} catch (InterruptedError ieX){
						throw ieX;
					}
					Log.println("==========> Done port classification for " + dev.getIpAddress());					
				}
			}
		} //try
		catch(InterruptedException ie) {
			// Run state 2 or a stopped engine stops the thread on interrupt; while the engine runs
			// the loop restarts through a recursive call to run(), so each such interrupt deepens
			// the stack.
			if(m_controller.getPortClassifierEngine().getRunState() == 2
					|| !m_controller.getPortClassifierEngine().isActive()) {	
				Log.printError(Thread.currentThread().getName() + ": Interrupted! Stopping..",ie);
			} else {
				Log.println(Thread.currentThread().getName() + ": received InteruptedException, ignoring, since runState!=1");
				run();
			}
		}//catch
		
		catch(InterruptedError iex) {
			Log.printError(Thread.currentThread().getName() + ": Interrupted by error !Stopping.",iex);
		}
		// Reached after an interrupt in state 2, after an InterruptedError, or when a recursive
		// run() returns, so dec() pairs with the inc() of each run() call.
		m_controller.getPortClassifierEngine().dec();
	}

	/**
	 * Builds a port-to-MAC map from the forwarding database and marks ports learnt only from
	 * VMware MACs as edge (1), or as unknown (-1) when only some MACs are VMware, removing those
	 * ports' entries; the remaining entries are then matched by MAC against the ARP cache.
	 */
	void startPortClassifier(DeviceInfo devInfo) {		
		
		try {	
			boolean found = false;
			String ipAddr = devInfo.getIpAddress();	
			// A device without an IP address is skipped without being logged.
			if (ipAddr == null) {return;}
			
			Log.println("[ " + ipAddr + " ]: Attempting port classification  ==========>");			
						
			// find the sysoid of the devinfo
			String sysOid = devInfo.getSysObjId();

			// if device is a wireless controller or access point, end this process at this point
			if( DevMap.getBooleanProperty(sysOid, "Capabilities.isWLControllor", false) || DevMap.getBooleanProperty(sysOid, "Capabilities.isAccessPoint", false)){
				Log.debug("\t[ " + ipAddr + " ]: is wireless device. Port Classification will be skipped");	
				return;
			}
			
			DiscoDeviceIF stdDriver = DeviceUtil.getStandardDriver(devInfo);			
			DevID devId = devInfo.getDevID();
					
			ArrayList bridgeMib = stdDriver.getDot1qBridgeMibEntries(devId);							
			if(bridgeMib == null || bridgeMib.size() == 0) {
				Log.debug("[ " + ipAddr + " ]: WARNING: no entries in Forwarding Database, skipping port-classification");
				return;
			} else {
				Log.debug("[ " + ipAddr + " ]: Got " + bridgeMib.size() + " entries from Forwarding Database:");	
				printBridgeEntries(bridgeMib);	
			}
			
			// we first try and work out those ports where more than one mac's were learnt on a
			// single port. The mac addresses then may be used to determine the connected device.
			// ports which have a single mac address on them can be matched with the ARP cache
			// to find the connected device.
			// all mac's belonging to that port are removed from the FDB, we then try and match the rest of the fdb entries
			// with the ARP cache. 
			
			HashMap<Integer, ArrayList> macListForPort = createMacListForPort(bridgeMib);
			// Uses the non-short-circuit &, so both sides are always evaluated.
			if(macListForPort != null & macListForPort.size() > 0) {
				// we now have a collection, which has a port value for which it collects all the mac's originating on that port
				
				Set portNumSet = macListForPort.keySet();
				Iterator it = portNumSet.iterator();
				while(it.hasNext()) {
					int portNumber = ((Integer) it.next()).intValue();
					
					ArrayList macList = macListForPort.get(portNumber);
					// A port with several MACs of which none is a VMware MAC stays in the
					// forwarding list and goes on to ARP matching.
					if(macList != null && macList.size() > 1) {
						// multiple mac's are present on a port
						PortInfo port = getPort(devInfo, portNumber);					
						if(DeviceUtil.checkIfAllAreVmwareMacs(macList)) {
							// All are vmware mac's		
							String connectedDev = "Unknown ( end node)" + macList.get(0) + ")";
							markPortClass(devInfo, port, 1, connectedDev);
							Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);

							Log.debug("[ " + ipAddr + " ]: All MAC's learnt on port are VMware MAC's; Port[" +portNumber+ "] is marked as potential edge port("+1+")");	
							// remove it from FDB listing list
							removePortFromList(bridgeMib,portNumber);
							continue;
						}
						else if(DeviceUtil.checkIfAnyVmwareMacs(macList)) {
							// some mac's are vmware mac's mark them as UNKNOWN
							String connectedDev = "Unknown ( Unknown)" + macList.get(0) + ")";
							markPortClass(devInfo, port, -1, connectedDev);
							Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);

							Log.debug("[ " + ipAddr + " ]: Some MAC's learnt on port are not VMware MAC's;. Port[" +portNumber+ "] is marked as UNKNOWN("+(-1)+")");	
							// remove it from FDB listing list
							removePortFromList(bridgeMib,portNumber);
							continue;
						} else {
							Log.debug("[ " + ipAddr + " ]: INFO: multiple mac's learnt on port " + portNumber + " and none are of known type(Vmware etc)");
						}
						
					} else if(macList != null && macList.size() == 1){
						PortInfo port = getPort(devInfo, portNumber);					
						String mac = (String) macList.get(0);
						if(DeviceUtil.isVMwareMac(mac)) {
							String connectedDev = "Unknown ( end node)" + mac + ")";
							markPortClass(devInfo, port, 1, connectedDev);
							Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
							Log.debug("[ " + ipAddr + " ]: The single mac learnt on port belongs to VMware Host; Port[" +portNumber+ "] is marked as potential edge port("+1+")");										
							// remove it from FDB listing list
							removePortFromList(bridgeMib,portNumber);
						}						 						
					}
				}
			}			
			 
			// without ARP cache entries there is nothing to match the FDB against, so give up here.
			ArrayList arpTable = stdDriver.getArpTable(devId);			
			if(arpTable == null || arpTable.size() == 0) {
				Log.debug("[ " + ipAddr + " ]: WARNING: no entries in ARP cache, skipping port-classification");
				return;
			}
			else {
				Log.debug("[ " + ipAddr + " ]: Got " + arpTable.size() + " entries from Arp Cache:");	
				printArpCache(arpTable);
			}
				
			for(int j = 0 ; j < bridgeMib.size(); j++) {				
				try {
					found = false;
					PortMacEntry portMac = (PortMacEntry) bridgeMib.get(j);					
					String macAddr = portMac.getMacAddr();
					int portNum = portMac.getPortNum();
					
					Log.debug("[ " + ipAddr + " ]: Searching ARP cache for an IP matching MAC : " + macAddr);															
					// Every matching ARP entry is passed to classifyPort, so a MAC listed under
					// several IPs may mark the same port more than once.
					for(int k = 0; k < arpTable.size(); k++) {						
						ArpInfo arp = (ArpInfo) arpTable.get(k);						
						if(macAddr.equals(arp.mac)) {							
							// Port numbers of 0 or below, or numbers not in the device's port
							// list, yield null and the entry is left unclassified.
							PortInfo port = getPort(devInfo, portNum);
							if(port != null) {								
								found = true;								
								Log.debug("[ " + ipAddr + " ]: Found remote IP from ARP cache. Remote IP " + arp.ipAddr + "(MAC = "+ arp.mac
										+") "+ " is connected via on port " + portNum);
								classifyPort(port,arp.ipAddr,ipAddr,portNum,devInfo,macAddr);								
							}
						}
					}
					if(!found) {
						Log.println("..No matching entry found in ARP for MAC :" + macAddr);
					}
				}
				catch(Exception eex) {
					Log.printError("[ " + ipAddr + " ]:Error while trying to match FDB entries with ARP cache:" ,eex);					
				}
			}//for bridgemib

			
		} //try
		catch(Exception ex) {
			Log.printError("[ " + devInfo.getIpAddress() + " ]:Error during port classification process..", ex);
		}
		
	}
	
	
	/**
	 * Groups MAC addresses by port number in order of appearance; for example, entries (port 3,
	 * a), (port 3, b), (port 5, c) give {3=[a,b], 5=[c]}. Any entry that throws is skipped without
	 * logging.
	 */
	HashMap createMacListForPort(ArrayList bridgeMib) {
		HashMap macListForPort = new HashMap(bridgeMib.size());
		for(int j = 0 ; j < bridgeMib.size(); j++) {				
			try {
				PortMacEntry portMac = (PortMacEntry) bridgeMib.get(j);					
				String macAddr = portMac.getMacAddr();
				int portNum = portMac.getPortNum();
				
				ArrayList macList = new ArrayList();
				if(macListForPort.containsKey(portNum)) {
					macList = (ArrayList) macListForPort.get(portNum);
				}
								
				macList.add(macAddr);
				macListForPort.put(portNum, macList);				
				
			} catch(Exception e) {}
		}
		
		return macListForPort;
	}
	
	
	/**
	 * Removes, in place, every entry for the given port; the iterator's remove avoids a concurrent
	 * modification failure.
	 */
	void removePortFromList(ArrayList portMacEntryList, int portNum) {
		if(portMacEntryList == null || portMacEntryList.size() == 0) {
			return;
		}
		
		Iterator it = portMacEntryList.iterator();
		while(it.hasNext()) {
			PortMacEntry p = (PortMacEntry) it.next();
			if(p.getPortNum() == portNum) {				
				it.remove();
				Log.debug("\t removed entry ["+p+"] from processing list..");
			}
		}	
	}
	
	/**
	 * Classes used: 1 for a potential edge port, 2 for an infrastructure port, -1 for unknown.
	 * With no remote IP, only ports outside the listed interface types and names get marked as
	 * edge.
	 */
	public void classifyPort(PortInfo port,String arpIpAddr, String ipAddr, int portNum, DeviceInfo devInfo, String  mac) {
		try
		{
			if(arpIpAddr == null) {
				// interface types 54 and 161 are treated as mesh/trunk ports
				if( port.getIfType() == 54 || port.getIfType() == 161) 
				{
					Log.debug("[ " + ipAddr + " ]: [" + portNum + "] is a Mesh/Trunk Port. Skipping port-classification");
					return;
				} 
				String portName = port.getPortName();
				if(portName != null){
				// Port names longer than two characters that end in "UP" or "DP" are left
				// unmarked.
				if ((portName.length() > 2) && 
					((portName.substring(portName.length() - 2).equals("UP"))
							|| (portName.substring(portName.length() - 2)
									.equals("DP")))) {
							//TODO Check if this should be UnClassified port
							return;
					}
				}
				String connectedDev = "Unknown ( end node)" + mac + ")";
				markPortClass(devInfo, port, 1, connectedDev);
				Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
				Log.debug("[ " + ipAddr + " ]: Could not find matching IP for ["+mac+"] in the ARP table. " +
						"It may be a Host connected on port " + portNum + ". Port[" +portNum+ "] is marked as potential edge port("+1+")");	
				return;							
			}
						
			DevID remoteDevId = DiscoveryAgent.determineDevIdForDevice(arpIpAddr);					

			DiscoDeviceIF stdMibDriver = DeviceUtil.getStandardDriver();			
			String  sysOid = null;
			try {				
				sysOid = stdMibDriver.getSysOid(remoteDevId);				
			}catch(Exception ex) {
				Log.debug("[ " + ipAddr + " ]: Could not get sysOid for " + remoteDevId.getIpAddress());				 
			}
			
			// When the remote sysOid cannot be read, the port is marked edge if the remote IP
			// answers within 2000 ms and is otherwise left unmarked.
			if(sysOid == null) {
				// could not determine sysoid of the remote ip.
				// if it is reachable, then mark the port as edge port, else the port is ignored
				if(DeviceUtil.isReachable(arpIpAddr, 2000)) {					
					String connectedDev = arpIpAddr + " ( " + "end node" + ")" + mac + ")";
					markPortClass(devInfo, port, 1, connectedDev);
					Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
					Log.debug("[ " + ipAddr + " ]: Remote IP " + arpIpAddr + " is reachable but has no sysOid" +
							" It may be a Host connected on port = " + portNum + ". Port[" +portNum+ "] is marked as potential edge port ("+1+")");							
				}
				return;
			}
			
			if(DeviceUtil.isProCurve(sysOid)) {
				String connectedDev = arpIpAddr + " ( " + DevMap.getProperty(sysOid, "model") + ")" + mac + ")";
				markPortClass(devInfo, port, 2, connectedDev);
				Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
				Log.debug("[ " + ipAddr + " ]: Remote IP " + arpIpAddr + " is a ProCurve Device connected on port = " + portNum 
						+ ". Port[" +portNum+ "] is marked as an infrastructure port("+2+")");
				return;
			}
														
			// A remote device that supports the bridge MIB but is not a ProCurve device is still
			// treated as infrastructure.
			if(stdMibDriver.isBridgeMibSupported(remoteDevId)) {
				String connectedDev = arpIpAddr + " ( " + "unclassified switch" + ")" + mac + ")";
				markPortClass(devInfo, port, 2, connectedDev);
				Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
				Log.debug("[ " + ipAddr + " ]: Remote IP " + arpIpAddr + " is an unclassified switch " +
						" connected on port = " + portNum + ". Port[" +portNum+ "] is marked as an infrastructure port("+2+")");	
				return;
			}
			
			String connectedDev = arpIpAddr + " ( " + "end node" + ")" + mac + ")";
			markPortClass(devInfo, port, 1, connectedDev);
			Log.debug("[ " + ipAddr + " ]: ConnectedDev = "+connectedDev);
			Log.debug("[ " + ipAddr + " ]: Remote IP " + arpIpAddr + " has sysOid, but is not a ProCurve Device. It may be a host connected to port " +
					portNum + ".Port[" +portNum+ "] is marked as potential edge port("+1+")");			

		}
		catch(Exception ex) {
			Log.printError("classifyPort:   failed: " + ex.getMessage(),ex);
		}
	}
	
	 /**
	  * Returns the first port whose number matches, or null for a non-positive number, an empty or
	  * missing list, or no match.
	  */
	 PortInfo getPort(DeviceInfo devInfo, int portNum) {
		String ip = devInfo.getIpAddress();
		ArrayList<PortInfo> portList = devInfo.getPortList();
		if(portNum <= 0) { return null;}

		if(portList == null || portList.size() <= 0) {
			Log.println("[ " + ip + " ]: WARN!!! Devinfo returned empty portList!.Skipping..");
			return null;
		} 

		PortInfo port = null;
		Iterator itPorts = portList.iterator();		
		while(itPorts.hasNext()) {
			port = (PortInfo) itPorts.next();
			if(port != null && port.getPortNumber() == portNum) {				
				return port;
			}
		}
		return null;
	}
	
	private void printBridgeEntries(ArrayList<PortMacEntry> bridgeEntries){
		if(bridgeEntries != null){
			for(PortMacEntry p : bridgeEntries){
				Log.debug("\t"+p.toString());
			}
		}
	}
	
	private void printArpCache(ArrayList<ArpInfo> arpEntries){
		if(arpEntries != null){
			for(ArpInfo a : arpEntries){
				Log.debug("\t"+a.toString());
			}
		}
	}
	
	
	/**
	 * Each call adds one more entry to the modified list, even for a port that was already marked.
	 */
	private void markPortClass(DeviceInfo d, PortInfo p, int portClass, String connectedDevice) {
		// work on a transfer object built from the port info, so the original PortInfo's
		// port class and connected dev are left untouched.
		PortClassTransferObject portXferObj = new PortClassTransferObject(p);
		portXferObj.setPortClass(portClass);
		portXferObj.setConnectedDev(connectedDevice);								
		addToModifiedList(portXferObj, d);		
	}
	
	
	void addToModifiedList(PortClassTransferObject portXferObj, DeviceInfo d) {
		// The list is created lazily and tied to the first device passed in, and it is reset for
		// each device in clearModifiedList.
		if(m_modifiedPortList == null) {
			m_modifiedPortList = new PortClassList(d);
			Log.debug("\t created new PortClassList with :" + d.getIpAddress());
		}
		
		m_modifiedPortList.addPort(portXferObj);
	}
	
	void clearModifiedList() {
		if(m_modifiedPortList != null) {
			m_modifiedPortList.cleanUp();
			m_modifiedPortList = null;
		}
	}

	void notifyServer() {
		// send a new instance of the port class list to the server rather than the original one
		if(anyPortsClassified()) {
			Log.println("["+m_modifiedPortList.getDeviceIp() + "]: Ports for which classification has changed: " +m_modifiedPortList );
			Object[] payload = new Object[1];
			payload[0] = m_modifiedPortList.newInstance();
			Log.println("["+m_modifiedPortList.getDeviceIp() + "]: newInstance ===" + payload[0].hashCode() 
			+ ", origInstance====" +m_modifiedPortList.hashCode());
			// 18L is the message code under which the copied port class list is sent.
			DomainController.dispatchToServer(payload, 18L);
			Log.println("..Informed Discovery Server of the port classification change..");
		}		
	}
	
	boolean anyPortsClassified() {
		if(m_modifiedPortList != null && m_modifiedPortList.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
}
