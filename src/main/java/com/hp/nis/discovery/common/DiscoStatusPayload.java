package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Progress of a manual discovery, sent to the server for the client that asked for it: client id,
 * device IP, percentage done and a status text.
 */
public class DiscoStatusPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Public fields with no checks. m_percComplete is meant as a percentage, but any int is
     * accepted.
     */
    public long m_clientID;
    public String m_ipAddress;
    public int m_percComplete;
    public String m_status;

    public DiscoStatusPayload() {
    }
}
