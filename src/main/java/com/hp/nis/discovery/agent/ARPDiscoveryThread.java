/*
 * Each worker loops over the shared ARP input queue. For each device it takes, it claims the
 * device's lock and reads the device's IP ARP table through a standard driver. It posts every
 * neighbour address not already in the agent's device map to the device classifier engine, then
 * passes the device on to the link-layer engine unless that discovery is already done. The
 * engine's enter and leave bracket every device taken, and inc and dec bracket the whole run. An
 * interrupt ends the worker when the engine is stopped or inactive; otherwise run starts again.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.ArpInfo;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.doloader.DevID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * This class Handles ARP Discovery.
 */
public class ARPDiscoveryThread extends Thread {

	private PriorityBlockingQueue<DeviceInfo> m_inputQueue;

	private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

	private PriorityBlockingQueue<IpAddress> m_processingQueue;

	protected DomainController m_controller;

	public ARPDiscoveryThread(DomainController controller,
			PriorityBlockingQueue<DeviceInfo> inputQueue,
			PriorityBlockingQueue<DeviceInfo> outputQueue,
			PriorityBlockingQueue<IpAddress> processingQueue) {
		m_controller = controller;
		m_inputQueue = inputQueue;
		m_outputQueue = outputQueue;
		m_processingQueue = processingQueue;
	}

	public PriorityBlockingQueue<DeviceInfo> getInputQueue() {
		return m_inputQueue;
	}

