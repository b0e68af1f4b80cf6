package com.hp.nis.discovery.common;

import java.util.HashMap;

/**
 * A managed network device (switch or router), device type 1. Adds the event ids
 * of a manual discovery and the results of the secondary discovery capabilities.
 */
public class ProcurveDeviceInfo extends DeviceInfo {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids start at -1, the value for no event, until a manual discovery sets them.
     */
    private long m_eventId = -1;
    private long m_finishId = -1;
    /**
     * The map is created with the object and no setter replaces it, so callers may put into or
     * clear the returned map directly.
     */
    private HashMap<String, Object> m_secondaryDiscoMap = new HashMap<String, Object>();

    public ProcurveDeviceInfo(String ipAddress) {
        super(ipAddress);
    }

    /**
     * Event id for progress reports of a manual discovery; -1 means none are posted.
     */
    public long getEventId() {
        return m_eventId;
    }

    public void setEventId(long eventId) {
        m_eventId = eventId;
    }

    /**
     * Event id for the final report of a manual discovery; -1 means none is posted.
     */
    public long getFinishId() {
        return m_finishId;
    }

    public void setFinishId(long finishId) {
        m_finishId = finishId;
    }

    /**
     * Results of secondary discovery by capability name; the live map, never null.
     */
    public HashMap<String, Object> getSecondaryDiscoMap() {
        return m_secondaryDiscoMap;
    }
}
