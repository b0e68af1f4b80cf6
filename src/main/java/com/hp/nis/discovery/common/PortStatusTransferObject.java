package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Fresh attributes of one port after a link up or link down, sent to the server by passive
 * discovery, with the direction of the change and who triggered it.
 */
public class PortStatusTransferObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_deviceIp;
    private PortInfo m_portInfo;
    /**
     * This defaults to false, so a link-up report must call setLinkUp(true).
     */
    private boolean m_linkUp;
    /**
     * The trigger stays null until setTriggeredBy runs.
     */
    private DiscoveryTrigger m_triggeredBy;

    public PortStatusTransferObject(String deviceIp, PortInfo portInfo) {
        m_deviceIp = deviceIp;
        // The PortInfo is held by reference and is not copied.
        m_portInfo = portInfo;
    }

    public String getDeviceIp() {
        return m_deviceIp;
    }

    public PortInfo getPortInfo() {
        return m_portInfo;
    }

    public boolean isLinkUp() {
        return m_linkUp;
    }

    public DiscoveryTrigger getTriggeredBy() {
        return m_triggeredBy;
    }

    public void setLinkUp(boolean linkUp) {
        m_linkUp = linkUp;
    }

    public void setTriggeredBy(DiscoveryTrigger triggeredBy) {
        m_triggeredBy = triggeredBy;
    }
}
