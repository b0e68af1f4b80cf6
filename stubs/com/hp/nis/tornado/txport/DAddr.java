// Stand-in for the transport's destination address: a long identifying one endpoint (agent or
// server) in the in-process routing table.
package com.hp.nis.tornado.txport;

import java.io.Serializable;

public class DAddr implements Serializable {
    private static final long serialVersionUID = 1L;
    private final long m_addr;

    public DAddr(long addr) {
        m_addr = addr;
    }

    public long getAddr() {
        return m_addr;
    }

    @Override
    public String toString() {
        return "DAddr(" + m_addr + ")";
    }
}
