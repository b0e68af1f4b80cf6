/*
 * Polls known devices on a fixed period and reports each one's up or down state to the server.
 * run() derives the millisecond timeout, waits 20 seconds, then runPolling() repeats
 * startPollings() and sleeps for the rest of each interval. Each cycle walks a copy of the
 * controller's device list and checks ProCurve, host and user-defined devices by reading their
 * SNMP system OID, with an ICMP fallback for user-defined ones, then posts one status message per
 * device. The interval is a static field shared by every instance, so a constructor or
 * setPollingInterval changes the period for all workers, and zero stops every loop at its next
 * check.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.HostDeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.PollStatusInfo;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.UserDefinedDeviceInfo;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runnable that periodically polls known devices and posts their status to the server
 *
 */
public class PollingsThread implements Runnable {
     private PriorityBlockingQueue<PollStatusInfo> m_inputQueue;

    private DomainController m_controller;
    private int m_timeOut;
    private int m_retries;
    private int m_timeOutMillis;
    public static boolean s_exitPollings = false;
    /**
     * Minutes between polls; it is static, so the last value written by any constructor or setter
     * applies to all workers.
     */
    public static int m_pollingInterval = 10;
    static int DEFAULT_TIMEOUT = 2 * 1000;
    static int DEFAULT_RETRIES = 2;
    boolean m_disableEndNodeEvents = false;
    boolean m_disableDeviceEvents = false;
    protected Vector m_devList;
    boolean m_policy = false; // default false, must be explicitly set to
                              // policy
    /**
    * creator
    *
    * @param controller a controller
    */
   public PollingsThread(DomainController controller,
                         PriorityBlockingQueue<PollStatusInfo> inputQueue, int timeout,
                         int retries,int interval) {
       m_inputQueue = inputQueue;
       m_controller = controller;
       m_timeOut = timeout;
       m_retries = retries;
       // Writes the shared static interval, which also changes the period of workers that are
       // already running.
       m_pollingInterval = interval;
   }

    public PollingsThread(Vector deviceList, int timeout, int retries,
    boolean policy) {
      System.out.println("Policy called for polling");
      m_timeOut = timeout;
      m_retries = retries;
      m_policy = policy;
        m_devList = deviceList;
    }

