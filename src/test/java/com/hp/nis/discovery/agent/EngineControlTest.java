package com.hp.nis.discovery.agent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.hp.nis.discovery.agent.AgentHarness.console;
import static com.hp.nis.discovery.agent.AgentHarness.send;
import static com.hp.nis.discovery.agent.AgentHarness.waitFor;
import static org.junit.Assert.assertSame;

/**
 * Stopping and starting the engines, all of them or by id, and how the controller reroutes the
 * queues between the pipeline's stages when single engines stop and start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineControlTest {

    /**
     * This one controller is shared by all three tests, so any state a test leaves behind carries
     * into the next.
     */
    private static DomainController s_controller;

    @BeforeClass
    public static void boot() throws Exception {
        s_controller = AgentHarness.startedController();
    }

    @Test
    public void a_enginesStopAndStartById() throws Exception {
        console().execute("stop 1,5");
        // The wait checks the ARP and VLAN discovery engines, the ones "stop 1,5" is expected to
        // stop.
        waitFor("ARP and attributes stopped", () -> !s_controller.getARPDiscoveryEngine().isActive()
                && !s_controller.getVlanDiscoEngine().isActive(), 10000);
        // The reply must show ids 1 and 5 with status 2.
        send("status", "^type 7 reply .* 1:2 .* 5:2 ", 10000);
        // Engine 0 keeps running ahead of ARP, so the classifier's output is not rerouted while
        // ARP is stopped.
        assertSame("the classifier still feeds the stopped ARP", s_controller.getLinkLayerDiscoveryEngine().getInputQueue(),
                s_controller.getDeviceClassifierEngine().getOutputQueue());
        console().execute("start 1,5");
        waitFor("ARP and attributes started", () -> s_controller.getARPDiscoveryEngine().isActive()
                && s_controller.getVlanDiscoEngine().isActive(), 10000);
        // All nine entries, single-digit ids, must read 1 or -1, so none remains at 2.
        send("status", "^type 7 reply code=9999 status( \\d:-?1){9}$", 10000);
    }

    @Test
    public void b_allEnginesStopAndStart() throws Exception {
        console().execute("stop all");
        // Only the classifier is polled. The status line that follows then checks that all nine
        // engines report 2.
        waitFor("all stopped", () -> !s_controller.getDeviceClassifierEngine().isActive(), 10000);
        send("status", "^type 7 reply code=9999 status( \\d:2){9}$", 10000);
        console().execute("start all");
        waitFor("all started", () -> s_controller.getDeviceClassifierEngine().isActive(), 10000);
        send("status", "^type 7 reply code=9999 status( \\d:-?1){9}$", 10000);
    }

    @Test
    public void c_stoppedStagesAreBridgedAndStartedOnesRejoin() {
        DeviceClassifierEngine classifier = s_controller.getDeviceClassifierEngine();
        ARPDiscoveryEngine arp = s_controller.getARPDiscoveryEngine();
        LinkLayerDiscoveryEngine linkLayer = s_controller.getLinkLayerDiscoveryEngine();
        DeviceInspectionEngine inspection = s_controller.getDeviceInspectionEngine();
        DeviceAttributeEngine attributes = s_controller.getDeviceAttributeEngine();

        // With all engines running, the queues chain classifier, link layer (0), ARP (1),
        // inspection (4), attributes. Each stop joins the classifier's output to the next running
        // stage, and starting in reverse order puts each stage back between its neighbours.
        s_controller.stop(0);
        assertSame(arp.getInputQueue(), classifier.getOutputQueue());
        s_controller.stop(1);
        assertSame(inspection.getInputQueue(), classifier.getOutputQueue());
        s_controller.stop(4);
        assertSame(attributes.getInputQueue(), classifier.getOutputQueue());

        s_controller.start(4);
        assertSame(inspection.getInputQueue(), classifier.getOutputQueue());
        assertSame(attributes.getInputQueue(), inspection.getOutputQueue());
        s_controller.start(1);
        assertSame(arp.getInputQueue(), classifier.getOutputQueue());
        assertSame(inspection.getInputQueue(), arp.getOutputQueue());
        s_controller.start(0);
        assertSame(linkLayer.getInputQueue(), classifier.getOutputQueue());
        assertSame(arp.getInputQueue(), linkLayer.getOutputQueue());
        // Once the link layer runs again, the classifier reads from the link layer's processing
        // queue.
        assertSame(classifier.getInputQueue(), linkLayer.getProcessingQueue());
    }
}
