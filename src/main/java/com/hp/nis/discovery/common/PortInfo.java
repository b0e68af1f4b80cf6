package com.hp.nis.discovery.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One port (interface) of a device: ifIndex, ifType, ifDescr, port number and name, the
 * user-set friendly name, and the member ports when it is a trunk or a mesh port.
 */
public class PortInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are public fields that the getters and setters also use, so a direct write and a
     * setter change the same value.
     */
    public int ifIndex;
    public int ifType;
    public String ifDescr;

    private int m_portNumber;
    private String m_portName;
    private String m_friendlyName;
    /**
     * Raw lists are stored as given, not copied, so later changes by the caller show through here.
     */
    private ArrayList m_trunkMembers;
    private ArrayList m_meshMembers;

    public PortInfo() {
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(int index) {
        ifIndex = index;
    }

    public int getIfType() {
        return ifType;
    }

    public void setIfType(int type) {
        ifType = type;
    }

    public int getPortNumber() {
        return m_portNumber;
    }

    public void setPortNumber(int portNumber) {
        m_portNumber = portNumber;
    }

    public String getPortName() {
        return m_portName;
    }

    public void setPortName(String portName) {
        m_portName = portName;
    }

    public void setFriendlyName(String friendlyName) {
        m_friendlyName = friendlyName;
    }

    /**
     * Member ports of this trunk port, as read from the device.
     */
    public void setTrunkMembers(ArrayList trunkMembers) {
        m_trunkMembers = trunkMembers;
    }

    /**
     * Member ports of the mesh this port belongs to, as read from the device.
     */
    public void setMeshMembers(ArrayList meshMembers) {
        m_meshMembers = meshMembers;
    }

    /**
     * The friendly name is appended only when it is set and non-empty. A null ifDescr or port name
     * still prints, as "null".
     */
    public String toString() {
        return "port " + m_portNumber + " (" + m_portName + "), ifIndex " + ifIndex + ", ifType "
                + ifType + ", " + ifDescr
                + (m_friendlyName != null && m_friendlyName.length() > 0 ? ", " + m_friendlyName : "");
    }
}
