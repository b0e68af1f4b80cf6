/*
 * Keeps one static AgingHashtable of link events sized by the passive-discovery throttle window;
 * markForThrottle records an event and shouldThrottle reports whether it is present.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.util.AgingHashtable;
import com.hp.nis.discovery.common.LinkEvent;

public class EventThrottler {

    private static EventThrottler s_instance;
    private static volatile AgingHashtable s_events;

    private EventThrottler()
    {
        // The window is read once, at class initialization, so it must be configured before this
        // class is first used; later property changes do not affect it.
        s_events = new AgingHashtable(DiscoveryAgentComponent.getPassiveDiscoThrottleWindow());
    }

    static {
        s_instance = new EventThrottler();
    }

    public static EventThrottler getInstance () {
        return s_instance;
    }


    public static void markForThrottle ( LinkEvent linkEvent ) {
        s_events.put ( linkEvent, null );
    }


    public static synchronized boolean shouldThrottle (LinkEvent linkEvent) {
        if ( s_events.containsKey(linkEvent) )
            return true;
        else
            return false;
    }


}