	/**
	 * @param queue
	 *            The m_inputQueue to set.
	 */
	public void setInputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
		m_inputQueue = queue;
	}

	public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
		return m_outputQueue;
	}

	/**
	 * @param queue
	 *            The m_outputQueue to set.
	 */
	public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
		m_outputQueue = queue;
	}

	public PriorityBlockingQueue<IpAddress> getProcessingQueue() {
		return m_processingQueue;
	}

	/**
	 * @param queue
	 *            The m_processingQueue to set.
	 */
	public void setProcessingQueue(PriorityBlockingQueue<IpAddress> queue) {
		m_processingQueue = queue;
	}

	@Override
	public void run() {
		try {
			DeviceInfo dev = null;
			m_controller.getARPDiscoveryEngine().inc();
			Log.println(" Started with Priority : "
					+ Thread.currentThread().getPriority());
			// take blocks until a device arrives and never returns null, so the loop ends only
			// through an exception; the field is read again on each pass, so a queue set through
			// setInputQueue is used from the next take.
			while ((dev = m_inputQueue.take()) != null) {
				try {
					m_controller.getARPDiscoveryEngine().enter();
					// Both continue statements still run the finally block, so a skipped device is
					// unlocked if this worker holds it, may be posted to link layer, and is
					// counted by leave.
					if (dev.isArpDiscoveryComplete()) {
						Log.println("ARP is complete for : "
								+ dev.getPrimaryIpAddress());
						continue;
					}

					// tryLock keeps two workers from probing the same device at once; the worker
					// that loses drops the device instead of waiting.
					if (!dev.tryLock()) {
						Log
								.println("device is locked by other thread: "
										+ dev.getPrimaryIpAddress());
						continue;
					}
					startArpDisco(dev);
					// Set even when the probe failed, because startArpDisco and doArpDisco log and
					// swallow their errors; a later take of the same device then skips it.
					dev.setArpDiscoveryComplete(true);
				} catch (Exception ex) {
					if (dev != null)
						Log.printError("ARP Discovery fails for: "
								+ dev.getPrimaryIpAddress(), ex);
					else
						Log.printError("ARP Discovery fails", ex);
				} finally {
					// The lock is released only if this worker holds it, since a failed tryLock
					// leaves it with another worker.
					if (dev.getLock().isHeldByCurrentThread())
						dev.unlock();

					if (dev.isLinkLayerDiscovereyComplete() == false) {
						Log.println("Post to LinkLayer :"
								+ dev.getPrimaryIpAddress());
						m_controller.getLinkLayerDiscoveryEngine().postObject(
								dev);
					}

					try {
						m_controller.getARPDiscoveryEngine().leave();
					} catch (InterruptedError iex) {
						// Rethrown so that it reaches the outer catch, which ends the worker.
						throw iex;
					}
				}
			}// while
		} catch (java.lang.InterruptedException ie) {
			if (m_controller.getARPDiscoveryEngine().getRunState() == 2
					|| !m_controller.getARPDiscoveryEngine().isActive()) {
				Log.printError(Thread.currentThread().getName()
						+ ": Interrupted!Stopping.", ie);
			} else {
				// The worker re-enters run() only while its engine is running, so the interrupt
				// of a stop or a restart ends it.
				this.run();
			}
		} catch (InterruptedError iex) {
			Log
					.printError(Thread.currentThread().getName()
							+ ": Interrupted by error!Stopping.");

		}

		// Runs after either catch, and also after a restarted run returns, so each run call pairs
		// its inc with one dec.
		m_controller.getARPDiscoveryEngine().dec();
	}

	/**
	 * Does arpDisco for the primary ip address of
	 * this device and queues its unknown ARP neighbours
	 * to the Device Classifier service.
	 * 
	 * @param nDev
	 *            device to probe
	 */
	void startArpDisco(DeviceInfo nDev) {
		try {
			Log.println("startArpDisco for IP " + nDev.getPrimaryIpAddress());
			doArpDisco(nDev);

			Log.println("Completed for IP " + nDev.getPrimaryIpAddress());
		}   catch (java.lang.InterruptedException ie) {
			Log.printError(Thread.currentThread().getName()
					+ ": Interrupted!Stopping.", ie);
			// kept for the worker's take(), which then ends it
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			Log.println("ArpDisco.startArpDisco failed: " + ex.getMessage());
		}
	}

	void doArpDisco(DeviceInfo nDev) throws Exception {
		DiscoDeviceIF stdDriver;
		String ipAddr = nDev.getPrimaryIpAddress();
		ArrayList arpList = null;
		DevID devId;
		try {
			// choose and load a parser
			stdDriver = DeviceUtil.getStandardDriver(nDev);
			// get arpTable from parser
			devId = nDev.getDevID();
			// A device with no DevID gets a default one for its address, filled with the
			// controller's global credentials and stored on the device so later probes reuse it.
			if (devId == null) {
				devId = DeviceUtil.getDefaultDevID(ipAddr);
				m_controller.setGlobalDeviceAccessCredentials(devId);
				nDev.setDevID(devId);
			}
			arpList = stdDriver.getIPArpTable(devId);
		} catch (Exception ex) {
			Log.printError("getArpTable failed for : " + ipAddr, ex);
			// A driver or table failure ends the probe with nothing posted; run still marks the
			// device complete.
			return;
		}
		Log.println("ARP Table size for device: " + ipAddr + " is :"
				+ arpList.size());
		// count is tested before it is incremented, so the activity check runs on entries 1, 11,
		// 21 and so on; devices whose source is 1 skip the check.
		int count = 0;
		Iterator it = arpList.iterator();
		while (it.hasNext()) {
			// every 10 entries, stop if the engine is no longer active
			if(count++ % 10   == 0 )
			if (nDev.getSource() != 1)
				if (m_controller.getARPDiscoveryEngine().isActive() == false)
					throw new InterruptedError();

			// do neighbor classification
			try {
				ArpInfo aInfo = (ArpInfo) it.next();
				// Only addresses absent from the agent's device map go to the classifier, with ARP
				// priority.
				if (DiscoveryAgent.getDevMap().get(aInfo.ipAddr) == null) {
					Log.println("Positing to Device Classfier: "+aInfo.ipAddr);
					m_controller.getDeviceClassifierEngine()
							.postObject(
									new IpAddress(aInfo.ipAddr, aInfo.mac,
											IpAddress.PRIORITY_ARP,
											3));
				}
				// count already includes this entry, so the loop breaks after posting the 101st
				// entry; at most 101 neighbours are handled per table.
				if(count > 100) {
					Log.println("Arp Table for this device contains more then 100 entries "+ipAddr);
					break;
				}
			} catch (Exception ex) {
				// A failing entry is logged and the loop moves on to the next one.
				Log.printError("m_outputQueue failed", ex);
			}

		}
	}

	/**
	 * An interrupt during the sleep is swallowed, and Thread.sleep clears the interrupt flag when
	 * it throws, so the caller cannot see it.
	 */
	void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (java.lang.InterruptedException ie) {
		}
	}

}
