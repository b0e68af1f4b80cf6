package com.hp.nis.discovery.agent;

import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import static com.hp.nis.discovery.agent.AgentHarness.await;
import static com.hp.nis.discovery.agent.AgentHarness.console;
import static com.hp.nis.discovery.agent.AgentHarness.controller;
import static com.hp.nis.discovery.agent.AgentHarness.find;
import static com.hp.nis.discovery.agent.AgentHarness.mark;
import static com.hp.nis.discovery.agent.AgentHarness.send;
import static com.hp.nis.discovery.agent.AgentHarness.sync;
import static com.hp.nis.discovery.agent.AgentHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * One test a job: each drives the agent, started by the program's own start on the stand-in
 * network, with the server console's command and checks what reaches the server. The agent is
 * one per JVM, so the jobs run in name order on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentJobsTest {

    /**
     * This is the upper bound for lines that depend on the seed walk, which reports several
     * devices one after another.
     */
    private static final long WALK = 60000;

    @BeforeClass
    public static void boot() throws Exception {
        // This boots before the first test so that startup lines exist. Tests that await from 0
        // rely on them staying in the list.
        console();
    }

    @Test
    public void a_startSaysHelloAndTakesOneInit() throws Exception {
        // These are awaited from 0 because hello and init were printed during boot, before any
        // mark could be taken.
        await(0, "^type 1 hello agent=2$", 10000);
        await(0, "^sent 1 init seed=127\\.0\\.0\\.2 ", 10000);
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.hp.discovery:type=DiscoveryAgentMonitor");
        waitFor("monitor registered", () -> mbs.isRegistered(name), 10000);

        Map<String, DeviceInfo> devices = DiscoveryAgent.getDevMap();
        int from = mark();
        // A later ping must bring another init line.
        DiscoveryAgentComponent.getDiscoveryAgent().ping();
        await(from, "^sent 1 init", 10000);
        sync();
        // The repeated init must not replace the device map, so devices found so far are kept.
        assertSame(devices, DiscoveryAgent.getDevMap());
    }

    @Test
    public void b_userDefinedDeviceIsAddedAndPolled() throws Exception {
        int from = mark();
        console().execute("udd 127.0.0.12");
        // This is the longest wait here, because the poll line comes only after the agent has
        // polled the new device.
        await(from, "^type 16 poll 127\\.0\\.0\\.12 ", 45000);
        assertTrue(DiscoveryAgent.getDevMap().get("127.0.0.12") instanceof com.hp.nis.discovery.common.UserDefinedDeviceInfo);
    }

    @Test
    public void c_seedWalkReportsTheSeedAndItsNeighbours() throws Exception {
        await(0, "^type 2 device ip=127\\.0\\.0\\.2 class=ProcurveDeviceInfo sysOid=\\.1\\.3\\.6\\.1\\.4\\.1\\.32473\\.1\\.1 "
                + "mac=02:10:00:00:00:02 ports=[1-9]\\d* neighbours=\\d+ \\[127\\.0\\.0\\.3\\]", WALK);
        await(0, "^type 2 device ip=127\\.0\\.0\\.3 class=ProcurveDeviceInfo .* ports=[1-9]\\d* neighbours=\\d+ \\[127\\.0\\.0\\.2\\]", WALK);
        await(0, "^type 2 device ip=127\\.0\\.0\\.5 class=ProcurveDeviceInfo .* neighbours=\\d+ \\[127\\.0\\.0\\.3\\]", WALK);
        await(0, "^type 2 device ip=127\\.0\\.0\\.9 class=UnknownDeviceInfo sysOid=null ", WALK);
        // The status must hold nine engine id:state pairs. States may be negative, since -1 means
        // idle.
        await(0, "^type 7 status( \\d+:-?\\d+){9}$", 10000);
    }

    @Test
    public void d_statusRepliesWithEveryEngine() throws Exception {
        // Unlike the unsolicited status, the reply carries code 9999, and its ids and states are
        // single digits.
        send("status", "^type 7 reply code=9999 status( \\d:-?\\d){9}$", 10000);
    }

    @Test
    public void e_vlanDiscoveryReportsTheVlans() throws Exception {
        send("vlan 127.0.0.2", "^type 3 vlan ip=127\\.0\\.0\\.2 .*done=true static=\\[1, 10\\] dynamic=\\[30\\]", 20000);
    }

    @Test
    public void f_secondaryDiscoveryThenPortClasses() throws Exception {
        int from = mark();
        console().execute("secondary 127.0.0.2");
        await(from, "^type 5 secondary ip=127\\.0\\.0\\.2 ", 20000);
        // Both lines are awaited from the same mark, so this checks that both arrive, not in which
        // order.
        await(from, "^type 18 portclass ip=127\\.0\\.0\\.2 ports=[1-9]", 20000);
    }

    /** A caller's own capability: records the devices it is called for. */
    static class RecordingCapability implements DiscoveryCapability {
        /**
         * This is a Vector because discover and poll may run on agent threads while the test
         * thread reads the list.
         */
        final List<String> m_devices = new Vector<String>();

        public void discover(DeviceInfo devInfo, Tracer tracer) { m_devices.add(devInfo.getIpAddress()); }
        public void poll(DeviceInfo devInfo, Tracer tracer) { m_devices.add(devInfo.getIpAddress()); }
        public void store(DeviceInfo devInfo, Tracer tracer) { }
        public void delete(DeviceInfo devInfo, Tracer tracer) { }
        public String getName() { return "Recorder"; }
        public String getDescription() { return "records the devices it is called for"; }
    }

    @Test
    public void f_secondaryDiscoveryWithACallersCapability() throws Exception {
        DiscoveryAgent agent = DiscoveryAgentComponent.getDiscoveryAgent();
        RecordingCapability cap = new RecordingCapability();
        // Registering must also list the capability, by its Name, among getSecondaryDiscoveries.
        agent.addSecondaryDiscoCapability(cap);
        boolean listed = false;
        for (PropertyDB attribute : agent.getSecondaryDiscoveries())
            listed |= "Recorder".equals(attribute.getString(null, "Name", null));
        assertTrue(listed);
        send("secondary 127.0.0.3", "^type 5 secondary ip=127\\.0\\.0\\.3 ", 20000);
        // Only the secondary run calls it, and only for the device that was asked about.
        assertEquals(Arrays.asList("127.0.0.3"), cap.m_devices);

        agent.removeSecondaryDiscoCapability(cap);
        // After removal a manual discovery must not call the capability, so the count stays at 1.
        // Either 100 or 40 is accepted as the final progress.
        send("manual 127.0.0.3", "^type 4 progress ip=127\\.0\\.0\\.3 percent=(100|40) ", 30000);
        assertEquals(1, cap.m_devices.size());
    }

    @Test
    public void g_manualDiscoveryReportsItsProgress() throws Exception {
        int from = mark();
        console().execute("manual 127.0.0.6 secret");
        await(from, "^type 4 progress ip=127\\.0\\.0\\.6 percent=20 ", 20000);
        await(from, "^type 4 progress ip=127\\.0\\.0\\.6 percent=(100|40) .*device=ProcurveDeviceInfo", 30000);
    }

    @Test
    public void h_passiveDiscoveryForTheServer() throws Exception {
        // The trigger is SERVER because the server asked for it; link events below report AGENT.
        send("passive 127.0.0.3 3", "^type 19 portstatus ip=127\\.0\\.0\\.3 port=3 .*trigger=SERVER", 20000);
    }

    @Test
    public void i_linkEventsArePassivelyDiscoveredAndThrottled() throws Exception {
        send("linkdown 127.0.0.2 5", "^type 19 portstatus ip=127\\.0\\.0\\.2 port=5 linkUp=false trigger=AGENT", 20000);
        // The second linkdown for the same port follows at once and must be throttled, so no
        // linkUp=false line may appear after this mark.
        int from = mark();
        console().execute("linkdown 127.0.0.2 5");
        // The linkup reply is the point by which everything from the throttled linkdown has been
        // printed.
        send("linkup 127.0.0.2 5", "^type 19 portstatus ip=127\\.0\\.0\\.2 port=5 linkUp=true trigger=AGENT", 20000);
        for (String line : AgentHarness.since(from))
            assertFalse(line, line.contains("linkUp=false"));
    }

    @Test
    public void j_securityUpdateReplacesTheAccessId() throws Exception {
        console().execute("security 127.0.0.4 changed");
        // sync is enough because the agent handles the security update in message order, before
        // the status reply.
        sync();
        assertEquals("changed", DiscoveryAgent.getDevMap().get("127.0.0.4").getDevID().getSnmpReadCommunityName());
    }

    @Test
    public void k_clearDeviceInfoEmptiesTheSecondaryMap() throws Exception {
        // The device is taken before the command, so clearing must empty this object's map rather
        // than swap in a new device.
        ProcurveDeviceInfo dev = (ProcurveDeviceInfo) DiscoveryAgent.getDevMap().get("127.0.0.3");
        dev.getSecondaryDiscoMap().put("capability", "data");
        console().execute("cleardevinfo 127.0.0.3");
        waitFor("secondary map cleared", () -> dev.getSecondaryDiscoMap().isEmpty(), 5000);
    }

    @Test
    public void l_slowDownIsSetAndCleared() throws Exception {
        DiscoveryAgent agent = DiscoveryAgentComponent.getDiscoveryAgent();
        console().execute("slowdown on");
        waitFor("slowed down", () -> agent.getAgentToSlowDown(), 5000);
        console().execute("slowdown off");
        waitFor("back to speed", () -> !agent.getAgentToSlowDown(), 5000);
    }

    @Test
    public void m_deleteDeviceDropsItFromMapAndList() throws Exception {
        await(0, "^type 2 device ip=127\\.0\\.0\\.9 ", WALK);
        console().execute("delete 127.0.0.9");
        sync();
        assertNull(DiscoveryAgent.getDevMap().get("127.0.0.9"));
        // The device must leave both the agent's map and the controller's list.
        for (DeviceInfo d : controller().getDeviceInfoList())
            assertFalse("127.0.0.9".equals(d.getIpAddress()));
    }

    @Test
    public void n_excludedAddressesAreSkipped() throws Exception {
        DiscoveryAgent agent = DiscoveryAgentComponent.getDiscoveryAgent();
        console().execute("exclude 127.0.0.11,127.0.0.18");
        sync();
        assertTrue(agent.isExcluded("127.0.0.18"));
        int from = mark();
        console().execute("properties SeedIpAddress=127.0.0.18");
        // Absence is checked over 4 s: no device line may appear for an excluded seed within that
        // time.
        assertNull(find(from, "^type 2 device ip=127\\.0\\.0\\.18 ", 4000));
        // exclude none clears the exclusions, and sync lets isExcluded see the change.
        console().execute("exclude none");
        console().execute("properties");
        sync();
        assertFalse(agent.isExcluded("127.0.0.18"));
    }

    @Test
    public void o_credentialsDecideWhatIsFound() throws Exception {
        int from = mark();
        // It is deleted first so that a known entry cannot answer for the seed.
        console().execute("delete 127.0.0.6");
        console().execute("properties SeedIpAddress=127.0.0.6");
        await(from, "^event .*127\\.0\\.0\\.6.* is not reachable", 20000);
        from = mark();
        console().execute("credentials secret");
        console().execute("properties SeedIpAddress=127.0.0.6");
        await(from, "^type 2 device ip=127\\.0\\.0\\.6 class=ProcurveDeviceInfo", 30000);
        // This restores public so that later tests reach their devices again.
        console().execute("credentials public");
        sync();
    }

    @Test
    public void o_v3CredentialsReachOnlyV3Devices() throws Exception {
        // Both are deleted so the v3 walk must find them anew.
        console().execute("delete 127.0.0.3");
        console().execute("delete 127.0.0.4");
        console().execute("credentials public 3");
        send("properties SeedIpAddress=127.0.0.3", "^type 2 device ip=127\\.0\\.0\\.3 class=ProcurveDeviceInfo "
                + "sysOid=\\.1\\.3\\.6\\.1\\.4\\.1\\.32473\\.1\\.2 ", 30000);
        assertEquals(3, DiscoveryAgent.getDevMap().get("127.0.0.3").getDevID().getActiveSnmpVersion());
        send("properties SeedIpAddress=127.0.0.4", "^event .*127\\.0\\.0\\.4.* is not reachable", 20000);
        // Without this, later tests would reach only v3 devices.
        console().execute("credentials public");
        sync();
    }

    @Test
    public void p_globalPropertiesPushTimings() throws Exception {
        console().execute("properties PollInterval=3 PingTimeout=2");
        // The push happens after execute returns, so the static field is polled before the
        // engine's interval is checked.
        waitFor("poll interval pushed", () -> PollingsThread.m_pollingInterval == 3, 5000);
        assertEquals(3, controller().getPollingsEngine().getInterval());
    }

    @Test
    public void q_subnetSweepFindsWhatNoNeighbourKnows() throws Exception {
        send("pingsubnet 127.0.0.16 255.255.255.240 127.0.0.17,127.0.0.18",
                "^type 2 device ip=127\\.0\\.0\\.18 class=ProcurveDeviceInfo", 30000);
    }

    @Test
    public void r_deletedAndClearedSubnetsAreNoLongerManaged() throws Exception {
        DomainController controller = controller();
        // This relies on q_subnetSweepFindsWhatNoNeighbourKnows having managed this subnet.
        assertTrue(controller.isManagedIpAddress("127.0.0.18"));
        console().execute("delsubnet 127.0.0.16 255.255.255.240");
        sync();
        assertFalse(controller.isManagedIpAddress("127.0.0.18"));
        console().execute("importsubnet 127.0.0.16 255.255.255.240 127.0.0.18,127.0.0.18");
        sync();
        assertTrue(controller.isManagedIpAddress("127.0.0.18"));
        console().execute("clearsubnets");
        sync();
        // Both the walked address .3 and the imported .18 must be unmanaged after clearsubnets.
        assertFalse(controller.isManagedIpAddress("127.0.0.3"));
        assertFalse(controller.isManagedIpAddress("127.0.0.18"));
    }

    @Test
    public void s_deviceStatusMessageIsLogged() throws Exception {
        File log = new File("logs", "Discovery.log");
        long before = log.length();
        console().execute("devstatus");
        sync();
        // Only the part of the log added since the start of this test is searched, so earlier runs
        // cannot satisfy the check.
        String added = new String(Files.readAllBytes(log.toPath())).substring((int) before);
        assertTrue(added.contains("Received device status pooling Msg from server"));
    }

    @Test
    public void t_monitorShowsNineEngines() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.hp.discovery:type=DiscoveryAgentMonitor");
        String[] engines = {"ArpDiscovery", "DevAttributeDiscovery", "DevClassifierDiscovery",
            "DevInspectorDiscovery", "LinkLayerDiscovery", "PingSweepDiscovery", "PortClassifierDiscovery",
            "SecondaryDiscovery", "VlanDiscovery"};
        // There must be exactly nine attributes, one per engine listed above.
        assertEquals(9, mbs.getMBeanInfo(name).getAttributes().length);
        for (String engine : engines) {
            CompositeData info = (CompositeData) mbs.getAttribute(name, engine);
            assertNotNull(engine, info);
            assertTrue(engine, ((Integer) info.get("instances")) >= 1);
        }
        // The ping sweep runs three instances, and every other engine runs at least one.
        assertEquals(3, ((CompositeData) mbs.getAttribute(name, "PingSweepDiscovery")).get("instances"));
    }

    @Test
    public void z_quitShutsTheEnginesDown() throws Exception {
        DomainController controller = controller();
        PollingsEngine pollings = controller.getPollingsEngine();
        assertTrue(controller.getARPDiscoveryEngine().isActive());
        assertTrue(pollings.isActive());
        // quit runs last by name order, since it stops the engines the other tests use.
        assertFalse(console().execute("quit"));
        assertFalse(controller.getARPDiscoveryEngine().isActive());
        assertFalse(controller.getDeviceClassifierEngine().isActive());
        assertFalse(controller.getPingSweepEngine().isActive());
        assertFalse(pollings.isActive());
        // isActive being false is not enough: the stopped pool must also terminate within 5 s, so
        // no polling thread outlives quit.
        assertTrue("a polling thread went on after the stop", pollings.m_stoppedThreadPool.awaitTermination(5, TimeUnit.SECONDS));
    }
}
