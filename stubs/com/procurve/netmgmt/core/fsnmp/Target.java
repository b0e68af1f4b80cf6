// Stand-in for the SNMP library's target (device address, community and sysObjectID); the agent
// only creates one, so it keeps nothing.
package com.procurve.netmgmt.core.fsnmp;

public class Target {
    public Target(String address, String community, String sysOid) {
    }
}
