package com.hp.nis.discovery.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ports of one device whose class was changed by port classification, sent to the server.
 */
public class PortClassList implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_deviceIp;
    private ArrayList<PortClassTransferObject> m_ports = new ArrayList<PortClassTransferObject>();

    public PortClassList() {
    }

    public PortClassList(DeviceInfo device) {
        if (device != null) {
            // A null device leaves the IP null.
            m_deviceIp = device.getIpAddress();
        }
    }

    public String getDeviceIp() {
        return m_deviceIp;
    }

    /**
     * A copy of the ports.
     */
    public ArrayList<PortClassTransferObject> getPorts() {
        // Callers may change the returned list without affecting this one. The port objects
        // themselves are shared.
        return new ArrayList<PortClassTransferObject>(m_ports);
    }

    public void addPort(PortClassTransferObject port) {
        // Not synchronized. Null and duplicate ports are kept as given.
        m_ports.add(port);
    }

    public int size() {
        return m_ports.size();
    }

    /**
     * Removes all ports.
     */
    public void cleanUp() {
        m_ports.clear();
    }

    /**
     * A copy with the same device IP and its own list of the same ports, so later changes to this
     * list do not affect the copy.
     */
    public PortClassList newInstance() {
        PortClassList copy = new PortClassList();
        copy.m_deviceIp = m_deviceIp;
        // Shallow copy: both lists hold the same port objects, so a change made inside a port
        // shows in both.
        copy.m_ports.addAll(m_ports);
        return copy;
    }

    public String toString() {
        return m_deviceIp + " " + m_ports;
    }
}
