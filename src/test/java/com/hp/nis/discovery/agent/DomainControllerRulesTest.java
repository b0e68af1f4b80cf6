/*
 * Checks DomainController's subnet rules and queue wiring on a controller that is built but never
 * started, so each call runs on the test thread. Before each test, setUp makes a fresh subnet
 * vector and a fresh controller that is given it. The tests then add SubnetData to that vector
 * directly and query isManagedIpAddress. The asserts on m_subnets.size() count on the controller
 * keeping that same vector, not a copy.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.SubnetData;

import org.junit.Before;
import org.junit.Test;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * DomainController's subnet rules, on a controller built as DiscoveryAgent builds it but not
 * started.
 */
public class DomainControllerRulesTest {

    private Vector<SubnetData> m_subnets;
    private DomainController m_controller;

    /**
     * A non-null ranges string, "from,to" pairs joined by "|", marks the subnet as restricted. A
     * null ranges string leaves the whole subnet unrestricted.
     */
    private static SubnetData subnet(String ip, String mask, String ranges) {
        SubnetData sd = new SubnetData(ip);
        sd.setSubnetMask(mask);
        if (ranges != null) {
            sd.setRestrictedRange(true);
            sd.setIpAddressRangeStr(ranges);
        }
        return sd;
    }

    @Before
    public void setUp() {
        m_subnets = new Vector<SubnetData>();
        m_controller = new DomainController(null, new PropertyDB("Domain"), 2, null,
                new Vector<DeviceInfo>(), m_subnets, 1);
    }

    /**
     * Mask .240 spans 16 addresses. In the first subnet (.0 to .15), only .2 to .4 and .8 to .9
     * count, both ends included, so .6 and .0 fail. The unrestricted .16 subnet (.16 to .31) takes
     * .20 but not its own address .16, and .40 lies in neither subnet.
     */
    @Test
    public void restrictedRangesDecideWhatIsManaged() {
        m_subnets.add(subnet("127.0.0.0", "255.255.255.240", "127.0.0.2,127.0.0.4|127.0.0.8,127.0.0.9"));
        m_subnets.add(subnet("127.0.0.16", "255.255.255.240", null));
        assertTrue(m_controller.isManagedIpAddress("127.0.0.2"));
        assertTrue(m_controller.isManagedIpAddress("127.0.0.4"));
        assertTrue(m_controller.isManagedIpAddress("127.0.0.9"));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.6"));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.0"));
        assertTrue(m_controller.isManagedIpAddress("127.0.0.20"));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.16"));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.40"));
    }

    /**
     * The /24 subnet also holds .20 and only allows .2 to .3. Because it comes first, .20 is
     * refused even though the later unrestricted subnet holds it.
     */
    @Test
    public void theFirstSubnetHoldingTheAddressDecides() {
        m_subnets.add(subnet("127.0.0.0", "255.255.255.0", "127.0.0.2,127.0.0.3"));
        m_subnets.add(subnet("127.0.0.16", "255.255.255.240", null));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.20"));
    }

    @Test
    public void aRangeWithoutItsEndIsNotManaged() {
        m_subnets.add(subnet("127.0.0.0", "255.255.255.0", "127.0.0.2"));
        assertFalse(m_controller.isManagedIpAddress("127.0.0.2"));
    }

    @Test
    public void stoppingLinkLayerHandsArpOnPastIt() {
        // On the unstarted controller, stopping engine 0 leaves ARP's output queue as the very
        // object the attribute engine reads.
        m_controller.stop(0);
        assertSame(m_controller.getDeviceAttributeEngine().getInputQueue(),
                m_controller.getARPDiscoveryEngine().getOutputQueue());
    }

    /**
     * The address is fixed, so the ordering below depends only on the device type.
     */
    private static DeviceInfo device(int type) {
        DeviceInfo dev = new ProcurveDeviceInfo("127.0.0.2");
        dev.setDevType(type);
        return dev;
    }

    @Test
    public void devicesQueueByTypeTheSameWhicheverComesFirst() {
        DeviceAttributeEngine engine = m_controller.getDeviceAttributeEngine();
        // Equal types compare as 0. The sign flips with the argument order, so type 2 sorts ahead
        // of type 4 either way round.
        assertEquals(0, engine.compare(device(1), device(1)));
        assertEquals(0, engine.compare(device(4), device(4)));
        assertTrue(engine.compare(device(2), device(4)) < 0);
        assertTrue(engine.compare(device(4), device(2)) > 0);
    }

    @Test
    public void aSubnetIsAddedOncePerAddressAndAnUnknownOneIsNotRemoved() {
        m_controller.addSubnet(subnet("127.0.0.16", "255.255.255.240", null));
        // A second add with the same address but another mask is ignored. It neither grows the
        // list nor queues a second ping sweep.
        m_controller.addSubnet(subnet("127.0.0.16", "255.255.255.248", null));
        assertEquals(1, m_subnets.size());
        assertEquals(1, m_controller.getPingSweepEngine().getInputQueue().size());
        // Removing an address that was never added returns false and leaves the list as it was.
        assertFalse(m_controller.removeSubnet(subnet("127.0.0.48", "255.255.255.240", null)));
        assertEquals(1, m_subnets.size());
    }
}
