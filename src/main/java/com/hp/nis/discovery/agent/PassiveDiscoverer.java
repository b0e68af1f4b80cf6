/*
 * Runs passive discovery for a single device port on a fixed-size background pool; start wraps the
 * device address, port and link direction in a task and returns at once. Each task drops its event
 * if a similar link event is within the throttle window. Otherwise it marks the event, reads the
 * port attributes through the device's standard driver, and sends them to the server with the link
 * state and trigger. The trigger is held on the one shared instance and read when a task sends, so
 * setInvokedBy also affects tasks already queued.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryTrigger;
import com.hp.nis.discovery.common.LinkEvent;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.PortStatusTransferObject;
import com.hp.nis.doloader.DevID;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 
 * Example usage:
 * 
 * <code>  
 *  PassiveDiscoverer pDisco = PassiveDiscoverer.getInstance();
 *  pDisco.start(someDeviceIp, port, true);
 * </code>
 * 
 * 
 * Passive Discoverer is responsible for fetching the port attributes of a device on getting
 * a passive trap (like linkUP/LinkDown).
 * 
 * Port attributes are fetched for @deviceIp:@port from the device,
 * then the data is sent to the server.
 *
 * 
 */
public final class PassiveDiscoverer {
    
    /**
     * Created eagerly, so the pool below is built during class initialisation using the
     * component's configured thread count.
     */
    private static PassiveDiscoverer s_discoverer = new PassiveDiscoverer();
    private DiscoveryTrigger m_invokedBy = DiscoveryTrigger.AGENT;
    /**
     * Fixed-size pool: when every thread is busy, submitted fetches wait in the executor's
     * unbounded queue instead of being rejected.
     */
    ExecutorService m_executor = Executors.newFixedThreadPool(
                                        DiscoveryAgentComponent.getMaxPassiveDiscoThreads(),
                                        new PassiveThreadFactory());
    public static PassiveDiscoverer getInstance() {
        return s_discoverer;
    }
    private PassiveDiscoverer() {
        
    }
    
    public void start(String deviceIp, int portNumber, boolean isLinkUp) {
        
        // instantiate the necessary stuff for getting the device info and sending it to the server
        AttributeFetcher fetcher = new AttributeFetcher(deviceIp, portNumber, isLinkUp);
        
        // use the executor to get all done.!!
        m_executor.submit(fetcher);
        
    }
    
    /**
     * Runnable that is used against a payload thread-pool to fetch attributes 
     * associated with the port in question.
     */
    class AttributeFetcher implements Runnable {
        String deviceIp;
        int portNumber;
        boolean isLinkUp;
        
        public AttributeFetcher(String devIp, int portNum, boolean linkUp) {
            deviceIp = devIp;
            portNumber = portNum;
            isLinkUp = linkUp;
        }
        
        public void run() {
            
            PortInfo portInfo = null;
            
            Log.println( " Starting worker [" +  toString()
                        + "] to fetch attributes for "
                        + deviceIp +":"+portNumber+", triggered by;"+ m_invokedBy);
            
            // The port number travels inside the link event as text.
            LinkEvent linkEvent = new LinkEvent(deviceIp,String.valueOf(portNumber),isLinkUp);

            // The check runs before markForThrottle, so this event is measured only against
            // earlier marks; its own mark then opens the window for later similar events.
            if (EventThrottler.shouldThrottle(linkEvent)) {
                Log.println("WARN: Event [" + linkEvent+"] is ignored; within throttle window");
                return;
            }
            
            Log.println(" Processing  [" + linkEvent + 
                                "] event ; similiar ones will" +
                                " be throttled for " + 
                                DiscoveryAgentComponent.getPassiveDiscoThrottleWindow() +
                                "miliseconds");
            
            EventThrottler.markForThrottle(linkEvent);
            
            // get the attributes [standard]
            DiscoDeviceIF stdDriver = DeviceUtil.getStandardDriver(deviceIp);
            DevID devId  = DiscoveryAgent.determineDevIdForDevice(deviceIp);
            
            try {
                // A DiscoDeviceException is logged and leaves portInfo null, which is reported
                // below instead of being sent.
                portInfo = stdDriver.getDevicePortAttr(devId, portNumber);
                
            } catch(DiscoDeviceException ddeXX) {
                Log.printError(" Error during fetching of port attributes for:" + deviceIp + ":" + portNumber, ddeXX);
            }
            
            // Nothing reaches the server unless attributes were fetched; the throttle mark set
            // above stays in place either way.
            if (portInfo != null) {
                Log.println( " Received updated Port Attributes for :" + deviceIp+":"+portNumber);
                Log.println(" PortInfo =" + portInfo);
                // send the information to the server
                informServer(deviceIp, portInfo, isLinkUp);
            
            } else {
                Log.println( " Could not fetch port attributes for :" + deviceIp + ":" + portNumber);
            }
        }
        
    }
    
    /**
     * Wraps the attributes with the device address, the link direction and the trigger current at
     * send time, and dispatches them as a one-element payload.
     */
    void informServer(String deviceIp, PortInfo portInfo, boolean isLinkUp) {
        
        PortStatusTransferObject portStatusObj =
            new PortStatusTransferObject(deviceIp, portInfo);
        
        portStatusObj.setLinkUp(isLinkUp);
        portStatusObj.setTriggeredBy(invokedBy());
        
        // inform server
        Object [] msgPayload = new Object[1];
        msgPayload[0] = portStatusObj;
        
        DomainController.dispatchToServer(msgPayload, 19L);
        
        Log.println( " Informed server of new passive discovery..");
    }
    public void setInvokedBy(DiscoveryTrigger trigger) {
        m_invokedBy = trigger;
    }
    public DiscoveryTrigger invokedBy() {
        return m_invokedBy;
    }
    
    /**
     * Names threads "[<domain id>:PASSIVE-DISCOVERY-n]: ", with n counting up from 0 in creation
     * order; the trailing ": " lets Log's thread-name prefix run straight into each message.
     */
    class PassiveThreadFactory implements ThreadFactory {
        private int m_threadId;

        public Thread newThread(Runnable r) {
            Thread t = new Thread(DomainController.getDiscoThreadGroup(),r);
            // Priority 2 is just above Thread.MIN_PRIORITY, so these threads rank below
            // normal-priority threads.
            t.setPriority(2);
            t.setName("["+DomainController.getDomainId()
                    +":PASSIVE-DISCOVERY-"+m_threadId++
                    +"]: ");
            return t;
        }

    }

}
