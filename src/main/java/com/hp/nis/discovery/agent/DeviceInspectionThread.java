/*
 * Worker thread that takes devices from a priority queue and inspects each one while holding its
 * lock. It reads DNS, product, system and traffic data through DeviceUtil. It then either posts
 * the device to the device attribute engine or, when that engine reports run state 2 during a
 * discovery cycle, gathers ports, interfaces and protocol flags itself with the standard driver
 * and dispatches the device to the server. Devices without a sysObjectId go to the server as
 * unknown devices. The inspection engine is bracketed by inc/dec per run call and enter/leave per
 * device, and run needs the input queue set first.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterfaceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.ProductInfo;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class DeviceInspectionThread extends Thread {

    /**
     * The input queue that run reads from. take() on a PriorityBlockingQueue blocks and never
     * returns null, so the loop in run only ends when an InterruptedException or InterruptedError
     * is thrown.
     */
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue;
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;
    private DomainController m_controller;
    /**
     * When true, doDiscovery returns false, so manually inspected devices are not posted on to the
     * attribute engine.
     */
    public boolean m_isManual = false;

    public DeviceInspectionThread(DomainController controller, PriorityBlockingQueue<DeviceInfo> inputQueue, PriorityBlockingQueue<DeviceInfo> outputQueue) {
        m_inputQueue = inputQueue;
        m_outputQueue = outputQueue;
        m_controller = controller;
    }

    /**
     * This constructor leaves both queues null, so setInputQueue has to be called before start,
     * because run takes from the input queue.
     */
    public DeviceInspectionThread(DomainController controller, boolean manual) {
        m_controller = controller;
        m_isManual = manual;
    }

    public PriorityBlockingQueue<DeviceInfo> getInputQueue() {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_inputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_outputQueue = queue;
    }

    /**
     * main loop of a device inspection thread
     */
    public void run() {
        try {
            // Each call of run, including the restart after an interrupt, does one inc here and
            // one matching dec at its end.
            m_controller.getDeviceInspectionEngine().inc();
                Log.println(" Started with Priority : " + currentThread().getPriority());
                DeviceInfo dev = null;
                boolean postObject = false;
                while ((dev = m_inputQueue.take()) != null) {
                    // decided anew for each device
                    postObject = false;
                    try {
                        // Every path after enter, including both continue statements, passes
                        // through the finally block, so leave is called once for each enter.
                        m_controller.getDeviceInspectionEngine().enter();
                        // Completed or deleted devices skip discovery but set postObject. The
                        // finally block therefore still forwards them, for example to the
                        // attribute engine.
                        if ((dev == null) || dev.isDeviceInspectionComplete() || dev.isDeleted()) {
                            Log.println("Dev is null OR Insp is completed " + dev.getPrimaryIpAddress());
                            postObject = true;
                            continue;
                        }

                        //lock device atributes before discovering
                        if (dev.getSource() == 1) {
                            // Devices whose source is 1 wait for the lock. Devices from any other
                            // source are skipped when another thread holds it.
                            dev.lock(); // block until the lock is held
                        } else {
                            // do lock only if it is not locked.
                            if (!dev.tryLock()) { //return immediately with out waiting for lock
                                Log.println(dev.getPrimaryIpAddress() + " :device is locked ");
                                continue;
                            }
                        }

                        // doDiscovery returns true only for a device with a sysObjectId that is
                        // not inspected manually.
                        postObject = doDiscovery(dev);

                        //set it as discoCompleted
                        dev.setDeviceInspectionComplete(true);
                    } catch (Exception ex) {
                        if (dev != null) {
                            Log.printError("Device inspection fails for: " + dev.getPrimaryIpAddress(), ex);
                        } else {
                            Log.printError("Device inspection fails", ex);
                        }
                    } finally {
                        //unlock if it is locked
                        if (dev.getLock().isHeldByCurrentThread()) {
                            dev.unlock();
                        }

                        if (postObject) {
                            //here there are two cases.
                            //a) atrbute is running           - put it in the q.
                            //b) attribute is not running   - collect the device info here.
                            if (m_controller.getDeviceAttributeEngine().getRunState() != 2) {
                                m_controller.getDeviceAttributeEngine().postObject(dev);
                                postObject = false;
                                Log.println("New device : " + dev.PrintAll());
                             } else if (dev.isDiscoCycle()) {
                                //in a disco cycle get the device info and
                                //send it to the server
                                Log.println("DeviceAttribute is not Running, found new device : " + dev.PrintAll());

                                // The agent id is set before getDeviceInfo so that the payload it
                                // dispatches to the server carries it.
                                dev.setAgentId(DomainController.getDomainId()); //set agent id
                                try {
                                    getDeviceInfo(dev);
                                } catch (Exception ex) {
                                    Log.printError("Device info fails for: " + dev.getPrimaryIpAddress(), ex);
                                }
                                postObject = false;
                                
                            }
                        }// if ends

                        try {
                          // An InterruptedError from leave escapes the loop to the outer handler,
                          // which logs it and ends the thread.
                          m_controller.getDeviceInspectionEngine().leave();
                        } catch (InterruptedError iex) {
                            throw iex;
                        }
                    }// finally ends

                } //while 
            
        } catch (InterruptedException ie) {
            // A run state of 2 or a stopped engine means the interrupt ends the thread.
            // Otherwise the loop is entered again.
            if (m_controller.getDeviceInspectionEngine().getRunState() == 2
                    || !m_controller.getDeviceInspectionEngine().isActive()) {
                Log.printError(Thread.currentThread().getName() + ": Interrupted!Stopping.", ie);
            } else {
                // not stopping, so restart the inspection loop
                run();
            }
        } catch (InterruptedError iex) {
            Log.printError(Thread.currentThread().getName() + ": Interrupted by error!Stopping.");
        }
        // Reached after either handler. In the restart path the nested run has already done its
        // own dec, so this one matches the inc at the top of this call.
        m_controller.getDeviceInspectionEngine().dec();
    }

    /**
     * does the actual discovery on the device
     */
    public boolean doDiscovery(DeviceInfo dev) {
        // Stays false for unknown devices and for manual inspection.
        boolean postObject = false;

        String dnsName = DeviceUtil.getDnsName(dev.getPrimaryIpAddress());
        // An existing DNS name is only replaced when the lookup returns one.
        if (dnsName != null) {
            dev.setDnsName(dnsName);
        }
        Log.println("Start discovering device attribures for: " + dev.getPrimaryIpAddress() + ", DnsName : " + dnsName);
        // devices without a sysObjectId are reported to the server as unknown
        if (dev.getSysObjId() != null) {
            DevID devId = dev.getDevID();

                        // Populate ProductInfo
            try {
                Log.println("Discover ProductInfo for: " + dev.getPrimaryIpAddress());
                // Product info and sys info each have their own try, so a failure in one still
                // lets the other and the later steps run.
                ProductInfo pInfo = DeviceUtil.updateFirmwareInfo(dev.getPrimaryIpAddress(), dev.getSysObjId(), devId);
                if (pInfo != null) {
                    dev.setProductInfo(pInfo);
                    Log.println("PRODUCTINFO of IP :" + devId.getIpAddress() + ", firmware: " + pInfo.m_firmwareVersion + ", ROM: "
                            + pInfo.m_romVersion + ", serial: " + pInfo.m_serialNumber);
                }
            } catch (Exception ex) {
                Log.printError("ProductInfo Failed : " + dev.getPrimaryIpAddress(), ex);
            }

            // Populate SysInfo
            try {
                Log.println("Discover SysInfo for: " + dev.getPrimaryIpAddress());
                SysInfo sysInfo = DeviceUtil.updateSysContactInfo(dev, devId);
                if (sysInfo != null) {
                    dev.setSysInfo(sysInfo);
                }
            } catch (Exception ex) {
                Log.printError("SysInfo Failed : " + dev.getPrimaryIpAddress(), ex);
            }
            // A trap receiver is added only when auto-trap is enabled on the controller.
            if (DomainController.isAutoTrap()) //if autotrap - add trapreceiver
            {
                DeviceUtil.addTrapReceiver(dev);
            }
            //set the traffic poller props
            DeviceUtil.updateTrafficProps(dev, devId);

            Log.println("Snmp EngineID : " + dev.getSnmpEngineID());
         
            // Post it to the device attribute engine for attribute collection
            if (!m_isManual) {
                postObject = true;
            }
           
        } else {
            // Devices without a sysObjectId are not inspected further. They are sent to the server
            // and postObject stays false.
            Log.println("****Dispatch UnknownDevice MSG to DISCO SERVER :" + dev.getPrimaryIpAddress());
            try {
                dev.setAgentId(DomainController.getDomainId()); //set agent id
                Object[] payload = new Object[1];
                payload[0] = dev;
    
                // The message goes from this agent's domain address to the server address on the
                // "disco" channel, with type 2 and the device as its single payload entry.
                Msg msg = new Msg(new DAddr(DomainController.getDomainId()), DomainController.getSerAddr(), "disco", 2L, payload);
                m_controller.getAgent().getDispatcher().postMsg(msg);
            } catch (Exception ex) {
                // A failed dispatch is only logged, and the method still returns false.
                Log.println("doDiscovery Failed: :" + dev.getPrimaryIpAddress());
            }
        }
        return postObject;
    }

    /**
     * Gets device info with the standard driver when the device attribute
     * engine is not running, and sends the device to the server.
     */
    public void getDeviceInfo(DeviceInfo dev) {
        Log.println("DeviceInspection: Device Atribute thread is not running, getting device info: " + dev.getPrimaryIpAddress());
        DiscoDeviceIF stdDriver = null;
        DevID devId = dev.getDevID();
        dev.setNeighborMap(dev.getNeighborMap());
        ArrayList<PortInfo> portsList = null;
        try {
                Log.println("Discover device ports for: " + dev.getPrimaryIpAddress());
                // With no DevID, a default one is built for the primary address, given the
                // controller's global credentials and stored back on the device.
                if (devId == null) {
                    //choose default devID
                    devId = DeviceUtil.getDefaultDevID(dev.getPrimaryIpAddress());
                    m_controller.setGlobalDeviceAccessCredentials(devId);
                    dev.setDevID(devId);
                }

                stdDriver = DeviceUtil.getStandardDriver(dev.getPrimaryIpAddress(), devId);
                stdDriver.setOpened(true);
                portsList = stdDriver.getDevicePorts(devId); //depending on the type of device model this might throw error
        } catch (Exception ex) {
            Log.printError("getDevicePorts Failed : " + dev.getPrimaryIpAddress(), ex);
        }

        // portsList stays null if the driver lookup or getDevicePorts throws. The device is then
        // abandoned, and outside a disco cycle it is also removed from the controller's device
        // list and the agent's IP map.
        if (portsList == null) {//problem  - ignore this one

            Log.println("Problem when discovering device ports, ignore this device : " + dev.getPrimaryIpAddress());
            // stdDriver is null here when getStandardDriver itself threw.
            if (stdDriver != null) {
                stdDriver.setOpened(false);
            }
            // remove device dev and ipaddress from the list
            if (!dev.isDiscoCycle()) {
                m_controller.getDeviceInfoList().remove(dev);
                m_controller.getAgent().removeIpFromDevToIpMap(dev.getPrimaryIpAddress());
            }
            return;
        }
         // Get TRUNK members, if required
        Iterator it = portsList.iterator();
        // Ports of ifType 54 or 161 whose ifDescr starts with "Trk" or "Dyn" get their members
        // fetched by ifIndex. Each port has its own try, so one failure does not stop the rest.
        while (it.hasNext()) {
            try {
                PortInfo portInfo = (PortInfo) it.next();
                if (portInfo != null && (portInfo.ifType == 54
                        || portInfo.ifType == 161 )) {
                    if (portInfo.ifDescr.startsWith("Trk") || portInfo.ifDescr.startsWith("Dyn")) {
                       ArrayList trunk = null;
                        Log.println("getTrunkMembers : for device: " + dev.getPrimaryIpAddress());
                        trunk = stdDriver.getTrunkMembers(devId, portInfo.ifIndex);
                        portInfo.setTrunkMembers(trunk);
                    }
                }
            } catch (Exception exr) {
                Log.printError("getTrunkMembers : Failed ", exr);
            }
        }
        // Get MESH members, if required
        Iterator itt = portsList.iterator();
        while (itt.hasNext()) {
            try {
                PortInfo portInfo = (PortInfo) itt.next();
                // getMeshMembers takes only devId, so each port of ifType 54 named "Mesh..."
                // receives the same device-wide member list.
                if (portInfo != null && (portInfo.ifType == 54)) {
                    if (portInfo.ifDescr.startsWith("Mesh")) {
                       ArrayList mesh = null;
                        Log.println("getMeshMembers : for device: " + dev.getPrimaryIpAddress());
                        mesh = stdDriver.getMeshMembers(devId);
                        portInfo.setMeshMembers(mesh);
                    }
                }
            } catch (Exception exr) {
                Log.printError("getMeshMembers : Failed ", exr);
            }
        }
        // call to get friendly name 
        DeviceUtil.updatePortFriendlyNames(dev, devId, portsList, stdDriver);
                // The list is stored after trunk members, mesh members and friendly names have
                // been filled into its PortInfo objects.
                dev.setPortList(portsList);
        try {

            Log.println("Discovering Interfaces for: " + dev.getPrimaryIpAddress());
            // This method only logs the returned list.
            ArrayList<InterfaceInfo> list = DeviceUtil.getCompleteIpInterfaces(dev, stdDriver);
            //  ----- ONLY FOR TESTING
            if (list != null && list.size() > 0) {
                Iterator<InterfaceInfo> iter = list.iterator();
                while (iter.hasNext()) {
                    InterfaceInfo info = iter.next();
                    Log.println("IpAddress : " + info.ipAddr + ", subentAddr : " + info.subnetMask + ", discoSrc : " +
                            dev.getSource() + ", dev.ipAddress : " + dev.getIpAddress());
                }
            }
        } catch (Exception ex) {
            Log.printError("Error getting the device interfaces", ex);
        }

        //set the data obtained in deviceinfo
            boolean isIpForward = DeviceUtil.isIpForwardingEnabled(dev, devId, stdDriver);
        // These calls and the rest of the method have no surrounding try. Anything they throw
        // reaches the caller, which in run is caught and logged.
        dev.setIpForward(isIpForward);

            String engineId = DeviceUtil.getSnmpEngineID(dev, devId, stdDriver);
        // The engine ID is only overwritten when one is returned, while the gateway below is set
        // even when null.
        if (engineId != null) {
            dev.setSnmpEngineID(engineId);
        }

            String gateWay = DeviceUtil.getDefaultGateway(dev,stdDriver);
        dev.setGateWay(gateWay);

            long discoProto =  DeviceUtil.discoProtoStatus(dev, stdDriver);

        dev.setDiscoProto(discoProto);

        boolean isStp = DeviceUtil.isDeviceStpEnabled(dev, stdDriver);
        dev.setStpEnable(isStp);


        stdDriver.setOpened(false);

        //PRINT PROTOCOL INFO
        //------ ONLY FOR TESTING
            Log.println("****** ONLY FOR TESTING ***********");
            Log.println("Snmp EngineID : " + dev.getSnmpEngineID());
            Log.println("Disco Proto is : " + dev.getDiscoProto());
            Log.println("GateWay is : " + dev.getGateWay());
        // Update device map with inspected attribures

        m_controller.getAgent().updateDeviceMap(dev);
        //send the device to the server for processing
        
        
            Object[] payload = new Object[1];
            payload[0] = dev;
        // The device map is updated before this dispatch, which uses type 2, the same type doMsg
        // in doDiscovery uses for unknown devices.
        DomainController.dispatchToServer(payload, 2L);
    }
}
