// Stand-in for the event manager's listener base: carries the event id/category mask it was
// registered for and receives events through processEventInfo.
package com.hp.nis.eventmgr.common;

public abstract class AbstractEventInfoListener<T> {
    private final int m_idMask;

    protected AbstractEventInfoListener(int idMask) {
        m_idMask = idMask;
    }

    public int getIDMask() {
        return m_idMask;
    }

    public abstract void processEventInfo(T eventInfo);
}
