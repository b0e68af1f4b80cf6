package com.hp.nis.discovery.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * A link up or link down event on one port of a device. Two events are equal when device IP, port
 * and direction are equal, which is what event throttling relies on.
 */
public class LinkEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so the hash never changes while an event sits in a set or map.
     */
    private final String m_deviceIp;
    private final String m_port;
    private final boolean m_linkUp;

    public LinkEvent(String deviceIp, String port, boolean linkUp) {
        m_deviceIp = deviceIp;
        m_port = port;
        m_linkUp = linkUp;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkEvent)) {
            return false;
        }
        LinkEvent other = (LinkEvent) obj;
        // A null IP or port is allowed, and it equals only another null in the same field.
        return m_linkUp == other.m_linkUp
                && Objects.equals(m_deviceIp, other.m_deviceIp)
                && Objects.equals(m_port, other.m_port);
    }

    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal events land in the same
        // bucket.
        return Objects.hash(m_deviceIp, m_port, Boolean.valueOf(m_linkUp));
    }

    public String toString() {
        return m_deviceIp + ":" + m_port + (m_linkUp ? " linkUp" : " linkDown");
    }
}
