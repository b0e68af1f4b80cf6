package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

/** Discovers link layer properties of a device: neighbors, etc */
public class LinkLayerDiscoveryEngine extends DiscoveryEngine implements MonitoredEntity
{
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue = new PriorityBlockingQueue<DeviceInfo>();
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;
    private PriorityBlockingQueue<IpAddress> m_processingQueue;
    private Vector<Runnable> m_threads = new Vector();

    /**
     * Create an instance, passing information for the engine.
     */
    public LinkLayerDiscoveryEngine( DomainController controller,
        int poolSize, int priority, int autoRunState
        )
    {
        super( controller, poolSize, priority, autoRunState );
        Log.println(
            "LLayerQID: " + m_inputQueue.hashCode()
            );
    }


    /**
     * Starts the thread pool, if the engine is set to run state 1.
     */
    @Override
    public void start()
    {
        Log.println( "Starting Link Layer Discovery..." );

        // Only run state 1 starts threads. Any other state leaves the engine idle and marks it
        // "Not Running".
        if ( m_runState != 1 )
        {
            m_description = new String( "Not Running" );
            return;
        }

        m_status = true;

        try
        {
            // If a pool already exists, start() adds no threads, so calling it twice does not
            // double the pool.
            if ( m_threadPool == null )
            {
                m_threadPool = new CustomThreadPoolExecutor( m_size, m_priority );
                m_threadPool.setName( "[" + DomainController.getDomainId() + ":" + "LLDP DISCO" );
                // Mark the engine as running
                m_runState = 1;
                m_status = true;

                // Populate thread pool
                for ( int ii = 0; ii < m_size; ii++ )
                {
                    // Each thread gets the engine's queues as they are now. Later
                    // setInputQueue/setOutputQueue calls are pushed to these threads through
                    // m_threads.
                    LinkLayerDiscoveryThread thread =
                        new LinkLayerDiscoveryThread( m_controller, m_inputQueue, m_outputQueue, m_processingQueue );

                    m_threadPool.execute( thread );
                    m_threads.add( thread );
                }
            }
        }
        catch ( Exception ex )
        {
            Log.printError( "Failed to start Link Layer Discovery", ex );
            m_status = false;
        }

        if ( m_status )
        {
            m_description = new String( "Started " + ( new Date() ) );
        }
    }


    /** Stop the Link Layer Discovery Pool. */
    @Override
    public void stop()
    {
        if ( m_threadPool != null )
        {
            // Marked stopped before the workers are interrupted, so they end instead of resuming.
            m_status = false;
            try
            {
                m_threadPool.shutdownNow();
                // Clear the queue
                m_inputQueue.clear();
            }
            catch ( Exception ex )
            {
                Log.printError( "Failed to stop Link Layer Discovery", ex );
            }

            m_description = new String( "Stopped " + ( new Date() ) );

            // The old pool is kept in m_stoppedThreadPool before m_threadPool is nulled. The null
            // is what lets start() build a fresh pool.
            m_stoppedThreadPool = m_threadPool;
            // Null out the thread pool, so that it could be re-created.
            m_threadPool = null;
            // Clear the threads
            m_threads.clear();
        }
    }


    /**
    Gets a representation of the current m_status, etc. Restarts the threads
    if none are left running.
    @return  A StatusInfo object describing the state of this engine. */
    @Override
    public StatusInfo getStatus()
    {
        // State codes used here are 1 for work pending or restarting and 2 for not running. Any
        // other value comes from the pool itself.
        int state = -1;

        if ( m_threadPool != null )
        {
            state = m_threadPool.getStatus();
        }
        else
        {
            // NOT RUNNING
            state = 2;
        }

        // A non-empty input queue reports state 1 whatever the pool says. A stopped engine
        // (m_status false) still overrides this with 2.
        int sz = m_inputQueue.size();
        if ( sz > 0 )
        {
            state = 1;
        }

        if ( !m_status )
        {
            state = 2;
        }

        // This block restarts the pool on its own. It runs once at least three status polls in a
        // row have found no live thread, which lets m_counter reach 3, and getThreadCount() is
        // still 0. A poll that finds live threads resets the counter.
        if ( m_status && m_runState == 1 )
        {
            if ( getThreadCount() == 0 && m_counter >= COUNTER_MAX )
            {
                try
                {
                    // stop() clears m_inputQueue, so pending devices are copied out first and put
                    // back before start(). Otherwise they would be lost on restart.
                    PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
                    q.addAll( m_inputQueue );
                    stop();
                    m_inputQueue.addAll( q );
                    Log.println( "RESTARTING LinkLayerEngine" );
                    state = 1;
                    // start() rebuilds the pool only because stop() has just set m_threadPool to
                    // null.
                    start();
                    m_counter = 0;
                }
                catch ( Exception ex )
                {
                    Log.printError( "Could not restart threads..", ex );
                }
            }
            else
            {
                m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
            }
        }

        StatusInfo info = new StatusInfo();
        info.setStatus( state );
        info.setDescription( m_description );
        info.setDomainId( DomainController.getDomainId() );
        info.setId( LINK_LAYER_DISCOVERY_ENGINE );

        Log.println( "Status: " + info.toString() + " : Q size: " + sz );

        return info;
    }


    /**
     * put() on an unbounded PriorityBlockingQueue does not block.
     */
    public void postObject( DeviceInfo dev )
    {
        m_inputQueue.put( dev );
    }


    public PriorityBlockingQueue<DeviceInfo> getInputQueue()
    {
        return m_inputQueue;
    }


    public void setInputQueue( PriorityBlockingQueue<DeviceInfo> queue )
    {
        // Running threads are switched to the new queue before the engine field changes. Threads
        // made later by start() read the field.
        Iterator<Runnable> iter = m_threads.iterator();
        while ( iter.hasNext() )
        {
            LinkLayerDiscoveryThread thread = (LinkLayerDiscoveryThread) iter.next();
            thread.setInputQueue( queue );
        }
        m_inputQueue = queue;
    }


    public PriorityBlockingQueue<DeviceInfo> getOutputQueue()
    {
        return m_outputQueue;
    }


    public void setOutputQueue( PriorityBlockingQueue<DeviceInfo> queue )
    {
        Iterator<Runnable> iter = m_threads.iterator();
        while ( iter.hasNext() )
        {
            LinkLayerDiscoveryThread thread = (LinkLayerDiscoveryThread) iter.next();
            thread.setOutputQueue( queue );
        }
        m_outputQueue = queue;
    }


    public PriorityBlockingQueue<IpAddress> getProcessingQueue()
    {
        return m_processingQueue;
    }


    public void setProcessingQueue( PriorityBlockingQueue<IpAddress> queue )
    {
        // Only the field changes here. Threads already created keep the processing queue they were
        // given.
        m_processingQueue = queue;
    }


    @Override
    public DiscoveryThreadInfo getThreadInfo()
    {
        int instances = m_threads.size();
        // Thread CPU time is summed over the threads of the current pool only, because stop()
        // clears m_threads.
        double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf( m_threads );
        double totalCPUPercent = JMXUtil.getTotalCPUPercentage( totalCPUTimeNanos );

        Log.println( "Total CPU times by " + instances + " LINK-LAYER threads = " + totalCPUTimeNanos + " nano's" );

        return new DiscoveryThreadInfo( instances, totalCPUTimeNanos, totalCPUPercent );
    }
}
