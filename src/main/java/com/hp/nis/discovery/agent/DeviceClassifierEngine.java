/*
 * Runs a pool of classifier workers that take IP addresses from a shared priority queue, ordered
 * by this class's compare(), and classify them. start() builds the pool once per run and gives
 * every worker the current input and output queue references. stop() shuts the pool down and
 * forgets the workers. setInputQueue() and setOutputQueue() swap the queues for both the engine
 * and its live workers. getStatus() reports a state and also acts as a watchdog, restarting the
 * pool when the worker count stays at zero across polls.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class DeviceClassifierEngine extends DiscoveryEngine implements Comparator<IpAddress>, MonitoredEntity {

    /**
     * The queue is unbounded despite INITIAL_CAPACITY, which only sizes the first backing array.
     * take() returns the element compare() ranks smallest, so link-layer addresses leave first.
     */
    private PriorityBlockingQueue<IpAddress> m_inputQueue = new PriorityBlockingQueue<IpAddress>(INITIAL_CAPACITY, this);

    /**
     * Null until setOutputQueue() is called; workers built by start() copy whatever reference it
     * holds at that moment.
     */
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

    private PriorityBlockingQueue<DeviceInfo> m_processingQueue;

    /**
     * Holds only the workers of the current pool: start() fills it and stop() empties it. The
     * queue setters and getThreadInfo() walk this list, so workers of a stopped pool are no longer
     * updated or counted.
     */
    private Vector<Runnable> m_threads = new Vector<Runnable>();

    private static final int INITIAL_CAPACITY = 5;

    public DeviceClassifierEngine(DomainController controller, int poolSize, int priority, int runState) {
        super(controller, poolSize, priority, runState);

        Log.println("DCQID: " + m_inputQueue.hashCode());

    }

    public void start() {

        Log.println("Starting Device Classifier...");

        // Only run state 1 starts workers; any other value creates no pool and leaves m_status as
        // it was.
        if (m_runState != 1) {
            m_description = new String("Not Running");
            return;
        }

        m_status = true;

        try {
            // A second start() while a pool exists adds no workers and only refreshes the
            // description.
            if (m_threadPool == null) {
                m_threadPool = new CustomThreadPoolExecutor(m_size, m_priority);
                m_threadPool.setName("[" + m_controller.getDomainId() + ":CLASSIFIER");
                m_runState = 1;
                m_status = true;

                for (int i = 0; i < m_size; i++) {
                    // Each worker is a Thread object but the pool runs it as a Runnable, so inside
                    // its run() Thread.currentThread() is the pool's thread, not this object.
                    DeviceClassifierThread thread = new DeviceClassifierThread(m_controller, m_inputQueue, m_outputQueue);
                    m_threads.add(thread);
                    m_threadPool.execute(thread);
                }

            }
        } catch (Exception ex) {
            Log.printError("Failed to start Device classifier", ex);
            // After a failure the description stays unchanged, getStatus() reports state 2, and
            // its watchdog stays idle because m_status is false.
            m_status = false;
        }

        if (m_status) {
            m_description = new String("Started " + new Date());
        }
    }

    public void stop() {

        if (m_threadPool != null) {
            // Marked stopped before the workers are interrupted, so they end instead of resuming.
            m_status = false;
            try {
                Log.println("Send Shutdowm now...");
                m_threadPool.shutdownNow();
            } catch (Exception ex) {
                Log.printError("Failed to stop Device classifier", ex);
            }
            m_description = new String("Stopped " + new Date());
            // The stopped pool is kept in m_stoppedThreadPool while m_threadPool is cleared, so
            // start() will build a fresh pool.
            m_stoppedThreadPool = m_threadPool;
            m_threadPool = null;
            // Dropping the old workers here means later queue swaps no longer reach them.
            m_threads.clear();
        }
    }

    public StatusInfo getStatus() {
        int state = -1;

        // The state starts from the pool, or 2 when no pool exists. A non-empty queue then forces
        // 1, and m_status false overrides both with 2; for example, a stopped engine holding 4
        // queued addresses reports 2.
        if (m_threadPool != null)
            state = m_threadPool.getStatus();
        else
            state = 2;

        int sz = m_inputQueue.size();
        if (sz > 0) {
            state = 1;
        }

        if (m_status == false) {
            state = 2;
        }

        // On each poll while running, a thread count of zero raises m_counter and any nonzero
        // count resets it. The poll that finds zero with m_counter already at COUNTER_MAX restarts
        // the pool. If COUNTER_MAX were 3, polls one to three count up and the fourth consecutive
        // empty poll restarts.
        if (m_status == true && m_runState == 1) {
            /* Reset the thread pool if it not running */
            if (getThreadCount() == 0 && m_counter >= COUNTER_MAX) {
                try {
                    // Pending addresses are moved out before stop(), which keeps the queue, and put
                    // back afterwards, so a restart keeps queued work once. The copy uses natural
                    // ordering, which assumes IpAddress is Comparable.
                    PriorityBlockingQueue<IpAddress> q = new PriorityBlockingQueue<IpAddress>();
                    m_inputQueue.drainTo(q);
                    stop();
                    m_inputQueue.addAll(q);
                    Log.println("RESTARTING Device Classifier");
                    // The state is reported as 1 even if start() below fails, and the sz logged
                    // later is the queue size from before the drain.
                    state = 1;

                    start();
                    m_counter = 0;
                } catch (Exception ex) {
                    Log.printError("Could not restart threads..", ex);
                }
            } else {
                m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
            }
        }

        StatusInfo info = new StatusInfo();

        info.setStatus(state);
        info.setDescription(m_description);
        info.setDomainId(m_controller.getDomainId());
        info.setId(DEVICE_CLASSIFIER_ENGINE);

        Log.println("Status: " + info.toString() + "   : Q size: " + sz);

        return info;
    }

    /**
     * add() never blocks on this unbounded queue, and the address is ranked by compare().
     */
    public void postObject(IpAddress dev) {
        m_inputQueue.add(dev);
    }

    public PriorityBlockingQueue<IpAddress> getInputQueue() {
        return m_inputQueue;
    }

    /**
     * Workers read their queue field again before each take(), so they move to the new queue at
     * their next wait. The new queue keeps whatever ordering the caller built it with.
     */
    public void setInputQueue(PriorityBlockingQueue<IpAddress> queue) {
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            DeviceClassifierThread t = (DeviceClassifierThread) iter.next();
            t.setInputQueue(queue);
        }
        m_inputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            DeviceClassifierThread t = (DeviceClassifierThread) iter.next();
            t.setOutputQueue(queue);
        }

        m_outputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getProcessingQueue() {
        return m_processingQueue;
    }

    /**
     * start() does not pass this queue to the workers; it is only stored and returned.
     */
    public void setProcessingQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_processingQueue = queue;
    }

    /**
     * Orders addresses by priority: priority 3 first, then priority 1, and priority 2 last.
     */
    public int compare(IpAddress o1, IpAddress o2) {

        int p1 = o1.getPriority();
        int p2 = o2.getPriority();

        int ret = 0;

        // Equal priorities give 0, and PriorityBlockingQueue keeps no fixed order among ties.
        if (p1 == p2) {
            ret = 0;
        } else if (p1 == IpAddress.PRIORITY_LINK_LAYER) {
            ret = -1;
        } else if (p2 == IpAddress.PRIORITY_LINK_LAYER) {
            ret = 1;
        } else {

            if (p1 == IpAddress.PRIORITY_ARP) {
                if (p2 == IpAddress.PRIORITY_ARP)
                    ret = 0;
                else
                    ret = -1;
            } else if (p2 == IpAddress.PRIORITY_ARP) {
                ret = 1;
            }

            // This block runs after the ARP block and can overwrite its result, which puts ping
            // sweep behind every other priority. Trace o1 = ARP, o2 = ping sweep: the ARP block
            // sets -1 and this block sets -1 again, so the ARP address is taken first. Two
            // priorities that match none of the three constants stay at 0.
            if (p2 == IpAddress.PRIORITY_PING_SWEEP) {
                if (p1 == IpAddress.PRIORITY_PING_SWEEP)
                    ret = 0;
                else
                    ret = -1;
            } else if (p1 == IpAddress.PRIORITY_PING_SWEEP) {
                ret = 1;
            }
        }
        return ret;
    }

    public DiscoveryThreadInfo getThreadInfo() {
        int instances = m_threads.size();
        // Only workers still in m_threads are counted, so after stop() this reports zero
        // instances.
        double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
        double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);

        Log.println("Total CPU times by " + instances + " DEV-CLASSIFIER threads = " + totalCPUTimeNanos + " nano's");

        return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
    }
}
