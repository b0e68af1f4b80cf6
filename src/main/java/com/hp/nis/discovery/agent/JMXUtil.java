/*
 * Reads JVM CPU usage through the platform management beans. It can sum per-thread CPU times for a
 * set of threads, read the whole process CPU time, or express one as a percentage of the other.
 */
package com.hp.nis.discovery.agent;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Vector;

import javax.management.MBeanServerConnection;

public class JMXUtil {
    
    
    /**
     * Every element must be a Thread or the cast throws ClassCastException; threads whose CPU time
     * comes back as -1 are skipped, and the nanosecond sum is returned as a double.
     */
    public static double getTotalCPUTimesOf(Vector<Runnable> threads){
        
        ThreadMXBean thrBean = ManagementFactory.getThreadMXBean();
        long totalCPUTimeNanos=0l;
        long threadCPUTime;
        Thread th;
        long id;
        
        for (Runnable t : threads) {
            th = (Thread) t;
            id =  th.getId();
            threadCPUTime = thrBean.getThreadCpuTime(id+1);
            if (threadCPUTime != -1)
                totalCPUTimeNanos += threadCPUTime;
        }

        return totalCPUTimeNanos;
    }
    
    static void checkThreadInfo( long tid )
    {
        try 
        {
			ThreadMXBean thrBean = ManagementFactory.getThreadMXBean();
			ThreadInfo tinfo = thrBean.getThreadInfo( tid );
			// ThreadMXBean returns null when no live thread has that id.
			if( tinfo == null )
			{
				Log.println( "[JMXUtil] : [("+tid+")] no thread info obejct!");
			}
			else
			{
				Log.println( "[JMXUtil] : [("+tid+")]:"+ tinfo.toString() );
			}
		} catch ( Throwable e )
		{
		    e.printStackTrace();
		}
    }
    
    /**
     * Process CPU time in nanoseconds through the com.sun OperatingSystemMXBean proxy; any
     * failure, IOException or otherwise, yields 0.
     */
    public static long getAppTotalCPUTime(){
    
        long appCPUTimeNanos=0l;
        try {
          MBeanServerConnection mbsc = ManagementFactory.getPlatformMBeanServer();
      
          OperatingSystemMXBean osMBean = ManagementFactory.newPlatformMXBeanProxy(
          mbsc, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, 
          OperatingSystemMXBean.class);
      
          appCPUTimeNanos = osMBean.getProcessCpuTime();
        } catch (IOException ioe) {
          return appCPUTimeNanos;
        } catch (Throwable e) {}
      
        return appCPUTimeNanos;
    }

    public static double getTotalCPUPercentage(double timeInNanos)
 {
   RuntimeMXBean rtBean = ManagementFactory.getRuntimeMXBean ();
   double totalCPUPercent=0;
   long totalAppUpTimeMillis = rtBean.getUptime ();
   
   // The divisor ends up being process CPU time, so the result is timeInNanos / processCpuNanos *
   // 100; 2e9 over 8e9 gives 25.0, and a divisor of 0 or below returns 0.
   totalAppUpTimeMillis = getAppTotalCPUTime();
   
   
   if(totalAppUpTimeMillis>0){ 
	   totalCPUPercent = (timeInNanos)/(totalAppUpTimeMillis)*100;
   }
   return totalCPUPercent;

 }
}
