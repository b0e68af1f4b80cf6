package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * One neighbour seen by a link-layer protocol (CDP, FDP, LLDP) on a local interface: the local
 * ifIndex and the neighbour's IP, MAC, port name and device id.
 */
public class CdpInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ifIndex is the local port; the c-prefixed fields describe the neighbour on it and stay null
     * until set.
     */
    public int ifIndex;
    public String cIpAddress;
    public String cMacAddress;
    public String cDevicePort;
    public String cDeviceId;

    public CdpInfo() {
    }
}
