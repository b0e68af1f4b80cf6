/*
 * Holds the state and hooks shared by discovery engines: a controller, pool size and priority, a
 * run state, an active flag and a count of busy threads. start, stop and getStatus are empty or
 * return null in this class. enter and leave let work loops abort with InterruptedError once the
 * engine is inactive, and waitFor blocks on the stopped pool.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.StatusInfo;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base class for discovery engines
 * 
 */

public class DiscoveryEngine {

	/**
	 * Numeric engine type ids, 0 through 9.
	 */
	public static final int LINK_LAYER_DISCOVERY_ENGINE = 0;
	public static final int ARP_DISCOVERY_ENGINE = 1;
	public static final int PING_SWEEP_DISCOVERY_ENGINE = 2;
	public static final int DEVICE_CLASSIFIER_ENGINE = 3;
	public static final int DEVICE_INSPECTION_ENGINE = 4;
	public static final int DEVICE_ATTRIBUTE_ENGINE = 5;
	public static final int TOPOLOGY_MAPPING_ENGINE = 6;
	public static final int VLAN_DISCOVERY = 7;
	public static final int PORTCLASSIFIER_ENGINE = 8;
	public static final int POLLINGS_ENGINE = 9;
	
	/**
	 * Seconds that waitFor waits for the stopped pool to terminate.
	 */
	public static final int DEFAULT_TIMEOUT=20;
	
	public static final int COUNTER_MAX = 3;
	
	protected CustomThreadPoolExecutor m_threadPool;
	protected CustomThreadPoolExecutor m_stoppedThreadPool;
	
	protected DomainController m_controller;
	
	protected int m_size;
	protected int m_priority;
	protected boolean m_status;
    protected int m_runState;
    
    protected ReentrantReadWriteLock m_lock;
    protected String m_description;
    
    protected int m_threadCount;
    protected int m_counter;
    
    

    public DiscoveryEngine(
	DomainController controller,
	int poolSize,
	int priority) {

	m_size = poolSize;
	m_controller = controller;
	m_priority = priority;
    }
    
    /**
     * runState is stored as given; with the three-argument constructor it stays 0.
     */
    public DiscoveryEngine(
	DomainController controller,
	int poolSize,
	int priority,
	int runState) {
	this(controller, poolSize, priority);
	m_runState = runState;
    }
    
    public void start()
    {
    }
    
    public void stop()
    {
    }
    
    public StatusInfo getStatus() {
    	return null;
    }

    /**
     * Throws <code>InterruptedError</code> if the engine is not active.
     *
     */
    
    public void enter()
    {
	// Depends only on m_status, which starts false, so these checks throw until something sets it
	// true.
	if (!isActive())
	    throw new InterruptedError();
    }
    
    /**
     * Throws <code>InterruptedError</code> if the engine is not active.
     *
     */
    
    public void leave()
    {
	if (!isActive())
	    throw new InterruptedError();
    }
    
    /**
     * Adds value under the instance lock and returns the new total, so inc, dec and getThreadCount
     * share one synchronized path; a count of 2 followed by inc gives 3.
     */
    public int updateCount(int value)
    {
         synchronized(this) {
                  m_threadCount += value;
                  return m_threadCount;
         }
    }
    
    public int getThreadCount()
    {
         // Adding zero reads the count under the same lock, so the read sees updates made by other
         // threads.
         return updateCount(0);
    }
    
    public void inc()
    {
         updateCount(1);
    }
    
    public void dec()
    {
         updateCount(-1);
    }
    
    
    public void waitFor()
    {
    	try
		{
    		// Waits at most 20 seconds and ignores whether the pool finished in time; a null
    		// m_stoppedThreadPool raises NullPointerException, which the generic catch logs.
    		m_stoppedThreadPool.awaitTermination(DEFAULT_TIMEOUT, TimeUnit.SECONDS );

		}
		catch (InterruptedException ie)
		{
		    Log.printError("Interrupted in waitFor", ie);
		    // kept for the caller
		    Thread.currentThread().interrupt();
		}
		catch (Exception ex)
		{
		    Log.printError("Exception in waitFor", ex);
		}
    }

    public boolean isActive()
    {
    	return m_status;
    }
    
    /**
     * Get the <code>Controller</code> value.
     *
     * @return a <code>DomainController</code> value
     */
    public DomainController getController() {
        return m_controller;
    }

    /**
     * Set the <code>Controller</code> value.
     *
     * @param newController The new Controller value.
     */
    public void setController(final DomainController newController) {
        this.m_controller = newController;
    }
    
    
        /**
     * Get the <code>RunState</code> value.
     *
     * @return an <code>int</code> value
     */
    public int getRunState() {
        return m_runState;
    }

    /**
     * Set the <code>RunState</code> value.
     *
     * @param newRunState The new RunState value.
     */
    public void setRunState(final int newRunState) {
        m_runState = newRunState;
    }
    
}
