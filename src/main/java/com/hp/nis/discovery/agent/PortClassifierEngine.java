/*
 * Runs a pool of port-classification workers that all take devices from one shared priority queue,
 * ordered by this engine's own compare(). start() builds the pool once when the run state is 1,
 * postAsInput() feeds devices in, and stop() shuts the pool down and empties the thread list and
 * the queue. getStatus() reports the engine's state and restarts the engine, keeping queued
 * devices, once repeated checks find no threads while it should be running.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class PortClassifierEngine extends DiscoveryEngine implements Comparator<DeviceInfo>, MonitoredEntity{
	
	private PriorityBlockingQueue<DeviceInfo> m_inputQueue ;	
	private Vector<Runnable> m_threads;
	private int QUEUE_INITIAL_CAPACITY = 5;
				
	public PortClassifierEngine(DomainController controller, int poolSize, int priority, int runState) {
		super(controller, poolSize, priority, runState);
	
		//create the inputQueue
		m_inputQueue = new PriorityBlockingQueue<DeviceInfo>(QUEUE_INITIAL_CAPACITY,this);		
		m_threads = new Vector<Runnable>();
		Log.println(" Port Classifier Engine initialized..");		
	}

	public void start() {		 
		Log.println(" Starting Port Classifier Engine..." );		 
		
		// With any other run state no pool is made; postAsInput() still queues devices, but
		// nothing takes them.
		if(m_runState != 1) {
			m_description = new String("Not Running");
			Log.println("\t Engine has not been instructed to start threads (runState!=1), returning..");
			return;
		}		
		m_status = true;		
		try {			
			// A second start() while a pool exists only logs a warning, so workers are never
			// doubled.
			if(m_threadPool == null) {
				m_threadPool = new CustomThreadPoolExecutor(m_size,m_priority);
				m_threadPool.setName("["+DomainController.getDomainId()+":PORT-CLASSIFIER");
				m_runState = 1;
				m_status = true;
				Log.println(" Creating " + m_size + " PortClassification thread(s).." );
				for(int i = 0 ; i < m_size; i++) {
					PortClassificationThread thread = new PortClassificationThread(m_controller, m_inputQueue);					
					m_threads.add(thread);
					m_threadPool.execute(thread);
					Log.println(" Placed  PortClassification thread " + thread + " for execution.." );
				}								
			} else {
				Log.println(" WARN: ThreadPool for PortClassification Thread already exists..");
			}			
		} catch(Exception ex) {
			Log.printError("Failed to start Port classifier", ex);	
			m_status = false;
		}		
		if(m_status) m_description = new String("Port-Classifier Started " + (new Date()));
	}
	
	public void stop() {	
		if(m_threadPool != null) {
			// Marked stopped before the workers are interrupted, so they end instead of resuming.
			m_status = false;
			try {
				m_threadPool.shutdownNow();	
				Log.println("Shutdown invoked for Port-classifier threads..");
			} catch(Exception ex) {
				Log.printError("Failed to stop Port-classifier threads", ex);				
			}
			
			m_description = new String("Port-Classifier Stopped " + (new Date()));
			// The stopped pool is kept aside, and clearing m_threadPool lets a later start() build
			// a fresh one.
			m_stoppedThreadPool = m_threadPool;
			m_threadPool = null;
			m_threads.clear();
			m_inputQueue.clear();			
		}	
	}
	
	public void postAsInput(DeviceInfo dev) {
		m_inputQueue.put(dev);		
		Log.println("Added " + dev.getIpAddress() + " to PortClassification thread..");
	}
	
	/*
	 *  Orders the queue by device type: devices of type 1 come first, type 4 last.
	 */
	public int compare(com.hp.nis.discovery.common.DeviceInfo d1, com.hp.nis.discovery.common.DeviceInfo d2) {
		 
		int t1 = d1.getDevType();
		int t2 = d2.getDevType();
		int ret = 0;
		if ( t1 == t2 ) {
        	ret = 0;
		} else if ( t1 == 1 ) {
        	ret = -1;
		} else if ( t2 == 1 ) {
        	ret = 1;
		} else {
        	// Neither device is type 1 here, and the later assignments override the earlier ones:
        	// for t1 = 4 and t2 = 2, ret ends as 1, so the type 4 device sorts after.
        	if( t1 == 3 ) { ret = 0; }
        	if( t2 == 4 ) { ret = -1; }
        	if( t1 == 4 ) { ret = 1; }
		}
		return ret;
	}

	public StatusInfo getStatus() {
		int st = -1;
		
		// Status starts from the pool, becomes 1 whenever devices are queued, and becomes 2 when
		// the engine is stopped; for example, pool status 0 with three queued devices on a running
		// engine gives 1.
		if(m_threadPool != null) {
			st = m_threadPool.getStatus();
		} else {
			st = 2;
		}
		int sz = m_inputQueue.size();
		if(sz > 0) {
			st = 1;
		}
		
		if(!m_status) {
			st = 2;
		}
		
		// m_counter counts consecutive checks that find no threads and resets to 0 once threads
		// appear; the restart happens only when it has reached COUNTER_MAX.
		if(m_status && m_runState == 1) {
			// engine should be running, but there are no threads. We shall have to restart the engine.
			if(getThreadCount() == 0 && m_counter >= COUNTER_MAX ){
				// no threads found on repeated checks
				try {
					// stop() clears m_inputQueue, so queued devices are copied out first and put
					// back afterwards, where compare() sorts them again.
					PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
					q.addAll(m_inputQueue);
					this.stop();					
					m_inputQueue.addAll(q);
					Log.println("Restarting Port Classification Threads...");
					st = 1;
					this.start();
					m_counter = 0; // reset this
				} catch(Exception ex) {
					Log.printError("Could not restart Port Classification threads..",ex);
				}						
			} else m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
			
		}
		StatusInfo info =  new StatusInfo();
		info.setStatus(st);
		info.setDescription(m_description);
		info.setDomainId(DomainController.getDomainId());
		info.setId(PORTCLASSIFIER_ENGINE);
		
		Log.println("Status: " + info.toString() + " : Q size: " + sz);
		return info;
	}

	public DiscoveryThreadInfo getThreadInfo() {
		int instances = m_threads.size();
		// The sum covers only workers still listed in m_threads, which is empty after stop().
		double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
		double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
		
		Log.println("Total CPU times by " + instances  + " PORT-CLASSIFIER threads = " + totalCPUTimeNanos + " nano's");
		return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);		
	}		
}
