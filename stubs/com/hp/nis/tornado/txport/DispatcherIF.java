// Stand-in for the transport's dispatcher interface: posts messages and keeps the subscriptions
// made at its local address.
package com.hp.nis.tornado.txport;

public interface DispatcherIF {
    /** Delivers msg to the handler subscribed to its topic at its destination address. */
    void postMsg(Msg msg) throws TornadoXportException;

    DAddr getLocalAddr();

    /** Subscribes handler to topic at this dispatcher's local address. */
    void subscribe(String topic, AsyncMessageHandler handler) throws TornadoXportException;

    void unsubscribe(String topic, AsyncMessageHandler handler);
}
