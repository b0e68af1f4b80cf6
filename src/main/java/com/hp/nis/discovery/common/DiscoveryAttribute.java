package com.hp.nis.discovery.common;

import com.hp.jcore.util.PropertyDB;

import java.io.Serializable;

/**
 * One kind of device attribute a discovery can be limited to (basic attributes, port settings, or
 * a secondary discovery capability). The id is what appears in a discovery's attribute filter.
 */
public class DiscoveryAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filter value that selects every attribute.
     */
    public static final String ALL_ATTRIBUTES = "All Attributes";

    /**
     * Id of the basic device attributes, found by device inspection.
     */
    public static final String BASIC_DEVICE_ATTRIBUTES = "Basic Device Attributes";

    private String m_id;
    private String m_name;
    private String m_description;

    public DiscoveryAttribute(String id, String name) {
        m_id = id;
        m_name = name;
    }

    public DiscoveryAttribute(String id, String name, String description) {
        m_id = id;
        m_name = name;
        m_description = description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * The attribute as a PropertyDB named after its id, with the keys Id, Name and Description
     * (each only when set).
     */
    public PropertyDB getAsPropertyDB() {
        // The PropertyDB is named after m_id even when m_id is null. Unset fields become missing
        // keys rather than null values.
        PropertyDB pdb = new PropertyDB(m_id);
        if (m_id != null) {
            pdb.setString(null, "Id", m_id);
        }
        if (m_name != null) {
            pdb.setString(null, "Name", m_name);
        }
        if (m_description != null) {
            pdb.setString(null, "Description", m_description);
        }
        return pdb;
    }
}
