/*
 * Runs a pool of worker threads that take DeviceInfo records from one shared priority input queue
 * and pass their results on through an output queue; the engine itself is that queue's comparator.
 * start builds the pool once, only in run state 1, and gives each worker the current queues. stop
 * shuts the pool down, empties the queue and forgets the workers. getStatus works out a status
 * code from the pool, the queue and the secondary engine. When no worker thread has been counted
 * for enough status calls, it restarts the pool and keeps the queued devices.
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

public class DeviceAttributeEngine extends DiscoveryEngine implements Comparator<DeviceInfo>, MonitoredEntity
{
    /**
     * Ordered by compare below, so type 1 devices are taken first; 5 is only the starting
     * capacity, since the queue grows without bound.
     */
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue = new PriorityBlockingQueue<DeviceInfo> (INITIAL_CAPACITY,this);    
    /**
     * Null until setOutputQueue is called; workers made by start get whatever value it holds at
     * that moment.
     */
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue ;
    private boolean m_enableVlanDisco;
    /**
     * Workers of the current pool, kept so the queue setters and getThreadInfo can reach them;
     * emptied by stop.
     */
    private Vector<Runnable> m_threads = new Vector<Runnable>();
    private static final int INITIAL_CAPACITY = 5;
 
    public DeviceAttributeEngine (DomainController controller, int poolsize, int priority, int runstate )
    {
    	  super (controller, poolsize, priority, runstate); 
          Log.println("DIQID: "+m_inputQueue.hashCode());
    }

    public void start()
    {
        Log.println("Starting Device Attribute Engine ...");
        
        // Only run state 1 starts workers; any other state just marks the engine as not running.
        if (m_runState != 1)
        {
            m_description = new String ("Not Running");
            return;
        }
        
        m_status = true;
        
        try
        {
            // While a pool exists, start creates no extra workers, though the description is still
            // refreshed below.
            if (m_threadPool == null)
            {
                m_threadPool = new CustomThreadPoolExecutor(m_size, m_priority);
                m_threadPool.setName("["+m_controller.getDomainId()+":DEV ATTRIB");
                m_runState = 1;
                m_status = true;
                // All workers share the same input and output queue objects, so queued devices are
                // spread over m_size threads.
                for (int i=0;i<m_size;i++)
                {
                	DeviceAttributeThread thread = new DeviceAttributeThread(m_controller, m_inputQueue, m_outputQueue);
                     m_threadPool.execute(thread);
                     m_threads.add(thread);
                }
               
            }
        }
        catch (Exception ex)
        {
            Log.printError("Failed to start Device Inspector", ex);
            
            m_status = false;
        }
        
        // On failure the previous description is kept.
        if (m_status == true)
        {
            m_description = new String ("Started " +(new Date()));
        }
    }

    public void stop()
    {
        
        
        if (m_threadPool != null)
        {
            // Marked stopped before the workers are interrupted, so they end instead of resuming.
            m_status = false;
           
            try
            {
                // Clearing after shutdown drops every pending device; getStatus copies the queue
                // first when it restarts the engine.
                m_threadPool.shutdownNow();
                m_inputQueue.clear();                
            }
            catch (Exception ex)
            {
                Log.printError("Failed to stop Device attribute", ex);
            }            
            
            
            m_description = new String ("Stopped " +(new Date()));
            
            // m_threadPool is set to null next, which is what lets a later start build a fresh
            // pool.
            m_stoppedThreadPool = m_threadPool;
            
            m_threadPool = null;
            m_threads.clear();
        }
    }
    
    public StatusInfo getStatus()
    {
        // Status starts from the pool's own status, or 2 with no pool. A non-empty queue then
        // forces 1, a stopped engine forces 2, and any value other than 1 is replaced by the
        // secondary engine's pool status if that pool exists. Example: the pool reports 0 and the
        // queue holds 3 devices, so the result is 1.
        int state = -1;
        if (m_threadPool != null)
        {
            state = m_threadPool.getStatus();
        }
        else
        {
            state = 2;
        }
        int sz = m_inputQueue.size();
        if (sz > 0)
        {
            state = 1;
        }
        if (m_status == false)
        {
           state = 2;
        }
        if(state != 1 && 
        		m_controller.getSecondaryDiscoveryEngine().getThreadPool() != null)
        {
        	state =  m_controller.getSecondaryDiscoveryEngine().getThreadPool().getStatus();
        }
        if(m_status && m_runState == 1)
        {
        	// no running threads found for several consecutive status checks
        	if((getThreadCount() == 0) && (m_counter >= COUNTER_MAX)) 
        	{
            	// threads need to be restarted/stuck/died
            	try
            	{
            		// Devices are copied out before stop clears the queue and put back before
            		// start, so nothing waiting is lost across the restart.
            		PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
            		q.addAll(m_inputQueue);
            		stop();
            		m_inputQueue.addAll(q);
            		Log.println("RESTARTING DeviceAttribute");
            		state = 1;
                	start();
                	m_counter = 0;
            	}
            	catch(Exception ex)
            	{
            		Log.printError("Could not restart threads..",ex );
            	}
            	
            }
        	else
        	{
        		// Counts consecutive calls that see no threads and resets on any call that sees
        		// one; with a limit of 3, the fourth empty call in a row restarts the pool.
        		m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
        	}
        }
        StatusInfo info = new StatusInfo();
        info.setStatus(state);
        info.setDescription(m_description);
        info.setDomainId(m_controller.getDomainId());
        info.setId(DEVICE_ATTRIBUTE_ENGINE);
        Log.println("Status: "+info.toString()+"    : Q size: "+sz);
        return info;
    }
    
    
    public boolean isVlanDiscoveryEnabled()
    {
       return m_enableVlanDisco;
    }
    
    public void setVlanDiscoState(boolean state)
    {
        m_enableVlanDisco = state;
    }
   
    public void postObject(DeviceInfo dev)
    {

     // Never blocks, because the queue is unbounded.
     m_inputQueue.put(dev) ;   
    }
    
    public PriorityBlockingQueue<DeviceInfo> getInputQueue()
    {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<DeviceInfo> queue) {       
        // Workers already blocked in take on the old queue stay there until that queue yields a
        // device; only their next take uses the new one.
        Iterator<Runnable> iter = m_threads.iterator();
        while (iter.hasNext())
        {
            DeviceAttributeThread thread = (DeviceAttributeThread) iter.next();

            thread.setInputQueue(queue);
        }
        this.m_inputQueue=queue;        
    }
        
    public PriorityBlockingQueue<DeviceInfo> getOutputQueue()
    {
        return m_outputQueue;
    }
    
    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
       
        // Each existing worker gets the new queue before the field changes, so workers made later
        // by start also use it.
        Iterator<Runnable> iter = m_threads.iterator();
        while (iter.hasNext())
        {
            DeviceAttributeThread thread = (DeviceAttributeThread) iter.next();

            thread.setOutputQueue(queue);
        }
        this.m_outputQueue=queue;        
    }
    
    /**
     * Comparator for the input queue: device type 1 sorts ahead of everything else, type 4 after
     * it.
     */
    public int compare(DeviceInfo d1, DeviceInfo d2)
    {
        // Example: types 4 and 2 give 1, and 2 and 4 give -1, so type 4 is taken after type 2.
        int ret = 0;
        int t1 = d1.getDevType();
        int t2 = d2.getDevType();       
        
        if(t1 == t2)
        {
        	ret = 0;
        }
        else if(t1 == 1)
        {
        	ret = -1;
        }
        else if(t2 == 1)
        {
        	ret = 1;
        }
        else
        {
        	// For other types, type 4 sorts last; any other pair gives 0, so type 3 gets no
        	// ordering of its own.
        	if(t1 == 3) 
        	{
        		ret = 0;
        	}
        	if(t2 == 4)
        	{
        		ret= -1;
        	}
        	if(t1 == 4)
        	{
        		ret = 1;
        	}
        }       
      return ret;	
        
    }
    
    public DiscoveryThreadInfo getThreadInfo() 
	{
          int instances = m_threads.size();
		  // CPU time is summed over the listed workers only, so a pool already stopped contributes
		  // nothing.
		  double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
          double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
          
          Log.println("Total CPU times by "+instances+" DEV-ATTRIBUTE threads = "+totalCPUTimeNanos+" nano's");
          return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
	} 
}
