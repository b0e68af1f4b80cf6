/*
 * Discovery engine that feeds queued subnets to a set of ping sweep worker threads and reports its
 * health. start builds a pool and launches the workers, handing each the input, output and
 * processing queues and the timeout and retry values as they stand at that moment. stop shuts the
 * pool down and empties the input queue. getStatus is polled to derive a state code; while the
 * engine should run but no threads are alive, it counts polls, restarts the workers once
 * COUNTER_MAX have been counted, and carries queued subnets across the restart. Synchronized
 * methods keep the managed subnet list and blank any worker sweeping a removed subnet.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.discovery.common.SubnetData;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class PingSweepEngine extends DiscoveryEngine
        implements MonitoredEntity {

    /**
     * Subnets waiting to be swept, ordered by SubnetData's natural ordering, as
     * PriorityBlockingQueue requires without a comparator.
     */
    private PriorityBlockingQueue<SubnetData> m_inputQueue =
            new PriorityBlockingQueue<SubnetData>();
    /**
     * Null until setOutputQueue is called; workers receive whatever this and m_processingQueue
     * hold when start runs, so their setters only reach workers if called before start.
     */
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;
    private PriorityBlockingQueue<IpAddress> m_processingQueue;
    /**
     * Workers launched by start, all PingSweepThread instances, which the setters and subnet
     * methods cast back to that type; stop clears it.
     */
    private Vector<Runnable> m_threads = new Vector<Runnable>();
    /**
     * A subnet is taken off this collection when addSubnet makes it managed.
     */
    private Collection<SubnetData> m_queue;
    private int m_timeOut;
    private int m_retries;
    /**
     * Managed subnets, accessed only through methods synchronized on the engine.
     */
    private Vector<SubnetData> m_subnets;
    private boolean m_enableJavaPing;

    public PingSweepEngine(DomainController controller, int poolSize,
            int priority, int runState, int timeout, int retries) {

        super(controller,poolSize, priority, runState);
        m_timeOut = timeout;
        m_retries = retries;
        m_queue = new Vector<SubnetData>();
        m_subnets = new Vector<SubnetData>();
    }


    public void start() {
        DiscoveryAgentComponent.loadProperties();
        Log.println("Starting Ping Sweep Discovery...");

        // Only run state 1 launches workers; any other value sets the description and leaves
        // m_status unchanged.
        if (m_runState != 1) {
            m_description = new String("Not Running");
            return;
        }

        m_status = true;

        try {
            // An existing pool means workers are already running, so a repeated start launches
            // none.
            if (m_threadPool == null) {
                // Sized two threads above the m_size+2 workers started below; for example, a
                // poolSize of 3 gives a pool of 7 running 5 workers.
                m_threadPool = new CustomThreadPoolExecutor(
                        m_size+2+2, Thread.MIN_PRIORITY);
                m_threadPool.setName("["+m_controller.getDomainId()+":"+"PING SWEEP");
                Log.println("Ping Sweep Q SIZE: " + m_inputQueue.size());
                m_runState = 1;
                m_status = true;
                for (int i = 0; i < m_size+2; i++) {
                    PingSweepThread thread =
                            new PingSweepThread(m_controller, m_inputQueue,
                    m_outputQueue, m_processingQueue, m_timeOut, m_retries);
                    thread.setSnmpPing(true);
                    // Each worker is recorded as it is launched, so the setters and subnet lookups
                    // reach every running one.
                    m_threads.add(thread);
                    m_threadPool.execute(thread);
                }
            }

        }
        catch (Exception ex) {
            Log.printError("Failed to start Ping Sweep Discovery", ex);
            m_status = false;
        }
        // A launch failure leaves m_status false, so the description keeps its previous text and
        // getStatus reports state 2.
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
                            // Clearing discards waiting subnets; getStatus copies them out first
                            // when it restarts the workers.
                            m_inputQueue.clear();
                        }
                    catch (Exception ex) {
                            Log.printError("Failed to stop Ping Sweep Discovery",
                                            ex);
                        }
                m_description = new String("Stopped " + new Date());
                // The stopped pool is kept in m_stoppedThreadPool so it can still be referenced
                // after m_threadPool is cleared.
                m_stoppedThreadPool = m_threadPool;
                m_threadPool = null;
                m_threads.clear();
            }
    }


    public StatusInfo getStatus() {
        // Precedence, with the last rule winning: the pool's status, or 2 without a pool; then 1
        // whenever subnets are queued; then 2 whenever m_status is false. For example, no pool, 4
        // queued subnets and m_status true give 1.
        int state = -1;
        if (m_threadPool != null) {
            state=m_threadPool.getStatus();
        }
        else {
            state = 2;
        }

        if (m_inputQueue.size() > 0) {
            state = 1;
        }

        if (!m_status) {
            state = 2;
        }

        if (m_status && m_runState == 1) {
            // restart the sweep when no threads are left alive
            if (getThreadCount() == 0 && m_counter >= COUNTER_MAX) {
                // The copy is needed because stop clears the input queue; it is put back before
                // start so the new workers pick up the same subnets.
                PriorityBlockingQueue<SubnetData> q = null;
                try {
                    q = new PriorityBlockingQueue<SubnetData>();
                    q.addAll(m_inputQueue);
                    stop();
                    m_inputQueue.addAll(q);
                    Log.println("RESTARTING PingSweep");
                    state = 1;
                    start();
                    // Resetting after start begins a fresh idle count for the new workers.
                    m_counter=0;
                }
                catch (Exception ex) {
                    Log.printError("Could not restart threads..", ex);
                }
            }
            else {
                // Only consecutive idle polls count, since a single live thread resets the counter
                // to 0.
                m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
            }
        }

        int sz = m_inputQueue.size();
        StatusInfo info = new StatusInfo();
        info.setStatus(state);
        info.setDomainId(m_controller.getDomainId());
        info.setDescription(m_description);
        info.setId(PING_SWEEP_DISCOVERY_ENGINE);
        Log.println("Status: " + info.toString() + " : Q size: " + sz);
        return info;
    }


    public void postObject(SubnetData s) {
        // PriorityBlockingQueue is unbounded, so put does not block.
        m_inputQueue.put(s);
    }

    public PriorityBlockingQueue<SubnetData> getInputQueue() {
        return m_inputQueue;
    }

    /**
     * Workers are handed the queue held here when start runs.
     */
    public void setInputQueue(PriorityBlockingQueue<SubnetData> queue) {
        m_inputQueue = queue;
    }

    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_outputQueue = queue;
    }

    public PriorityBlockingQueue<IpAddress> getProcessingQueue() {
        return m_processingQueue;
    }

    public void setProcessingQueue(PriorityBlockingQueue<IpAddress> queue) {
        m_processingQueue = queue;
    }

    public int getRetries() {
        return m_retries;
    }

    public void setRetries(int retries) {
        // The new value is pushed to running workers and stored for workers created by a later
        // start.
        m_retries = retries;
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            PingSweepThread t = (PingSweepThread)iter.next();
            t.setRetries(retries);
        }

    }

    public int getTimeOut() {
        return m_timeOut;
    }

    public void setTimeOut(int timeOut) {
        // The new value is pushed to running workers and stored for workers created by a later
        // start, as with retries.
        m_timeOut = timeOut;
        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            PingSweepThread t = (PingSweepThread)iter.next();
            t.setTimeOut(timeOut);
        }

    }

    public boolean isJavaPingEnabled() {
        return m_enableJavaPing;
    }

    public void setEnableJavaPing(boolean javaPing) {
        m_enableJavaPing = javaPing;
    }


    /**
     * Membership uses SubnetData.equals through Vector.contains, and null is never contained.
     */
    public synchronized boolean containsSubnet(SubnetData s) {
        if (s == null) {
            return false;
        }

        boolean contains = false;

        if (m_subnets.contains(s)) {
            contains = true;
        }
        return contains;
    }

    public synchronized void addSubnet(SubnetData s) {
        // A subnet already present by equals is ignored; a newly managed one is taken off m_queue.
        if (!m_subnets.contains(s)) {
            m_subnets.add(s);
            if (m_queue.contains(s)) {
                m_queue.remove(s);
            }
        }
    }

    /**
     * Returns true only if s was managed, but workers currently sweeping s are blanked either way.
     */
    public synchronized boolean removeManagedSubnet (SubnetData s) {

        boolean success = false;
        if (s == null) {
            return success;
        }

        // containsSubnet synchronizes on the same object; the lock is reentrant, so this nested
        // call does not block.
        if (containsSubnet(s)) {
            m_subnets.remove(s);
            success = true;
        }

        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            PingSweepThread t = (PingSweepThread)iter.next();
            if (t.getCurrentSubnet() != null) {
                if (t.getCurrentSubnet().equals(s)) {
                        t.blankSubnet();
                }
            }
        }

        return success;
    }


    /**
     * True while any worker's current subnet equals s.
     */
    public synchronized boolean isPingSweepRunning(SubnetData s) {

        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            PingSweepThread t = (PingSweepThread)iter.next();
            if (t.getCurrentSubnet() != null) {
                if (t.getCurrentSubnet().equals(s)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Same as removeManagedSubnet except that a null argument reaches the worker loop, where no
     * worker matches because each non-null current subnet is compared with equals(null).
     */
    public synchronized boolean removeSubnet(SubnetData s) {

        boolean success = false;

        if (containsSubnet(s)) {
            m_subnets.remove(s);
            success = true;
        }

        Iterator<Runnable> iter = m_threads.iterator();

        while (iter.hasNext()) {
            PingSweepThread t = (PingSweepThread)iter.next();
            if (t.getCurrentSubnet() != null) {
                if (t.getCurrentSubnet().equals(s)) {
                        t.blankSubnet();
                }
            }
        }

        return success;
    }


    /**
     * Only forgets managed subnets; workers keep their current subnets and m_queue is left
     * untouched.
     */
    public synchronized void clearSubnetList() {
        m_subnets.clear();
    }
    
    
    /**
     * Covers only the workers in m_threads, so after stop the instance count is 0.
     */
    public DiscoveryThreadInfo getThreadInfo() {
        int instances = m_threads.size();
        double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
        double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
        
        Log.println("Total CPU times by " + 
                instances + 
                " PING-SWEEP threads = " + totalCPUTimeNanos + " nano's");
        
        return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
    }
    
}
