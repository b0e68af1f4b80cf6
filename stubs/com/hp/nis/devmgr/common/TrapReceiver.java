// Stand-in for the device manager's trap receiver entry: the host traps are sent to; the trap
// filter is taken and not kept.
package com.hp.nis.devmgr.common;

import java.io.Serializable;

public class TrapReceiver implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final int FILTER_NONE = 0;

    private final String m_host;

    public TrapReceiver(String host, int filter) {
        m_host = host;
    }

    public String getHost() { return m_host; }
}
