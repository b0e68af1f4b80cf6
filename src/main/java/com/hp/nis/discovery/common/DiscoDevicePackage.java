package com.hp.nis.discovery.common;

import com.hp.nis.doloader.DevID;

import java.io.Serializable;

/**
 * A manual discovery request from a client, as sent by the server: the requesting client, how to
 * reach the device (DevID, communities, credentials), which attributes to discover and whether
 * secondary discovery runs in a separate thread.
 */
public class DiscoDevicePackage implements Serializable {

    /**
     * Keep this UID only while field changes stay serialization-compatible, since the server sends
     * these objects to the agent.
     */
    private static final long serialVersionUID = 1L;

    private long m_clientID;
    private DevID m_devID;
    private String m_readComm;
    private String m_writeComm;
    private DeviceAccessCredentials m_deviceAccessCredentials;
    /**
     * Starts false, unlike DeviceInfo, where a new device starts on the defaults. The value has to
     * be copied across explicitly.
     */
    private boolean m_useDefaults;
    private boolean m_secondarySeperate;
    private String m_discoAttributes;

    public DiscoDevicePackage() {
    }

    public long getClientID() {
        return m_clientID;
    }

    public void setClientID(long clientID) {
        m_clientID = clientID;
    }

    /**
     * Access id for the device, or null to let the agent build a default one.
     */
    public DevID getDevID() {
        return m_devID;
    }

    public void setDevID(DevID devID) {
        m_devID = devID;
    }

    /**
     * These communities are held apart from the ones in getDeviceAccessCredentials. This class
     * does not reconcile the two.
     */
    public String getReadComm() {
        return m_readComm;
    }

    public void setReadComm(String readComm) {
        m_readComm = readComm;
    }

    public String getWriteComm() {
        return m_writeComm;
    }

    public void setWriteComm(String writeComm) {
        m_writeComm = writeComm;
    }

    public DeviceAccessCredentials getDeviceAccessCredentials() {
        return m_deviceAccessCredentials;
    }

    public void setDeviceAccessCredentials(DeviceAccessCredentials deviceAccessCredentials) {
        m_deviceAccessCredentials = deviceAccessCredentials;
    }

    public boolean getUseDefaults() {
        return m_useDefaults;
    }

    public void setUseDefaults(boolean useDefaults) {
        m_useDefaults = useDefaults;
    }

    /**
     * True when secondary discovery is to run in a separate thread rather than in the one doing
     * the manual discovery.
     */
    public boolean isSecondarySeperate() {
        return m_secondarySeperate;
    }

    /**
     * Attribute filter: empty or DiscoveryAttribute.ALL_ATTRIBUTES for all, otherwise the ids of
     * the attributes to discover.
     */
    public String getDiscoAttributes() {
        return m_discoAttributes;
    }

    public void setDiscoAttributes(String discoAttributes) {
        m_discoAttributes = discoAttributes;
    }
}
