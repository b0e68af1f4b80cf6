// Stand-in for the event gateway: hands every posted event (ordinary or server event) to the
// registered listener; events posted while no listener is set are dropped.
package com.hp.nis.tornado.jeg;

import com.hp.jcore.eventserver.SEvent;

public class JEGateway {
    public interface Listener {
        void eventPosted(SEvent event, boolean serverEvent);
    }

    private volatile Listener m_listener;

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void postEvent(SEvent event) {
        deliver(event, false);
    }

    public void postServerEvent(SEvent event) {
        deliver(event, true);
    }

    private void deliver(SEvent event, boolean serverEvent) {
        Listener l = m_listener;
        if (l != null)
            l.eventPosted(event, serverEvent);
    }
}
