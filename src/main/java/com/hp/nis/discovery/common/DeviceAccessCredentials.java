/*
 * Holds the SNMP and CLI access settings for reaching a device as one serializable value. Each
 * getter returns exactly what its setter stored, with no checks or defaults applied, so a new
 * instance reads 0 for every int and null for every string until set.
 */
package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Credentials for reaching devices: SNMP v1/v2 communities, SNMPv3 user settings, timeouts and
 * retries, and the CLI (telnet/SSH) accounts and settings.
 */
public class DeviceAccessCredentials implements Serializable {

    /**
     * Deserialization accepts a stream only if its stored id matches this value, so keeping it
     * fixed lets instances written before a field change still load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given with no range check; a new instance reads 0 here, which is none of the
     * documented versions 1, 2 or 3.
     */
    private int m_snmpVersion;
    /**
     * Reads 0, the documented value for no secondary version, until a setter changes it.
     */
    private int m_secondarySnmpVersion;
    private String m_snmpReadCommunity;
    private String m_snmpWriteCommunity;
    private int m_snmpTimeout;
    private int m_snmpRetries;
    private String m_snmpUserName;
    private String m_snmpAuthPasswd;
    private String m_snmpPrivPasswd;
    /**
     * The fields from here to m_cliSshAuth, plus m_snmpPrivPasswd, have getters but no setter in
     * this class, so on an instance built here they keep 0 or null.
     */
    private int m_snmpAuthType;
    private int m_snmpPrivType;
    private int m_cliMode;
    private String m_cliManagerUserName;
    private String m_cliManagerPassword;
    private String m_cliOperatorUserName;
    private String m_cliOperatorPassword;
    private String m_cliSSHKey;
    private int m_cliSshAuth;
    private int m_cliTimeout;
    private int m_cliRetries;
    private int m_cliSshPort;
    private int m_cliSshVersion;

    /**
     * Leaves every field at its Java default, so callers must set each value they later read.
     */
    public DeviceAccessCredentials() {
    }

    /**
     * SNMP version to use first: 1, 2 or 3.
     */
    public int getSnmpVersion() {
        return m_snmpVersion;
    }

    public void setSnmpVersion(int snmpVersion) {
        m_snmpVersion = snmpVersion;
    }

    /**
     * SNMP version tried when the first fails; 0 for none.
     */
    public int getSecondarySnmpVersion() {
        return m_secondarySnmpVersion;
    }

    public void setSecondarySnmpVersion(int secondarySnmpVersion) {
        m_secondarySnmpVersion = secondarySnmpVersion;
    }

    public String getSnmpReadCommunity() {
        return m_snmpReadCommunity;
    }

    public void setSnmpReadCommunity(String snmpReadCommunity) {
        m_snmpReadCommunity = snmpReadCommunity;
    }

    /**
     * Getter and setter are spelled with a lowercase w, and callers must use these exact names.
     */
    public String getSnmpwriteCommunity() {
        return m_snmpWriteCommunity;
    }

    public void setSnmpwriteCommunity(String snmpWriteCommunity) {
        m_snmpWriteCommunity = snmpWriteCommunity;
    }

    public int getSnmpTimeout() {
        return m_snmpTimeout;
    }

    public void setSnmpTimeout(int snmpTimeout) {
        m_snmpTimeout = snmpTimeout;
    }

    public int getSnmpRetries() {
        return m_snmpRetries;
    }

    public void setSnmpRetries(int snmpRetries) {
        m_snmpRetries = snmpRetries;
    }

    public String getSnmpUserName() {
        return m_snmpUserName;
    }

    public void setSnmpUserName(String snmpUserName) {
        m_snmpUserName = snmpUserName;
    }

    public String getSnmpAuthPasswd() {
        return m_snmpAuthPasswd;
    }

    public void setSnmpAuthPasswd(String snmpAuthPasswd) {
        m_snmpAuthPasswd = snmpAuthPasswd;
    }

    public String getSnmpPrivPasswd() {
        return m_snmpPrivPasswd;
    }

    /**
     * SNMPv3 authentication type 1, 2 or 3, which the agent maps to DevID auth hash 0, 1 or 2.
     */
    public int getSnmpAuthType() {
        // Stored without mapping; the agent converts the value, so 1 becomes hash 0 and 3 becomes
        // hash 2.
        return m_snmpAuthType;
    }

    public void setSnmpAuthType(int snmpAuthType) {
        m_snmpAuthType = snmpAuthType;
    }

    public int getSnmpPrivType() {
        return m_snmpPrivType;
    }

    /**
     * CLI access mode; 2 is SSH.
     */
    public int getCliMode() {
        // Compared against 2 to choose SSH, but this class never assigns it, so it stays 0 unless
        // set by deserialization.
        return m_cliMode;
    }

    public String getCliManagerUserName() {
        return m_cliManagerUserName;
    }

    public String getCliManagerPassword() {
        return m_cliManagerPassword;
    }

    public String getCliOperatorUserName() {
        return m_cliOperatorUserName;
    }

    public String getCliOperatorPassword() {
        return m_cliOperatorPassword;
    }

    public String getCliSSHKey() {
        return m_cliSSHKey;
    }

    /**
     * SSH authentication type.
     */
    public int getCliSshAuth() {
        return m_cliSshAuth;
    }

    public int getCliTimeout() {
        return m_cliTimeout;
    }

    public void setCliTimeout(int cliTimeout) {
        m_cliTimeout = cliTimeout;
    }

    public int getCliRetries() {
        return m_cliRetries;
    }

    public void setCliRetries(int cliRetries) {
        m_cliRetries = cliRetries;
    }

    public int getCliSshPort() {
        return m_cliSshPort;
    }

    /**
     * Taken as given with no check that it lies in 1 to 65535.
     */
    public void setCliSshPort(int cliSshPort) {
        m_cliSshPort = cliSshPort;
    }

    public int getCliSshVersion() {
        return m_cliSshVersion;
    }

    public void setCliSshVersion(int cliSshVersion) {
        m_cliSshVersion = cliSshVersion;
    }
}
