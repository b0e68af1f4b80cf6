package com.hp.nis.discovery.common;

/**
 * A device that does not answer SNMP, device type 4; its IP address is its unique id.
 */
public class UnknownDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 1L;

    /**
     * This adds nothing to DeviceInfo; the subclass type alone marks the kind of device.
     */
    public UnknownDeviceInfo(String ipAddress) {
        super(ipAddress);
    }
}
