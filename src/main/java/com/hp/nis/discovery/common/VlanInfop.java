package com.hp.nis.discovery.common;

/**
 * VlanInfo that the agent creates itself from a device IP, for the VLAN part of a manual
 * discovery or re-discovery.
 */
public class VlanInfop extends VlanInfo {

    private static final long serialVersionUID = 1L;

    /**
     * This adds no state; only the subclass type tells it apart from a VlanInfo.
     */
    public VlanInfop(String ipAddress) {
        super(ipAddress);
    }
}
