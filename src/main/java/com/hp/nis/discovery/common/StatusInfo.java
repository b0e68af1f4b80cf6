package com.hp.nis.discovery.common;

import com.hp.jcore.util.PropertyDB;

import java.io.Serializable;

/**
 * Status of one discovery engine of an agent, reported to the server: engine id, state
 * (1 running, 2 stopped, -1 idle), the agent's domain id and a text such as "Started ...".
 */
public class StatusInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int m_id;
    /**
     * A new StatusInfo holds 0 in id and status until they are set, and 0 is none of the listed
     * states.
     */
    private int m_status;
    private long m_domainId;
    private String m_description;

    public StatusInfo() {
    }

    public int getId() {
        return m_id;
    }

    public int getStatus() {
        return m_status;
    }

    public void setId(int id) {
        m_id = id;
    }

    public void setStatus(int status) {
        m_status = status;
    }

    public void setDomainId(long domainId) {
        m_domainId = domainId;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * The status as a PropertyDB named after the engine id, with the keys Id, Status, DomainId
     * and Description (the last only when set).
     */
    public PropertyDB getAsPropertyDB() {
        // The engine id names the database, so each engine's status goes to its own PropertyDB.
        PropertyDB pdb = new PropertyDB(String.valueOf(m_id));
        // Every value is stored as a string, for example status -1 becomes "-1" and domain id 0
        // becomes "0".
        pdb.setString(null, "Id", String.valueOf(m_id));
        pdb.setString(null, "Status", String.valueOf(m_status));
        pdb.setString(null, "DomainId", String.valueOf(m_domainId));
        if (m_description != null) {
            pdb.setString(null, "Description", m_description);
        }
        return pdb;
    }

    public String toString() {
        return "id=" + m_id + ", status=" + m_status + ", domainId=" + m_domainId
                + ", description=" + m_description;
    }
}
