package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * One forwarding database entry of a switch: a MAC address learnt on a port number.
 */
public class PortMacEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_macAddr;
    /**
     * Only the port number is kept, not an ifIndex. A new entry has port 0 and a null MAC until
     * they are set.
     */
    private int m_portNum;

    public PortMacEntry() {
    }

    public String getMacAddr() {
        return m_macAddr;
    }

    public void setMacAddr(String macAddr) {
        m_macAddr = macAddr;
    }

    public int getPortNum() {
        return m_portNum;
    }

    public void setPortNum(int portNum) {
        m_portNum = portNum;
    }

    public String toString() {
        return "port " + m_portNum + " : " + m_macAddr;
    }
}
