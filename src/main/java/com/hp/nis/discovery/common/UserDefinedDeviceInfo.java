package com.hp.nis.discovery.common;

/**
 * A device the user added by hand on the server; it is polled by SNMP, or by ping when SNMP fails.
 */
public class UserDefinedDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Only the type differs from DeviceInfo; the IP is passed straight to it.
     */
    public UserDefinedDeviceInfo(String ipAddress) {
        super(ipAddress);
    }
}
