package com.hp.nis.discovery.common;

/**
 * A host (end node) that answers SNMP, device type 3.
 */
public class HostDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Sets only the IP. The type stays 0 until setDevType(3) is called.
     */
    public HostDeviceInfo(String ipAddress) {
        super(ipAddress);
    }
}
