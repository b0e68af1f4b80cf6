// Stand-in for the event manager's event categories; each has a numeric index.
package com.hp.nis.util.common.eventmgr;

public enum EventCategoriesEnum {
    NETWORK_ACTIVITY(3);

    private final int m_index;

    EventCategoriesEnum(int index) {
        m_index = index;
    }

    public int getIndex() {
        return m_index;
    }
}
