/*
 * Runs a worker that takes VlanInfo items from a shared priority queue and reads each device's
 * VLAN settings through a driver chosen by the item's system object id. It writes the results into
 * that same VlanInfo and posts it to the server as a "disco" message. run loops on the blocking
 * queue and hands each item to startVlanDisco. That method opens the driver, calls
 * updateDeviceVlans, closes SNMP and sends the message. updateDeviceVlans reads device-wide values
 * and then calls updateStaticVlan or updateDynamicVlan once per vlan id. Most driver calls have
 * their own try blocks, so one failed query is logged and the rest still run.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.discovery.common.VlanInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.tornado.DevClass;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class VlanAgentThread extends Thread
{
    /**
     * The engine passes the same queue to each worker, so its items are shared among all workers
     * and each item is processed by only one of them.
     */
    private PriorityBlockingQueue<VlanInfo> m_inputQueue;
    private DomainController m_controller;

    public VlanAgentThread(DomainController controller, PriorityBlockingQueue<VlanInfo> inputQueue)
    {
        m_inputQueue = inputQueue;
        m_controller = controller;
    }

    /**
     * Leaves the queue null, so setInputQueue must be called before run, since run calls size and
     * take on it directly.
     */
    public VlanAgentThread(DomainController controller)
    {
        m_controller = controller;
    }

    public PriorityBlockingQueue<VlanInfo> getInputQueue()
    {
        return m_inputQueue;
    }

    public void setInputQueue(PriorityBlockingQueue<VlanInfo> inputQueue)
    {
        m_inputQueue = inputQueue;
    }

    public void run()
    {
        // Lowest priority so discovery work yields to the other agent threads.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        Log.println("Staring VLAN DISCO thread with priority :" + Thread.currentThread().getPriority());
        VlanInfo vInfo = null;
        try
        {
            Log.println("Before take Q size: " + m_inputQueue.size());
            // Paired with the dec after the loop, so the engine can tell how many workers are
            // inside run.
            m_controller.getVlanDiscoEngine().inc();
            // take blocks until an item is queued, so an idle worker waits here; an interrupt from
            // the engine's shutdownNow leaves the loop through the InterruptedException handler
            // below.
            while ((vInfo = m_inputQueue.take()) != null)
            {
                try
                {
                    Log.println("| ----- received VlanInfo object from server ------|" + vInfo.getIpAddress());
                    m_controller.getVlanDiscoEngine().enter();
                    // Called with wait false, so queued items are handled at once with no 30
                    // second delay.
                    this.startVlanDisco(vInfo,false);
                }
                catch (Exception ex)
                {
                     // Any Exception from one item is logged and the loop moves on, so a single
                     // bad device does not end the worker.
                     Log.printError("Vlan Discovery failed : " +  vInfo.getIpAddress(),ex);
                }
                catch(NoClassDefFoundError ex)
                {
                    // Logged like any other failure; the loop goes on to the next item.
                    Log.printError("Vlan Discovery failed : " +  vInfo.getIpAddress(), ex);
                }
            } // while
        }
        catch (InterruptedException ie)
        {
            // A run state of 2 or a stopped engine ends the thread on the interrupt; while the
            // engine runs it resumes taking from the queue.
            if (m_controller.getVlanDiscoEngine().getRunState() == 2
                    || !m_controller.getVlanDiscoEngine().isActive())
                Log.printError(Thread.currentThread().getName() + ": Interrupted!Stopping.", ie);
            else
                run();
        }
        catch (InterruptedError iex)
        {
           Log.printError(Thread.currentThread().getName() + ": Interrupted by error!Stopping.");
        }
        // Reached when the thread stops on an interrupt or an InterruptedError; it balances the
        // inc at the start.
        m_controller.getVlanDiscoEngine().dec();
    } // end run

   public void startVlanDisco(VlanInfo vInfo,boolean wait)
   {
       VlanDeviceIF vlanDevDrv = null;
       try
       {
             // Only when asked, the call first sleeps 30000 ms (30 s); an interrupt during the
             // sleep is caught by the outer handler and logged like a driver failure.
             if (wait)
                 Thread.sleep(30000);
            Log.println("VLan.getSysOID : " + vInfo.getSysObjId() + ",  device IP " +  vInfo.getIpAddress());
            // The driver is looked up by the device's system object id and the interface name, so
            // devices without a matching driver yield null.
            vlanDevDrv = (VlanDeviceIF)DevClass.getDriver(vInfo.getSysObjId(), VlanDeviceIF.NAME);

            // When there is no driver, no VLAN data is read, but the item is still marked done and
            // posted, so the server gets a reply for every device handled.
            if (vlanDevDrv != null)
            {
                vlanDevDrv.setOpened(true);
                updateDeviceVlans(vInfo,vlanDevDrv, vInfo.getDevID());
                // false asks for the conditional close rather than a forced one; updateDeviceVlans
                // catches its own exceptions, so this close is reached after any failed query.
                vlanDevDrv.closeSnmp(false);
            }
            vInfo.setVlanDiscoDone(true);

            // Stamps the reply with this domain's id so the server knows which agent sent it.
            vInfo.setAgentId(m_controller.getDomainId());
            try
            {
                Object[] payload = new Object[1];
                payload[0] = vInfo;
                // The VlanInfo is the only element of the payload, sent from this domain's address
                // to the server address.
                Msg msg = new Msg(new DAddr(m_controller.getDomainId()), m_controller.getSerAddr(), "disco", 3L, payload);
                Log.println("Post VLAN DISCO COMPLETED to SERVER ..................................");
                m_controller.getAgent().getDispatcher().postMsg(msg);
            }
            catch (Exception ex)
            {
                // A posting failure is logged without the exception, and the item is not retried.
                Log.println("VLANDiscovery Failed: :" +  vInfo.getIpAddress());
            }
       }
       catch (Exception ex)
       {
           Log.error("VlanDisco: Get vlan driver failed for " + vInfo.getIpAddress() + "," +
                          vInfo.getSysObjId() + ",driver " + VlanDeviceIF.NAME, ex);
       }
   }
   /**
    * Get vlan info of a device and store it in the given vlan info object
    *
     * @param vlanInfo vlan info object of the device
     * @param vlanDevDrv DeviceIF handle to the device
     * @param devId device access id, or null to use the default one
    *
    */
   void updateDeviceVlans(VlanInfo vlanInfo, VlanDeviceIF vlanDevDrv,DevID devId)
   {
       Log.println("");
	   Log.println("VlanDisco: ***** Get VLAN info for " + vlanInfo.getIpAddress());
       try
       {
           // A null DevID is replaced by the default one for the device's IP, with the global
           // credentials applied to it; the new value is then passed to each per-vlan call.
           if (devId == null)
           {
                devId = DeviceUtil.getDefaultDevID(vlanInfo.getIpAddress());
	            m_controller.setGlobalDeviceAccessCredentials(devId);
           }
           try
            {
               boolean vlanEnabled = vlanDevDrv.isVlanEnabled(devId);
               vlanInfo.setVlanEnabled(vlanEnabled);
               Log.println("   vlan enabled on " + vlanInfo.getIpAddress() + ": " + vlanEnabled);
               // A device reporting VLANs disabled stops here with only the enabled flag set; if
               // the check throws, the catch below logs it and the method goes on as if VLANs were
               // enabled.
               if (!vlanEnabled)
                   return;
		   }  catch (Exception ex1)
		   {
			   Log.printError("VlanDisco.updateDeviceVlans: vlanDevDrv.isVlanEnabled failed for " + vlanInfo.getIpAddress() + ": " + ex1.getMessage());
           }

            // Stays null if a call before getVlanNames fails, in which case every vlan below gets
            // a null name.
            HashMap vlanNames = null;
            try
            {
                // get vlan attributes
                int maxVlansAllow = vlanDevDrv.getMaxVlansAllowed(devId);
                vlanInfo.setMaxVlanAllow(maxVlansAllow);
                int maxVlansConfig = vlanDevDrv.getMaxVlansConfigured(devId);
                vlanInfo.setMaxVlanConfig(maxVlansConfig);
                boolean isGvrpEnabled = vlanDevDrv.isGvrpEnabled(devId);
                vlanInfo.setGvrpEnabled(isGvrpEnabled);

                // get vlan names
                vlanNames = vlanDevDrv.getVlanNames(devId);
                vlanInfo.setVlanNames(vlanNames);
                 StringBuffer strBuf = new StringBuffer();
                strBuf.append("   " + vlanInfo.getIpAddress());
                strBuf.append(", maxVlansAllowed: " + maxVlansAllow);
                strBuf.append(", maxVlansConfigured: " + maxVlansConfig );
                strBuf.append(", isGvrpEnabled: " + isGvrpEnabled);

                Log.println(strBuf.toString());
            }  catch (Exception ex2)
            {
                // Attribute failures are logged but not fatal; the default vlan, primary vlan and
                // per-vlan queries still follow.
                Log.println("VlanDisco.updateDeviceVlans: get Vlan attributes failed for " +
                           vlanInfo.getIpAddress() + ": " + ex2.getMessage());
            }

            // From here to the GVRP ports, calls are guarded only by the outer catch, so the first
            // failure, or a null array from the driver, skips everything after it.
            int defaultVlan = vlanDevDrv.getDefaultVlan(devId);
            int primaryVlan = vlanDevDrv.getPrimaryVlan(devId);
            vlanInfo.setDefaultVlan(defaultVlan);
            vlanInfo.setPrimaryVlan(primaryVlan);

            Log.println("Default Vlan : " + defaultVlan + ", primary Vlan is : " + primaryVlan);

          // static vlans
           int[] staticVlans = vlanDevDrv.getStaticVlans(devId);
           vlanInfo.setStaticVlans(staticVlans);
           Log.pArray("VlanDisco: Static vlans on Device: ", staticVlans);

           int[] dynVlans = vlanDevDrv.getDynamicVlans(devId);
           vlanInfo.setDynVlans(dynVlans);
           Log.pArray("VlanDisco: Dynamic vlans: ", dynVlans);

           int vId;
           String vName;
           // Example: static vlans [1, 20] with a names map holding only key 1 give vlan 1 its
           // name and vlan 20 a null name, and both are still processed.
           for (int j=0; j<staticVlans.length; j++)
           {
               vId = staticVlans[j];
               vName = null;
               try
               {
                   // Names are looked up with Integer keys; a value that is not a String fails the
                   // cast, is logged by the catch below and leaves the name null.
                   if (vlanNames != null)
                       vName = (String)vlanNames.get(new Integer(vId));
               }
               catch (Exception ex3)
               {
                   Log.println("VlanDisco.updateDeviceVlans for " + vlanInfo.getIpAddress() +
                              ", get Vlan name failed for vlan id " + vId );
               }
              // Each vlan adds its own entries to vlanInfo, keyed by vlan id.
              updateStaticVlan(vlanInfo,vId,vName,vlanDevDrv, devId);
          }
           for (int j=0; j<dynVlans.length; j++)
           {
               vId = dynVlans[j];
               vName = null;
               try
               {
                   if (vlanNames != null)
                       vName = (String)vlanNames.get(new Integer(vId));
               }
               catch (Exception ex3)
               {
                    Log.println("VlanDisco.updateDeviceVlans for " + vlanInfo.getIpAddress() +
                              ", get Vlan name failed for vlan id " + vId );
               }
              updateDynamicVlan(vlanInfo,vId,vName,vlanDevDrv, devId);
          }

           // Read last, so it is set only when every unguarded call above succeeded.
           int[] disabledPorts = vlanDevDrv.getGvrpDisabledPorts(devId);
           vlanInfo.setGvrpDisPorts(disabledPorts);
           Log.pArray("VlanDisco: disabledPorts vlans on Device: ", disabledPorts);
           // Marks the data complete here; startVlanDisco also sets the flag whatever happens in
           // this method.
           vlanInfo.setVlanDiscoDone(true);
      } catch (Exception ex)
      {
           Log.printError("VlanDisco: update vlan info failed for " +
                             vlanInfo.getIpAddress() + ": " + ex);
      }
  } /// updateDeviceVlans

