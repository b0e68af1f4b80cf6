package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.SubnetData;

import java.util.StringTokenizer;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Worker thread that takes subnets from the input queue and pings each address in the subnet or
 * its restricted range, posting reachable addresses to the device classifier engine.
 */
public class PingSweepThread extends Thread {
    private PriorityBlockingQueue<SubnetData> m_inputQueue;

    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;

    private PriorityBlockingQueue<IpAddress> m_processingQueue;

    private DomainController m_controller;
    private int m_timeOut;
    private int m_retries;
    private int m_timeOutMillis;
    /**
     * Used when the configured timeout is zero or negative; the constructor converts positive
     * timeouts from seconds, so 5 gives 5000 ms.
     */
    private static final int DEFAULT_PING_SWEEP_TIMEOUT = 3 * 1000; // millisecs
    private boolean m_enableJavaPing;
    private boolean m_isSnmpPing= false; // true when device under mgmt by SNMP
    /**
     * Static, so every instance reads and writes the same value; run() resets it to a single space
     * on each start.
     */
    public static String s_prevSubnetAddr=" "; // variables shared by all thread instances
    public SubnetData m_subnet;

    /**
     * creator
     *
     * @param controller a controller
     */
    public PingSweepThread(DomainController controller, 
                           PriorityBlockingQueue<SubnetData> inputQueue,
                           PriorityBlockingQueue<DeviceInfo> outputQueue,
                           PriorityBlockingQueue<IpAddress> processingQueue,
                           int timeout, int retries) {
        m_inputQueue = inputQueue;
        m_outputQueue = outputQueue;
        m_processingQueue = processingQueue;
        m_controller = controller;
        m_timeOut = timeout;
        m_retries = retries;
        if (m_timeOut > 0)
            m_timeOutMillis = m_timeOut * 1000;
        else
            m_timeOutMillis = DEFAULT_PING_SWEEP_TIMEOUT;

        // run() overwrites this with DiscoveryAgentComponent.GetEnableJavaPing(), so the engine's
        // setting only holds until the thread starts.
        m_enableJavaPing = m_controller.getPingSweepEngine().isJavaPingEnabled();
    }

    /**
     * get the inputQueue
     *
     * @return PriorityBlockingQueue
     */
    public PriorityBlockingQueue<SubnetData> getInputQueue() {
        return m_inputQueue;
    }

    /**
     * set the inputQueue
     *
     * @param queue the inputQueue
     */
    public void setInputQueue(PriorityBlockingQueue<SubnetData> queue) {
        m_inputQueue = queue;
    }

    /**
     * getOutputQueue
     *
     * @return PriorityBlockingQueue outputQueue
     */
    public PriorityBlockingQueue<DeviceInfo> getOutputQueue() {
        return m_outputQueue;
    }

    /**
     * set the Output Queue
     *
     * @param queue the outputQueue
     */
    public void setOutputQueue(PriorityBlockingQueue<DeviceInfo> queue) {
        m_outputQueue = queue;
    }

    public PriorityBlockingQueue<IpAddress> getProcessingQueue() {
        return m_processingQueue;
    }

    public void setProcessingQueue(PriorityBlockingQueue<IpAddress> queue) {
        m_processingQueue = queue;
    }

