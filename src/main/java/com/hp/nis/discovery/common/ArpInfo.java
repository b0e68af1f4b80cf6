package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * One ARP cache entry of a device: an IP address and the MAC address it resolves to.
 */
public class ArpInfo implements Serializable {

    /**
     * Both fields are public with no checks, and either may be null; toString then prints "null".
     */
    private static final long serialVersionUID = 1L;

    public String ipAddr;
    public String mac;

    public ArpInfo() {
    }

    public String toString() {
        return ipAddr + " -> " + mac;
    }
}
