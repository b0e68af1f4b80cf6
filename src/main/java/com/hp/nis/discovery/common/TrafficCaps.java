/*
 * Records whether a device supports RMON and extended RMON, and the maps of their data sources, as
 * a serializable value filled through setters. Each map is stored as the reference passed in and
 * may stay null; toString is the only member that reads the maps, and it reads only their sizes.
 */
package com.hp.nis.discovery.common;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Traffic monitoring capabilities of a device: whether RMON and extended RMON are supported, and
 * the maps of their data sources by index.
 */
public class TrafficCaps implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean m_rmonSupported;
    private boolean m_xRmonSupported;
    private LinkedHashMap m_rmonStatsMap;
    private LinkedHashMap m_xRmonStatsMap;

    public TrafficCaps() {
    }

    public boolean isRmonSupported() {
        return m_rmonSupported;
    }

    public void setRmonSupported(boolean rmonSupported) {
        m_rmonSupported = rmonSupported;
    }

    public boolean isXRmonSupported() {
        return m_xRmonSupported;
    }

    public void setXRmonSupported(boolean xRmonSupported) {
        m_xRmonSupported = xRmonSupported;
    }

    public void setRmonStatsMap(LinkedHashMap rmonStatsMap) {
        m_rmonStatsMap = rmonStatsMap;
    }

    /**
     * The setter is spelled with a lowercase x, unlike isXRmonSupported, and callers must use this
     * exact name.
     */
    public void setxRmonStatsMap(LinkedHashMap xRmonStatsMap) {
        m_xRmonStatsMap = xRmonStatsMap;
    }

    public String toString() {
        // A null map counts as 0 sources, so the text can be built before the maps are set; for
        // example, RMON with 3 sources and no extended map gives rmon=true, xRmon=false,
        // rmonSources=3, xRmonSources=0.
        return "rmon=" + m_rmonSupported + ", xRmon=" + m_xRmonSupported
                + ", rmonSources=" + (m_rmonStatsMap == null ? 0 : m_rmonStatsMap.size())
                + ", xRmonSources=" + (m_xRmonStatsMap == null ? 0 : m_xRmonStatsMap.size());
    }
}
