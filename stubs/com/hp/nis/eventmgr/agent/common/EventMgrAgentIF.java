// Stand-in for the event manager agent interface: keeps listeners for network events.
package com.hp.nis.eventmgr.agent.common;

import com.hp.nis.eventmgr.common.AbstractEventInfoListener;
import com.hp.nis.eventmgr.common.EventInfo;

public interface EventMgrAgentIF {
    void addNetworkEventListener(AbstractEventInfoListener<EventInfo> listener);
}
