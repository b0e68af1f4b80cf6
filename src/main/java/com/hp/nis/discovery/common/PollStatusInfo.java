package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Result of polling one device: its IP, the agent (domain) id and whether it answered. Ordered by
 * IP address.
 */
public class PollStatusInfo implements Serializable, Comparable<PollStatusInfo> {

    private static final long serialVersionUID = 1L;

    private String m_ipAddress;
    private long m_domainId;
    private boolean m_status;

    public PollStatusInfo(String ipAddress, long domainId, boolean status) {
        m_ipAddress = ipAddress;
        m_domainId = domainId;
        m_status = status;
    }

    public int compareTo(PollStatusInfo o) {
        // Null or invalid addresses map to -1 and sort before every valid one, all comparing equal
        // to each other. equals stays identity.
        return Long.compare(DiscoUtils.toLong(m_ipAddress), DiscoUtils.toLong(o.m_ipAddress));
    }

    public String toString() {
        return m_ipAddress + (m_status ? " up" : " down") + " (agent " + m_domainId + ")";
    }
}