/**
 *
 * get vlan info of a static vlan and save it to the vlan info object
 *
 * @param vlanInfo vlan info object of the device
 * @param vlanId vlan ID
 * @param vlanName vlan name
 * @param vlanDevDrv DeviceIF handle to the device
 * @param devId device access id, or null to use the default one
 **/
void updateStaticVlan(VlanInfo vlanInfo,int vlanId, String vlanName,
                         VlanDeviceIF vlanDevDrv, DevID devId)
{
    try
    {
        Log.println("VlanDisco.updateStaticVlan for " + vlanInfo.getIpAddress() + "," +  "vlan id " + vlanId);
	
        // Only direct callers can pass null here, because updateDeviceVlans replaces a null DevID
        // before calling this.
        if (devId == null)
        {
                devId = DeviceUtil.getDefaultDevID(vlanInfo.getIpAddress());
	            m_controller.setGlobalDeviceAccessCredentials(devId);
	    }
	    // The ip type and the static, untagged and all-port lists each have their own catch, so
	    // one failed query leaves only its own entry missing.
	    try
        {
           // get vlan ipType
           int ipType = vlanDevDrv.getIpType(devId, vlanId);
           Log.println(" Vlan " + vlanId + " : ipType : " + ipType);
           vlanInfo.addIpType(vlanId,ipType);
        } catch (Exception rx1)
        {
           Log.printError("getIpType() Failed  for : " +  vlanInfo.getIpAddress());
       }

        try
        {
           int[] staticPorts = vlanDevDrv.getStaticPorts(devId, vlanId);
           Log.pArray(" Vlan " + vlanId + ": Device static ports: ", staticPorts);
           vlanInfo.addStaticPorts(vlanId,staticPorts);
        }catch (Exception rx2)
        {
           Log.printError("getStaticPorts() Failed  for : " +  vlanInfo.getIpAddress());
        }

        try
        {
            int[] untagPorts = vlanDevDrv.getUntaggedPorts(devId, vlanId);
            Log.pArray(" Vlan " + vlanId + ": Device untag ports: ", untagPorts);
            vlanInfo.addUntagPorts(vlanId,untagPorts);
		} catch (Exception rx3)
        {
             Log.printError("getUntaggedPorts() Failed  for : " +  vlanInfo.getIpAddress());
        }
        int[] vlanPortsAll = null;
        try
        {
            vlanPortsAll = vlanDevDrv.getPorts(devId, vlanId);
            Log.pArray("VlanDisco: Vlan " + vlanId + ", dynamic ports: ", vlanPortsAll);
            vlanInfo.addVanPortsAll(vlanId,vlanPortsAll);
        }    catch (Exception rx4)
        {
             Log.printError("getPorts() Failed  for : " + vlanInfo.getIpAddress());
		}

        // Not guarded on its own: if the forbidden ports or the subnet query fails, the outer
        // catch skips the remaining steps for this vlan.
        int[] forbidPorts = vlanDevDrv.getForbiddenPorts(devId, vlanId);
        Log.pArray(" Vlan " + vlanId + ": Device forbid ports: ", forbidPorts);
        vlanInfo.addForbidPorts(vlanId,forbidPorts);
        // The subnet list is device-wide, so each vlan's call replaces the list set by the vlan
        // processed before it.
        vlanInfo.setPortList(vlanDevDrv.getSubnets(devId));
   } catch (Exception ex0)
    {
        Log.printError("VlanDisco.updateStaticVlan failed for " +
                      vlanInfo.getIpAddress() + "," + "vid " + vlanId,ex0);
    }
      
}

