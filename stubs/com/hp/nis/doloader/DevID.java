// Stand-in for the device object loader's device identity: the device address and sysObjectID
// plus everything needed to reach it - SNMP v1/v2c communities, v3 user/auth/priv settings,
// timeout/retries, the active SNMP version (0 = unknown) and CLI/SSH parameters.
package com.hp.nis.doloader;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DevID implements Serializable {
    private static final long serialVersionUID = 1L;

    private InetAddress m_addr;
    private String m_sysOid;
    private int m_activeSnmpVersion;
    private String m_readComm = "public";
    private String m_writeComm = "private";
    private int m_snmpTimeout = 5000;
    private int m_snmpRetry = 3;
    private String m_snmpUser, m_authPasswd;
    private int m_privType, m_authHash;
    private String m_cliMgrUser, m_cliOperUser, m_sshKey;
    private boolean m_ssh;
    private int m_sshAuth;
    private int m_cliRetry = 3;
    private int m_sshPort = 22;
    private int m_sshVersion = 2;
    private int m_cliTimeout = 10000;
    private String m_terminalType = "vt100";
    private int m_terminalWidth = 80, m_terminalLength = 24;
    private String m_deviceClass;

    /** snmpVersion null means not known yet (active version 0). */
    public DevID(InetAddress addr, Integer snmpVersion) {
        m_addr = addr;
        m_activeSnmpVersion = snmpVersion == null ? 0 : snmpVersion;
    }

    public String getIpAddress() { return m_addr == null ? null : m_addr.getHostAddress(); }

    /** ipAddress must be an address literal or a resolvable name. */
    public void setIpAddress(String ipAddress) {
        try {
            m_addr = InetAddress.getByName(ipAddress);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("unknown host " + ipAddress, e);
        }
    }

    public String getSysOid() { return m_sysOid; }
    public void setSysOid(String sysOid) { m_sysOid = sysOid; }

    public int getActiveSnmpVersion() { return m_activeSnmpVersion; }
    public void setActiveSnmpVersion(int version) { m_activeSnmpVersion = version; }

    public String getSnmpReadCommunityName() { return m_readComm; }
    public void setSnmpReadCommName(String readComm) { m_readComm = readComm; }
    public String getSnmpWriteCommunityName() { return m_writeComm; }
    public void setSnmpWriteCommName(String writeComm) { m_writeComm = writeComm; }

    public int getSnmpTimeout() { return m_snmpTimeout; }
    public void setSnmpTimeout(int timeout) { m_snmpTimeout = timeout; }
    public int getSnmpRetry() { return m_snmpRetry; }
    public void setSnmpRetry(int retry) { m_snmpRetry = retry; }

    /** v1/v2c parameters. */
    public void setSnmpParameters(String readComm, String writeComm, int timeout, int retries) {
        m_readComm = readComm;
        m_writeComm = writeComm;
        m_snmpTimeout = timeout;
        m_snmpRetry = retries;
    }

    /** v3 parameters. */
    public void setSnmpParameters(String user, String authPasswd, String privPasswd, int authType,
            int privType, int timeout, int retries) {
        m_snmpUser = user;
        m_authPasswd = authPasswd;
        m_privType = privType;
        m_snmpTimeout = timeout;
        m_snmpRetry = retries;
    }

    public String getSnmpUsername() { return m_snmpUser; }
    public boolean isSnmpV3Supported() { return m_snmpUser != null && !m_snmpUser.isEmpty(); }
    public String getSnmpAuthPasswd() { return m_authPasswd; }
    public int getSnmpPrivType() { return m_privType; }
    public int getSnmpAuthHash() { return m_authHash; }
    public void setSnmpAuthHash(int authHash) { m_authHash = authHash; }

    public void setCliParameters(String mgrUser, String mgrPasswd, String operUser,
            String operPasswd, String sshKey, boolean ssh, int sshAuth) {
        m_cliMgrUser = mgrUser;
        m_cliOperUser = operUser;
        m_sshKey = sshKey;
        m_ssh = ssh;
        m_sshAuth = sshAuth;
    }

    public String getMgrUsername() { return m_cliMgrUser; }
    public String getOpUsername() { return m_cliOperUser; }
    public String getPublicKey() { return m_sshKey; }
    /** The CLI is reached over SSH (the ssh flag of setCliParameters). */
    public boolean isManagementCliModeSSH() { return m_ssh; }
    /** SSH can be used: CLI mode is SSH or an SSH key is known. */
    public boolean isSshSupported() { return m_ssh || (m_sshKey != null && !m_sshKey.isEmpty()); }
    public int getSSHAuthType() { return m_sshAuth; }
    public int getCliTimeout() { return m_cliTimeout; }
    public String getTerminalType() { return m_terminalType; }
    public int getTerminalWidth() { return m_terminalWidth; }
    public int getTerminalLength() { return m_terminalLength; }
    public int getCliRetry() { return m_cliRetry; }
    public void setCliRetry(int retry) { m_cliRetry = retry; }
    public int getSSHPort() { return m_sshPort; }
    public void setSSHPort(int port) { m_sshPort = port; }
    public int getSSHVersion() { return m_sshVersion; }
    public void setSSHVersion(int version) { m_sshVersion = version; }

    /**
     * The device class name, which the loader sets once it has classified the device; the
     * stand-in sets none.
     */
    public String getDeviceClass() { return m_deviceClass; }

    @Override
    public String toString() {
        return "DevID[" + getIpAddress() + ", snmp v" + m_activeSnmpVersion + ", sysOid=" + m_sysOid + "]";
    }
}
