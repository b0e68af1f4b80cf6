package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * One IP interface of a device: address, subnet mask and the ifIndex it is bound to.
 */
public class InterfaceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String ipAddr;
    public String subnetMask;
    /**
     * ifIndex is 0 until set. ipAddr may be null, which addInterface tolerates.
     */
    public int ifIndex;

    public InterfaceInfo() {
    }
}
