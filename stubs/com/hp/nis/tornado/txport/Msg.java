// Stand-in for the transport's message: source and destination addresses, a topic, a long data
// word (the message type) and an arbitrary payload.
package com.hp.nis.tornado.txport;

import java.io.Serializable;

public class Msg implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DAddr m_src;
    private final DAddr m_dst;
    private final String m_topic;
    private final long m_data;
    private final Object m_payload;

    public Msg(DAddr src, DAddr dst, String topic, long data, Object payload) {
        m_src = src;
        m_dst = dst;
        m_topic = topic;
        m_data = data;
        m_payload = payload;
    }

    public DAddr getSource() { return m_src; }
    public DAddr getDestination() { return m_dst; }
    public String getTopic() { return m_topic; }
    public long getDataLong() { return m_data; }
    public Object getPayload() { return m_payload; }

    /** A reply to this message: addressed back to the sender, on the same topic. */
    public Msg makeResponse(long data, Object payload) {
        return new Msg(m_dst, m_src, m_topic, data, payload);
    }

    @Override
    public String toString() {
        return "Msg[" + m_src + " -> " + m_dst + ", topic=" + m_topic + ", data=" + m_data + "]";
    }
}