    /**
     * startPingSweep() for subnet
     *
     */
    public void run() {
        m_enableJavaPing = DiscoveryAgentComponent.GetEnableJavaPing();
        // Sweeps are paced background work, so they run at the lowest priority.
        Thread.currentThread().setPriority(MIN_PRIORITY );
        String s="";
        SubnetData sub =null;
        try {
            s_prevSubnetAddr=" ";
            Log.println("Before take Q size: "+m_inputQueue.size());
            
            // Paired with dec() at the end of run(); dec() is skipped if an unchecked exception
            // other than InterruptedError escapes the loop.
            m_controller.getPingSweepEngine().inc();
            Log.println(" Started with Priority : " + Thread.currentThread().getPriority() + ", is JavaPing ? :" + m_enableJavaPing);
            // take() blocks until a subnet arrives and never returns null, so the loop only ends
            // through an exception.
            while((sub = m_inputQueue.take()) != null)
            {
              try{
                Log.println("got object...  "+sub);
                
                // check if this service is disabled
                    m_controller.getPingSweepEngine().enter();
                m_subnet = sub;
                // enter() is called for every subnet and leave() runs in finally, so the two stay
                // paired even when the sweep throws.
                startPingSweep(sub);

              } catch (Exception ex) {
                // s is never reassigned from the empty string, so the first branch is always the
                // one taken.
                if (s != null) {
                    Log.printError("Ping Sweep Discovery fails for: "+s, ex);
                } else {
                    Log.printError("Ping Sweep Discovery fails", ex);
                }
              }
              finally {
                m_controller.getPingSweepEngine().leave();
              }
            }

        }
        catch (InterruptedException ie) {
          // A run state of 2 or a stopped engine ends the thread; while the engine runs the loop
          // restarts, with each restart adding a stack frame and another inc() call.
          if (m_controller.getPingSweepEngine().getRunState() == 2
                  || !m_controller.getPingSweepEngine().isActive()) {
            Log.printError(Thread.currentThread().getName() +
                           ": Interrupted!Stopping.", ie);
          } 
          else
            run();//Recursive. 
           }
        
             catch (InterruptedError iex) {
               Log.printError(Thread.currentThread().getName() +
                              ": Interrupted by error!Stopping.", iex);
        }
        m_controller.getPingSweepEngine().dec();
    }

