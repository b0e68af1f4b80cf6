package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * The class found for one port by port classification (1 edge, 2 infrastructure, -1 unknown) and
 * the device connected to it. It copies the port's identity, so the PortInfo itself is not
 * changed.
 */
public class PortClassTransferObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private int m_portNumber;
    private int m_ifIndex;
    private String m_portName;
    private int m_portClass;
    private String m_connectedDev;

    /**
     * A null port leaves port number and ifIndex at 0 and the name null. Class and connected
     * device stay unset until their setters run, so toString prints class 0 and null.
     */
    public PortClassTransferObject(PortInfo port) {
        if (port != null) {
            m_portNumber = port.getPortNumber();
            m_ifIndex = port.getIfIndex();
            m_portName = port.getPortName();
        }
    }

    public void setPortClass(int portClass) {
        m_portClass = portClass;
    }

    public void setConnectedDev(String connectedDev) {
        m_connectedDev = connectedDev;
    }

    public String toString() {
        return "port " + m_portNumber + " (" + m_portName + ", ifIndex " + m_ifIndex + ") class "
                + m_portClass + " -> " + m_connectedDev;
    }
}
