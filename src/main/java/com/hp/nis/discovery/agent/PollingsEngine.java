/*
 * Manages a pool of polling workers for one domain. start() builds a thread pool only when the run
 * state is 1 and the interval is non-zero, creating one PollingsThread per pool slot, each handed
 * the same input queue and the current timeout, retries and interval. stop() shuts the pool down
 * and forgets the workers, so a later start() builds fresh ones. The retry and timeout setters
 * push the new value into every live worker, and setInterval turns polling off, on or to a new
 * period by combining stop() and start().
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.PollStatusInfo;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * PollingsEngine
 *
 */
public class PollingsEngine extends DiscoveryEngine {
    /**
     * Unbounded priority queue passed to every worker built by start(); postObject() adds to it
     * and getStatus() reads its size.
     */
    private PriorityBlockingQueue<PollStatusInfo> m_inputQueue = new
            PriorityBlockingQueue<PollStatusInfo>();
    /**
     * Workers of the current pool; stop() clears the list, so the setters reach only threads of a
     * running pool.
     */
    private Vector<PollingsThread> m_threads = new
            Vector<PollingsThread>();
    private int m_timeOut;
    private int m_retries;
    private int m_interval;
    public PollingsEngine(DomainController controller,
                               int poolSize, int priority,
                               int runState,int timeout,
                               int retries,int interval) {
        super(controller, poolSize, priority, runState);
        m_timeOut = timeout;
        m_retries = retries;
        m_interval=interval;
    }

    /**
     * start the polling threads
     */
    public void start() {
        Log.println("Starting Pollings..********************************************************.");
        // A zero interval means polling is off, so no pool is created and the description reads
        // "Not Running".
        if (m_runState == 1 && m_interval!=0) {
            try {
                // An existing pool is left as it is, so calling start() twice does not double the
                // workers.
                if (m_threadPool == null) {
                    m_threadPool = new CustomThreadPoolExecutor(m_size,
                        m_priority);
                    m_threadPool.setName("[" + DomainController.getDomainId()
                                         + "::STATUS POLLINGS");
                    m_runState = 1;
                    m_status = true;
                    for (int i = 0; i < m_size; i++) {
                        PollingsThread thread = new PollingsThread(m_controller,
                            m_inputQueue, m_timeOut, m_retries, m_interval);
                        m_threads.add(thread);
                        m_threadPool.execute(thread);
                    }
                }
            } catch (Exception ex) {
                Log.printError("Failed to start Device classifier", ex);
                m_status = false;
            }
            if (m_status) {
                m_description = new String("Started " + new Date());
            }
        } else
            m_description = new String("Not Running");
    }




    /**
     * stop
     */
    public void stop() {

        Log.println("Stopping Polling threads...");
         if (m_threadPool != null) {
            try {
                m_threadPool. shutdownNow();
            } catch (Exception ex) {
                Log.printError("Failed to stop Polling threads", ex);
            }
            m_status = false;
            m_description = new String("Stopped " + new Date());
            // The stopped pool is kept in m_stoppedThreadPool after shutdownNow(); clearing
            // m_threadPool lets a later start() build a new pool.
            m_stoppedThreadPool = m_threadPool;
            m_threadPool = null;
            m_threads.clear();
        }
     }




    /**
     * getStatus
     *
     * @return StatusInfo
     */
    public StatusInfo getStatus() {
        int state = -1;
        // The pool's own status is the base value; with no pool the engine reports 2.
        if (m_threadPool != null)
            state = m_threadPool.getStatus();
        else
            state = 2;

        int sz = m_inputQueue.size();
        // Pending queue items force state 1, and a false m_status then overrides everything with
        // 2; e.g. a running pool with three queued items reports 1, while the same engine after
        // stop() reports 2.
        if (sz > 0) {
             state = 1;
        }
        if (!m_status)
            state = 2;

        Log.println("POLLINGS_ENGINE Q size: " + sz);
        StatusInfo info = new StatusInfo();
        info.setStatus(state);
        info.setDomainId(DomainController.getDomainId());
        info.setDescription(m_description);
        info.setId(POLLINGS_ENGINE);
        Log.println("Pollings Engine: getStatus: " + info.toString());
        return info;
    }




    public void postObject(PollStatusInfo dev) {
        // put() on an unbounded PriorityBlockingQueue does not block.
        m_inputQueue.put(dev);
    }

    /**
     * get the inputQueue
     *
     * @return PriorityBlockingQueue
     */
    public PriorityBlockingQueue<PollStatusInfo> getInputQueue() {
        return m_inputQueue;
    }

    /**
     * set the inputQueue
     *
     * @param queue the inputQueue
     */
    public void setInputQueue(PriorityBlockingQueue<PollStatusInfo> queue) {
        m_inputQueue = queue;
    }


    /**
      * getRetries
      *
      * @return int
      */
     public int getRetries() {
         return m_retries;
     }

     /**
      * setRetries
      *
      * @param retries int
      */
     public void setRetries(int retries) {
         m_retries = retries;
         // Each worker keeps its own retry count, so the new value is copied into every current
         // worker as well as stored here.
         Iterator<PollingsThread> iter = m_threads.iterator();
         while (iter.hasNext()) {
             PollingsThread t = iter.next();
             t.setRetries(retries);
         }
     }

     /**
      * getTimeOut
      *
      * @return int
      */
     public int getTimeOut() {
         return m_timeOut;
     }

     /**
      * setTimeout
      *
      * @param timeout int
      */
     public void setTimeOut(int timeout) {
         m_timeOut = timeout;
         // Each worker derives its millisecond timeout from this value; a non-positive value
         // leaves the worker's previous milliseconds in place.
         Iterator<PollingsThread> iter = m_threads.iterator();
         while (iter.hasNext()) {
             PollingsThread t = iter.next();
             t.setTimeOut(timeout);
         }
     }

     /**
      * getInterval
      *
      * @return int
      */
     public int getInterval() {
         return m_interval;
     }

     /**
      * setInterval
      *
      * @param interval int
      */
     public void setInterval(int interval) {
     try {
     // Turning polling off tells the workers first, so a running loop sees zero and exits, and
     // then tears the pool down.
     if (interval == 0) {
       Iterator<PollingsThread> iter1 = m_threads.iterator();
       while (iter1.hasNext()) {
           PollingsThread t = iter1.next();
           t.setPollingInterval(interval);
       }
       stop();
       m_interval = interval;
     } else if (m_interval == 0) {
       stop();
       m_interval = interval;
       start();
     } else {
       // Non-zero to non-zero updates the stored and the static interval; the new value takes
       // effect after the current sleep ends.
       m_interval = interval;
       Iterator<PollingsThread> iter = m_threads.iterator();
       while (iter.hasNext()) {
         PollingsThread t = iter.next();
         t.setPollingInterval(interval);
       }
     }
   } catch (Exception ex) {
     // A failure is only logged; depending on where it happened, the stored interval may or may
     // not already hold the new value.
     Log.printError("setinterval ", ex);
    }
 }





}
