/*
 * Holds a device's sysName, sysContact and sysLocation as plain strings, set and read only through
 * the setters and getters below; each field stays null until its setter is called, and no setter
 * checks or trims its value.
 */
package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * The MIB-II system group of a device: sysName, sysContact and sysLocation.
 */
public class SysInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m_sysName;
    private String m_sysContact;
    private String m_sysLocation;

    public SysInfo() {
    }

    public String getSysName() {
        return m_sysName;
    }

    public void setSysName(String sysName) {
        m_sysName = sysName;
    }

    public String getSysContact() {
        return m_sysContact;
    }

    public void setSysContact(String sysContact) {
        m_sysContact = sysContact;
    }

    public String getSysLocation() {
        return m_sysLocation;
    }

    public void setSysLocation(String sysLocation) {
        m_sysLocation = sysLocation;
    }
}
