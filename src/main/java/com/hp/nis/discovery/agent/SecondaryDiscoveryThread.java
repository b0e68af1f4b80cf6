/*
 * Runs as a pool worker that takes devices from the engine's shared priority queue and does
 * secondary discovery on them. Devices that are complete, deleted, not ProCurve or locked by
 * another thread are skipped. Otherwise each mapped capability runs discover or poll, the device
 * is marked complete, and it is sent to the domain as a message. Every device taken, skipped or
 * not, ends with leave() and a post to the port classifier. Interrupts end the loop.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.ProductInfo;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
* This class is the actual Thread object which gets the DeviceInfo from 
* Discovery Engine Input Queue and does the Secondary Discovery of the 
* device .
* 
*/
public class SecondaryDiscoveryThread 
	extends Thread
{
	private PriorityBlockingQueue<DeviceInfo> m_inputQueue; 
	private DomainController m_controller =null;
	/**
	 * Read at the start of run(), in milliseconds; discovery waits this long before each
	 * capability and polling waits three times as long.
	 */
	private int m_sleepInterval = 0;
	
	/**
	* Constructor
	* 
	* @param controller the DomainController for this Discovery Engine
	* @param inputQueue  the Input Queue 
	*/
	public SecondaryDiscoveryThread(
			DomainController controller,PriorityBlockingQueue<DeviceInfo> inputQueue)
	{
		m_inputQueue = inputQueue;
		m_controller = controller;
	}
	
	/**
	* Constructor without an input queue
	*/
	public SecondaryDiscoveryThread(DomainController controller)
	{
		m_controller = controller;		
	}
	
	/**
	* Run method which keeps polling the Input Queue.
	*/
	public void run()
	{
		try
		{
			m_sleepInterval = DiscoveryAgentComponent.getSecondaryThreadSleepInterval();
			DeviceInfo dev = null;
			
			// Paired with dec() after the loop, which runs once the loop is left through an
			// InterruptedException or InterruptedError.
			m_controller.getSecondaryDiscoveryEngine().inc();
			Log.println("Starting Secondary Disco Thread with priority :"+Thread.currentThread().getPriority()
					+", sleep interval = "+m_sleepInterval);
			// take() blocks until a device is available and never returns null, so the loop ends
			// only by a thrown interrupt; the engine's comparator hands out type-1 devices first.
			while ((dev = m_inputQueue.take()) != null)
			{
				try
				{
					//enter.
					m_controller.getSecondaryDiscoveryEngine().enter();
					// A continue here still runs the finally block, so skipped devices also go
					// through leave() and on to port classification.
					if (dev.isSecondaryDiscoveryComplete() || dev.isDeleted())
					{
						Log.println("Secondary discovery already completed.., Skip.."+dev.getPrimaryIpAddress());
						continue; 
					}

					if (!DeviceUtil.isProCurve(dev))
					{
						Log.println("Not a ProCurve device.., Skip.."+dev.getPrimaryIpAddress());
						continue;
					}		
					// tryLock() does not wait; a device held by another thread is left marked
					// incomplete and the worker moves on.
					if (dev.tryLock())
					{
						Log.println("Start Secondary discovery for :"+dev.getPrimaryIpAddress());
						doSecondaryDisco(dev);
						Log.println("SecondDisco completed, dispatch MSG to server :"+dev.getIpAddress());
					}
					else
					{
						Log.println("device is locked by other thread: "+dev.getPrimaryIpAddress());
						dev.setSecondaryDiscoveryComplete(false);
						continue;	// we will do this next time through our disco.	
					}								
				}	
				catch(Error err)
				{
					// Only an InterruptedError ends the thread; any other Error is logged and the
					// loop goes on.
					if(err instanceof InterruptedError)
					{
						throw err;
					}
					if(dev !=null)
					{
						Log.printError("Error processing device .."+dev.getPrimaryIpAddress(),err);
						continue;
					}
				}
				catch(Exception ex)
				{
					if(dev !=null)
					{
						Log.printError("Secondary discovery fails for"+dev.getPrimaryIpAddress(), ex);
					}
					else
					{
						Log.printError("Secondary discovery fails",ex);
					}				
				}
				finally
				{					
					//unlock this device.
					if (dev.getLock().isHeldByCurrentThread())
					{
						dev.unlock();
					}
					try
					{
						// exit.
						m_controller.getSecondaryDiscoveryEngine().leave();
						Log.println("Posting "+dev.getIpAddress() +" for Port classification..");
						m_controller.getPortClassifierEngine().postAsInput(dev);
					}
					catch(InterruptedError iex)
					{
						throw (iex);
					}
				}
			}			
		}
		catch(InterruptedException ie) 
		{
			// shutdownNow() interrupts take(); this is logged only while the engine's run state is
			// still 1.
			if(m_controller.getSecondaryDiscoveryEngine().getRunState()==1)
			{
				Log.printError(Thread.currentThread().getName()+": Interrupted!Stopping.",ie);
			}
		}
		catch(InterruptedError iex)
		{
			Log.printError(Thread.currentThread().getName()+": Interrupted by error!Stopping.");
		}
		m_controller.getSecondaryDiscoveryEngine().dec();
	}
	
	/**
	 * This method does secondary discovery 
	 * it iterates thru the Discovery capabilities and 
	 * calls discover or poll method of each capability.
	 */		 
	public void doSecondaryDisco(DeviceInfo dev) 
	{
		Iterator<DiscoveryCapability> iter =
			m_controller.getAgent().getInspectors().iterator();
				
		m_controller.getAgent().getSecondaryDiscoveries();
		HashMap<DiscoveryCapability,String> map = m_controller.getAgent().getDeviceInspectorMap();
		
		ProductInfo pInfo = dev.getProductInfo();
		
		if(pInfo != null)
		{
			Log.println("PRODUCTINFO of IP : " + dev.getIpAddress() +
			 ", firmware: "+ pInfo.m_firmwareVersion + 
			", ROM: "+ pInfo.m_romVersion + 
			", serial: "+ pInfo.m_serialNumber);
		}
		String sysoid = dev.getSysObjId();
		dev.getDevID().setSysOid(sysoid);
		Log.println("SysOID is "+sysoid);
				
		while (iter.hasNext())
		{
			try 
			{	
				DiscoveryCapability cap = iter.next();			
				
				// Only capabilities that have an entry in the device inspector map are run; the
				// rest are passed over.
				if(map.get(cap)!=null)
				{
					if(dev.isDiscoCycle())
					{
						// With an interval of 100, each capability waits 100 ms before discover()
						// in a discovery cycle and 300 ms before poll() otherwise.
						sleep(m_sleepInterval);
						
						Log.println("Calling discover() of : "+cap.getName()+" for, "+dev.getPrimaryIpAddress());
						cap.discover(dev, DiscoveryAgentComponent.getTracer());	
					}
					else
					{
						sleep(m_sleepInterval*3);
						
						Log.println("Calling poll() of : "+cap.getName()+" for, "+dev.getPrimaryIpAddress());
						cap.poll(dev, DiscoveryAgentComponent.getTracer());
					}
					
					
				}
				
			}
			catch (Exception ex)
			{
				// A failing capability is logged and the remaining capabilities still run.
				Log.printError("Exception occured but, continue secondary discovery...", ex);
			}	
		}
				
		// Set even when capabilities failed, so a later take() of the same device skips it.
		dev.setSecondaryDiscoveryComplete(true);
		
		//post the message back to DomDisco.
		try
		{
			// The device is the single payload of a message addressed from this domain to the
			// server address.
			Object[] payload = new Object[1];			
			payload[0] = dev;
			DAddr addr = new DAddr(m_controller.getDomainId());
			Msg msg = new Msg(addr,m_controller.getSerAddr(),"disco"
					,5L,payload);			
			m_controller.getAgent().getDispatcher().postMsg(msg);
		}
		catch(Exception ex)
		{
			Log.println("Secondary Disco postmsg() Failed: :"+dev.getPrimaryIpAddress());
		}		
	}
	
	/**
	 * An interrupt ends the sleep and is kept, so after the capability pass the worker sees the
	 * stop of shutdownNow().
	 */
	void sleep(int millis)
	{
		try
		{            
			Thread.sleep(millis); 
		}
		catch(InterruptedException ie)
		{
			Thread.currentThread().interrupt();
		}
	}    
}
