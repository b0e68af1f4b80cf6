// Stand-in for the transport's asynchronous handler: messages for its subscribed topics are
// queued and handed, in arrival order, to processMessage on one daemon thread of its own.
package com.hp.nis.tornado.txport;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AsyncMessageHandler {
    private final DispatcherIF m_dispatcher;
    private final BlockingQueue<Msg> m_queue = new LinkedBlockingQueue<>();
    private final Set<String> m_topics = new CopyOnWriteArraySet<>();
    private Thread m_thread;
    private volatile boolean m_running = true;

    public AsyncMessageHandler(DispatcherIF dispatcher) {
        m_dispatcher = dispatcher;
    }

    protected abstract void processMessage(Msg msg);

    /** Subscribes to topic at the dispatcher's local address; starts the handler thread. */
    public synchronized void subscribe(String topic) throws TornadoXportException {
        if (!m_running)
            throw new TornadoXportException("handler destroyed");
        m_dispatcher.subscribe(topic, this);
        m_topics.add(topic);
        if (m_thread == null) {
            m_thread = new Thread(this::run, "MsgHandler-" + getClass().getSimpleName() + "@"
                    + m_dispatcher.getLocalAddr().getAddr());
            m_thread.setDaemon(true);
            m_thread.start();
        }
    }

    void enqueue(Msg msg) {
        if (m_running)
            m_queue.add(msg);
    }

    private void run() {
        while (m_running) {
            Msg msg;
            try {
                msg = m_queue.take();
            } catch (InterruptedException e) {
                continue; // m_running decides
            }
            try {
                processMessage(msg);
            } catch (Throwable t) {
                System.err.println(Thread.currentThread().getName() + ": processMessage failed for " + msg);
                t.printStackTrace();
            }
        }
    }

    /** Unsubscribes every topic, drops pending messages and stops the handler thread. */
    public synchronized void destroy() {
        m_running = false;
        for (String topic : m_topics)
            m_dispatcher.unsubscribe(topic, this);
        m_topics.clear();
        m_queue.clear();
        if (m_thread != null && m_thread != Thread.currentThread())
            m_thread.interrupt();
    }
}