    public PollingsThread() {
      m_timeOut = DEFAULT_TIMEOUT;
          m_retries = DEFAULT_RETRIES;
        m_devList = new Vector();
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



    public void run() {
        try {
            Log.println("PollingsThread: starting Pollings");

            // Converts the configured seconds into m_timeOutMillis before any reachability check
            // uses it.
            setTimeOut(m_timeOut);
            // If interrupted during this wait, sleep() sets the interrupt flag again and
            // runPolling() then returns without polling.
            sleep(20000);
                runPolling();
        } catch (InterruptedError iex) {
            Log.printError(Thread.currentThread().getName() +
                           ": Interrupted by error!Stopping.");
        }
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
        // A non-positive value leaves m_timeOutMillis unchanged, so until a positive value is set
        // it stays 0.
        if (m_timeOut > 0) {
            m_timeOutMillis = m_timeOut * 1000;
        }
    }



    public void runPolling() {
      while (true) {
        try {
          // The loop ends when the interval becomes zero or the thread is interrupted; the outer
          // break then returns, and the outer loop repeats only after an exception.
          while (m_pollingInterval != 0 && !Thread.currentThread().isInterrupted()) {
                       Date startTime = new Date();
                         startPollings();
            if (m_pollingInterval == 0) {
              Log.println(
                  "INTERVAL is set to ZERO stopping device status Polling...");
              break;
            }
            //calculate time taken for last polling.
            Date endTime = new Date();
            // Elapsed cycle time is subtracted so polls start one interval apart; e.g. an interval
            // of 10 minutes and a 45 s cycle give 600000 - 45000 = 555000 ms of sleep.
            long duration = endTime.getTime() - startTime.getTime();
            // intervals are specified in minutes and for sleep we need millis.
            long sleepMillis = ((m_pollingInterval * 60 * 1000) - duration);
            Log.println("Pollings: Sleep secs: " + sleepMillis / 1000);
            // A cycle longer than the interval gets no sleep, so the next cycle starts at once.
            if (sleepMillis > 0) {
              try {
                Thread.sleep(sleepMillis); //Sleep for configured min
              } catch (InterruptedException ie) {
                Log.println("Pollings thread interupted: " + ie.getMessage());
                // An interrupt during the sleep ends runPolling and with it the worker.
                return;
              }
            } else {
              Log.println(
                  "Configured polling interval is too low, you should increase the value.");
            }
                }
                    break;
        } catch (Exception ex) {
          // Exceptions and errors are logged and the outer loop enters polling again, so the
          // worker does not die on a failed cycle.
          Log.printError("Pollings failed: " + ex.getMessage(), ex);
         } catch (Error err) {
          Log.printError(
                         "Pollings failed: " + err.getMessage());
        }
      }
    }

    void startPollings() {
        // Every failure of a cycle is caught and logged here, so runPolling keeps its schedule.
        try {
            try {
                pollIcDevices();
                if (m_pollingInterval == 0) {
                    return;
                }
            }
            catch (Exception ex) {
                Log.println("Pollings: pollIcDevices failed: " +
                               ex.getMessage());
            }
        } catch (Exception ex) {
            Log.printError("Pollings.startPollings failed " +
                           ex.getMessage(), ex);
        } catch (Error err) {
            Log.printError("Pollings.startPollings failed " + err.getMessage());
        }
    }

    void pollIcDevices() throws Exception {
        int pollCount = 0;
        // The device list is copied into a new Vector, so changes to the controller's list do not
        // disturb this iteration.
        Vector devInfos = new Vector(m_controller.getDeviceInfoList());
	Log.println("pollIcDevices : devInfos is : " + devInfos);
        if ((devInfos != null) || (devInfos.size() > 0)) {
            Iterator it = devInfos.iterator();
            while (it.hasNext()) {
                // this check should be more frequent than per hours because the user
                // may disable pollings in the interim
                if (m_pollingInterval == 0) {
                    return;
                }
                DeviceInfo devInfo = (DeviceInfo) it.next();
                // poll only ProCurve, host and user-defined devices
                if (!(devInfo instanceof ProcurveDeviceInfo)
                        && !(devInfo instanceof HostDeviceInfo) && !(devInfo instanceof UserDefinedDeviceInfo))
                    continue;
                String ipAddr = devInfo.getIpAddress();
                // A device without an IP address is skipped and gets no status post.
                if (ipAddr == null) {
                    Log.println("IP is NULL for device INFO : " + devInfo);
                    continue;
                }
                boolean devUp = false;
                try {

		   String readComm = m_controller.getAgent().getDeviceAccessCredentials().getSnmpReadCommunity();
		   // A zero retry count is raised to 1 and stays so in the field for later cycles.
		   if(m_retries ==0)
		      m_retries = 1;			
		   String sysoid = DeviceUtil.getDeviceSysOid(ipAddr,readComm,devInfo.getDevID());
		   // A non-null system OID counts as the device answering; null means down unless the ICMP
		   // fallback below succeeds.
		   if(sysoid != null)
			devUp = true;
		   Log.println("sysoid is : " + sysoid);	
		   		
		
		   if((devInfo instanceof UserDefinedDeviceInfo) && !devUp) {
			Log.println("For UDDevice use ICMP Ping ");
			// Only user-defined devices get this second check, which uses the timeout from
			// setTimeOut; e.g. a 5-second timeout waits up to 5000 ms.
			devUp = DeviceUtil.isReachable(ipAddr, m_timeOutMillis);
		   }
                }
                catch (Exception ex) {
                    Log.printError("Pollings: ping " + ipAddr +
                                   " failed: " , ex);
			
                    // A device whose check throws is skipped, so no status is posted for it this
                    // cycle.
                    continue;
                }
                Log.println("Pollings: ping device " + ipAddr +": "+ devUp);
                devInfo.setStatus(devUp);
                postMsgToServer(devInfo);
                // The count is tested before it is increased, so the 3 s pause follows the 1st,
                // 6th, 11th device and so on.
                if ((pollCount++) % 5 == 0) //slow down a bit
                    sleep(3000);
            }
        }

    }




    void sleep(int millis) {
        // Zero or negative durations return at once.
        if (millis <= 0)
            return;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
            // kept, so the polling loop ends
            Thread.currentThread().interrupt();
        }
    }




    /**
     * get the pollingInterval
     *
     * @return int polling interval in minutes
     */
    public int getPollingInterval() {
        return m_pollingInterval;
    }

    /**
     * set the pollingInterval
     *
     * @param interval polling interval in minutes
     */
    public void setPollingInterval(int interval) {
        Log.println("Setting new POLL interval : " + interval +" : minutes");
        // Written to the static field, so every worker and every running loop sees it at its next
        // interval check.
        m_pollingInterval = interval;
    }



public void postMsgToServer(DeviceInfo dev)
{

        try {

        // The status message carries only the IP address, the domain and the up flag that
        // pollIcDevices set on the device.
        PollStatusInfo pdev = new PollStatusInfo(dev.getIpAddress(), m_controller.getDomainId(), dev.getStatus());
        Object payload[] = new Object[1];
                       payload[0] = pdev;
                       // Single-element payload sent from this domain's address to the server
                       // address with the "disco" tag and code 16, then handed to the agent's
                       // dispatcher.
                       Msg msg = new Msg(new DAddr(m_controller.getDomainId()),
                                  m_controller.getSerAddr(), "disco", 16L, payload);

                        Log.println("Post device status changed MGS to server :" + dev.getIpAddress());
                       m_controller.getAgent().getDispatcher().postMsg(msg);

        } catch (Exception ex) {
            // Failures are logged by primary IP and not retried; the next cycle posts the device
            // again.
            Log.println("postMsgToServer(): Failed: :" + dev.getPrimaryIpAddress());
        }

}

}
