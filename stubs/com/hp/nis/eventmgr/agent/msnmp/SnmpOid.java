// Stand-in for the event manager's SNMP object id: parsed from dotted text (leading dot
// optional), ordered component by component, printed with a leading dot.
package com.hp.nis.eventmgr.agent.msnmp;

import java.io.Serializable;

public class SnmpOid implements Comparable<SnmpOid>, Serializable {
    private static final long serialVersionUID = 1L;
    private final long[] m_ids;

    public SnmpOid(String dotted) {
        String s = dotted.trim();
        if (s.startsWith("."))
            s = s.substring(1);
        String[] parts = s.split("\\.");
        m_ids = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            m_ids[i] = Long.parseLong(parts[i]);
            if (m_ids[i] < 0 || m_ids[i] > 0xFFFFFFFFL)
                throw new NumberFormatException("bad OID component '" + parts[i] + "' in " + dotted);
        }
    }

    public int compareTo(SnmpOid o) {
        int n = Math.min(m_ids.length, o.m_ids.length);
        for (int i = 0; i < n; i++)
            if (m_ids[i] != o.m_ids[i])
                return m_ids[i] < o.m_ids[i] ? -1 : 1;
        return Integer.compare(m_ids.length, o.m_ids.length);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (long id : m_ids)
            sb.append('.').append(id);
        return sb.toString();
    }
}