    void startPingSweep(SubnetData sub)
    {
        String startIpAddr = null;
        String endIpAddr = null;
        String curIpAddr = null;
        boolean devUp = false;

            Log.println("   Managed subnets: " + sub.getSubnetIp());

            String subnetAddr = sub.getSubnetIp();
            String subnetMask = sub.getSubnetMask();
            
if(sub.getRestrictedRange()) 
{
           // The range string holds "from,to" pairs separated by '|'; the first pair's start and
           // the last pair's end are kept. Each token must contain a comma, because s[1] is read
           // without a length check.
           String ipRange = sub.getIpAddressRangeStr();
            Log.println("IP Range is : " + ipRange);
            try {
                StringTokenizer st = new StringTokenizer(ipRange, "|", false);
                boolean startFound = false;
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    Log.println("Token is : " + token);

                    // fromIpAddr,toIpAddr
                    String[] s = token.split(",");
                    Log.println("StartIP : " + s[0] + ", EndIp : " + s[1]);
                    if (!startFound) {
                        startIpAddr = s[0];
                        startFound = true;
                    }
                    endIpAddr = s[1];
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // These getters overwrite both values parsed from the range string above, so only the
            // values from SubnetData decide the sweep bounds.
            startIpAddr = sub.getStartIpAddr();
            endIpAddr = sub.getEndIpAddr();
            
            // check null addr
            if (startIpAddr == null || endIpAddr == null) {
                // this subnet is not valid, skip
                Log.println("startPingSweepForSubnets: skip subnet "
                               + sub.getSubnetIp() +
                                " because fromIpAddr or to IpAddr is null");
                return;
            }
}
else
{
            //get Start address
            startIpAddr = getNextIpAddr(subnetAddr);
            //subnet min, do not count as subnet ip

            //estimate max ip, do not
            // count  the last ip for
            // broadcast
            endIpAddr = getMaxSubnetIp(subnetAddr, subnetMask);
            // subnet max
              
}
            // Without a restricted range, the sweep runs from the subnet address plus one to the
            // value from getMaxSubnetIp, which leaves out the broadcast address.
            Log.println(" START PINGSWEEP from " + startIpAddr + " to " +
                       endIpAddr);
            curIpAddr = startIpAddr;



            try {
                while (true) {
                    devUp = false;
                    // Checked before each address, so stopping the engine ends the sweep through
                    // InterruptedError, which is caught as an Error below.
                    if (!m_controller.getPingSweepEngine().isActive()) {

                        throw new InterruptedError();
                    }
                    try {
                        // check if agent wants to skip its address...
                        if (m_controller.getAgent().isExcluded(curIpAddr)) {
                            Log.println("PingSweep: skip exluded device " +
                                           curIpAddr);
                            // Excluded addresses are stepped over without pinging; an excluded
                            // end address still ends the sweep.
                            if (curIpAddr.equalsIgnoreCase(endIpAddr))
                                break;
                            curIpAddr = getNextIpAddr(curIpAddr);
                            continue; // next one
                        }

                        // Fixed 2 s pause before every probe, so a /24 sweep takes at least about
                        // 254 × 2 s, plus the ping timeouts.
                        Thread.sleep(2000);
                        if (m_enableJavaPing)
                            devUp = DeviceUtil.isReachable(curIpAddr, m_timeOutMillis);
                        else
                            devUp = DeviceUtil.pingByAddr(curIpAddr, m_controller.getAgent().getDeviceAccessCredentials(),
                                                          m_retries, m_timeOutMillis);

                        if (devUp) {
                            // process the up device
                            m_controller.getDeviceClassifierEngine().postObject(new IpAddress(curIpAddr, IpAddress.PRIORITY_PING_SWEEP, 4));
                            StringBuffer strb = new StringBuffer();
                            if (m_enableJavaPing)
                                strb.append("JAVAPingSweep: ping ");
                            else
                                strb.append("PingSweep: ping ");

                            strb.append(curIpAddr);
                            strb.append(" : ");
                            strb.append(devUp);
                            Log.println(strb.toString());
                            Log.println("Posting to Classification thread : " + curIpAddr);
                        } else {
                            StringBuffer strd = new StringBuffer();
                            if (m_enableJavaPing)
                                strd.append("JAVAPingSweep: ping ");
                            else
                                strd.append("PingSweep: ping ");

                            strd.append(curIpAddr);
                            strd.append(" : ");
                            strd.append(devUp);
                            Log.println(strd.toString());
                        }

                        //if we pinged the last ip, stop
                        if (curIpAddr.equalsIgnoreCase(endIpAddr)) {
                            Log.println(" PINGSWEEP IS COMPLETED for subnet: " + sub.getSubnetIp());
                            break;
                        }
                    } catch (Exception pingEx) {
                        Log.printError("PingSweep: ping " + curIpAddr
                                       + " failed: " + pingEx.getMessage(), pingEx);
                        // a failed ping of the last address still ends the sweep
                        if (curIpAddr.equalsIgnoreCase(endIpAddr))
                            break;
                    }
                    curIpAddr = getNextIpAddr(curIpAddr);
                }
            } catch (Error err) {
                Log.println("PingSweep: ping " + curIpAddr
                               + " failed: " + err.getMessage());
            }
        }




    /**
     * getNextIpAddr increments the given address by 1, carrying into the
     * higher octets, and returns it formated to dd representation.
     * @param ipAddr String: dd format of ip address.
     * @throws NumberFormatException if ipAddr is not correct.
     */
    public static String getNextIpAddr(String ipAddr) {
        //calculate ip address
        char[] ipChars = toIpAddrChars(ipAddr);
        // Octets are stored as chars, so they can go above 255 without wrapping, which lets the
        // carry be detected.
        ipChars[3]++;
        if (ipChars[3] > 255) {
            for (int i = 3; i >= 0; i--) {
                if (ipChars[i] > 255) {
                    char preVal = ipChars[i - 1];
                    preVal++;
                    ipChars[i - 1] = preVal;
                    ipChars[i] = 0;
                } else
                    break;
            }
        }
        try {
            return toIpAddrStr(ipChars);
        } catch (Exception ex) {
            return null;
        }
    }

    /** For the given ipAddr and subnetStr.
     *  We can calculate the max IP for subnet by using the following
     *  algorithm on the first octet whose mask is not 255:
     *  subnetMax = (subnetMask &amp; ipAddress) + (255 - subnetMask) <br>
     * It gets the max subnet IP address for the subnet.
     * @return string in dot decimal format.
     */
    public static String getMaxSubnetIp(String ipAddr,
                                        String subnetMask) {
        //calculate ip address
        char[] ipChars = toIpAddrChars(ipAddr);
        char[] mask = toIpAddrChars(subnetMask);
        // Default for a fully /32-style mask walk: if every octet of the mask is 255, the IP's own
        // octets replace these values.
        char[] subnetMax = { 255, 255, 255, 0xfe}; //255.255.255.254

        for (int i = 0; i < 4; i++) {
            if (mask[i] == 255)
                subnetMax[i] = ipChars[i];
            else {
                subnetMax[i] = (char)((mask[i] & ipChars[i]) + (255 -
                    mask[i]));
                // in the last octet this is the broadcast address, which is left out
                if (i == 3)
                     subnetMax[i]--;
                break;
            }
        }

        try {
            return toIpAddrStr(subnetMax);
        } catch (Exception ex) {
            return null;
        }
    }




    /**
     * The address needs exactly four dot-separated tokens. Values are not range-checked, and a
     * negative number becomes a large char.
     */
    public static char[] toIpAddrChars(String ddIpAddr) throws
            NumberFormatException {
        char[] charsIp = new char[4];
        StringTokenizer st = new StringTokenizer(ddIpAddr, ".");
        int ntokens = st.countTokens();
        if (ntokens == 4) {
            int i = 0;
            while (st.hasMoreTokens()) {
                charsIp[i++] = (char) Integer.parseInt(st.nextToken());
            }
            return charsIp;
        } else {
            throw new NumberFormatException(
                    "Incorrect IP address: " + ddIpAddr);
        }
    }

    public static String toIpAddrStr(char[] ipAddrChars) throws
            NumberFormatException {
        if (ipAddrChars.length != 4) {
            throw new NumberFormatException("Incorrect ipAddr format.");
        }
        StringBuffer ipStr = new StringBuffer();
        int val = 0;
        for (int i = 0; i < ipAddrChars.length; i++) {
            val = ipAddrChars[i];
            if (i <= 2) {
                ipStr.append(val).append(".");
            } else {
                ipStr.append(val);
            }
        }
        return ipStr.toString();
    }

    /**
     * Swallows interruption, so the thread's interrupt flag is cleared and the request is lost.
     */
    void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ie) {
        }
    }

    public int getRetries()
     {
        return m_retries;
    }
    public void setRetries(int retries)
    {
        m_retries = retries;
    }
    /**
     * setSnmpPing
     *
     * @param isSnmp boolean true when retries are configured for
     * device under mgmt. by SNMP
     */
    public void setSnmpPing(boolean isSnmp) {
        m_isSnmpPing = isSnmp;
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
     * @param timeOut int
     */
    public void setTimeOut(int timeOut) {
        m_timeOut = timeOut;
        if (m_timeOut > 0) {
            // Unlike the constructor, a timeout of zero or less leaves the previous millisecond
            // value unchanged.
            m_timeOutMillis = m_timeOut * 1000;
        }
    }
    public SubnetData getCurrentSubnet()
    {
        return m_subnet;
    }
    public void setJavaPing(boolean flg)
    {
        m_enableJavaPing = flg;
    }
    public void blankSubnet()
    {
        m_subnet =null;
    }

    /**
     * Synchronized on the class, but run() assigns this field without the lock.
     */
    public static synchronized void setPrevSubnetAddr(String subIpAddr) {
        s_prevSubnetAddr = subIpAddr;
    }
}
