/*
 * Receives messages from the discovery server through the dispatcher's asynchronous handler, reads
 * the message's long data code and either acts on a DomainController at once or hands a Runnable
 * to a ten-thread pool. A DISCO_INIT message has to come first: initServerAgentCommu unpacks a
 * ten-slot payload and creates the executor, the shared device map and the controller, then starts
 * monitoring and the scavenger pool, and most other codes dereference these. Static state
 * (dispatcher, access credentials, a device map keyed by IP, the capability list) is shared with
 * static helpers that look up devices and build DevID objects. Replies reuse the incoming Msg
 * through makeResponse with a three-slot result array.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.DeviceAccessCredentials;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoDevicePackage;
import com.hp.nis.discovery.common.DiscoveryAttribute;
import com.hp.nis.discovery.common.DiscoveryTrigger;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.discovery.common.SubnetData;
import com.hp.nis.discovery.common.UserDefinedDeviceInfo;
import com.hp.nis.discovery.common.VlanInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.tornado.txport.AsyncMessageHandler;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.DispatcherIF;
import com.hp.nis.tornado.txport.Msg;
import com.hp.nis.tornado.txport.TornadoXportException;
import com.hp.nis.tornado.txport.agent.TornadoXportComponent;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * This is the Discovery Agent class comm with Discovery server and Procurve devices manager.
 */


  public  class DiscoveryAgent  extends AsyncMessageHandler
  {
    private final static String DISCO_DRIVER = "DiscoveryComponent";
    /**
     * Static and replaced as a whole, first by payload[1] of DISCO_INIT and later by
     * DISCO_DEVACCESS; populateAgentConfiguredCredentials reads whatever object is current when a
     * new DevID is built.
     */
    public static DeviceAccessCredentials  m_access;
    private DomainController m_controller ;
    /**
     * Null until DISCO_INIT, then a synchronized Hashtable wrapper keyed by IP address; one device
     * can sit under several keys once updateDeviceMap has added its other addresses.
     */
    public static Map<String,DeviceInfo> m_deviceMap;
    private Collection<DeviceInfo> m_devList ;
    /**
     * Recreated empty on every DISCO_INIT and filled only as a side effect of
     * getSecondaryDiscoveries.
     */
    private static HashMap<DiscoveryCapability, String> m_inspectorMap = null;
    /**
     * Created only when still null, so capabilities registered before DISCO_INIT or before a
     * repeated init are kept.
     */
    private static Vector<DiscoveryCapability> m_inspectors = null;
    /**
     * Built with ten threads in initServerAgentCommu; the cases that call execute throw
     * NullPointerException if they arrive before that.
     */
    private ExecutorService m_executor;
    /**
     * Set only after the controller has started, so a second DISCO_INIT is ignored while the first
     * one holds.
     */
    private boolean m_isAgentStarted = false;
    private boolean m_isNNM  ;
    /**
     * Set from payload[8] of DISCO_INIT and later by a SetSlowDownFlag worker; read through
     * getAgentToSlowDown.
     */
    private boolean m_slowDown  = false;
    //A vector of IP Addresses to exclude from Discovery.
    private Vector <String> m_excludedList ;
    private static DiscoveryAgentMonitor m_agentMBean;



    //Discovery Msg Type
	  public static final int DISCO_INIT =1;
	  /**
	   * Message codes matched against msg.getDataLong() cast to int; the values are not
	   * contiguous, and the passive-discovery request is matched by the literal 20 in the switch.
	   */
	  public static final int DISCO_DEVICEDISCO =2;
	  public static final int DISCO_VLANDISCO =3;
	  public static final int DISCO_MANUAL = 4;
	  public static final int DISCO_SECONDARY = 5;
	  public static final int DISCO_DEVDELETED = 6;
	  public static final int DISCO_STATUS = 7;
    public static final int DISCO_PINGSUBNET = 8;
	  public static final int DISCO_IMPORTSUBNETS = 9;
	  public static final int DISCO_STOPALL = 10;
	  public static final int DISCO_STARTALL = 11;
    public static final int DISCO_CLEARSUBNETS = 12;
    public static final int DISCO_DELSUBNETS = 13;
    public static final int DISCO_EXCLUDEDEV = 14;
    public static final int DISCO_PRPCHANGED = 15;
    public static final int DISCO_DEVICESTATUS = 16;
    public static final int DISCO_DEVACCESS = 17;
    public static final int DISCO_DEVSECURITYUPDATE = 21;
    public static final int DISCO_CLEARDEVINFO = 22;
    public static final int DISCO_SLOWDOWN = 24;

    public static final int DISCO_UDD =30;

    //pool holding threads which release memory held by device info objects
    static CustomThreadPoolExecutor m_scavengerThreadPool;

    //Constructors
     public DiscoveryAgent(DispatcherIF dis)
     {
      super(dis);
     }

    /**
     * Packs the result into slot 0, the error code into slot 1 and the throwable into slot 2, and
     * makeResponse keeps the request's data code; for example sendReply(msg, 0, 7, list, null)
     * posts [list, 0, null] under code 7. A post failure or an unset dispatcher
     * (NullPointerException) is only printed, so callers never learn the reply was lost.
     */
    public void sendReply(Msg msg, int errorCode, long data, Object objResponse, Throwable t)
     {
      Object [] resultArray = new Object[3];
	    resultArray[0] = objResponse;
	    resultArray[1] = new Integer(errorCode);
	    resultArray[2] = t;
      Msg response = msg.makeResponse (data, resultArray);
	    try
	    {
        s_dispatcher.postMsg (response);
	    }
	    catch (TornadoXportException e)
	    {
        e.printStackTrace();
	    }
	    catch (NullPointerException npe)
	    {
        npe.printStackTrace();
	    }
     }
    /**
     * Stays null until setDispatcher is called; every postMsg in this class then fails with a
     * NullPointerException that is caught and printed.
     */
    private static DispatcherIF s_dispatcher = null;
    public static void setDispatcher(DispatcherIF dispatcher)
    {
      s_dispatcher = dispatcher;
    }
    /**
     * Sends a one-element payload holding null from the agent address to the server address under
     * the topic "disco", with data code 1, the same value as DISCO_INIT.
     */
    public void ping() {

       Object [] arr = new Object[1];

       DAddr startAddr = new DAddr(TornadoXportComponent.getAgentAddr());
	     DAddr destAddr = new DAddr(TornadoXportComponent.getServerAddr());

		   Msg msg = new Msg( startAddr, destAddr, "disco", 1L, arr );
	     try
	     {
          s_dispatcher.postMsg(msg);

	     }
	     catch (TornadoXportException e)
	     {
            e.printStackTrace();
	     }
	     catch(NullPointerException npe)
	     {
             npe.printStackTrace();
	     }

    }

    //Tracer
    private static TracerIF s_tracer = null;
    public static void setTracer(TracerIF tracer)
  {
        s_tracer = tracer;
    }

   /**
    * Cheap cases run on the handler's own thread, while manual discovery, stop, start, property
    * updates, info clearing and the slowdown switch go to the executor so the handler returns at
    * once. The int cast drops the upper bits of the long code, and codes with no case fall to the
    * empty default and are ignored.
    */
   protected void processMessage(Msg msg)
   {
   	  Msg response = null;

   	  Log.println ("|--------Received MSG for DISCOVERY server "  );
   	  long data = msg.getDataLong();
   	  Object[] payload1;


   	  switch ((int)data)
   	  {
   	  // The braces after each case only open a block scope, so the repeated local name "payload"
   	  // can be declared in several cases.
   	  case DISCO_MANUAL:
       {
           Log.println("Received MANUAL discovery event from server");

           // Only the message is handed over; the worker unpacks the payload itself.
           postManualDiscoMsg th = new postManualDiscoMsg(msg, 50);
           m_executor.execute(th);
           Log.println("Stated a worker thread to perform Manual discovery ...");
       }
       break;

   	  case DISCO_PINGSUBNET:
      {
           // Import and ping-subnet messages both pass payload[0] to the controller's addSubnet in
           // the same way.
           Object[] payload = (Object[])msg.getPayload();
           SubnetData sd = (SubnetData)payload[0];
           Log.println("Received SubnetData from server,  posting to PingSweep " + sd.getSubnetIp());
          m_controller.addSubnet(sd);
       }
       break;
   	  case DISCO_IMPORTSUBNETS:
      {
        Object[] payload = (Object[])msg.getPayload();
         SubnetData subData = (SubnetData)payload[0];
         Log.println("Received Import Subnet Msg from server, adding to pingSweep Q ... " + subData.getSubnetIp());
          m_controller.addSubnet(subData);
       }
       break;
       case DISCO_STOPALL:
    {
      Log.println("Received StopAll MSG from server. ");
      StopALLDiscovery stopTh = new StopALLDiscovery(msg);
      m_executor.execute(stopTh);
    }
    break;

    case DISCO_STARTALL:
	{
	  Log.println("Received STARTAll MSG from server. ");
      StartALLDisco startTh = new StartALLDisco(msg);
          m_executor.execute(startTh);
	}
	break;

	case DISCO_CLEARSUBNETS:
      {
	  Log.println("Received DISCO_CLEARSUBNETS MSG from server. ");
            m_controller.clearSubnetList();

      }
      break;
case DISCO_DELSUBNETS:
      {
        Object[] payload = (Object[])msg.getPayload();
         SubnetData sd = (SubnetData)payload[0];
         Log.println("Received Delete subnet Msg from server, " + sd.getSubnetIp());
           m_controller.removeSubnet(sd);
       }
       break;


   	  case DISCO_VLANDISCO:
       {
         Log.println("Received VLAN Discovery request form server..");
         payload1 = (Object[])msg.getPayload();
         VlanInfo vlanInfo =(VlanInfo)payload1[0];
         // The VLAN request goes to the VLAN engine's input queue rather than being processed
         // here.
         m_controller.getVlanDiscoEngine().getInputQueue().put(vlanInfo);
         break;
       }

    case DISCO_SECONDARY:
       {
         Log.println("Received Secondary Discovery request form server..");
         payload1 = (Object[])msg.getPayload();
         DeviceInfo devInfo =(DeviceInfo)payload1[0];
         m_controller.getSecondaryDiscoveryEngine().getInputQueue().put(devInfo);

         break;
        }

    case DISCO_DEVDELETED:
	{
	  payload1 = (Object[])msg.getPayload();
      String devIp = (String)payload1[0];
      Log.println("Received Delete Device Request request form server.." + devIp);
      // All addresses of the device are dropped from the shared map first, then the controller
      // list is searched by primary IP. Only the first match is removed, and the break stops the
      // loop before the iterator is advanced again over a list that was changed outside it.
      removeIpFromDevToIpMap(devIp);
      Iterator<DeviceInfo> iter = m_controller.getDeviceInfoList().iterator();
      while(iter.hasNext())
      {
        DeviceInfo dev = iter.next();
        if(dev.getIpAddress().equals(devIp))
        {
             m_controller.getDeviceInfoList().remove(dev);
            Log.println("DELETING DEVICE FORM THE LIST :" + devIp);
             break;
        }
     }
	}
    break;

	case DISCO_STATUS:
	{

        payload1 = (Object[])msg.getPayload();
        Integer domId = (Integer)payload1[0];
	  Log.println("Received Get Status Request from server running with DomainID :" + domId.intValue());
            // The reply is built here with the same three-slot layout as sendReply, carrying the
            // status vector and the fixed code 9999 in slot 1.
            Vector<StatusInfo> infolist = m_controller.getStatus();
	  Object [] resultArray = new Object[3];
	  resultArray[0] = infolist;
	  resultArray[1] = new Integer(9999);
	  resultArray[2] = null;
      response = msg.makeResponse (data, resultArray);
      try
      {
        Log.println("Post status to SERVER");
        s_dispatcher.postMsg (response);
      }
      catch (TornadoXportException e)
      {
        e.printStackTrace();
      }
     catch (NullPointerException npe)
       {
          npe.printStackTrace();
       }
	}
    break;

	case DISCO_INIT:
    {
      Log.println("Initlize the Agent  discovery threads and establish  contact with Discovery server..");
      // DISCO_INIT must set up the agent only once; a repeat is only logged.
      if(!m_isAgentStarted)
      {
        initServerAgentCommu(msg);
      }
      else
      {
          Log.println("Discovery Agent is already running! ");
      }
    }
    break;


    case DISCO_EXCLUDEDEV:
    {
      Log.println("Received Exclude Device list changed event from server ");
     //Exclude Device switch has been changed ...
      Object[] payload = (Object[])msg.getPayload();
      Vector<String> list =  (Vector<String>)payload[0];
      // The previous vector is emptied before the reference is swapped, so any holder of the old
      // list now sees it empty; this needs m_excludedList to have been set by DISCO_INIT.
      m_excludedList.clear();
      m_excludedList = list;

    }
    break;

    case DISCO_PRPCHANGED:
    {
      Log.println("Received globalprp changed MSG from server ");
        Object[] payload = (Object[])msg.getPayload();
        PropertyDB pdb = (PropertyDB)payload[0];
        // The worker reads payload[0] again and passes it to the controller.
        UpdateGlobalProp upProp = new UpdateGlobalProp(msg);
        m_executor.execute(upProp);
    }
    break;

    case DISCO_DEVICESTATUS:
    // Only logged; no polling is started from here.
    Log.println("Received device status pooling Msg from server");
    break;

    case   DISCO_DEVACCESS:
    {
          Log.println("Received device access credentails changed MSG from server ");
          Object[] payload = (Object[])msg.getPayload();
          DeviceAccessCredentials access =  (DeviceAccessCredentials)payload[0];
          // Only DevIDs created afterwards pick up the new credentials, because
          // determineDevIdForDevice reuses the stored DevID of devices already in the map.
          setDeviceAccessCredentials(access);
    }
    break;

    // passive discovery request
    case 20:
        // A null payload is skipped; otherwise payload[0] must be the IP and payload[1] the port.
        Object[] receivedPayload = (Object[])msg.getPayload();
        if (receivedPayload != null) {
            initPassiveDisco(receivedPayload);
        }
        break;
    case     DISCO_DEVSECURITYUPDATE:
    {
          Log.println("Received devicesecurityinfo changed MSG from server ");
          Object[] payload = (Object[])msg.getPayload();
          ProcurveDeviceInfo devInfo =  (ProcurveDeviceInfo)payload[0];
          // Only the DevID is copied from the incoming info onto the entry already stored under
          // that IP; unknown IPs are ignored.
          ProcurveDeviceInfo dev = (ProcurveDeviceInfo)getDevMap().get(devInfo.getIpAddress());
          if(dev != null)
          {
                dev.setDevID(devInfo.getDevID());
          }
    }
    break;

    case DISCO_CLEARDEVINFO:
    {
        clearDevInfo th = new clearDevInfo(msg);
        m_executor.execute(th);
        Log.println("Received Clear DevInfo MSG from server");
    }
    break;

 case DISCO_SLOWDOWN:
    {
      SetSlowDownFlag th = new SetSlowDownFlag(msg);
      m_executor.execute(th);
      Log.println("Received SetSlowDownFlag  MSG from server");
    }
    break;

    case DISCO_UDD:
        Log.println("Received User defined device discovered MSG from server..");
        Object[] payloadudd = (Object[])msg.getPayload();
        UserDefinedDeviceInfo uddevInfo =(UserDefinedDeviceInfo)payloadudd[0];
        // The device enters the map first, where an existing entry for the same IP wins, and is
        // then added to the controller's list.
        addDeviceToMap(uddevInfo);
        m_controller.addDeviceInfo(uddevInfo);
        break;

    default :
   	}
   	return;
   }

/**
 * Payload layout: 0 global properties, 1 credentials, 2 device collection, 3 domain id, 4 subnets,
 * 5 region id, 6 excluded IPs, 7 and 8 Boolean flags, 9 status properties. A wrong type throws
 * ClassCastException and a null Boolean throws NullPointerException, leaving the agent unstarted.
 */
public void initServerAgentCommu(Msg msg)
{
    m_executor = Executors.newFixedThreadPool(10);
    // The map must exist before the controller is built and started, because static helpers such
    // as addDeviceToMap lock on it.
    m_deviceMap = Collections.synchronizedMap(new Hashtable<String, DeviceInfo>());

    if(m_inspectors == null) m_inspectors = new Vector<DiscoveryCapability>();
    m_inspectorMap = new HashMap<DiscoveryCapability, String>();

    /***
     * start the domaincontroller
     */
    //Retrieves the arguments from the incoming msg
    Object[] payload = (Object[])msg.getPayload();
    PropertyDB globalProps = (PropertyDB)payload[0];
    m_access= (DeviceAccessCredentials)payload[1];

    m_devList= (Collection) payload[2];

    //Domain ID
    Integer id = (Integer)payload[3];
    Vector<SubnetData> subnetdata = (Vector<SubnetData>)payload[4];
    //region Id
    Integer regId = (Integer)payload[5];
    //Devices to exclude.
    m_excludedList = (Vector<String>) payload[6];
    //is NNM environment
    Boolean nnm = (Boolean)payload[7];
    m_isNNM = nnm.booleanValue();

    Boolean slow = (Boolean)payload[8];
       m_slowDown = slow.booleanValue();
    PropertyDB statusDb = (PropertyDB)payload[9];

    long lDomainID = id.longValue();
    long regionId = regId.longValue();

    // The domain id from the payload is only logged here; the next assignment replaces it with the
    // agent address, which is what the controller receives.
    System.out.println("DiscoAgent: discoAgent ID = " + lDomainID +
                       ", AgentMgr ID = " + TornadoXportComponent.getAgentAddr());

    //
    // lDomainID now holds the AgentMgr ID.
    //
    lDomainID = TornadoXportComponent.getAgentAddr();

    String ipAddr = "203.0.113.1";
    m_controller = new DomainController(this, globalProps, lDomainID, ipAddr,
                                         m_devList, subnetdata, regionId);
    System.out.println("Starting DiscoDomaincontroller  for DomainId......:" + lDomainID + " Region is : " + regionId + ", isNNM :" + m_isNNM + ", is discovery agent slowing down? :" + m_slowDown);

    // Order matters: the started flag is set only after start returns, and the scavenger pool is
    // created last, so releaseDataStructuresOf called before this point finds a null pool.
    m_controller.start(statusDb);
    m_isAgentStarted = true;
    initMonitoring();
    initScavenger();
}

/**
 * The pool is static and created once per JVM; its name takes the domain id from DomainController,
 * which must already have been set by the controller.
 */
void initScavenger()
{
	if( m_scavengerThreadPool == null)
	{
	   m_scavengerThreadPool = new CustomThreadPoolExecutor(1, 5);
	   m_scavengerThreadPool.setName("["+DomainController.getDomainId()+":DISCO-SCAVENGER");
	}
}

void initMonitoring()
{
	// Each init builds a new monitor around the current controller; a second registration under
	// the same name fails with InstanceAlreadyExistsException, which is logged, and the first
	// monitor stays registered.
	m_agentMBean = new DiscoveryAgentMonitor(m_controller);
	registerMBean();
}

void registerMBean()
{
		// Registers under a fixed ObjectName on the platform MBean server; every failure is
		// printed and logged, never rethrown.
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = null;

        try
        {
        	name = new ObjectName("com.hp.discovery:type=DiscoveryAgentMonitor");
            mbs.registerMBean(m_agentMBean, name);

            Log.println("Successfully registered MBean:" + m_agentMBean);

        }
        catch(InstanceAlreadyExistsException e)
        {
        	e.printStackTrace();
            Log.printError("InstanceAlreadyExistsException during mBean registeration ", e);
        }
        catch(MBeanRegistrationException e)
        {
            e.printStackTrace();
            Log.printError("MBeanRegistrationException during mBean registeration ", e);
        }
        catch(NotCompliantMBeanException e)
        {
             e.printStackTrace();
              Log.printError("NotCompliantMBeanException during mBean registeration ", e);
        }
        catch(MalformedObjectNameException e)
        {
             e.printStackTrace();
              Log.printError("MalformedObjectNameException during mBean registeration ", e);
        }
        catch(NullPointerException e)
        {
             e.printStackTrace();
              Log.printError("NullPointerException during mBean registeration ", e);
        }
}


   public static DispatcherIF getDispatcher()
   {
   	return s_dispatcher;
   }
   public static DeviceAccessCredentials getDeviceAccessCredentials()
   {
   	return m_access;
   }
   public void setDeviceAccessCredentials(DeviceAccessCredentials access)
   {
   	 	m_access = access;
   }
   /**
    * Safe to call before DISCO_INIT, since both parts are checked for null.
    */
   public void shutdown()
   {
   	    Log.println("Stoping all discovery threads...");
       // The controller and the executor are made by DISCO_INIT.
       if (m_controller != null)
           m_controller.shutdown();
       if (m_executor != null)
           m_executor.shutdown();
   }

   /**
    * Payload slot 0 is device info supplying IP, event id and finish id, and slot 1 is the package
    * supplying the discovery attributes. The 20 ms pause ignores interruption, and any failure,
    * including a bad cast, is logged.
    */
   private class postManualDiscoMsg  implements Runnable
   {
      private Msg m_msg;
      private int perCent;
      public postManualDiscoMsg(Msg msg, int pCent)
      {
          m_msg = msg;
          perCent = pCent;
      }
      public void run()
      {
        try
        {
            Object[] payload = (Object[])m_msg.getPayload();
            ProcurveDeviceInfo devInfo = (ProcurveDeviceInfo)payload[0];
            DiscoDevicePackage devicePackage = (DiscoDevicePackage)payload[1];
             try
            {
                Thread.sleep(20);
            }
            catch(Exception tx){}

            m_controller.discoverDevice(m_controller, devInfo.getIpAddress(), devicePackage, devInfo.getEventId(), devInfo.getFinishId(), devicePackage.getDiscoAttributes());
          }
          catch(Exception ex){Log.printError(" Post ManaulDisco Failed : " , ex);}
     }
   }

    /**
     * Static and asynchronous; it needs initScavenger to have run, or execute throws
     * NullPointerException.
     */
    public static void releaseDataStructuresOf(String ipAddress)
    {
		Scavenger scavengerThread = new Scavenger(ipAddress);
		m_scavengerThreadPool.execute(scavengerThread);
    }

    /**
     * After a 20 ms pause it empties only the port list of the device stored under the IP; the
     * device itself stays in the map.
     */
    private static class Scavenger  implements Runnable
	{
		private String deviceIp;

		public Scavenger(String ipAddress)
		{
			 this.deviceIp = ipAddress;
		}

		public void run()
		{
			try
			{
				Thread.sleep(20);

                ProcurveDeviceInfo dev = (ProcurveDeviceInfo)getDevMap().get(deviceIp);

				if(dev != null)
				{
					Log.println("[Scavenger]: Clearing PortList and SecondaryInfo structures of " + deviceIp);
                    if (dev.getPortList() != null) {
                        dev.getPortList().clear();
                    }
                }
			}
			catch(Exception tx)
			{
				Log.printError("[Scavenger]: Error during cleanup of DevInfo of "+ deviceIp, tx);
			}
		}
	}


   /**
    * Empties the secondary discovery map of the device under payload[0]; failures inside the inner
    * block are dropped without logging.
    */
   private class clearDevInfo  implements Runnable
   {
      private Msg m_msg;

      public clearDevInfo(Msg msg)
      {
          m_msg = msg;
      }
      public void run()
      {
        try
        {
          Object[] payload= (Object[])m_msg.getPayload();
          String ipAddr = (String)payload[0];
          try
          {
                Thread.sleep(20);
                ProcurveDeviceInfo dev = (ProcurveDeviceInfo)getDevMap().get(ipAddr);
                if(dev != null)
                {
                    Log.println("Clearing SecondaryDiscoMap from devinfo of IP" + ipAddr );
                    dev.getSecondaryDiscoMap().clear();
                }
           }
            catch(Exception tx){}

          }
          catch(Exception ex){Log.printError(" clearDevInfo Failed : " , ex);}
     }
   }

   /**
    * Payload[0] is a Boolean, and a null value or a bad cast is logged rather than thrown.
    */
   private class SetSlowDownFlag   implements Runnable
   {
      private Msg m_msg;

      public SetSlowDownFlag(Msg msg)
      {
          m_msg = msg;
      }
      public void run()
      {
        try
        {
          Object[] payload= (Object[])m_msg.getPayload();
          Boolean slowDown = (Boolean)payload[0];
          m_slowDown = slowDown.booleanValue();
        }
        catch(Exception ex){Log.printError(" clearDevInfo Failed : " , ex);}
     }
   }

   public boolean getAgentToSlowDown()
   {
     return m_slowDown;
   }

   /**
    * Payload[0] true shuts the whole controller down; false reads the comma list under "Ids". For
    * example "3,,7" splits into "3", "" and "7", the empty entry is skipped, and stop(3, true)
    * then stop(7, true) are called. A non-numeric id throws NumberFormatException, which the outer
    * catch logs, and the remaining ids are not processed.
    */
   private class StopALLDiscovery implements Runnable
   {
       private  Msg m_msg;
       public StopALLDiscovery(Msg msg)
       {
          m_msg = msg;
       }
       public void run()
       {
          try
          {
            Object[] payload= (Object[])m_msg.getPayload();
              Boolean stopAll = (Boolean)payload[0];
              PropertyDB pdb = (PropertyDB)payload[1];
             if(stopAll.booleanValue())
            {
                    Log.println("StopALLDiscovery Threads......");
                m_controller.shutdown();
            }
            else
            {
                    Log.println("Stop specific discovery thread......");
              if(m_controller != null)
              {
                    //ID's of the thread to be stopped.
                    String s = pdb.getString(null,"Ids", "");
                    String [] ids = s.split(",");
                    if(ids != null)
                    {
                    for(int i=0; i< ids.length; i++)
                    {
                        if(ids[i] != null && ids[i].length() > 0)
                         {
                        int id = Integer.parseInt(ids[i]);
                        m_controller.stop(id, true);
                         }
                      }
                    }
              }
            }

          }
          catch(Exception ex){Log.printError(" stopALLDiscovery Failed : " , ex);}
      }
   }
   /**
    * Mirrors StopALLDiscovery: true calls startAll with the property DB, false starts each id in
    * "Ids", so "5" leads to start(5).
    */
   private class StartALLDisco implements Runnable
    {
       private  Msg m_msg;
       public StartALLDisco(Msg msg)
       {
          m_msg = msg;
       }
       public void run()
       {
          try
          {
            Object[] payload= (Object[])m_msg.getPayload();
              Boolean startAll = (Boolean)payload[0];
              PropertyDB pdb = (PropertyDB)payload[1];
             if(startAll.booleanValue())
            {
                    Log.println("StartALLDiscovery Threads......");
                m_controller.startAll(pdb);
            }
            else
            {
                    Log.println("Start specific discovery thread......");
              if(m_controller != null)
              {
                    //ID's of the thread to be started.
                    String s = pdb.getString(null,"Ids", "");
                    String [] ids = s.split(",");
                    if(ids != null)
                    {
                    for(int i=0; i< ids.length; i++)
                    {
                        if(ids[i] != null && ids[i].length() > 0)
                        {
                            int id = Integer.parseInt(ids[i]);
                            m_controller.start(id);
                             }
                    }
                    }
              }
            }

          }
          catch(Exception ex){Log.printError(" stopALLDiscovery Failed : " , ex);}
      }
   }
   /**
    * Passes the new global property DB in payload[0] to the controller.
    */
   private class UpdateGlobalProp  implements Runnable
   {
      private Msg m_msg;

      public UpdateGlobalProp(Msg msg)
      {
          m_msg = msg;
      }
      public void run()
      {
        try
        {
            Object[] payload= (Object[])m_msg.getPayload();
            PropertyDB pdb = (PropertyDB)payload[0];
            m_controller.UpdateGlobalProp(pdb);
          }
          catch(Exception ex){Log.printError(" UpdateGlobalProp Failed : " , ex);}
     }
   }



  //**************************SECONDARY DISCOVERY MODULE************************/

    public Vector<PropertyDB> getSecondaryDiscoveries()
    {
	   // The list always starts with the two fixed attributes, followed by one entry per
	   // registered capability whose name serves as both key and label; with two capabilities it
	   // has four entries. Each capability is also recorded in the inspector map, which is null
	   // before DISCO_INIT.
	   Vector<PropertyDB> list = new Vector<PropertyDB>();

			DiscoveryAttribute attr = new DiscoveryAttribute("Basic Device Attributes", "Basic Device Attributes");
            attr.setDescription("Select this option to discover the basic device properties shown on the Interconnect Device dashboard.");
			list.add(attr.getAsPropertyDB());

			attr = new DiscoveryAttribute("Port Settings/Status Attributes", "Port Settings/Status Attributes");
			attr.setDescription("Select this option to discover the device ports and port settings.");
			list.add(attr.getAsPropertyDB());


		if(m_inspectors != null)
		{
		 Iterator<DiscoveryCapability> iter = m_inspectors.iterator();
		 while(iter.hasNext())
		 {
			 DiscoveryCapability dc = iter.next();
			 m_inspectorMap.put(dc, dc.getName());
			 list.add(new DiscoveryAttribute(dc.getName(), dc.getName(), dc.getDescription()).getAsPropertyDB());
		 }
		}

	   return list;
    }

    /**
     * Null and duplicates, judged by equals, are ignored; the vector is created on first use.
     */
    public void addSecondaryDiscoCapability(DiscoveryCapability dc)
    {
		if(dc != null)
		{
			if(m_inspectors == null)  m_inspectors = new Vector<DiscoveryCapability>();

			if(!m_inspectors.contains(dc))
			{
				 Log.println("Addign secondary Discovery Capability: " + dc.getClass().getName());
				 System.out.println("Addign secondary Discovery Capability: " + dc.getClass().getName());
				 m_inspectors.add(dc);
			 }
		}
    }
	/**
	 * Throws NullPointerException if no capability was ever added and DISCO_INIT has not run.
	 */
	public void removeSecondaryDiscoCapability(DiscoveryCapability dc)
    {
		  if(m_inspectors.contains(dc)) m_inspectors.remove(dc);
    }

	public Vector<DiscoveryCapability> getInspectors()
	{
		return m_inspectors;
	}
	public HashMap<DiscoveryCapability, String> getDeviceInspectorMap()
	{
		return m_inspectorMap;
	}
//************************************END************************************************//

	public static Map<String, DeviceInfo> getDevMap()
	{
		  // Returns null before DISCO_INIT.
		  return m_deviceMap;
	}
    public static void addDeviceToMap(DeviceInfo  dev)
	{
	  try
	  {
        // Synchronizing on the wrapper map matches the lock that Collections.synchronizedMap uses
        // internally. The map exists only after DISCO_INIT, so an earlier call throws
        // NullPointerException here, which the catch below logs.
        synchronized(m_deviceMap)
        {
          Log.println("Adding " +dev.getIpAddress() + " to devToIp MAP." );
          if(m_deviceMap == null) m_deviceMap.put(dev.getIpAddress(), dev);
          else if( m_deviceMap.get(dev.getIpAddress()) == null)
            m_deviceMap.put(dev.getIpAddress(), dev);
        }
      }
      catch(Exception ex)
      {
        // The device is stored only under its primary IP; the first registration for an IP wins.
        Log.println("Domiancontroller: addDevice() : Failed "  + dev.getIpAddress());
      }
    }

	/**
	 * Adds every address of the device that is not yet mapped and leaves addresses owned by
	 * another device untouched; for a device with addresses A and B where A is already mapped,
	 * only B is added.
	 */
	public static void updateDeviceMap(DeviceInfo  dev)
	{
	  try
	  {
        synchronized(m_deviceMap)
        {
             for(Iterator<String> iter = dev.getIpAddresses().iterator(); iter.hasNext();)
             {
                String ip = iter.next();
                if( m_deviceMap.get(ip) == null)
                {
                  m_deviceMap.put(ip, dev);
                  Log.println(" Adding ip: " +ip);
                }
            }
        }
     }
     catch(Exception ex)
     {
       Log.println("Domiancontroller: updateDeviceMap() : Failed "  + dev.getIpAddress());
     }
	}

    public static void removeIpFromDevToIpMap(String ipAddress)
	{
     // Not wrapped in a try, so a call before DISCO_INIT throws NullPointerException to the
     // caller.
     synchronized(m_deviceMap)
     {
        // Removes every address of the device found at the IP, then the IP itself in case it is
        // missing from that device's list; with A and B both mapped to a device whose list is [A,
        // B], removing B drops both keys.
        DeviceInfo dev = m_deviceMap.get(ipAddress);
         Log.println("Removing " + ipAddress + " from devToIp MAP. Dev is : " + dev);
        if(dev != null)
        {
          for(Iterator<String> iter = dev.getIpAddresses().iterator(); iter.hasNext();)
        {
          Log.println("Removing device ..." + ipAddress);
          m_deviceMap.remove(iter.next());
         }
        }
        m_deviceMap.remove(ipAddress);
     }
	}

    public void initPassiveDisco(Object[] payloadArray) {

        String deviceIp = (String)payloadArray[0];
        // The port is unboxed before the IP is checked, so a null port throws NullPointerException
        // even when the IP would be rejected.
        int portNumber = (Integer)payloadArray[1];

        if (deviceIp == null) {
            Log.println("Could not find device IP in payload, skipping");
            return;
        }

        Log.println(" Received passive discovery request from server for "+deviceIp+":"+portNumber);
        PassiveDiscoverer passiveDisco = PassiveDiscoverer.getInstance();
        // The shared PassiveDiscoverer instance is marked as started by the server before start is
        // called.
        passiveDisco.setInvokedBy(DiscoveryTrigger.SERVER);
        passiveDisco.start(deviceIp, portNumber, false);
    }

    /**
     * A known device with a DevID gets that same object back; otherwise a default DevID is built
     * and filled from the agent's current credentials. This needs the device map to exist.
     */
    public static DevID determineDevIdForDevice(String devIpAddress) {

        DevID determinedDevID = null;
        DeviceInfo devInfo = getDevMap().get(devIpAddress);
        if(devInfo != null && devInfo.getDevID() != null)
        {   //known device: reuse its DevID
            determinedDevID = devInfo.getDevID();
        }
        else
        {   //newly encountered device
            determinedDevID = DeviceUtil.getDefaultDevID(devIpAddress);
            populateAgentConfiguredCredentials(determinedDevID);
        }

        return determinedDevID;
    }

    /**
     * With null credentials the DevID is left unchanged. Otherwise the SNMP v2 values are set
     * first, then the v3 values, with timeout and retries set by both calls.
     */
    public static void populateAgentConfiguredCredentials(DevID devId) {
        DeviceAccessCredentials dc = getDeviceAccessCredentials();
        if(dc != null) {
            devId.setSnmpParameters(dc.getSnmpReadCommunity(), dc.getSnmpwriteCommunity(), dc.getSnmpTimeout(), dc.getSnmpRetries());

            //Set various attributes of DevID v3
            devId.setSnmpParameters(dc.getSnmpUserName(), dc.getSnmpAuthPasswd(), dc.getSnmpPrivPasswd(), dc.getSnmpAuthType(), dc.getSnmpPrivType(), dc.getSnmpTimeout(), dc.getSnmpRetries());

            //set the authHash attribute which is different from authType in DevID object
            if(dc.getSnmpAuthType() == 2){
                // Auth type 2 gives hash 1, 3 gives 2 and 1 gives 0; any other type leaves
                // whatever hash the DevID already had.
                devId.setSnmpAuthHash(1);
            } else if(dc.getSnmpAuthType() == 3) {
                devId.setSnmpAuthHash(2);
            } else if(dc.getSnmpAuthType() == 1) {
                devId.setSnmpAuthHash(0);
            }

            // The active SNMP version, CLI accounts, SSH key and auth, retries, SSH port and SSH
            // version all come from the same credentials object.
            devId.setActiveSnmpVersion(dc.getSnmpVersion());
            devId.setCliParameters(dc.getCliManagerUserName(), dc.getCliManagerPassword(),
                dc.getCliOperatorUserName(), dc.getCliOperatorPassword(), dc.getCliSSHKey(), false,
                dc.getCliSshAuth());
            devId.setCliRetry(dc.getCliRetries());
            devId.setSSHPort(dc.getCliSshPort());
            devId.setSSHVersion(dc.getCliSshVersion());
        }
    }


   /**
    * Exact string match against the list from DISCO_INIT or DISCO_EXCLUDEDEV; a call before either
    * throws NullPointerException.
    */
   public boolean isExcluded(String ipAddr)
   {
   	  if(m_excludedList.contains(ipAddr))
   	  {
   	  	return true;
   	  }
   	  return false;
   }

   public boolean isNNM()
   {
     return m_isNNM;
   }

    /**
     * Community strings and passwords are written only as fixed asterisks, while user names,
     * types, modes and timeouts are logged as they are.
     */
    public void printDevAccess(DeviceAccessCredentials dc)
  {
    if(dc != null)
    {
      Log.println("\n***** Updated Device Access Credentials ******** ");
      Log.println("SNMP Version : " + dc.getSnmpVersion());
      Log.println("V2 ReadCom: ****, WriteCom: ****");
      Log.println("V3 AuthPasswd:****" +  " , AuthType:" + dc.getSnmpAuthType());
      Log.println("PrivPasswd:****" +  " , prviType:" + dc.getSnmpPrivType() + " , Username:"+  dc.getSnmpUserName() );

      Log.println("CLI:mode:" + dc.getCliMode() +  ", MgrName:" + dc.getCliManagerUserName() +  " , MgrPasswd:****");
      Log.println("OperName:"+ dc.getCliOperatorUserName() + " , OperPasswd:****");
      Log.println("SnmpTimout:" + dc.getSnmpTimeout() + ", CliTimeout:" + dc.getCliTimeout() );
      Log.println("***** Device Access Credentials ******** \n");
    }
  }

  @Override
  public void destroy()
  {
    super.destroy();
  }

}
