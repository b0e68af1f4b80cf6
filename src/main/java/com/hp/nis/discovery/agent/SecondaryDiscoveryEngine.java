package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

/**
* Secondary discovery processor implementation.
*/
public class SecondaryDiscoveryEngine
	extends DiscoveryEngine implements Comparator<DeviceInfo>, MonitoredEntity
{
	private static final int INITIAL_CAPACITY = 5;
	
	/**
	 * Built with this engine as the Comparator, so take() hands out devices in the order compare()
	 * defines, not in arrival order.
	 */
	private PriorityBlockingQueue<DeviceInfo> m_inputQueue 
	= new PriorityBlockingQueue<DeviceInfo>(INITIAL_CAPACITY,this);
	private Vector<Runnable> m_threads = new Vector<Runnable>();
	
	/**
	 * Constructor
	 */
	public SecondaryDiscoveryEngine(DomainController dc, int size,
			int priority, int runState)
	{
		super(dc, size,priority,runState);
		Log.println("SecondDisco QID: "+m_inputQueue.hashCode());
	}
			
	/**
	 * Starts the engine
	 */
	public void start()
	{
		try
		{
			DiscoveryAgentComponent.loadProperties();
			Log.println("Starting Secondary discovery .....");
			// Only run state 1 starts worker threads; any other value leaves the engine reporting
			// "Not Running" and returns at once.
			if(m_runState!=1)
			{
				m_description = new String("Not Running");
				Log.println("Topo not running");
				return;
			}
			
			m_status = true;		
			
			try
			{				
				// A second start() while a pool already exists adds no threads, which makes
				// repeated start() calls harmless.
				if (m_threadPool == null)
				{
					m_size = DiscoveryAgentComponent.getNumberSecondaryThreads();
					m_priority = DiscoveryAgentComponent.getSecondaryThreadPriority();
					
					m_threadPool = new CustomThreadPoolExecutor(m_size,m_priority);
					m_threadPool.setName("["+m_controller.getDomainId()+"::SECONDARY");
					m_runState = 1;					
					
					m_status = true;
					// Every worker shares m_inputQueue, so a device posted once is taken by
					// exactly one thread.
					for(int i=0;i<m_size;i++)
					{
						SecondaryDiscoveryThread dt  
							= new SecondaryDiscoveryThread(m_controller,m_inputQueue);
						m_threadPool.execute(dt);
						m_threads.add(dt);
					}
					
				}					
			}
			catch(Exception ex)
			{ 
				Log.printError("Failed to start Device Secondary discovery...",ex);
				m_status = false;
			}
			
			if (m_status)
			{
				m_description = new String("Started "+new Date());
			}
			Log.println("Secondary Disco running");
		}
		catch(Exception ex)
		{
			Log.printError("Failed to start Device Secondary discovery...",ex);
		}
	}
			
	/**
	 * Stops this engine 
	 */
	public void stop()
	{
		if (m_threadPool != null)
		{	
			try
			{
				// The pool is shut down before the queue is cleared, so the interrupted workers
				// stop taking items while the pending ones are dropped.
				m_threadPool.shutdownNow();
				m_inputQueue.clear();
				
			}
			catch(Exception ex)
			{
				Log.printError("Failed to stop Secondary Discovery...",ex);
			}
			
			m_status = false;
			m_description = new String("Stopped "+new Date());
			// The stopped pool is kept in m_stoppedThreadPool before m_threadPool is nulled, and
			// getStatus() treats a null pool as state 2.
			m_stoppedThreadPool = m_threadPool;
			m_threadPool = null;	
			m_threads.clear();
		}	
	}
	
	/**
	 * Returns internal thread pool object
	 */
	public CustomThreadPoolExecutor getThreadPool()
	{
		return m_threadPool;
	}
			
	/**
	 * Returns status of this processor.
	 */
	public StatusInfo getStatus()
	{
		int state =-1; 
		if (m_threadPool != null)
		{
			state = m_threadPool.getStatus();
		}
		else
		{
			state = 2;
		}
		int sz = m_inputQueue.size();
		
		// A non-empty queue reports state 1 whatever the pool says, but a false m_status overrides
		// both with 2.
		if (sz >0)
		{
			state = 1;
		}
		if (!m_status) state = 2;
		
	
		//restart threads.
		if ((m_status) && (m_runState==1))
		{
			//check the workload
			if((getThreadCount()==0) && m_counter >= COUNTER_MAX)
			{
				//restart the threads.
				try
				{ 
					// Pending devices are copied out first because stop() clears m_inputQueue;
					// they are put back before start() runs.
					PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
					q.addAll(m_inputQueue);
					stop();
											
					//fill up the just cleared input queue with dangling TOs.
					m_inputQueue.addAll(q);
					
					Log.println("RESTARTING Secondary discovery Engine");
					state = 1;				
					start();
					m_counter =0;
				}
				catch(Exception ex)
				{
					Log.printError("Could not restart threads..", ex);
				}				
			}
			else
			{	
				m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
			}
		}
		
		StatusInfo info = new StatusInfo();
		info.setStatus(state);
		info.setDescription(m_description);
		info.setDomainId(m_controller.getDomainId());
		info.setId(TOPOLOGY_MAPPING_ENGINE);
		Log.println("Status: "+info.toString()+" : Q size: "+sz);
		return info;
	}
					
	/**
	 * Post the given DeviceInfo object for processing.
	 * 
	 * @param dev the DeviceInfo object
	 */
	public void postObject(DeviceInfo dev)
	{
		m_inputQueue.put(dev);		
	}	
	
	/**
	 * Get The Discovery Engine Input Queue
	 * 
	 * @return the input queue
	 */	 
	public PriorityBlockingQueue<DeviceInfo> getInputQueue()
	{
		return m_inputQueue;
	}	
    
	/**
	 * Set The Discovery Engine Input Queue
	 * 
	 * @param q PriorityBlockingQueue
	 */
	 public void setInputQueue(PriorityBlockingQueue<DeviceInfo> q)
	{
		m_inputQueue =q;
	}
	
	/**
	 * compare method for the Comparator interface
	 * DeviceInfo object comparison
	 */
	public int compare(DeviceInfo d1,DeviceInfo d2) 
	{
		int t1 = d1.getDevType();
		int t2 = d2.getDevType();
		
		int ret =0;
		// A device of type 1 always goes first; equal types compare equal.
		if(t1 == t2)
		{
			ret = 0;
		}
		else if(t1 ==1)
		{
			ret = -1;//-ve implies d1 < d2 so priority to d1
		}
		else if(t2 ==1)
		{
			ret = 1;
		}
		else
		{
			// With neither type 1, type 4 goes last; the type-3 branch leaves 0 in place, so
			// other pairs tie.
			if(t1==3)
			{
				ret=0;
			}
			if(t2==4)
			{
				ret=-1;
			}
			if(t1==4)
			{
				ret=1;
			}
		}
		return ret;
	}		   
	
	@Override
	public DiscoveryThreadInfo getThreadInfo() 
	{
		int instances = m_threads.size();
		double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
		double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
		Log.println("Total CPU times by " + instances + " SEC-DISCO threads = "+totalCPUTimeNanos+" nano's");
		return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
	}

}
