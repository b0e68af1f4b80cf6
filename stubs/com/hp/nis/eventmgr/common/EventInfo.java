// Stand-in for the event manager's event record: source (device address), event id (dotted OID
// text), base text and, when known, the security source port.
package com.hp.nis.eventmgr.common;

import java.io.Serializable;

public class EventInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String m_source;
    private final String m_eventId;
    private final String m_baseText;
    private String m_securitySourcePort;

    public EventInfo(String source, String eventId, String baseText) {
        m_source = source;
        m_eventId = eventId;
        m_baseText = baseText;
    }

    public String getSource() { return m_source; }
    public String getEventId() { return m_eventId; }
    public String getBaseText() { return m_baseText; }
    public String getSecuritySourcePort() { return m_securitySourcePort; }
    public void setSecuritySourcePort(String port) { m_securitySourcePort = port; }

    @Override
    public String toString() {
        return "EventInfo[source=" + m_source + ", id=" + m_eventId + ", text=" + m_baseText
                + ", port=" + m_securitySourcePort + "]";
    }
}
