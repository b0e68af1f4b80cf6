/*
 * Runs a fixed set of ARP discovery workers that share one priority queue of devices. postObject
 * feeds that queue. start builds a thread pool and hands each new ARPDiscoveryThread the current
 * input, output and processing queues. stop shuts the pool down and empties the queue. getStatus
 * reports a state and also watches the workers: while the engine should run, if the worker count
 * stays at zero across repeated checks, it restarts the engine and carries the queued devices
 * over.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoveryThreadInfo;
import com.hp.nis.discovery.common.MonitoredEntity;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class ARPDiscoveryEngine extends DiscoveryEngine implements
		MonitoredEntity {

	/**
	 * Shared by postObject, every worker that start creates, and the restart in getStatus; devices
	 * leave it in DeviceInfo's natural ordering, not in arrival order.
	 */
	private PriorityBlockingQueue<DeviceInfo> m_inputQueue;

	private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

	private PriorityBlockingQueue<IpAddress> m_processingQueue;

	/**
	 * Holds the Runnables that start submitted, so the setters and getThreadInfo can reach the
	 * live workers; stop clears it.
	 */
	private Vector<Runnable> m_threads;

	public ARPDiscoveryEngine(DomainController controller, int size,
			int priority, int runState) {
		super(controller, size, priority, runState);
		m_inputQueue = new PriorityBlockingQueue<DeviceInfo>();
		m_threads = new Vector<Runnable>();
		Log.println("ARPQID: "+ m_inputQueue.hashCode());
	}
	
	@Override
	public void start() {
		Log.println("Starting ARP Discovery...");
		// Only run state 1 starts the engine; any other state only updates the description.
		if (m_runState != 1) {
			m_description = new String("Not Running");
			return;
		}
		m_status = true;
		try {
			// A pool that already exists is left alone, so a second start adds no workers; stop
			// sets the pool to null so that the next start builds a fresh one.
			if (m_threadPool == null) {
				m_threadPool = new CustomThreadPoolExecutor(m_size, m_priority);
				m_threadPool.setName("["
						+ DomainController.getDomainId()+ ":ARP DISCOV");
				m_runState = 1;
				m_status = true;
				for (int i = 0; i < m_size; i++) {
					// Each worker keeps the queue references current at this moment; the output
					// and processing queues are whatever the setters last stored.
					Runnable command = new ARPDiscoveryThread(m_controller,
							m_inputQueue, m_outputQueue, m_processingQueue);
					m_threads.add(command);
					m_threadPool.execute(command);
				}
			}
		} catch (Exception ex) {
			Log.printError("Failed to start ARP Discovery", ex);
			m_status = false;
		}
		if (m_status == true)
			m_description = new String("Started " + new Date());
	}
	
	@Override
	public StatusInfo getStatus() {
		// The state is built in layers: first the pool's status (1 running, -1 idle), or 2 when
		// there is no pool; then 1 whenever devices are queued; then 2 if the engine is marked
		// stopped. So an idle pool with 3 queued devices reports 1.
		int state = -1;

		if (m_threadPool != null) {
			state = m_threadPool.getStatus();

		} else {
			state = 2;
		}

		int sz = m_inputQueue.size();

		if (sz > 0)
			state = 1;
		  
		if (m_status == false) {
			state = 2;
		} else {
			if (m_status == true) {
				// m_counter counts consecutive calls that found no worker threads, and any call
				// that sees a thread resets it to zero; the restart fires on the first zero-thread
				// call after the count has reached COUNTER_MAX.
				if (m_runState == 1) {
					// restart the engine once its threads have been gone for several checks
					if (getThreadCount() == 0 && m_counter >= COUNTER_MAX) {
						try {
							// stop clears the input queue, so the pending devices are copied here
							// and put back before start builds the new workers that consume them.
							PriorityBlockingQueue<DeviceInfo> q = new PriorityBlockingQueue<DeviceInfo>();
							q.addAll(m_inputQueue);
							stop();
							m_inputQueue.addAll(q);
							Log.println("RESTARTING ARP Engine");
							state = 1;
							start();
							m_counter = 0;
						} catch (Exception ex) {
							Log.printError("Could not restart threads..", ex);
						}

					} else
						m_counter = (getThreadCount() == 0) ? m_counter + 1 : 0;
				}
			}
		}

		StatusInfo info = new StatusInfo();
		info.setStatus(state);
		info.setDescription(m_description);
		info.setDomainId(DomainController.getDomainId());
		info.setId(ARP_DISCOVERY_ENGINE);
		Log.println("Status: " + info.toString() + "       : Q size: " + sz);
		return info;
	}

	@Override
	public void stop() {
		if (m_threadPool != null) {
			// Marked stopped before the workers are interrupted, so they end instead of resuming.
			m_status = false;
			try {
				m_threadPool.shutdownNow();

				m_inputQueue.clear();

			} catch (Exception ex) {
				Log.printError("Failed to stop ARP Discovery", ex);
			}
			m_description = new String("Stopped " + new Date());
			// The old pool is kept in m_stoppedThreadPool after shutdownNow.
			m_stoppedThreadPool = m_threadPool;
			// A null pool is what lets the next start create new workers.
			m_threadPool = null;
			m_threads.clear();
		}
	}

	public void postObject(DeviceInfo dev) {

		// put never blocks on this unbounded queue; a worker waiting in take picks the device up.
		m_inputQueue.put(dev);
	}

	/**
	 * @return Returns the m_inputQueue.
	 */
	public PriorityBlockingQueue<DeviceInfo> getInputQueue() {
		return m_inputQueue;
	}
	
	/**
	 * @param queue
	 *            The m_inputQueue to set.
	 */
	public void setInputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
		// The workers get the new queue first; a worker already blocked in take on the old queue
		// stays there until that queue yields an element.
		Iterator<Runnable> iter = m_threads.iterator();
		while (iter.hasNext()) {
			ARPDiscoveryThread t = (ARPDiscoveryThread) iter.next();
			t.setInputQueue(queue);
		}
		m_inputQueue = queue;
	}


	/**
	 * @return Returns the m_outputQueue.
	 */
	public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
		return m_outputQueue;
	}

	/**
	 * @param queue
	 *            The m_outputQueue to set.
	 */
	public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
		Iterator<Runnable> iter = m_threads.iterator();
		while (iter.hasNext()) {
			ARPDiscoveryThread t = (ARPDiscoveryThread) iter.next();
			t.setOutputQueue(queue);
		}
		m_outputQueue = queue;
	}


	/**
	 * @return Returns the m_processingQueue.
	 */
	public PriorityBlockingQueue<IpAddress> getProcessingQueue() {
		return m_processingQueue;
	}

	/**
	 * @param queue
	 *            The m_processingQueue to set.
	 */
	public void setProcessingQueue(PriorityBlockingQueue<IpAddress> queue) {
		// Unlike the other two setters, this one stores the queue only here, so workers receive it
		// only when start next creates them.
		m_processingQueue = queue;
	}
	
	
	

	@Override
	public DiscoveryThreadInfo getThreadInfo() {
		// Counts the workers that start recorded, so after stop it reports zero instances.
		int instances = m_threads.size();
		double totalCPUTimeNanos = JMXUtil.getTotalCPUTimesOf(m_threads);
		double totalCPUPercent = JMXUtil.getTotalCPUPercentage(totalCPUTimeNanos);
		
		Log.println("Total CPU times by "+instances+" ARP threads = "+totalCPUTimeNanos+" nano's");
		return new DiscoveryThreadInfo(instances, totalCPUTimeNanos, totalCPUPercent);
	}


}
