/*
 * Checks the ping sweep's address arithmetic and DeviceUtil's address and MAC helpers with fixed
 * inputs. Most checks call static methods directly. The MAC test first writes a temporary settings
 * file and loads it through DiscoveryAgentComponent.readKnownMacs, so its VMware checks depend on
 * that load running first.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.framework.ComponentInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The address and MAC rules the sweep and the classifier rest on: DeviceUtil's helpers and the
 * ping sweep's address arithmetic.
 */
public class AddressAndMacRulesTest {

    @Test
    public void nextAddressCarriesIntoTheHigherOctetFromZero() {
        assertEquals("127.0.0.6", PingSweepThread.getNextIpAddr("127.0.0.5"));
        assertEquals("127.0.1.0", PingSweepThread.getNextIpAddr("127.0.0.255"));
        assertEquals("127.1.0.0", PingSweepThread.getNextIpAddr("127.0.255.255"));
    }

    @Test
    public void sweepEndLeavesOutTheBroadcastAddress() {
        assertEquals("127.0.0.254", PingSweepThread.getMaxSubnetIp("127.0.0.0", "255.255.255.0"));
        assertEquals("127.0.1.254", PingSweepThread.getMaxSubnetIp("127.0.0.0", "255.255.254.0"));
    }

    @Test
    public void subnetAddressAndValidity() {
        // 18 AND 240 is 16, so the /28 mask maps .18 to the subnet address .16.
        assertEquals("127.0.0.16", DeviceUtil.getSubnetAddr("127.0.0.18", "255.255.255.240"));
        assertEquals("127.0.0.0", DeviceUtil.getSubnetAddr("127.0.0.200", "255.255.255.0"));
        assertTrue(DeviceUtil.isValidIpAddr("127.0.0.2"));
        assertFalse(DeviceUtil.isValidIpAddr("127.0.0"));
        // A first octet of 0 or 224, a non-numeric or missing octet, and null are all rejected.
        assertFalse(DeviceUtil.isValidIpAddr("0.0.0.2"));
        assertFalse(DeviceUtil.isValidIpAddr("224.0.0.2"));
        assertFalse(DeviceUtil.isValidIpAddr("127.0.x.2"));
        assertFalse(DeviceUtil.isValidIpAddr(null));
    }

    @Test
    public void macConversionsAndKnownVirtualMacs() throws Exception {
        long mac = DeviceUtil.getMacAddressAsLong("02:10:00:00:00:0a");
        assertEquals(0x02100000000aL, mac);
        assertEquals("02:10:00:00:00:0a", DeviceUtil.getMacAddressAsString(mac));
        // Text that cannot be parsed gives -1 rather than an exception.
        assertEquals(-1, DeviceUtil.getMacAddressAsLong("not a mac"));

        File settings = File.createTempFile("DiscoveryAgent", ".scp");
        settings.deleteOnExit();
        // The empty entry and "zz" are skipped, so only two prefixes are kept, as the size check
        // confirms.
        Files.write(settings.toPath(), "VMWARE_MACS=00:50:56,,zz,00:0c:29\n".getBytes());
        DiscoveryAgentComponent.readKnownMacs(new ComponentInfo(settings));
        assertEquals(2, DiscoveryAgentComponent.getKnownMacList().size());
        assertTrue(DeviceUtil.isVMwareMac("00:50:56:aa:bb:cc"));
        assertFalse(DeviceUtil.isVMwareMac("02:10:00:00:00:0a"));
        // The all-VMware check needs every MAC to match a prefix, while the any-VMware check needs
        // only one.
        assertTrue(DeviceUtil.checkIfAllAreVmwareMacs(new ArrayList<String>(
                Arrays.asList("00:50:56:00:00:01", "00:0c:29:00:00:02"))));
        assertFalse(DeviceUtil.checkIfAllAreVmwareMacs(new ArrayList<String>(
                Arrays.asList("00:50:56:00:00:01", "02:10:00:00:00:0a"))));
        assertTrue(DeviceUtil.checkIfAnyVmwareMacs(new ArrayList<String>(
                Arrays.asList("02:10:00:00:00:0a", "00:0c:29:00:00:02"))));
    }
}