/**
 * get list of ports for a dynamic vlan
 *
 * @param vlanId vlan ID
 **/
void updateDynamicVlan(VlanInfo vlanInfo, int vlanId, String vlanName,
                           VlanDeviceIF vlanDevDrv, DevID devId)
{

      try
      {
        Log.println("VlanDisco.updateDynamicVlan for " + vlanInfo.getIpAddress() + "," + "vlan id " + vlanId);
 
         // Same null DevID fallback as in updateStaticVlan, for direct callers.
         if (devId == null)
         {
                devId = DeviceUtil.getDefaultDevID(vlanInfo.getIpAddress());
	            m_controller.setGlobalDeviceAccessCredentials(devId);
          }
		 
         try
         {
	        int ipType = vlanDevDrv.getIpType(devId, vlanId);
            Log.println(" Vlan " + vlanId + " : ipType : " + ipType);
            vlanInfo.addIpType(vlanId,ipType);
		}catch (Exception rx1)
        {
			Log.printError("getIpType() Failed  for : " + vlanInfo.getIpAddress());
        }

        int[] vlanPortsAll = null;
        try
        {
            vlanPortsAll = vlanDevDrv.getPorts(devId, vlanId);
            Log.pArray("VlanDisco: Vlan " + vlanId + ", dynamic ports: ", vlanPortsAll);
			vlanInfo.addVanPortsAll(vlanId,vlanPortsAll);
        }catch (Exception rx4)
        {
            Log.printError("getPorts() Failed  for : " + vlanInfo.getIpAddress());
        }
		
       // Unlike the static path, forbidden ports are guarded here, so only the subnet query can
       // abort the rest of this method.
       try
       {
            int[] forbidPorts = vlanDevDrv.getForbiddenPorts(devId, vlanId);
            Log.pArray(" Vlan " + vlanId + ": Device forbid ports: ", forbidPorts);
            vlanInfo.addForbidPorts(vlanId,forbidPorts);
		}catch (Exception rx5)
        {
             Log.printError("getForbiddenPorts() Failed  for : " + vlanInfo.getIpAddress());
        }
        // set port list for the device
        vlanInfo.setPortList(vlanDevDrv.getSubnets(devId));
      } catch (Exception ex0)
      {
         Log.printError("VlanDisco.updateDynamicVlan failed for " +
                            vlanInfo.getIpAddress() + "," +
                            "vid " + vlanId,ex0);
      }
 }
} // end
