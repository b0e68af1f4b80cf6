// Stand-in for the framework's server event: a source name, a numeric event id and a text.
package com.hp.jcore.eventserver;

import java.io.Serializable;

public class SEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String m_source;
    private final long m_eventId;
    private final String m_text;

    public SEvent(String source, long eventId, String text) {
        m_source = source;
        m_eventId = eventId;
        m_text = text;
    }

    @Override
    public String toString() {
        return "SEvent[source=" + m_source + ", id=" + m_eventId + ", text=" + m_text + "]";
    }
}
