/*
 * Owns the queue of VlanInfo work items and a thread pool of VlanAgentThread workers that all take
 * from it. start builds the pool and workers only when the run state is 1 and no pool exists. stop
 * interrupts the workers through shutdownNow and drops queued work. getStatus is called
 * repeatedly: it reports a state and counts checks that find no live threads, restarting the pool
 * after enough of them while carrying queued items across the restart. m_threads keeps the worker
 * objects so getThreadInfo can total their CPU time.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.discovery.common.VlanInfo;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class VlanDiscoEngine extends DiscoveryEngine implements MonitoredEntity
{

    private PriorityBlockingQueue<VlanInfo> m_inputQueue;
    /**
     * Holds the worker objects created by the last start; stop clears it, so it tracks the current
     * pool only.
     */
    private Vector<Runnable> m_threads = new Vector<Runnable>();
	private int m_timeOut;
	private int m_retries;

    public VlanDiscoEngine(DomainController controller, int size, int priority, int runState)
    {
        super(controller, size, priority, runState);
        // Created once per engine, so the same queue outlives stop and start cycles; a queue set
        // later through setInputQueue reaches only workers created by a later start.
        m_inputQueue = new PriorityBlockingQueue<VlanInfo>();
    }
    
    
    public void start()
    {
        Log.println("Starting VlanAgentEngine...");
        if (m_runState != 1)
        {
            m_description = new String("Not Running");
            return;
        }
        m_status = true;
        try
        {
            VlanAgentThread thread;
            // A pool that already exists is kept as is, so calling start twice does not add
            // workers.
            if (m_threadPool == null)
            {
                m_threadPool = new CustomThreadPoolExecutor(m_size, m_priority);
				m_threadPool.setName("[" + m_controller.getDomainId() + ":VLAN DISCO");
				Log.println("Vlan Discovery Q SIZE: " + m_inputQueue.size());


                m_runState = 1;
                m_status = true;
                // Creates m_size workers, each given the shared queue, and runs them on the pool.
                for (int i = 0; i < m_size; i++)
                {
                    thread = new VlanAgentThread(m_controller,m_inputQueue);
                    m_threads.add(thread);
                    m_threadPool.execute(thread);
                }
            }
        } catch (Exception ex)
        {
            Log.printError("Failed to start Vlan Discovery", ex);
            m_status = false;
        }
        if (m_status)
            m_description = new String("Started " + new Date());
    }

    public void stop()
    {
        if (m_threadPool != null)
        {
            // Marked stopped before the workers are interrupted, so they end instead of resuming.
            m_status = false;
            try
            {
                m_threadPool.shutdownNow();
                // Queued items are dropped; getStatus copies the queue first when it restarts the
                // engine.
                m_inputQueue.clear();
            } catch (Exception ex)
            {
                Log.printError("Failed to stop Ping Sweep Discovery", ex);
            }
            m_description = new String("Stopped " + new Date());
            // The stopped pool is kept in m_stoppedThreadPool and the field is cleared, so the
            // next start builds a new pool.
            m_stoppedThreadPool = m_threadPool;
            m_threadPool = null;
			m_threads.clear();
        }
    }

    public StatusInfo getStatus()
    {
        // Later checks override earlier ones: for example, a pool status with 5 queued items gives
        // 1, and a stopped engine gives 2 even with items queued.
        int state = -1;
        if (m_threadPool != null)
            state = m_threadPool.getStatus();
        else
            state = 2;
        if (m_inputQueue.size() > 0)
            state = 1;
        if (!m_status)
            state = 2;

        if (m_status && m_runState == 1)
        {
            // When no threads are live for 3 or more checks in a row, the pool is restarted. The
            // counter counts those checks and is reset by a check that finds live threads.
            if (getThreadCount() == 0 && m_counter >= COUNTER_MAX)
            {
                try
                {
                    PriorityBlockingQueue<VlanInfo> q = new PriorityBlockingQueue<VlanInfo>();
                    // The copy is needed because stop clears the queue; its items are added back
                    // before start so the new workers resume them.
                    q.addAll(m_inputQueue);
                    stop();
                    m_inputQueue.addAll(q);
                    // try restarting it because something went wrong here..
                    Log.println("RESTARTING VlanDiscovery");
                    state = 1;
                    start();
                    m_counter = 0;
                }
                catch (Exception ex)
                {
                    Log.printError("Could not restart threads..", ex);
                }
            }
            else
                m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
        }

        int sz = m_inputQueue.size();
        StatusInfo info = new StatusInfo();
        info.setStatus(state);
        info.setDescription(m_description);
        info.setDomainId(m_controller.getDomainId());
        info.setId(VLAN_DISCOVERY);
        Log.println("Status: " + info.toString() + "      : Q size: " + sz);
        return info;
    }

    public PriorityBlockingQueue<VlanInfo> getInputQueue()
    {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<VlanInfo> inputQueue)
    {
        m_inputQueue = inputQueue;
    }

    public DiscoveryThreadInfo getThreadInfo()
	{
		// Counts the worker objects from the last start; stop clears the list, so after a stop the
		// count is 0.
		int instances = m_threads.size();
		double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
		double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
		Log.println("Total CPU times by "+instances+" VLAN-DISCO threads = " +totalCPUTimeNanos+" nano's");
		return new DiscoveryThreadInfo(instances,totalCPUTimeNanos,totalCPUPercent);
	}
} //end
