// Stand-in for the transport's dispatcher: every instance shares one in-process routing table
// from (address, topic) to the subscribed handler, so a message posted through any dispatcher
// reaches the handler at its destination.
package com.hp.nis.tornado.txport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dispatcher implements DispatcherIF {
    private static final Map<String, AsyncMessageHandler> s_routes = new ConcurrentHashMap<>();
    private final DAddr m_localAddr;

    public Dispatcher(DAddr localAddr) {
        m_localAddr = localAddr;
    }

    private static String key(DAddr addr, String topic) {
        return addr.getAddr() + "/" + topic;
    }

    public DAddr getLocalAddr() {
        return m_localAddr;
    }

    public void postMsg(Msg msg) throws TornadoXportException {
        if (msg == null || msg.getDestination() == null || msg.getTopic() == null)
            throw new TornadoXportException("message, destination and topic are required: " + msg);
        AsyncMessageHandler handler = s_routes.get(key(msg.getDestination(), msg.getTopic()));
        if (handler == null)
            throw new TornadoXportException("no handler subscribed to '" + msg.getTopic()
                    + "' at " + msg.getDestination());
        handler.enqueue(msg);
    }

    public void subscribe(String topic, AsyncMessageHandler handler) throws TornadoXportException {
        AsyncMessageHandler old = s_routes.putIfAbsent(key(m_localAddr, topic), handler);
        if (old != null && old != handler)
            throw new TornadoXportException("topic '" + topic + "' at " + m_localAddr
                    + " already has a subscriber");
    }

    public void unsubscribe(String topic, AsyncMessageHandler handler) {
        s_routes.remove(key(m_localAddr, topic), handler);
    }
}
