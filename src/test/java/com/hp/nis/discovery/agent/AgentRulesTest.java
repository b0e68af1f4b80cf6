/*
 * Exercises the controller, the worker threads and DeviceUtil on an agent that AgentHarness boots
 * once for the whole class. All tests share one agent and one DomainController, and JUnit fixes no
 * order among them. Some tests send console commands and wait for printed lines; others call
 * methods and assert on their results.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.SubnetData;
import com.hp.nis.doloader.DevID;
import com.hp.nis.eventmgr.common.EventInfo;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.concurrent.PriorityBlockingQueue;

import static com.hp.nis.discovery.agent.AgentHarness.await;
import static com.hp.nis.discovery.agent.AgentHarness.console;
import static com.hp.nis.discovery.agent.AgentHarness.mark;
import static com.hp.nis.discovery.agent.AgentHarness.sync;
import static com.hp.nis.discovery.agent.AgentHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The rules under the jobs, on a running agent: classifying addresses, parsing link events,
 * ending a sweep, and the failure paths of manual discovery and port reading.
 */
public class AgentRulesTest {

    private static DomainController s_controller;

    @BeforeClass
    public static void boot() throws Exception {
        // Waits until the ping sweep engine is active, so every test starts with a running
        // controller.
        s_controller = AgentHarness.startedController();
    }

    @Test
    public void findOrCreateFindsTheDeviceItMade() {
        DeviceInfo server = s_controller.findOrCreateDeviceInfo(new IpAddress("127.0.0.18", 3, 3), false);
        // Asking twice for the same address must return the identical object, not an equal copy.
        assertSame(server, s_controller.findOrCreateDeviceInfo(new IpAddress("127.0.0.18", 3, 3), false));
    }

    @Test
    public void otherEventsAndPortsFromTheEventText() {
        LinkStatusEventListener listener = new LinkStatusEventListener(3);
        String down = ".1.3.6.1.6.3.1.1.5.3";
        assertFalse(listener.isLinkStatusChangeEvent(".1.3.6.1.6.3.1.1.5.1"));
        // The port number is parsed from the event text; text without a numeric port gives
        // INVALID_PORT_NUMBER.
        assertEquals(12, listener.extractPortNumber(new EventInfo("127.0.0.2", down, "link down on port 12")));
        assertEquals(LinkStatusEventListener.INVALID_PORT_NUMBER,
                listener.extractPortNumber(new EventInfo("127.0.0.2", down, "link down on port twelve")));
    }

    @Test(timeout = 20000)
    public void anExcludedEndAddressEndsTheSweep() throws Exception {
        console().execute("exclude 127.0.0.17,127.0.0.18");
        // Waits until the agent has handled the exclusion before the sweep starts.
        sync();
        SubnetData sd = new SubnetData("127.0.0.16");
        sd.setSubnetMask("255.255.255.240");
        sd.setRestrictedRange(true);
        sd.setIpAddressRangeStr("127.0.0.17,127.0.0.18");
        PingSweepThread sweep = new PingSweepThread(s_controller, new PriorityBlockingQueue<SubnetData>(),
                null, null, 1, 1);
        // The sweep runs on its own thread so that join can limit it: if the sweep goes past its
        // excluded end address, the thread is still alive after 5 s and the assertion fails.
        Thread t = new Thread(() -> sweep.startPingSweep(sd));
        t.setDaemon(true);
        t.start();
        t.join(5000);
        assertFalse("the sweep went on past its excluded end address", t.isAlive());
    }

    @Test
    public void anInspectedDeviceDoesNotGetTheNextLockedOneCollected() throws Exception {
        // Stops the shared controller before a separate inspection worker is started on its own
        // queue.
        s_controller.stop(5);
        ProcurveDeviceInfo inspected = new ProcurveDeviceInfo("127.0.0.23");
        inspected.setDeviceInspectionComplete(true);
        ProcurveDeviceInfo locked = new ProcurveDeviceInfo("127.0.0.2");
        locked.setDiscoCycle(true);
        locked.lock();
        PriorityBlockingQueue<DeviceInfo> queue = new PriorityBlockingQueue<DeviceInfo>();
        DeviceInspectionThread worker = new DeviceInspectionThread(s_controller, queue, null);
        worker.setDaemon(true);
        worker.start();
        try {
            // Each put waits until the worker has taken the device, so the locked device is
            // handled right after an inspected one.
            for (DeviceInfo dev : new DeviceInfo[] {inspected, locked, inspected}) {
                queue.put(dev);
                waitFor("device taken", queue::isEmpty, 5000);
            }
            assertNull("a device locked elsewhere was collected", locked.getPortList());
        } finally {
            // The unlock is in finally, so a failed assertion does not leave the device locked.
            locked.unlock();
        }
    }

    @Test
    public void snmpReadsKeepTheAnsweringVersionAndTheCallersCredentials() throws Exception {
        DevID v2only = DeviceUtil.getDevID("127.0.0.4", "public");
        assertEquals(".1.3.6.1.4.1.32473.2.1", DeviceUtil.getDeviceSnmpVersion(v2only, true, 2));
        // After the read, the DevID must report 2 as its active version.
        assertEquals(2, v2only.getActiveSnmpVersion());

        DevID secret = DeviceUtil.getDevID("127.0.0.6", "secret");
        secret.setActiveSnmpVersion(2);
        // getSubnet is given this DevID, and the read must succeed with its credentials to yield
        // 127.0.0.0.
        assertEquals("127.0.0.0", DeviceUtil.getSubnet(new ProcurveDeviceInfo("127.0.0.6"), secret).getSubnetIp());
    }

    @Test
    public void aFailedManualDiscoveryStillSendsItsFinalReport() throws Exception {
        int from = mark();
        // Even a failed discovery reported at 100 percent with no device must produce a type 4
        // progress line for client 77.
        DeviceUtil.postDiscoverDeviceProgress(null, 77, 5, "127.0.0.20", 100, "Error: device can't be discovered");
        await(from, "^type 4 progress ip=127\\.0\\.0\\.20 percent=100 client=77 device=null ", 5000);
    }

    @Test
    public void aDeviceWhosePortsCannotBeReadLeavesTheList() {
        ProcurveDeviceInfo byAttributes = new ProcurveDeviceInfo("127.0.0.21");
        s_controller.addDeviceInfo(byAttributes);
        // When a device's ports cannot be read, it must be gone from the controller's list
        // afterwards; the inspection path is checked the same way below.
        new DeviceAttributeThread(s_controller, true).getDeviceAttribute(byAttributes);
        assertFalse(s_controller.getDeviceInfoList().contains(byAttributes));

        ProcurveDeviceInfo byInspection = new ProcurveDeviceInfo("127.0.0.22");
        s_controller.addDeviceInfo(byInspection);
        new DeviceInspectionThread(s_controller, true).getDeviceInfo(byInspection);
        assertFalse(s_controller.getDeviceInfoList().contains(byInspection));
    }
}
