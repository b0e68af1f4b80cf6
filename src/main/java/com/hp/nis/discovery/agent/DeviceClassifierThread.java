/*
 * Worker loop of the classifier: it blocks on the shared address queue, filters each address, and
 * turns those that pass into DeviceInfo objects for the next stage. The filters drop unresolvable,
 * loopback, invalid, excluded, unreachable, unmanaged and already-mapped addresses, and the seed
 * device gets a longer timeout and a credentialed ping. Devices whose sysObjId passes the
 * capability or vendor checks go to the ARP discovery engine, and all others go onto the device
 * inspection engine's input queue. Each taken address is bracketed by enter() and leave() on the
 * classifier engine, and each run() by inc() and dec().
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.doloader.DevMap;

import java.util.concurrent.PriorityBlockingQueue;

public class DeviceClassifierThread extends Thread {
    /**
     * The field is re-read before every take(), so setInputQueue() takes effect at the next wait.
     */
    private PriorityBlockingQueue<IpAddress> m_inputQueue;

    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

    private DomainController m_controller;

    public DeviceClassifierThread(DomainController controller, PriorityBlockingQueue<IpAddress> inputQueue,
            PriorityBlockingQueue<DeviceInfo> outputQueue) {
        m_inputQueue = inputQueue;
        m_outputQueue = outputQueue;
        m_controller = controller;
    }

    public PriorityBlockingQueue<IpAddress> getInputQueue() {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<IpAddress> queue) {
        m_inputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_outputQueue = queue;
    }

    @Override
    public void run() {
        try {
            IpAddress devIp = null;

            // Each re-entry of run() after an interrupt raises the priority one more step: a pool
            // priority of 5 becomes 6, then 7 after one re-entry, and 10 stays 10.
            int currentThreadPriority = Thread.currentThread().getPriority();
            // Runs one step above the priority the pool gave the thread, at most the maximum.
            Thread.currentThread().setPriority(Math.min(currentThreadPriority + 1, Thread.MAX_PRIORITY));

            m_controller.getDeviceClassifierEngine().inc();

            Log.println(" Started with Priority : " + Thread.currentThread().getPriority());

            // take() blocks rather than returning null, so the loop ends only through an exception
            // reaching the outer catch blocks.
            while ((devIp = m_inputQueue.take()) != null) {
                try {
                    // Every path after enter(), including each continue, passes through the
                    // finally block that calls leave(), so the two calls always stay paired.
                    m_controller.getDeviceClassifierEngine().enter();
                    String ipAddr = DeviceUtil.getHostAddress(devIp.getIpAddress());

                    if (ipAddr == null || ipAddr.length() == 0 || ipAddr.equalsIgnoreCase("127.0.0.1")
                            || !DeviceUtil.isValidIpAddr(ipAddr)) {
                        Log.println("Somthing Wrong!!!!!!!: " + ipAddr);
                        continue;
                    }

                    Log.println("Determine what's there in this IP : " + ipAddr);

                    int timeout = 3000;

                    // Only the seed device gets 6000 ms, so a timeout of 6000 below means the
                    // address is the seed.
                    if (ipAddr.equals(m_controller.getSeedDevice())) {
                        timeout = 6000;
                    }

                    if (m_controller.getAgent().isExcluded(ipAddr)) {
                        Log.println("IP : " + ipAddr + ", is excluded");
                        continue;
                    }

                    // Non-seed addresses whose source is not 4 get the plain reachability test.
                    // The seed and source-4 addresses go through pingByAddr with the agent's
                    // access credentials; for example, a non-seed source-4 address is pinged with
                    // credentials at 3000 ms.
                    if (timeout != 6000 && devIp.getSource() != 4) {
                        if (!DeviceUtil.isReachable(ipAddr, timeout)) {
                            Log.println("JavaPING : IPaddress " + ipAddr + ", is not reachable..timeout is:"
                                    + timeout);
                            continue;
                        }
                    } else {
                        if (!DeviceUtil.pingByAddr(ipAddr, m_controller.getAgent().getDeviceAccessCredentials(), 3,
                                timeout)) {

                            if (ipAddr.equals(m_controller.getSeedDevice())) {
                                Log.println("SNMPPING: seedDevice : " + ipAddr + ", is not reachable..timeout is:"
                                        + timeout);
                                // Only the seed device's failure is reported to the server; other
                                // unreachable addresses are dropped with just a log line.
                                DeviceUtil.PostEventToServer("Seed Device : " + ipAddr + " on agentID = "
                                        + m_controller.getDomainId() + ", is not reachable.");
                            }
                            continue;
                        }
                    }

                    // A reachable address must also be the seed or a managed address, and must be
                    // absent from the agent's DevMap, or it is skipped.
                    if (ipAddr.equals(m_controller.getSeedDevice()) || m_controller.isManagedIpAddress(ipAddr)) {

                        if ((m_controller.getAgent().getDevMap().get(ipAddr) != null)) {
                            Log.println(ipAddr + " : is already exists OR device already classified ;-)) ");
                            continue;
                        }
                    } else {
                        Log.println("  " + ipAddr + ", does not belongs to managed subnet");
                        continue;
                    }

                    Log.println("Processing device: " + ipAddr + ": " + devIp.getPriority());

                    try {
                        // For the seed, findOrCreateDeviceInfo runs once here with its errors
                        // logged, then again below outside this handler; other addresses only
                        // write a log line here.
                        if (ipAddr.equals(m_controller.getSeedDevice())) {
                            m_controller.findOrCreateDeviceInfo(devIp, false);
                        } else
                            Log.println(m_controller.getSeedDevice() + ": is not a seedDevice");
                    } catch (Exception ex) {
                        Log.printError("Error getting the device interfaces", ex);
                    }

                    /* Create Device */
                    DeviceInfo dev = m_controller.findOrCreateDeviceInfo(devIp, false);
                    // A failure in the call above reaches the per-address handler, which logs it
                    // and moves on to the next address.
                    if (dev == null) {
                        Log.println("Cannot create DeviceInfo : Fialed");
                        continue;
                    }

                    if (dev.isClassificationComplete()) {
                        Log.println(" DeviceClassfication is already done : " + dev.getIpAddress());
                        continue;
                    }

                    if (dev.getSysObjId() != null) {
                        Log.println("SysOID is NOT NULL : " + ipAddr);
                        dev.setMacAddr(DeviceUtil.getMacAddress(ipAddr, dev.getDevID()));
                    }

                    // The device is marked before routing, so a later address yielding this same
                    // DeviceInfo stops at the check above even if routing below fails.
                    dev.setClassificationComplete(true);

                    try {
                        // A device whose source is already 1 keeps it; any other source is
                        // replaced by the address's source.
                        if (dev.getSource() != 1)
                            dev.setSource(devIp.getSource());

                        boolean isProCurveDevice = false;

                        // The DevMap capability lookup needs a sysObjId and defaults to false. The
                        // other two checks receive the sysObjId even when it is null.
                        if (dev.getSysObjId() != null) {
                            isProCurveDevice = DevMap.getBooleanProperty(dev.getSysObjId(), "Capabilities.isProCurve",
                                    false);
                        }

                        /*** Is ProCurve Other ***/
                        boolean isProCurveOther = false;

                        if (!isProCurveDevice) {
                            isProCurveOther = DeviceUtil.isProCurveOther(dev.getSysObjId());
                        }

                        if (isProCurveDevice || isProCurveOther || DeviceUtil.isCiscoDevice(dev.getSysObjId())) {
                            Log.println(dev.getPrimaryIpAddress() + " is ProCurve/Switch/Router device: procurve ? : "
                                    + isProCurveDevice + ":Others ? :" + isProCurveOther);
                            // These devices are handed on through postObject(). Host and unknown
                            // devices go straight onto the inspection queue with put(), which does
                            // not block on that unbounded queue.
                            m_controller.getARPDiscoveryEngine().postObject(dev);
                        } else {
                            Log.println(dev.getPrimaryIpAddress() + " is Host/Unknown device");
                            m_controller.getDeviceInspectionEngine().getInputQueue().put(dev);
                        }
                    } catch (Exception ex) {
                        Log.printError("Error getting IP Interfaces", ex);
                    }

                } catch (Exception ex) {
                    Log.printError("error processing " + devIp, ex);
                } finally {
                    m_controller.getDeviceClassifierEngine().leave();
                }
                // Reached only when no continue fired; each skipped address logs only its own
                // reason.
                Log.println(devIp.getIpAddress() + ", classfication Done..");
            }
        } catch (InterruptedException ie) {
            // While the engine runs, an interrupt re-enters run() recursively, which calls inc()
            // again and nests a stack frame per interrupt; a stop or restart ends the worker.
            if (this.m_controller.getDeviceClassifierEngine().getRunState() == 2
                    || !this.m_controller.getDeviceClassifierEngine().isActive())
                Log.printError(Thread.currentThread().getName() + ": Interrupted!Stopping.", ie);
            else
                run(); /* keep the thread running in any case */
        } catch (InterruptedError iex) {
            // An InterruptedError always ends the worker, with no run-state check.
            Log.printError(Thread.currentThread().getName() + ": Interrupted by error!Stopping.");
        }
        // Because run() recurses after an interrupt, dec() runs once per nested run() as each
        // frame unwinds, matching the inc() each frame made.
        m_controller.getDeviceClassifierEngine().dec();
    }

    private void printQ() {
        // toArray() returns elements in no particular order, so this dump does not show the order
        // in which take() would hand them out.
        Object[] addrs = m_inputQueue.toArray();
        if (addrs == null)
            return;

        Log.println("**************B E G I N*****************");
        for (int i = 0; i < addrs.length; i++) {
            IpAddress ip = (IpAddress) addrs[i];
            Log.println("IQ: " + ip.getIpAddress() + ": " + ip.getPriority());
        }

        Log.println("****************E N D*******************");
    }

    public DomainController getController() {
        return m_controller;
    }

    public void setController(DomainController controller) {
        this.m_controller = controller;
    }
}
