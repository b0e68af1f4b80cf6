// Stand-in for the event manager agent: keeps the network event listeners and delivers each
// fired event to all of them, on the caller's thread.
package com.hp.nis.eventmgr.agent.common;

import com.hp.nis.eventmgr.common.AbstractEventInfoListener;
import com.hp.nis.eventmgr.common.EventInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventMgrAgent implements EventMgrAgentIF {
    private final List<AbstractEventInfoListener<EventInfo>> m_listeners = new CopyOnWriteArrayList<>();

    public void addNetworkEventListener(AbstractEventInfoListener<EventInfo> listener) {
        m_listeners.add(listener);
    }

    /** Delivers event to every kept listener; returns how many took it without failing. */
    public int fireNetworkEvent(EventInfo event) {
        int n = 0;
        for (AbstractEventInfoListener<EventInfo> l : m_listeners) {
            try {
                l.processEventInfo(event);
                n++;
            } catch (RuntimeException e) {
                System.err.println("network event listener failed for " + event);
                e.printStackTrace();
            }
        }
        return n;
    }
}
