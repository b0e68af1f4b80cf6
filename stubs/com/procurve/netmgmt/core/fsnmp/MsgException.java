// Stand-in for the SNMP library's failure of an SNMP exchange.
package com.procurve.netmgmt.core.fsnmp;

public class MsgException extends Exception {
    public MsgException(String msg) {
        super(msg);
    }
}
