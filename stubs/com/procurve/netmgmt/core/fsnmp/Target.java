// Stand-in for the SNMP library's target: the device address, community and sysObjectID.
package com.procurve.netmgmt.core.fsnmp;

public class Target {
    private final String m_address;
    private final String m_community;
    private final String m_sysOid;

    public Target(String address, String community, String sysOid) {
        m_address = address;
        m_community = community;
        m_sysOid = sysOid;
    }
}
