/*
 * Runs a pool of inspection workers fed from a DeviceInfo priority queue ordered by device type,
 * using the same start, stop and watchdog cycle as the classifier engine. Devices arrive through
 * postObject() or through the queue returned by getInputQueue(), which classifier workers fill
 * with put(). Unlike the classifier engine, stop() empties the input queue. For that reason the
 * watchdog restart in getStatus() copies pending devices out first and puts them back after
 * stop().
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

public class DeviceInspectionEngine extends DiscoveryEngine implements Comparator<DeviceInfo>, MonitoredEntity {

    /**
     * Ordered by compare(), so type-1 devices leave take() first. The queue is unbounded, so put()
     * in postObject() never blocks.
     */
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue = new PriorityBlockingQueue<DeviceInfo>(INITIAL_CAPACITY,
            this);
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

    /**
     * False until setVlanDiscoState() is called; here it is only stored and returned.
     */
    private boolean m_enableVlanDisco;

    /**
     * Holds the workers of the current pool and is emptied by stop(), after which getThreadInfo()
     * counts zero and queue swaps skip the old workers.
     */
    private Vector<Runnable> m_threads = new Vector<Runnable>();

    private static final int INITIAL_CAPACITY = 5;

    public DeviceInspectionEngine(DomainController controller, int poolSize, int priority, int runState) {

        super(controller, poolSize, priority, runState);

        Log.println("DIQID: " + m_inputQueue.hashCode());
    }

    public void start() {

        Log.println("Starting Device Inspection ...");

        // Only run state 1 starts workers, and a second start() while the pool exists adds none.
        if (m_runState != 1) {
            m_description = new String("Not Running");
            return;
        }

        m_status = true;

        try {
            if (m_threadPool == null) {
                m_threadPool = new CustomThreadPoolExecutor(m_size, m_priority);
                m_threadPool.setName("[" + m_controller.getDomainId() + ":DEV INSPEC");

                m_runState = 1;
                m_status = true;

                for (int i = 0; i < m_size; i++) {
                    // Workers capture the current queue references, so m_outputQueue is null
                    // unless setOutputQueue() ran first.
                    DeviceInspectionThread thread = new DeviceInspectionThread(m_controller, m_inputQueue,
                            m_outputQueue);
                    m_threadPool.execute(thread);
                    m_threads.add(thread);
                }
            }
        } catch (Exception ex) {
            Log.printError("Failed to start Device Inspector", ex);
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
                m_threadPool.shutdownNow();
                // Pending devices are discarded here, which is why getStatus() saves them before
                // calling stop() during a restart.
                m_inputQueue.clear();
            } catch (Exception ex) {
                Log.printError("Failed to stop Device Inspector", ex);
            }
            m_description = new String("Stopped " + new Date());
            m_stoppedThreadPool = m_threadPool;
            m_threadPool = null;
            m_threads.clear();
        }

    }

    public StatusInfo getStatus() {
        int state = -1;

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

        // A thread count of zero on successive polls makes m_counter climb until it reaches
        // COUNTER_MAX, and the next such poll restarts the pool; any nonzero count resets the
        // counter.
        if (m_status == true && m_runState == 1) {
            /* Reset the thread pool if it not running */
            if (getThreadCount() == 0 && m_counter >= COUNTER_MAX) {
                try {
                    // addAll copies rather than drains, since stop() clears the queue anyway. The
                    // copy has no comparator, so DeviceInfo must be Comparable, and an exception
                    // from addAll is logged below before stop() runs.
                    PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
                    q.addAll(m_inputQueue);
                    stop();
                    // The saved devices are re-added after stop() so the restarted workers see
                    // them, ranked again by compare().
                    m_inputQueue.addAll(q);
                    Log.println("RESTARTING DeviceInspector");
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
        info.setId(DEVICE_INSPECTION_ENGINE);

        Log.println("Status: " + info.toString() + "    : Q size: " + sz);

        return info;
    }

    public boolean isVlanDiscoveryEnabled() {
        return m_enableVlanDisco;
    }

    public void setVlanDiscoState(boolean state) {
        m_enableVlanDisco = state;
    }

    /**
     * This is the same queue that classifier workers fill directly with put().
     */
    public void postObject(DeviceInfo dev) {
        m_inputQueue.put(dev);
    }

    public PriorityBlockingQueue<DeviceInfo> getInputQueue() {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            DeviceInspectionThread thread = (DeviceInspectionThread) iter.next();
            thread.setInputQueue(queue);
        }

        m_inputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            DeviceInspectionThread thread = (DeviceInspectionThread) iter.next();
            thread.setOutputQueue(queue);
        }

        m_outputQueue = queue;
    }

    /**
     * Type 1 sorts first and type 4 last; every other pair compares equal.
     */
    public int compare(DeviceInfo d1, DeviceInfo d2) {
        int t1 = d1.getDevType();
        int t2 = d2.getDevType();
        int ret = 0;

        // Devices of type 1 come first
        if (t1 == t2) {
            ret = 0;
        } else if (t1 == 1) {
            ret = -1;
        } else if (t2 == 1) {
            ret = 1;
        } else {

            if (t1 == 3) {
                ret = 0;
            }
            // Type 4 loses to any type other than 1: t1 = 2, t2 = 4 gives -1, and t1 = 4, t2 = 3
            // gives 1. Pairs without type 1 or 4, such as 2 and 3, stay at 0.
            if (t2 == 4) {
                ret = -1;
            }
            if (t1 == 4) {
                ret = 1;
            }
        }
        return ret;
    }

    public DiscoveryThreadInfo getThreadInfo() {
        // Only workers of the current pool are counted, and JMXUtil computes the CPU totals over
        // that same list.
        int instances = m_threads.size();
        double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
        double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);

        Log.println("Total CPU times by " + instances + " DEV-CLASSIFIER threads = " + totalCPUTimeNanos + " nano's");

        return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
    }

}
