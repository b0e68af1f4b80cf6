/*
 * Coordinates a discovery agent's engine threads and the device records they share. The
 * constructor reads settings from a PropertyDB, and initialize() builds every engine and chains
 * their output queues from classifier to ARP to link layer to inspection, with ARP and link layer
 * also feeding addresses they find back to the classifier. A start method then launches the
 * engines, posts the seed address to the classifier and posts each managed subnet to the ping
 * sweep engine. stop(int) and start(int) halt or relaunch one engine and repoint the output queue
 * of its nearest running neighbour so the chain stays connected. discoverDevice runs a manual or
 * re-discovery of one address on the calling thread, with findOrCreateDeviceInfo classifying the
 * address as an unknown, host or ProCurve record; the domain id, region id, server address, thread
 * group and auto-trap flag are static, so each new instance overwrites them for the whole class.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.DeviceAccessCredentials;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoDevicePackage;
import com.hp.nis.discovery.common.DiscoUtils;
import com.hp.nis.discovery.common.DiscoveryAttribute;
import com.hp.nis.discovery.common.DomainInfo;
import com.hp.nis.discovery.common.HostDeviceInfo;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.discovery.common.SubnetData;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.discovery.common.UnknownDeviceInfo;
import com.hp.nis.discovery.common.VlanInfo;
import com.hp.nis.discovery.common.VlanInfop;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DevMap;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;
import com.hp.nis.tornado.txport.agent.TornadoXportComponent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;

public class DomainController{
	
	/**
	 * Replaced with a fresh group by every constructor call; getDiscoThreadGroup returns whichever
	 * group the most recent instance made.
	 */
	private static ThreadGroup s_discoThreadGroup = null;

	/**
	 * Static and written by the constructor, so the values read through getDomainId, getRegionId,
	 * addRegionId and isAutoTrap belong to the most recently built controller; UpdateGlobalProp
	 * also rewrites the auto-trap flag.
	 */
	private static long m_domainId;
	private static long m_regionId;
	private static boolean m_addRegionId;
	private static boolean m_autoTrap;
	/**
	 * Destination of every message built by postMsgToServer and dispatchToServer, taken from the
	 * transport component when a controller is built.
	 */
	private static DAddr m_serverAddr;
	private boolean m_enabled;
	private boolean m_enableDnsLookup;
	/**
	 * These initial values are overwritten by the constructor's property reads before initialize()
	 * hands them to the ping sweep and polling engines; UpdateGlobalProp rewrites them again and
	 * pushes each one into the running engine.
	 */
	private int m_pingTimeout = DEFAULT_PING_SWEEP_TIMEOUT;
	private int m_pingRetries = DEFAULT_PING_SWEEP_RETRIES;
	private int m_pollTimeout = DEFAULT_POLLINGS_TIMEOUT;
	private int m_pollRetries = DEFAULT_POLLINGS_RETRIES;
	private int m_pollInterval = DEFAULT_POLLINGS_INTERVAL;
	/**
	 * Read from the Run property; initialize() turns true into run state 1 and false into run
	 * state 2 for every engine it builds.
	 */
	private boolean m_run = true;
	private PropertyDB m_globalProps;
	
//// ALL the Discovery Threads ////////
	private  DeviceClassifierEngine               m_classifierEngine;
    private  DeviceInspectionEngine               m_inspectionEngine;
    private  DeviceAttributeEngine                m_attrEngine;
    private  ARPDiscoveryEngine 	              m_arpEngine;
    private  LinkLayerDiscoveryEngine 	          m_linkLayerEngine;
    private  PingSweepEngine 	                  m_pingSweepEngine;
    private  PollingsEngine 	                  m_pollingsEngine;
    private  VlanDiscoEngine                      m_vlanDiscoEngine;
    private  SecondaryDiscoveryEngine             m_secondaryDiscoveryEngine;
    private  PortClassifierEngine                 m_portClassifierEngine;
////////////////////////////////////////    
    
    private int m_webAgentPort;
    private int m_webAgentProtocol;
    
    private int m_linkLayerStatus;
    private int m_arpStatus;
    private int m_pingStatus;
    private int m_inspectionStatus;
	
	/*
	 *  Device Credentials //
	 */
	private DeviceAccessCredentials m_access;
    

	/**
	 * Created by the first start call as CustomThreadPoolExecutor(3,3) and used to run the status
	 * monitor thread; shutdown() only shuts it down when a start call has created it.
	 */
	protected CustomThreadPoolExecutor m_threadPool;
	
	private String m_deviceHelpUrl;
	private DomainInfo m_info;
	
	private Vector<String> m_arpList;
	
	private DiscoveryAgent m_discoAgent;
	
	/**
	 * The caller's own collection, kept by reference, so records added here are visible to the
	 * caller too. addDeviceInfo adds to it under this controller's lock, while start(int) iterates
	 * it while holding the collection's own monitor.
	 */
	private Collection<DeviceInfo> m_devList;
	
	/**
	 * The caller's subnet list, kept by reference and possibly null until addSubnet creates one.
	 * addSubnet and removeSubnet match entries by subnet IP string, and start(int) reposts the
	 * whole list to the ping sweep engine each time it launches that engine.
	 */
	private Vector<SubnetData> m_subnets;

	/**
	 * Not assigned anywhere in this class, so initialize() passes the boolean default false to the
	 * ping sweep engine.
	 */
	private boolean m_enableJavaPing;
    
    /**
     * Created by the first start call and then kept, so later start calls do not launch a second
     * monitor.
     */
    public DiscoStatusMonitorThread m_statusThread = null;
    
	private PropertyDB m_properties;
	/**
	 * Every engine built by initialize() gets this pool size together with
	 * DEFAULT_THREAD_PRIORITY.
	 */
	public static final int DEFAULT_THREAD_POOL_SIZE = 1;
	public static final int DEFAULT_THREAD_PRIORITY = 5;
	public static final int KEEP_ALIVE_TIME = 5;
	public static final int DEFAULT_PING_SWEEP_TIMEOUT = 3;
	public static final int DEFAULT_PING_SWEEP_RETRIES = 1;
	public static final int DEFAULT_POLLINGS_TIMEOUT = 3;
	public static final int DEFAULT_POLLINGS_RETRIES = 1;
	public static final int DEFAULT_POLLINGS_INTERVAL = 5;
	public static final int DEFAULT_TIMEOUT_INTERVAL = 30;
	
    public static final int UNKNOWN_DUPLEX = 0;
	
	/**
	 * The configured seed address, trimmed; the start methods replace it with the result of
	 * DeviceUtil.getHostAddress before posting it, and startAll and UpdateGlobalProp reload it
	 * from properties.
	 */
	private String m_seedDevice;
	
	/**
	 * Addresses registered through addDevice, each kept once; isExist answers membership from this
	 * list.
	 */
	private Vector<String> m_deviceList;
	
	/**
	 * Only reads settings and builds the engines; no engine thread runs until one of the start
	 * methods is called. The device collection and subnet list are stored by reference.
	 */
	public DomainController(DiscoveryAgent discoAgent, PropertyDB globalProps,
			long domainId, String seedDevice, Collection<DeviceInfo> dList,Vector<SubnetData> subnetdata,long regId) {

    	// Assigned at class level, so building a second controller changes the address that every
    	// existing instance posts to.
    	m_serverAddr = new DAddr(TornadoXportComponent.getServerAddr());
    	
    	s_discoThreadGroup = new ThreadGroup("DiscoveryAgent");
    	
		m_domainId = domainId;
		m_globalProps = globalProps;
		m_discoAgent = discoAgent;
		m_devList = dList;
		m_regionId=regId;
		m_seedDevice = m_globalProps.getString(null, "SeedIpAddress", "").trim();
		m_addRegionId = m_globalProps.getBoolean(null, "AddRegionId", false);
		 m_autoTrap = m_globalProps.getBoolean(null, "AutoTrap", false);
		 m_pingTimeout = m_globalProps.getInteger(null, "PingTimeout", DEFAULT_PING_SWEEP_TIMEOUT);
		    m_pingRetries = m_globalProps.getInteger(null, "PingRetries", DEFAULT_PING_SWEEP_RETRIES);
		    m_pollTimeout = m_globalProps.getInteger(null, "PollTimeout", DEFAULT_POLLINGS_TIMEOUT);
		    m_pollRetries = m_globalProps.getInteger(null, "PollRetries", DEFAULT_POLLINGS_RETRIES);
		    // The fallback here is a literal 10 rather than DEFAULT_POLLINGS_INTERVAL (5), so with
		    // no PollInterval property the polling engine is built with an interval of 10;
		    // UpdateGlobalProp uses the same fallback.
		    m_pollInterval = m_globalProps.getInteger(null, "PollInterval", 10);
		    m_run = m_globalProps.getBoolean(null, "Run", true);
		    
		    Log.println("Seed is : " + m_seedDevice + ": agent id : " + m_domainId + ": isAutoTrap : " + m_autoTrap); 
		Log.println("Diso property is ..: " + m_globalProps);
		
		m_arpList = new Vector<String>();
		
		m_subnets = subnetdata; 
		
		Log.println("the subnet list is :: "+m_subnets);
		
		m_info = new DomainInfo();
		
		m_deviceList = new Vector<String>();
		
		// Initialize all the discovery threads.
		initialize();
		
	}

    /**
     * Launches the engines except those whose ids appear in the comma-separated Ids property of
     * pdb. Only the link layer, ARP, ping sweep and device attribute ids have an effect; the
     * device attribute id also holds back the VLAN, secondary and port classifier engines. With a
     * null pdb every engine is started, as in start().
     */
    public void start(PropertyDB pdb){
    	
    	//pdb: 0 -- linkLayer; 1 -- arp; 2 -- pingSweep; 5 -- deviceAttribute
    	Log.println("Starting domain threads... with pdb settings " + pdb);
    	boolean bLinkLayerEngineStart = true;
    	boolean bArpEngineStart = true;
    	boolean bPingSweepStart = true;
    	boolean bAttrEngineStart = true;
    	if (pdb != null){
    		// Splitting an empty Ids value yields one empty token, which the loop skips, so
    		// nothing is excluded. Tokens must be bare integers: " 2" or "x" makes
    		// Integer.parseInt throw, and start then ends before any engine has been started.
    		String []ids = pdb.getString(null, "Ids", "").split(",");
    		if (ids != null){
    			for (int i = 0; i < ids.length; i++){
    				if (ids[i] == null || ids[i].length() <= 0)
    					continue;
    				
    				int id = Integer.parseInt(ids[i]);
    				if (id == DiscoveryEngine.LINK_LAYER_DISCOVERY_ENGINE) {
    					bLinkLayerEngineStart = false;
    				}
    				else if (id == DiscoveryEngine.ARP_DISCOVERY_ENGINE) {
    					bArpEngineStart = false;
    				}
    				else if (id == DiscoveryEngine.PING_SWEEP_DISCOVERY_ENGINE) {
    					bPingSweepStart = false;
    				}
    				else if (id == DiscoveryEngine.DEVICE_ATTRIBUTE_ENGINE) {
    					bAttrEngineStart = false;
    				}
    			}
    		}
    	}
    	
    	Log.println("bLinkLayerEngineStart: " + bLinkLayerEngineStart + " bArpEngineStart: " + bArpEngineStart
    			+ " bPingSweepStart: " + bPingSweepStart + " bAttrEngineStart: " + bAttrEngineStart);
    	
    	
        // Classification and inspection run in every mode; in NNM mode the link layer, ARP and
        // ping sweep engines are never started, whatever pdb says.
        m_classifierEngine.start();
        m_inspectionEngine.start();
        
        if (!m_discoAgent.isNNM()) {
        	if (bLinkLayerEngineStart)
        		m_linkLayerEngine.start();
        	if (bArpEngineStart)
        		m_arpEngine.start();
        	if (bPingSweepStart)
        		m_pingSweepEngine.start();
        }
        
        // One flag governs all four engines: excluding the attribute engine also holds back VLAN,
        // secondary and port classification.
        if (bAttrEngineStart){
            m_attrEngine.start();     
            m_vlanDiscoEngine.start();
            m_secondaryDiscoveryEngine.start();
            m_portClassifierEngine.start();
        }
        // Polling cannot be excluded through pdb.
        m_pollingsEngine.start();
        // In NNM mode ARP and link layer are not running, so the classifier's output, which
        // initialize() pointed at ARP, is redirected straight to inspection.
        if(m_discoAgent.isNNM())
        {
        	m_classifierEngine.setOutputQueue(m_inspectionEngine.getInputQueue());
        }
        else{
            // Known devices are replayed first; loadAllDeviceInfo puts each into the agent's
            // device map and posts ProCurve records to the ARP engine.
            if (m_devList != null && m_devList.size() != 0) {
            	loadAllDeviceInfo();
            }
        	if (m_seedDevice != null){
        		// The seed is resolved through DeviceUtil.getHostAddress and entered at the head
        		// of the pipeline, the classifier input queue.
        		m_seedDevice = DeviceUtil.getHostAddress(m_seedDevice); 
        		DiscoveryAgentComponent.getTracer().trace(4, Thread.currentThread().getName() + " Seed Device is :: " + m_seedDevice);
        		m_classifierEngine.postObject(new IpAddress(m_seedDevice, 3, 3));
        	}
        	
        	// Every subnet in the list is queued on the ping sweep engine, in list order.
        	if (m_subnets !=null && m_subnets.size() != 0){
        		Iterator<SubnetData> iter = m_subnets.iterator();
        		while (iter.hasNext()) {
        			SubnetData s = iter.next();
        			Log.println("adding to Q ... " + s.getSubnetIp()); 
        			m_pingSweepEngine.postObject(s);
        		}
        	}
        }
        // The two null checks make the status monitor a one-per-controller thread: a repeated
        // start call reuses the existing pool and thread. A failure here is logged and does not
        // undo the engines already started.
        try {
           		// posting thread for device status
                if(m_threadPool == null) m_threadPool = new CustomThreadPoolExecutor(3,3);
                // Thread for posting device Status to server
                if (m_statusThread == null) {
        			m_statusThread = new DiscoStatusMonitorThread(this, DiscoStatusMonitorThread.DEFAULT_INTERVAL); 
               		m_threadPool.execute(m_statusThread);
                }
        	} catch (Exception ex) {
        		Log.printError("Failed : " , ex);
        	}
    }
    
    /**
     * Same sequence as start(PropertyDB) with nothing excluded: classifier and inspection, then,
     * outside NNM mode, link layer, ARP and ping sweep, then attribute, polling, VLAN, secondary
     * and port classification, followed by the device replay, seed, subnet and status-monitor
     * steps.
     */
    public void start(){
    	
    	Log.println("Starting domain threads...");
        m_classifierEngine.start();
        m_inspectionEngine.start();
        if (!m_discoAgent.isNNM()) {
	        m_linkLayerEngine.start();
	        m_arpEngine.start();
	        m_pingSweepEngine.start();
        }
        m_attrEngine.start();
        m_pollingsEngine.start();        
        m_vlanDiscoEngine.start();
        m_secondaryDiscoveryEngine.start();
        m_portClassifierEngine.start();
        if(m_discoAgent.isNNM())
        {
        	m_classifierEngine.setOutputQueue(m_inspectionEngine.getInputQueue());
        }
        else{
            if (m_devList != null && m_devList.size() != 0) {
            	loadAllDeviceInfo();
            }
        	if (m_seedDevice != null){
        		m_seedDevice = DeviceUtil.getHostAddress(m_seedDevice); 
        		DiscoveryAgentComponent.getTracer().trace(4, Thread.currentThread().getName() + " Seed Device is :: " + m_seedDevice);
        		m_classifierEngine.postObject(new IpAddress(m_seedDevice, 3, 3));
        	}
        	
        	if (m_subnets !=null && m_subnets.size() != 0){
        		Iterator<SubnetData> iter = m_subnets.iterator();
        		while (iter.hasNext()) {
        			SubnetData s = iter.next();
        			Log.println("adding to Q ... " + s.getSubnetIp()); 
        			m_pingSweepEngine.postObject(s);
        		}
        	}
        }
        try {
        		// posting thread for device status
                if(m_threadPool == null) m_threadPool = new CustomThreadPoolExecutor(3,3);
                // Thread for posting device Status to server
                if (m_statusThread == null) {
        			m_statusThread = new DiscoStatusMonitorThread(this, DiscoStatusMonitorThread.DEFAULT_INTERVAL); 
               		m_threadPool.execute(m_statusThread);
                }
        	} catch (Exception ex) {
        		Log.printError("Failed : " , ex);
        	}
    }
    
    /**
     * Puts every engine back to run state 1 (skipping link layer, ARP and ping sweep in NNM mode),
     * reloads the seed from the global properties, then calls start(); pdb is only logged.
     */
    public void startAll(PropertyDB pdb){
    	 m_seedDevice = m_globalProps.getString(null, "SeedIpAddress", "").trim();
    	Log.println("Starting ALL agent threads..." + pdb);
        
        if (!m_discoAgent.isNNM()) {
	        m_linkLayerEngine.setRunState(1);
	        m_arpEngine.setRunState(1);
	        m_pingSweepEngine.setRunState(1);
        }
        m_pollingsEngine.setRunState(1);
        m_inspectionEngine.setRunState(1);
        m_attrEngine.setRunState(1);
        m_classifierEngine.setRunState(1);
        m_vlanDiscoEngine.setRunState(1);
        m_secondaryDiscoveryEngine.setRunState(1);
        m_portClassifierEngine.setRunState(1);
        start();
	}    
	
	/**
	 * Builds every engine with one thread, DEFAULT_THREAD_PRIORITY and a run state taken from
	 * m_run, and wires the default chain. It must run after the constructor has read the ping and
	 * poll settings, because those values are passed to the engine constructors.
	 */
	private void initialize() {
		int size = DEFAULT_THREAD_POOL_SIZE;
		int priority = DEFAULT_THREAD_PRIORITY;
		int run;
		// Run state 1 is what the start paths set before launching an engine and 2 is what the
		// stop paths set before stopping one, so Run=false builds every engine already in the
		// stopping state.
		if (m_run) run = 1;
		else run = 2;
		
	    m_classifierEngine = new DeviceClassifierEngine(this, size, priority, run);
	    m_inspectionEngine = new DeviceInspectionEngine(this, size, priority, run);
	    m_attrEngine   = new DeviceAttributeEngine(this, size, priority, run);
        m_arpEngine = new ARPDiscoveryEngine(this, size, priority, run);
        m_linkLayerEngine   = new LinkLayerDiscoveryEngine(this, size, priority, run);
	    m_vlanDiscoEngine   = new VlanDiscoEngine(this, size, priority, run);
	    m_secondaryDiscoveryEngine   = new SecondaryDiscoveryEngine(this, size, priority, run);
	    m_portClassifierEngine   = new PortClassifierEngine(this, size, priority, run);

        // Default chain: classifier output to ARP, ARP to link layer, link layer to inspection.
        // Inspection's own output is only set when start(int) launches it.
        m_classifierEngine.setOutputQueue(m_arpEngine.getInputQueue());   
        m_arpEngine.setOutputQueue(m_linkLayerEngine.getInputQueue());
        m_linkLayerEngine.setOutputQueue(m_inspectionEngine.getInputQueue());   
        
        // ARP and link layer both post addresses they come across back into the classifier input,
        // so those addresses go through classification like the seed.
        m_linkLayerEngine.setProcessingQueue(m_classifierEngine.getInputQueue());
        m_arpEngine.setProcessingQueue(m_classifierEngine.getInputQueue());           
		
		Log.println("PingSweep Thread Pool Size is : " + size);
        // Ping sweep and polling sit outside the queue chain and are given their timeout and retry
        // values, and polling its interval, directly.
        m_pingSweepEngine = new PingSweepEngine(this, size, priority, run, m_pingTimeout, m_pingRetries);
        m_pingSweepEngine.setEnableJavaPing(m_enableJavaPing);

        Log.println("Starting POLLING THREAD ");
        m_pollingsEngine = new PollingsEngine(this, size, priority, run, m_pollTimeout, m_pollRetries, m_pollInterval);
		
	}
	
    /**
	 * @return Returns the arpDiscoveryEngine.
	 */
	public ARPDiscoveryEngine getARPDiscoveryEngine() {
		return m_arpEngine;
	}

	/**
	 * @return Returns the deviceInspectionEngine.
	 */
	public DeviceInspectionEngine getDeviceInspectionEngine() {
		return m_inspectionEngine;
	}

	/**
	 * @return Returns the deviceAttributeEngine.
	 */
	public DeviceAttributeEngine getDeviceAttributeEngine() {
		return m_attrEngine;
	}

	/**
	 * @return Returns the deviceClassifierEngine.
	 */
	public DeviceClassifierEngine getDeviceClassifierEngine() {
		return m_classifierEngine;
	}

	/**
	 * @return Returns the pingSweepEngine.
	 */
	public PingSweepEngine getPingSweepEngine() {
		return m_pingSweepEngine;
	}

    /**
	 * @return Returns the PollingEngine.
	 */
	public PollingsEngine getPollingsEngine() {
		return m_pollingsEngine;
	}
	
	/**
	 * @return Returns the SecondaryDiscoveryEngine.
	 */
	public SecondaryDiscoveryEngine getSecondaryDiscoveryEngine() {
		return m_secondaryDiscoveryEngine;
	}
	
	/**
	 * @return Returns the PortClassifierEngine.
	 */
	public PortClassifierEngine getPortClassifierEngine() {
		return m_portClassifierEngine;
	}	

	/**
	 * @return Returns the LinkLayerDiscoveryEngine.
	 */
	public LinkLayerDiscoveryEngine getLinkLayerDiscoveryEngine() {
		return m_linkLayerEngine;
	}	
	
	
	/**
	 * @return Returns the VlanDiscoEngine.
	 */
	public VlanDiscoEngine getVlanDiscoEngine() {
		return m_vlanDiscoEngine;
	}	
	
	/**
	 * Static, so it returns the id given to the most recently constructed controller.
	 */
	public static long getDomainId() {
		return m_domainId;
	}
	
	/**
	 * Always returns "default", whatever the domain id.
	 */
	public String getDomainName() {
		return "default";
	}
    
    public static ThreadGroup getDiscoThreadGroup() {
    	return s_discoThreadGroup;
    }
	
	/**
	 * Held under this controller's lock so two threads cannot both add the same address between
	 * the contains check and the add.
	 */
	public synchronized void addDevice(String ipAddr) {
		if (!m_deviceList.contains(ipAddr))
			m_deviceList.add(ipAddr);
	}

	/**
	 * Null is ignored and duplicates, as judged by DeviceInfo.equals, are skipped, so a record
	 * posted twice appears once in the shared collection.
	 */
	public synchronized void addDeviceInfo(DeviceInfo devInfo) {
		if (devInfo == null) return;
		if (!m_devList.contains(devInfo)){
			Log.println("Adding " + devInfo.getIpAddress() + ", to devInfo List");
			m_devList.add(devInfo);	
		}
	}
	
	public Vector<String> getDeviceList(){
		return m_deviceList;
	}
	
	public String getSeedDevice() {
		return m_seedDevice;
	}
	
	/**
	 * Runs without the controller's lock; Vector.contains takes the vector's own lock for the
	 * scan.
	 */
	public boolean isExist(String ipAddr){
		if (m_deviceList.contains(ipAddr))
			return true;
		return false;
	}
	
	public DiscoveryAgent getAgent(){
		return m_discoAgent;
	}
	
	
	/**
	 * Returns nine StatusInfo entries in fixed order: link layer, ARP, ping sweep, classifier,
	 * inspection, attribute, VLAN, secondary, port classifier. The polling engine's status is not
	 * included, and the engines not started in NNM mode are still asked.
	 */
	public Vector<StatusInfo> getStatus(){
		
		Log.println("***************getStatus*************************");
		
		Vector<StatusInfo> infolist = new Vector<StatusInfo>();
		infolist.add(m_linkLayerEngine.getStatus());
		infolist.add(m_arpEngine.getStatus());
		infolist.add(m_pingSweepEngine.getStatus());
		infolist.add(m_classifierEngine.getStatus());
		infolist.add(m_inspectionEngine.getStatus());
		infolist.add(m_attrEngine.getStatus());
		infolist.add(m_vlanDiscoEngine.getStatus());
		infolist.add(m_secondaryDiscoveryEngine.getStatus());
		infolist.add(m_portClassifierEngine.getStatus());
		

		Log.println("***************End getStatus********************"); 		
		return infolist;
	}
	
	/**
	 * Stops in two passes: every engine first gets run state 2, then each is stopped, so all
	 * engines see the stopping state before any stop call. The polling engine is stopped without
	 * its run state being set, and NNM mode skips link layer, ARP and ping sweep in both passes.
	 */
	public void shutdown(){
		
		Log.println("Stoping all Discovery Threads........");
		
		// First set all threads' run state to dying
        if (!m_discoAgent.isNNM()) {
	        m_linkLayerEngine.setRunState(2);
	        m_arpEngine.setRunState(2);
	        m_pingSweepEngine.setRunState(2);
        }
        
        m_inspectionEngine.setRunState(2);
        m_attrEngine.setRunState(2);
        m_classifierEngine.setRunState(2);
        m_vlanDiscoEngine.setRunState(2);
        m_secondaryDiscoveryEngine.setRunState(2);
        m_portClassifierEngine.setRunState(2);
        
        // stop all thread
        if (!m_discoAgent.isNNM()) {
	        m_linkLayerEngine.stop();
	        m_arpEngine.stop();
	        m_pingSweepEngine.stop();
        }
        m_inspectionEngine.stop();
        m_attrEngine.stop();
        m_classifierEngine.stop();
        m_vlanDiscoEngine.stop();
        m_secondaryDiscoveryEngine.stop();
        m_portClassifierEngine.stop();
        m_pollingsEngine.stop();

        // The pool is created only by a start call, so there is none before the first start.
        if (m_threadPool != null)
        	m_threadPool.shutdown();
	}
	
	/**
	 * Replays the caller's device collection: each non-null record goes into the agent's device
	 * map, and each ProCurve record has its completion flags cleared and is posted to the ARP
	 * engine, from which the chain carries it onward. The first exception is logged and ends the
	 * replay, leaving later records unprocessed.
	 */
	private void loadAllDeviceInfo() {
		try {
			Collection<DeviceInfo> nDevList = getDeviceInfoList();
			Iterator<DeviceInfo> iter = nDevList.iterator();
	        Log.println("Run CDP on all existing devices, # of device is :" + nDevList.size());
			while (iter.hasNext()) {
				DeviceInfo nDev = iter.next();

				if (nDev == null) continue;
	           
	            // Add device to the device map
	            m_discoAgent.addDeviceToMap( nDev);
	            
	            if (nDev instanceof ProcurveDeviceInfo) {
		            Log.println("loadAllDeviceInfo:::" + nDev.getClass().getName() + " IP = " + nDev.getPrimaryIpAddress());
		    		nDev.setArpDiscoveryComplete(false);
		    		nDev.setLinkLayerDiscovereyComplete(false);
		    		nDev.setDeviceInspectionComplete(false);
		    		nDev.setDevAttThreadStatus(true);
			    	nDev.setDeviceAttributeComplete(false);
		    		nDev.setSecondaryDiscoveryComplete(false);
		    		getARPDiscoveryEngine().postObject(nDev);
	            }
            	nDev = null;	
	        }
	     	} catch (Exception ex) {
	            Log.printError("DiscoveryAgent::loadAllDeviceInfo() failed", ex);
	        }          
	}
	
	public Collection<DeviceInfo> getDeviceInfoList(){
		return m_devList;
	}
	
	/*
	 * This is the main method for doing Manual/re -discovery 
	 * */
	public void discoverDevice(DomainController controller,String ipAddress, DiscoDevicePackage deviceInfo, long eventId, long finishId,String attributes){
		// Steps, in order: drop a stale unknown or host record, build a DevID and IpAddress, find
		// or create the record, report progress, run link layer, inspection and attribute
		// discovery on this thread, then VLAN and secondary discovery as chosen below. Progress
		// messages use eventId at first and finishId for later and final ones; percentages go 20,
		// 28, 30, 60, then 40 or 100.
		DeviceInfo netD = null;
		
		try{
				// Looks the address up in the agent's device map; a hit means a re-discovery of a
				// known device.
				netD = m_discoAgent.getDevMap().get(ipAddress);
				if (netD != null){
					if (!(netD instanceof ProcurveDeviceInfo)) {
						 // An unknown or host record is unmapped and forgotten, so
						 // findOrCreateDeviceInfo below probes the address afresh and may classify
						 // it as a different kind of device.
						 if (netD instanceof UnknownDeviceInfo || netD instanceof HostDeviceInfo){
							 Log.println(" Remove UNKNOWN/HOST device for re-classification...");
							 m_discoAgent.removeIpFromDevToIpMap(ipAddress);
							 netD = null;
						 }
					}
					else if (attributes != null && attributes.equals(DiscoveryAttribute.ALL_ATTRIBUTES)) {
						Log.println(" Re-discover request");
						 //check if disco is in progress by trying to lock first
						if (!netD.tryLock()) {
							DeviceUtil.postDiscoverDeviceProgress(netD,deviceInfo.getClientID(),
									finishId,netD.getPrimaryIpAddress(),100, "Currently discovery is in progress for this device.");
							return;
						}
					}
				}
				// A DevID carried in the package wins; otherwise a default one is built for the
				// address, given the package's read and write communities, and CLI settings from
				// the agent's credentials.
				DevID devId = null;
				if (deviceInfo != null){
					devId = deviceInfo.getDevID();
				}
				if (devId == null) {
					devId = DeviceUtil.getDefaultDevID(ipAddress);
					if (deviceInfo != null) {
						devId.setSnmpReadCommName(deviceInfo.getReadComm());
						devId.setSnmpWriteCommName(deviceInfo.getWriteComm());
					}
					DeviceUtil.updateCliParameters(devId, getAgent().getDeviceAccessCredentials());
				}
				
				// The address is wrapped for findOrCreateDeviceInfo with isManual true, so the
				// DevID built above keeps its settings instead of taking the global credentials.
				IpAddress addr = new IpAddress(ipAddress,3,1);
				if (deviceInfo != null){
					addr.setClientId(deviceInfo.getClientID());
				}
				addr.setDevId(devId);
				
				DeviceInfo dev = netD;
				if (dev == null) {
					dev = findOrCreateDeviceInfo(addr, true);
				}
				// findOrCreateDeviceInfo returns null when it cannot get a unique id or hits an
				// exception; the client then gets a 100% error report.
				if (dev == null){
					DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 100, "Error: unknown problem, device can't be discovered");
					return;
				}
				// Cleared here and set back to true only after every discovery step below has run.
				dev.setDeviceInspectionComplete(false);
				if (devId != null){
					dev.setDevID(devId);
				}
				// deviceInfo is dereferenced here without a null check, so from this point a
				// non-null package is required.
				dev.setClientId(deviceInfo.getClientID());
				dev.setDiscoAttributesFilter(attributes);
				dev.setIpAddr(ipAddress);
				dev.setDeviceAccessCredentials(deviceInfo.getDeviceAccessCredentials());
				if (dev.getDevID() != null)
					dev.getDevID().setIpAddress(ipAddress);
	
				if (deviceInfo != null){
					DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), eventId, ipAddress, 20, "Discovering device info");
				}
				try {
					dev.setSource(1);
					dev.setUseDefaults(deviceInfo.getUseDefaults());
					boolean isProCurveDevice = false;
					// A device counts as switch-type if the DevMap marks its sysObjectID as
					// ProCurve, failing that if DeviceUtil.isProCurveOther accepts it, and,
					// further down, if DeviceUtil.isCiscoDevice accepts it.
					if (dev.getSysObjId() != null)
						isProCurveDevice = DevMap.getBooleanProperty(dev.getSysObjId(),"Capabilities.isProCurve", false);
					
					boolean isProCurveOther = false;
					if (!isProCurveDevice){
						isProCurveOther = DeviceUtil.isProCurveOther(dev.getSysObjId());
					}
					
						try {
							// A MAC is fetched only when the record has none; a failure is logged
							// and discovery carries on without one.
							if (dev.getMacAddr() == null) {
								String mac = DeviceUtil.getMacAddress(ipAddress, devId);
								dev.setMacAddr(mac);
							}
						} catch (Exception ex1) {
							Log.println("Failed getting MAC address! " + ipAddress);
						}

						try {
							
							// If complete discovery runs in one thread, re-do secondary in the same thread,
							// else re-do secondary in a separate thread
							boolean sameThread = !deviceInfo.isSecondarySeperate();
							if (sameThread)
								dev.setRedisco(true);
							else
								dev.setRedisco(false);
							
							// Security devices skip link layer discovery below.
							boolean isSecurity = DevMap.getBooleanProperty(dev.getSysObjId(),"Capabilities.isSecurity", false);

							//start link layer and/or Dev Inspection (Basic Device Discovery) if not locked by another thread 
							if(!dev.getLock().isHeldByCurrentThread() && !dev.tryLock()){
								Log.println("Manual/re-Disco::dev is locked by other thread: " +dev.getPrimaryIpAddress());
								DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, dev.getPrimaryIpAddress(), 100, "Currently discovery is in progress for this device.");
								return;
							}
							//LinkLayerDiscoveryThread, skipped for security devices
							if (isProCurveDevice || isProCurveOther || DeviceUtil.isCiscoDevice(dev.getSysObjId())){
								if (!isSecurity){
									Log.println(dev.getPrimaryIpAddress() + " is ProCurve/Switch/Router device");
									LinkLayerDiscoveryThread lldisco = new LinkLayerDiscoveryThread(this);
									DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), eventId, ipAddress, 20, "Discovering device connections");
									lldisco.doDiscovery(dev);
								}
							}
							
							// Basic inspection runs when the filter is null, empty,
							// ALL_ATTRIBUTES, or contains BASIC_DEVICE_ATTRIBUTES as a substring;
							// any other filter, such as one naming only secondary attribute ids,
							// skips it.
							if (dev.getDiscoAttributesFilter() == null || dev.getDiscoAttributesFilter().length() == 0 || 
								dev.getDiscoAttributesFilter().equals(DiscoveryAttribute.ALL_ATTRIBUTES) ||
								dev.getDiscoAttributesFilter().indexOf(DiscoveryAttribute.BASIC_DEVICE_ATTRIBUTES) != -1){
							
								// doing device inspection on the same thread
								DeviceInspectionThread insp = new DeviceInspectionThread(this,true);
								insp.doDiscovery(dev);	
							}
							
							//DeviceAttributeThread
							if (sameThread)
								DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), eventId, ipAddress, 28, "Discovering device ports");
							// Attribute discovery runs for every request, whatever the filter, and
							// the record is marked attribute-complete right after.
							DeviceAttributeThread devAt = new DeviceAttributeThread(this,true);
							devAt.getDeviceAttribute(dev);
							dev.setDeviceAttributeComplete(true);

							Log.println(" SAMETHTREAD>>>???? ->  " + sameThread);
							Log.println(" IS re-disco ????? ->  " + sameThread);
							
							// Four cases: same thread with the attribute engine active runs VLAN
							// discovery here with false, then secondary discovery; same thread or
							// separate thread with the engine inactive skips VLAN here, runs
							// secondary discovery, and VLAN runs further down with true; separate
							// thread with the engine active skips this block and the lower VLAN
							// step.
							if ((sameThread) || (!getDeviceAttributeEngine().isActive()) ) {
								if (getDeviceAttributeEngine().isActive()) {
									Log.println(" Start VLAN re-disco for dev : " + dev.getIpAddress());
									VlanInfo vInfo = new VlanInfop(dev.getIpAddress());
									vInfo.setDevID(dev.getDevID());
									vInfo.setSysOid(dev.getSysObjId());
									vInfo.setUniqueId(dev.getUniqueId());
									
									DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 30, "Discovering VLANS");
									vInfo.setReDisco(true);
									VlanAgentThread vt = new VlanAgentThread(this);
									vt.startVlanDisco(vInfo,false);
								}

								// Copies the record's sysObjectID into its DevID before the
								// capabilities are polled.
								String sysoid = dev.getSysObjId();
								if (sysoid != null){
									dev.getDevID().setSysOid(sysoid);
									Log.println("Manul or re-disco, sysOID is :" + sysoid);
								}

								//secondary discoveries
								Log.println(" Start secondary re-disco for dev : " + dev.getIpAddress() + ": Attr : " + attributes);
								// Each inspector capability is polled on this thread. A capability
								// with an id in the inspector map is polled only when the filter
								// is null, empty, ALL_ATTRIBUTES or contains that id; one without
								// a map entry is always polled. Example: filter "X" with
								// capability ids "X" and "Y" polls the first and skips the second.
								Iterator<DiscoveryCapability> iter = getAgent().getInspectors().iterator();
								getAgent().getSecondaryDiscoveries();
								HashMap<DiscoveryCapability, String> map = getAgent().getDeviceInspectorMap();
								while (iter.hasNext()){
									DiscoveryCapability cap = iter.next();
									String id = "";
									if (map.get(cap) != null){
										id = map.get(cap);
										Log.println(" Check what secondary attr has to be re-discovered");
										//condition for the rest of the secondary discoveries - all or selective
										if (dev.getDiscoAttributesFilter() == null || dev.getDiscoAttributesFilter().length() == 0 ||
											dev.getDiscoAttributesFilter().equals(DiscoveryAttribute.ALL_ATTRIBUTES) ||
											dev.getDiscoAttributesFilter().indexOf(id) != -1){
												DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 60, "Discovering " + cap.getName());
												Log.println("Calling poll() method of : " + cap.getName() + " ID::" + id);
												cap.poll(dev,DiscoveryAgentComponent.getTracer());
										}
									}
									else{
										DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 60, "Discovering " + cap.getName());
										Log.println("Calling--poll() of : " + cap.getName()+ " for, " + dev.getPrimaryIpAddress());
										cap.poll(dev,DiscoveryAgentComponent.getTracer());
									}
								}
								
								// After secondary discovery the record is handed to the port
								// classifier engine's input.
								dev.setSecondaryDiscoveryComplete(true);
								getPortClassifierEngine().postAsInput(dev);
								
							}
							// A separate-thread request ends at 40% with a note that the rest
							// continues later; a same-thread request ends at 100%. Both use
							// finishId.
							if (deviceInfo != null) {
								if (!sameThread){
									DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 40, "Finished, but complete device discovery will take a few minutes.");
									Log.println("ManualDisco :: DONE... " + dev.getPrimaryIpAddress());
								}
								else
									DeviceUtil.postDiscoverDeviceProgress(dev, deviceInfo.getClientID(), finishId, ipAddress, 100, "Re-discovery completed, but database update  will take a few minutes.");
							}
							// Set true only when the controller has at least one managed subnet; a
							// null or empty list leaves it false.
							if (m_subnets != null && m_subnets.size() != 0)
								dev.setLinkLayerDiscovereyComplete(true);
							else
								dev.setLinkLayerDiscovereyComplete(false);
							
							dev.setDeviceInspectionComplete(true);
							
							// Start the VLAN re-disco, if attribute thread is not active
							if (!getDeviceAttributeEngine().isActive()) { 	
									Log.println(" DeviceAttrib STOPPED!!! start VLAN disco for dev : " + dev.getIpAddress());
									VlanInfo vInfo = new VlanInfop(dev.getIpAddress());
									vInfo.setDevID(dev.getDevID());
									vInfo.setSysOid(dev.getSysObjId());
									vInfo.setUniqueId(dev.getUniqueId());
									vInfo.setReDisco(true);
									VlanAgentThread vt = new VlanAgentThread(this);
									vt.startVlanDisco(vInfo,true);
							}
						}
						catch(Exception ex)
						{
							Log.printError("Manual discovery failed!", ex);
						} finally {
    						//release the devInfo lock
    						Log.println("unlocking device");
    						// Runs on every exit from the inner try, including the "in progress"
    						// return: the lock is released only if this thread holds it,
    						// switch-type records go onto the ARP queue, and the filter is reset
    						// to empty, which the checks above treat like ALL_ATTRIBUTES.
    						if(dev.getLock().isHeldByCurrentThread())
    						   dev.unlock();
    						if (isProCurveDevice || isProCurveOther || DeviceUtil.isCiscoDevice(dev.getSysObjId())){
    							//queue device on ARP queue for topology mapping
    							m_arpEngine.postObject(dev);
    						}
    						dev.setDiscoAttributesFilter("");

    					}
					} catch (Exception ex){
		            	Log.printError("Error getting IP Interfaces", ex);
		            	}
		}catch(Exception ex){
			Log.printError("Manual /Re-Disco ERROR ", ex);
			DeviceUtil.postDiscoverDeviceProgress(netD, deviceInfo.getClientID(), finishId, ipAddress, 100, "Discovery FAILED! : Unknown ERROR");
		}
		
		
			
	}


	/**
	 * Returns the device record for the address, creating or refreshing it as needed, or null when
	 * no record can be made or an exception occurs. A new address is probed over SNMP: no answer
	 * gives an UnknownDeviceInfo (type 4), a host answer a HostDeviceInfo (type 3), anything else
	 * a ProcurveDeviceInfo (type 1); each new record goes into both the agent's map and the device
	 * collection.
	 */
	public DeviceInfo findOrCreateDeviceInfo(IpAddress ipInfo, boolean isManual) {
		DeviceInfo dev = null;
		DevID devId = null;
		String ipAddress = ipInfo.getIpAddress();
		boolean reachable = false;
		try{
			dev = m_discoAgent.getDevMap().get(ipAddress);
			if (dev == null){
			
				if (ipInfo.getSource() != 1){
				}
				devId = ipInfo.getDevId();
				if (devId == null){
					Log.println("ipInfo.getDevId() is NULL, get default DevId");
					devId = DeviceUtil.getDefaultDevID(ipAddress);
				}
			
				if (devId == null){  //should not happen, but just in case
					Log.println("DEVID is NULL");
					return null;
				}
				else{
					// Automatic discovery overwrites the DevID's SNMP and CLI settings with the
					// agent's global credentials; manual discovery keeps those the request
					// supplied.
					if (!isManual){
						Log.println("AUTO : Set default credentials to DevId : " +ipAddress);
						//use default device cred for this device
						setGlobalDeviceAccessCredentials(devId);
					}
					else{
						Log.println("Manual discoverey, print DevId for : " + ipAddress);
					}
				}
				//select the global secondary SNMP version
				DeviceAccessCredentials dc = getAgent().getDeviceAccessCredentials();
				// The global secondary SNMP version, 0 when the agent has no credentials, is
				// offered to the version probe and compared afterwards with the version the probe
				// settled on.
				int secVer = 0;
				if (dc != null) secVer = dc.getSecondarySnmpVersion();
				
				// A null result means the device did not answer SNMP with any version tried.
				String sysOid =  DeviceUtil.getDeviceSnmpVersion(devId, false, secVer); 

				if (sysOid == null){
					Log.println("Device " + ipAddress + ", does not respond to SNMP queries ");
					
					reachable = true;
					
					if (!reachable) {
						Log.println("Device " + ipAddress + " is unreachable ");
						return null;
					}
					
					// An SNMP-silent address is still recorded: its unique id is the address
					// itself, it gets type 4 and the DevID, and the address is added to its
					// address list.
					String uniqueId = ipAddress;
					dev = new UnknownDeviceInfo(ipAddress);
					if (ipInfo.getSource() == 1)
						dev.setClientId(ipInfo.getClientId());
					
					dev.setUniqueId(uniqueId);		    		
		    		dev.setDevType(4);
		    		dev.setDevID(devId);
		    		//set the MAC address if provided
		    		if (ipInfo.getMacAddress() != null)
		    			dev.setMacAddr(ipInfo.getMacAddress());
		    		
					m_discoAgent.addDeviceToMap(dev);
					addDeviceInfo(dev);
					
		            dev.getIpAddresses().add(ipAddress);
		            Log.println("UnKnown device : " + ipAddress + ", is created.");
						
				}
				else{
					//check if this is host
					int devType = DeviceUtil.getIcType(ipAddress, sysOid, devId.getSnmpReadCommunityName(), devId);
					// Type 0 from getIcType marks a host. A host record is created only when a
					// unique id is found; otherwise dev stays null and the method returns null.
					if (devType == 0){
						String uniqueId = DeviceUtil.getDeviceUniqueId(ipAddress, sysOid, null, devId); //send null for dev la, not available at this pt
						if (uniqueId != null){
							dev = new HostDeviceInfo(ipAddress);
							if (ipInfo.getSource() == 1)
								dev.setClientId(ipInfo.getClientId());
							if(sysOid != null)
								dev.setSysOid(sysOid);
						
							dev.setUniqueId(uniqueId);
							dev.setDevType(3);
							dev.setDevID(devId);
				    		//set the MAC address if provided
				    		if (ipInfo.getMacAddress() != null)
				    			dev.setMacAddr(ipInfo.getMacAddress());
				    		SysInfo sysInfo = DeviceUtil.updateSysContactInfo(dev, devId);
							if (sysInfo != null) dev.setSysInfo(sysInfo);
							m_discoAgent.addDeviceToMap(dev);
							addDeviceInfo(dev);
							dev.setDeviceAccessCredentials(getAgent().getDeviceAccessCredentials());
						}
						
					}
					else{
						// Unique id rules for a non-host: with no id from the device and neither
						// CIP nor security, the id becomes sysObjectID plus "-" plus MAC, and a
						// missing MAC returns null; with an id but neither flag, a missing MAC
						// also returns null; CIP devices, and security devices without an id, use
						// sysObjectID-address-region instead.
						String uniId = DeviceUtil.getDeviceUniqueId(ipAddress, sysOid, null, devId);
						Log.println("UniqID for device : " + ipAddress + " is : " + uniId);
						String mac = null;
						boolean isCIPDevice = DevMap.getBooleanProperty(sysOid,"isCIP", false); //check if this is a UA device
						boolean isSecurity = DevMap.getBooleanProperty(sysOid,"Capabilities.isSecurity", false); //check if this is a security device
						if (((uniId == null) && (!isCIPDevice)) && !isSecurity) {
							if (sysOid != null) {
								mac = DeviceUtil.getMacAddress(ipAddress, devId);
								if (mac != null) {
									uniId = sysOid + "-" + mac;
									Log.println("Using SysOid  + mac as UNIQID");
								} else {
									Log.println("isCIP : " + isCIPDevice + ", isSecurity: " + isSecurity);
						  			Log.println("Not able to discover the MAC address (mac is null) : " + ipAddress);
									return null; //won't proceed until we have a unique identifier
						  		}
					  		}
					  		else {
					  			Log.println("SysOid is NULL for IP : " + ipAddress);
					  			return null; //won't proceed until we have a unique identifier
					  		}
						} else if (!isSecurity && !isCIPDevice) {
		  					mac = DeviceUtil.getMacAddress(ipAddress, devId);
		  					if (mac == null) {
				  				Log.println("Could not discover MAC address (mac is null) for IP : " + ipAddress);
		  						return null; //won't proceed until we have a unique identifier
		  					}
						}
						if (isCIPDevice) {
							uniId = sysOid + "-" + ipAddress + "-" + m_regionId;
							Log.println("UniqID overridden for CIP device : " + ipAddress + " is : " + uniId);
						}
						else if (uniId == null && isSecurity){
							uniId = sysOid + "-"+ ipAddress + "-" + m_regionId;
							Log.println("Constructed UniqueId for Security device :" + uniId);
						}

						dev = new ProcurveDeviceInfo(ipAddress);
						if (ipInfo.getSource() == 1)
							dev.setClientId(ipInfo.getClientId());
						
						// CIP and security devices may reach here without a MAC, so one more
						// lookup is tried; if it fails the MAC stays null and the record is still
						// created.
						dev.setMacAddr(mac);
						
						if(sysOid != null)
							dev.setSysOid(sysOid);	
						if (dev.getMacAddr() == null){
				  			mac = DeviceUtil.getMacAddress(ipAddress, devId);
							dev.setMacAddr(mac);
						}
						if (uniId != null){		    		
				    		dev.setUniqueId(uniId);
				    		dev.setDevType(1);
				    		dev.setDevID(devId);
						}
						
						m_discoAgent.addDeviceToMap(dev);
						addDeviceInfo(dev);
						// Matching versions mean the probe settled on the global secondary SNMP
						// version, and such a record is marked not to use defaults.
						if (secVer == devId.getActiveSnmpVersion()){
							Log.println("Discovered using global secondary SNMP version :" + secVer);
							dev.setUseDefaults(false);
						}
						dev.setDeviceAccessCredentials(getAgent().getDeviceAccessCredentials());
					}
				}
			}
			else{
				// An existing ProCurve record with an active SNMP version gets its unique id and
				// MAC refreshed from live queries; a failed sysObjectID query leaves both
				// unchanged.
				Log.println("DeviceInfo Already exists..." + ipAddress);
				if(dev instanceof ProcurveDeviceInfo){ 
					devId = dev.getDevID();
					if(devId.getActiveSnmpVersion() != -1) {
		    			//verify the unique ID for normal procurve devices
						String sysOid = DeviceUtil.getDeviceSysOid(ipAddress, devId.getSnmpReadCommunityName(), devId);
		    			String uniqId = null;
		    			if (sysOid != null){
		    				uniqId = DeviceUtil.getDeviceUniqueId(ipAddress, sysOid, null, devId);
				    		dev.setUniqueId(uniqId);	//update the unique id
		    				String macAddr = DeviceUtil.getMacAddress(ipAddress, devId);
				    		dev.setMacAddr(macAddr);	//update the mac address
		    			}
					}
				}
				else{
					//"dev" is in the device map, but we need to distinguish between HostDeviceInfo, UnKnowndeviceInfo and ProcurveDevice Info
					devId = dev.getDevID();
					String sysOid =  DeviceUtil.getDeviceSnmpVersion(devId, false, 0);
					if (devId.getActiveSnmpVersion() != -1){
						if (DeviceUtil.isProCurve(sysOid)) {
			    			//verify the unique ID for normal procurve devices
			    			String uniqId = DeviceUtil.getDeviceUniqueId(ipAddress, sysOid, null, devId);
								if (m_discoAgent.getDevMap().get(ipAddress) == dev){
									m_discoAgent.removeIpFromDevToIpMap(ipAddress);
								}
								dev = new ProcurveDeviceInfo(ipAddress);
								if (ipInfo.getSource() == 1)
									dev.setClientId(ipInfo.getClientId());
								if (uniqId != null){		    		
						    		dev.setUniqueId(uniqId);
						    		dev.setSysOid(sysOid);
						    		dev.setDevType(1);
						    		dev.setDevID(devId);
								}
								
								m_discoAgent.addDeviceToMap(dev);
								addDeviceInfo(dev);							
						}
					} 
					else if (dev instanceof HostDeviceInfo){
						String uniqueId = DeviceUtil.getHostUniqueId(ipAddress, dev.getSysObjId());
						   if (dev.getUniqueId() != null && uniqueId != null) {
					    	}
					}
				}
			}

		}
		catch (Exception ex){
			Log.printError("Error creating NetDevice object", ex);
			return null;
		}
		
		if(dev != null) {
			Log.debug("findOrCreateNetDevice: " + ipInfo + ":" + dev.getClass().getName());
		} else {
			Log.printError("findOrCreateNetDevice: " + ipInfo + ": returns NULL");
		}
		
		return dev;
	}

	/**
	 * Copies the agent's global credentials into devId: community names, SNMPv3 user settings,
	 * timeout, retries, active SNMP version, CLI accounts, SSH port and version. Does nothing when
	 * the agent has no credentials.
	 */
	public void setGlobalDeviceAccessCredentials(DevID devId) {
		DeviceAccessCredentials dc = getAgent().getDeviceAccessCredentials();

		if(dc != null) {
			devId.setSnmpParameters(dc.getSnmpReadCommunity(), dc.getSnmpwriteCommunity(), dc.getSnmpTimeout(), dc.getSnmpRetries());
	    	devId.setSnmpParameters(dc.getSnmpUserName(), dc.getSnmpAuthPasswd(),dc.getSnmpPrivPasswd(),
	    			dc.getSnmpAuthType(), dc.getSnmpPrivType(), dc.getSnmpTimeout(),dc.getSnmpRetries());

	    	// Auth type 2 maps to hash 1, 3 to 2 and 1 to 0; any other type leaves devId's hash as
	    	// it was.
	    	if (dc.getSnmpAuthType() == 2)
	    		devId.setSnmpAuthHash(1);
	    	else 
	    		if (dc.getSnmpAuthType() == 3)
	    			devId.setSnmpAuthHash(2);
	    	else if (dc.getSnmpAuthType() == 1)
	    		devId.setSnmpAuthHash(0);

	    	devId.setActiveSnmpVersion(dc.getSnmpVersion());
	    	
	    	devId.setCliParameters(dc.getCliManagerUserName(), dc.getCliManagerPassword(),
	    			dc.getCliOperatorUserName(), dc.getCliOperatorPassword(), dc.getCliSSHKey(), false, dc.getCliSshAuth());
	    	devId.setCliRetry(dc.getCliRetries());
	    	devId.setSSHPort(dc.getCliSshPort());
	    	devId.setSSHVersion(dc.getCliSshVersion());
		}
	}
	
	
	    /**
	     * Membership is by subnet IP string alone, so an entry with the same address but a
	     * different mask counts as contained; null gives false.
	     */
	    public synchronized boolean containsSubnet(SubnetData s)
	    {
	    	
	    	if(s==null)
	    		return false;
	    	Iterator<SubnetData> iter=m_subnets.iterator();
			while(iter.hasNext())
			{
				SubnetData s1=iter.next();
				
				if(s1.getSubnetIp().equals(s.getSubnetIp()))
					return true;
				
			}
			return false;
	    }
	    
	    public synchronized void addSubnet(SubnetData s)
	    {
	    	
	    
	        // A null m_subnets also enters this branch and gets a new list.
	        if( m_subnets ==null || m_subnets.size()==0)
	        	
	        {
	        	if (m_subnets == null)
	        		m_subnets = new Vector<SubnetData>();
	        	m_subnets.add(s);
        		Log.println("List is EMPTY, adding Subnet IP to PingSweep Q ... " + s.getSubnetIp()); 
        		getPingSweepEngine().postObject(s);
        		// also register the subnet with the PingSweepEngine
        		getPingSweepEngine().addSubnet(s);
	    		return;
	    	}
		
			Iterator<SubnetData> iter=m_subnets.iterator();
			while(iter.hasNext())
			{
				SubnetData s1=iter.next();
				
				if(s1.getSubnetIp().equals(s.getSubnetIp()))
					return;
				
			}
			m_subnets.add(s);
			Log.println("SENDING Subnet IP to PingSweep Q ... " + s.getSubnetIp()); 
			getPingSweepEngine().postObject(s);

			// also register the subnet with the PingSweepEngine
			getPingSweepEngine().addSubnet(s);
	    }
	    
	    /**
	     * Finds a match by subnet IP, then calls Vector.remove(s), which removes the first element
	     * equal to s by equals, removes s from the ping sweep engine's managed subnets and returns
	     * true; null or no match returns false.
	     */
	    public synchronized boolean removeSubnet(SubnetData s)
	    {
	    	
	    	if(s==null)
	    		return false;
	    	Iterator<SubnetData> iter=m_subnets.iterator();
			while(iter.hasNext())
			{
				SubnetData s1=iter.next();
				
				if(s1.getSubnetIp().equals(s.getSubnetIp()))
				{
					m_subnets.remove(s);
					getPingSweepEngine().removeManagedSubnet(s);
					return true;
				}
				
			}
			return false;
	    	
	    }
	    
	    /**
	     * Only empties the list; subnets already registered with the ping sweep engine stay there.
	     */
	    public synchronized void clearSubnetList()
	    {
	    	m_subnets.clear();
	    }
	    
	    
	    public void printSubnets(){
	    	Log.println("printing subnets");
			Iterator<SubnetData> siter = m_subnets.iterator();
			while (siter.hasNext()) {
				SubnetData s = siter.next();
				
				Log.println("Subnet IP : " +s.getSubnetIp());
				
			}
	    }
	    
	    public boolean isManagedIpAddress(String ipAddr) {
	    	try {
				Log.println("isManaged: " + m_subnets.size());
				// Locks the vector itself, the same monitor Vector's own methods use, so adds and
				// removes through the vector wait for the scan.
				synchronized (m_subnets) {
					Iterator<SubnetData> itSubnets = m_subnets.iterator();
					while (itSubnets.hasNext()) {
						SubnetData subnet = itSubnets.next();
						if(subnet == null)
							continue;
						String subnetAddr = subnet.getSubnetIp();
						String mask = subnet.getSubnetMask();
	
						// the subnet address itself is not managed
						if(ipAddr.equalsIgnoreCase(subnetAddr)) return false;
	
						if (DiscoUtils.isIpAddrInSubnet(ipAddr, subnetAddr, mask)) {
							if(subnet.getRestrictedRange()){
								// we have a restricted range...dig deeper and see if this IP address is one of the values in the restricted range
								
								String ipRange = subnet.getIpAddressRangeStr();
								Log.println("IP Range is : " + ipRange);
							    try
							    {
							        StringTokenizer st = new StringTokenizer(ipRange,"|",false);
							        while (st.hasMoreTokens()) {
							           String token = st.nextToken();
							           String[] s = token.split(",");
							          // A token without a comma throws here; the catch prints the
							          // stack trace and the address is then reported as unmanaged.
							          if(DiscoUtils.isIpAddrInRange(ipAddr, s[0], s[1]))
							        	  return true;
							        }
							    } catch (Exception ex) {
							    	ex.printStackTrace();
							    }
							    	Log.println("   isManagedIpAddress: " + ipAddr +  " does not belong to any restricted ranges");
							    	return false;
							}
								return true;
						}
					}
				}
	
				Log.debug("isManagedIpAddress: " + ipAddr + " does not belong to any managed subnets");		
				
				return false;
	    	}
	    	catch(Exception ex) {
	    		Log.printError("isManagedIpAddress: failed for " + ipAddr + ":" + ex.getMessage(), ex);
	    	}
	    	return false;
	    }
	    
	    
	    /**
	     * These static getters return values set by the most recently constructed controller;
	     * isAutoTrap also reflects the last UpdateGlobalProp call.
	     */
	    public static long getRegionId(){
	    	return m_regionId;
	    }
	    
	    public static boolean addRegionId(){
	    	return m_addRegionId;
	    }
	    
	    public static boolean isAutoTrap(){
	    	return m_autoTrap;
	    }
	    
	    /**
	     * Logs the credential settings with passwords and community names shown as asterisks; a
	     * null argument logs nothing.
	     */
	    public void printDevAccess(DeviceAccessCredentials dc){
	    	if ( dc != null){

	    		Log.println("***** Device Access Credentials ********");
	    		Log.println("SNMP Version : " + dc.getSnmpVersion());
	    		Log.println("V2 ReadCom : ****: WriteCom : ****");
	    		Log.println("V3 AuthPasswd : ****: AuthType : " + dc.getSnmpAuthType());
	    		Log.println("PrivPasswd : ****: prviType : " + dc.getSnmpPrivType() + ": Username : " + dc.getSnmpUserName());
	    		Log.println("CLI :mode : " + dc.getCliMode() + ": MgrName : " + dc.getCliManagerUserName() + ": MgrPasswd : ****");
	    		Log.println("OperName : "+ dc.getCliOperatorUserName() + ": OperPasswd : ****");
	    	}
	    }
	    
		public void printDevId(DevID devId){
			
			Log.println (" *** FOR DEBUG ONLY...WILL BE REMOVED LATER ****");
			Log.println("  IP Address: " + devId.getIpAddress() + " Dev (Class): " + devId.getDeviceClass());
			Log.println("  SNMPRead: ****, SNMPWrite: ****, Ver: " + devId.getActiveSnmpVersion());
			Log.println("  v3 Supported? :" + devId.isSnmpV3Supported() + ", timeout: " + devId.getSnmpTimeout() + ", Retry: " +
							devId.getSnmpRetry());
			Log.println("  SysOid: " + devId.getSysOid());
			Log.println("  V3 Username: " + devId.getSnmpUsername() + ", AuthPwd: ****");
			Log.println("  PrivPwd: ****, AuthProtol: " + devId.getSnmpAuthHash() + ", Priv proto: " + devId.getSnmpPrivType());
			Log.println("  SSH Supported?: " + devId.isSshSupported() + ", CLI Timeout: " + devId.getCliTimeout() + ", Retry: " +
							devId.getCliRetry());
			Log.println("   Mgr Username: " + devId.getMgrUsername() + ", Mgr Password: ****, Opr Username: " + devId.getOpUsername() + ", Opr Password: ****");	
			Log.println("  SSH Public Key: " + devId.getPublicKey());
			Log.println("  Terminal Type: " + devId.getTerminalType() + ", Terminal width: " + devId.getTerminalWidth()
					+ ", Terminal length: " + devId.getTerminalLength() + ", CLI Mode SSH?: " + devId.isManagementCliModeSSH());
			Log.println("  SSH Type: " + devId.getSSHAuthType() + ", SSH Port: " + devId.getSSHPort() + ", SSH Version: " +
					devId.getSSHVersion());			
			
		}
		

		
		/**
		 * Stamps the record with this domain's id and sends it as the sole payload of a type 2
		 * "disco" message from the domain address to the server. Synchronized, so records are
		 * posted one at a time; a failure is logged and the record is not resent.
		 */
		public synchronized void postMsgToServer(DeviceInfo dev) {

			try {
				dev.setAgentId(getDomainId());
				Object[] payload = new Object[1];
				payload[0] = dev;
				Msg msg = new Msg(new DAddr(getDomainId()), m_serverAddr, "disco",2L, payload);
				
				getAgent().getDispatcher().postMsg(msg);
				
				
			} catch (Exception ex) {

				Log.println("postMsgToServer(): Failed: :" + dev.getPrimaryIpAddress());
			}

		}

		public static DAddr getSerAddr() {
			return m_serverAddr;
		}
		
		/**
		 * Applies new global properties to the running controller: the seed is resolved and posted
		 * to the classifier even when unchanged, and the ping and poll settings are pushed into
		 * their engines. AddRegionId and Run are not reread. It relies on m_seedDevice being
		 * non-null, as the constructor leaves it.
		 */
		public void UpdateGlobalProp(PropertyDB pdb) {
			
			// check whether the seed device has changed
			String seedIp = pdb.getString(null, "SeedIpAddress", "").trim();
			
			if(!m_seedDevice.equals(seedIp)) {
				Log.println("Seed IPaddress has changed, new seed is : " + seedIp);
			}
			
			m_seedDevice = DeviceUtil.getHostAddress(seedIp);
			
			DiscoveryAgentComponent.getTracer().trace(4, Thread.currentThread().getName() + " Seed is :: " + m_seedDevice);
			//Adding the seed device anyway
    		m_classifierEngine.postObject(new IpAddress(m_seedDevice, 3, 3));
			
			m_autoTrap = pdb.getBoolean(null, "AutoTrap", false);
			m_pingTimeout = pdb.getInteger(null, "PingTimeout", DEFAULT_PING_SWEEP_TIMEOUT);
		    m_pingSweepEngine.setTimeOut(m_pingTimeout);		
		    m_pingRetries = pdb.getInteger(null, "PingRetries", DEFAULT_PING_SWEEP_RETRIES);
		    m_pingSweepEngine.setRetries(m_pingRetries);
		    m_pollTimeout = pdb.getInteger(null, "PollTimeout", DEFAULT_POLLINGS_TIMEOUT);
		    m_pollingsEngine.setTimeOut(m_pollTimeout);
		    m_pollRetries = pdb.getInteger(null, "PollRetries", DEFAULT_POLLINGS_RETRIES);
		    m_pollingsEngine.setRetries(m_pollRetries);
		    m_pollInterval = pdb.getInteger(null, "PollInterval", 10);
		    m_pollingsEngine.setInterval(m_pollInterval);
		    m_globalProps = pdb;
			Log.println("DiscoGlobalProps Changes : " + m_globalProps);
		}
		
		/**
		 * Static form of postMsgToServer for any payload and message type, using the static
		 * dispatcher and the class-wide server address; failures are only logged.
		 */
		public static void dispatchToServer(Object[] payload, long messageType) {
			try{
				Msg msg = new Msg(new DAddr(getDomainId()), getSerAddr(),"disco", messageType, payload);
				DiscoveryAgent.getDispatcher().postMsg(msg );        
			}
			catch(Exception x){
				Log.printError("Error while dispatching message to server", x);
			}   
			
		}
		
        /**
         * Stops the engine without waiting for its thread.
         */
        public void stop(int id){
        	stop(id,false);
        }
        
        /**
         * Stops one engine by id and, for link layer, ARP and inspection, repoints the nearest
         * active upstream engine's output so devices skip the stopped stage. With wait true it
         * blocks in waitFor on the stopped engine; an unknown id does nothing.
         */
        public void stop(int id,boolean wait){
    		    				
        	PriorityBlockingQueue<DeviceInfo> queue;

        	switch(id){
    		
    		// The classifier's new output is ARP if active, else inspection if active, else
    		// attribute. Example: with ARP and inspection both active, the classifier feeds ARP,
    		// and ARP, if it still fed link layer, now feeds inspection.
    		case DiscoveryEngine.LINK_LAYER_DISCOVERY_ENGINE:
    			Log.println("Stopping Link Layer Discovery");
    			getLinkLayerDiscoveryEngine().setRunState(2);
    			getLinkLayerDiscoveryEngine().stop();	
    			queue = getDeviceClassifierEngine().getOutputQueue();
    			if (getARPDiscoveryEngine().isActive()){
    				queue = getARPDiscoveryEngine().getInputQueue();
    			}
    			else{
    				if (getDeviceInspectionEngine().isActive()){
    					queue = getDeviceInspectionEngine().getInputQueue();
    				}
    				else{
    					queue = getDeviceAttributeEngine().getInputQueue();
    				}
    			}
    			getDeviceClassifierEngine().setOutputQueue(queue);
    			// ARP, where initialize() put it before link layer, hands on past link layer too.
    			if (getARPDiscoveryEngine().getOutputQueue() == getLinkLayerDiscoveryEngine().getInputQueue())
    				getARPDiscoveryEngine().setOutputQueue(getDeviceInspectionEngine().isActive()
    						? getDeviceInspectionEngine().getInputQueue() : getDeviceAttributeEngine().getInputQueue());
    			if (wait)
    				getLinkLayerDiscoveryEngine().waitFor();
    			break;
                
    		    // ARP's upstream, link layer if active, else the classifier, is pointed at
    		    // inspection if active, else at attribute.
    		    case DiscoveryEngine.ARP_DISCOVERY_ENGINE:
    		    	Log.println("Stopping Arp Discovery");
    		    	getARPDiscoveryEngine().setRunState(2);
    		    	getARPDiscoveryEngine().stop();
    		    	
    		    	if (getDeviceInspectionEngine().isActive()){
    		    		if (getLinkLayerDiscoveryEngine().isActive()){
    		    			getLinkLayerDiscoveryEngine().setOutputQueue(getDeviceInspectionEngine().getInputQueue());
    		    		}
    		    		else{
    		    			getDeviceClassifierEngine().setOutputQueue(getDeviceInspectionEngine().getInputQueue());
    		    		}
    		    	}
    		    	else{
    		    		if (getLinkLayerDiscoveryEngine().isActive()){
    		    			getLinkLayerDiscoveryEngine().setOutputQueue(getDeviceAttributeEngine().getInputQueue());
    		    		}
    		    		else{
    		    			getDeviceClassifierEngine().setOutputQueue(getDeviceAttributeEngine().getInputQueue());
    		    		}        		
    		    	}
    		    	// A classifier still feeding ARP, as initialize() wires it, feeds ARP's next stage.
    		    	if (getDeviceClassifierEngine().getOutputQueue() == getARPDiscoveryEngine().getInputQueue())
    		    		getDeviceClassifierEngine().setOutputQueue(getARPDiscoveryEngine().getOutputQueue());
    		    	
    		    	if (wait)
    		    		getARPDiscoveryEngine().waitFor();
    		        break;
                    
    		    // Ping sweep is not in the output-queue chain, so stopping it needs no rewiring.
    		    case DiscoveryEngine.PING_SWEEP_DISCOVERY_ENGINE:
    		    	Log.println("Stopping Ping Sweep Discovery");
    		    	getPingSweepEngine().setRunState(2);
    		    	getPingSweepEngine().stop();
    		    	if (wait)
    		    		getPingSweepEngine().waitFor();
    		    	break;
                    
    		    // No rewiring: upstream engines keep posting into the classifier's input queue.
    		    case DiscoveryEngine.DEVICE_CLASSIFIER_ENGINE:
    		    	Log.println("Stopping Device Classifier Discovery");
    		    	getDeviceClassifierEngine().setRunState(2);
    		    	getDeviceClassifierEngine().stop();
    		    	if (wait)
    		    		getDeviceClassifierEngine().waitFor();
    		    	break;
        
    		    // The nearest active upstream engine, ARP first, then link layer, else the
    		    // classifier, is pointed at the attribute engine's input.
    		    case DiscoveryEngine.DEVICE_INSPECTION_ENGINE:
    		    	Log.println("Stopping Device Inspection Discovery");
    		    	getDeviceInspectionEngine().setRunState(2);
    		    	getDeviceInspectionEngine().stop();
    		    	queue = getDeviceAttributeEngine().getInputQueue();
    		    	if (getARPDiscoveryEngine().isActive()){
    		    		getARPDiscoveryEngine().setOutputQueue(queue);
    		    	}
    		    	else{
    		    		if (getLinkLayerDiscoveryEngine().isActive()){
    		    			getLinkLayerDiscoveryEngine().setOutputQueue(queue);
    		    		}
    		    		else{
    		    			getDeviceClassifierEngine().setOutputQueue(queue);
    		    		}
    		    	}
    		    	if (wait)
    		    		getDeviceInspectionEngine().waitFor();
    		    	break;
        
    		    // Stopping attribute discovery also stops secondary, VLAN and port classification;
    		    // wait covers the attribute engine only.
    		    case DiscoveryEngine.DEVICE_ATTRIBUTE_ENGINE:
    		    	Log.println("Stopping Device Attribute thread Discovery");
    		    	    
    		    	getDeviceAttributeEngine().setRunState(2);
    		    	getDeviceAttributeEngine().stop();
    		    	    
    		    	getSecondaryDiscoveryEngine().setRunState(2);
    		    	getSecondaryDiscoveryEngine().stop();
    		    		
    		    	getVlanDiscoEngine().setRunState(2);
    		    	getVlanDiscoEngine().stop();
    		    	    
    		    	getPortClassifierEngine().setRunState(2);
    		    	getPortClassifierEngine().stop();
    		    	    
    		    	if (wait)
    		    		getDeviceAttributeEngine().waitFor();
    		    	break;
            
    		    // This id stops the attribute engine, with no queue rewiring.
    		    case DiscoveryEngine.TOPOLOGY_MAPPING_ENGINE:
    		    	Log.println("Stopping Topology Mapping Discovery");
    		    	getDeviceAttributeEngine().setRunState(2);
    		    	getDeviceAttributeEngine().stop();
    		    	if (wait)
    		    		getDeviceAttributeEngine().waitFor();
    		    	break;
                                        
    		}    		
        }

        /**
         * Relaunches one engine by id: its prerequisites inspection and classifier are started
         * first, each only if not already active, the queues are rewired to splice it in, existing
         * type-1 devices are requeued where relevant, and the engine is started in a finally block
         * so it starts even if requeueing fails. In NNM mode link layer, ARP and ping sweep
         * requests return at once.
         */
        public void start(int id){
        	PriorityBlockingQueue<DeviceInfo> queue;
 
        	switch(id){
        	
        	case DiscoveryEngine.LINK_LAYER_DISCOVERY_ENGINE:
        		if (m_discoAgent.isNNM())
        				return;
			    Log.println("DominController()->Starting Link Layer Discovery");
   		
        	    start(DiscoveryEngine.DEVICE_INSPECTION_ENGINE);
        	    start(DiscoveryEngine.DEVICE_CLASSIFIER_ENGINE);
        	    
        	    getLinkLayerDiscoveryEngine().setRunState(1);
        	    // Link layer is spliced in right after the classifier, with its output going to
        	    // ARP if active, else to inspection or attribute; this reverses initialize()'s
        	    // ARP-then-link-layer order.
        	    getDeviceClassifierEngine().setOutputQueue(getLinkLayerDiscoveryEngine().getInputQueue());

        	    queue = getDeviceInspectionEngine().getInputQueue();
        	    if (getARPDiscoveryEngine().isActive()){
        	    	queue = getARPDiscoveryEngine().getInputQueue();
        	    }
        	    else{
        	    	if (getDeviceInspectionEngine().isActive()){
        	    		queue = getDeviceInspectionEngine().getInputQueue();
        	    	}
        	    	else{
        	    		queue = getDeviceAttributeEngine().getInputQueue();
        	    	}
        	    }
        	    getLinkLayerDiscoveryEngine().setOutputQueue(queue);
        	    getLinkLayerDiscoveryEngine().setProcessingQueue(getDeviceClassifierEngine().getInputQueue());
        	    //start
        	    Iterator<DeviceInfo> iter;
        	    //queue all other existing devices.
        	    synchronized(m_devList){
        	    	iter = m_devList.iterator();
        	    	try{
        	    		while (iter.hasNext()){
        	    			DeviceInfo d = iter.next();

        	    			if ((d.getDevType() == 1) ){
        	    				d.setLinkLayerDiscovereyComplete(false);
        	    				d.setTopologyMappingComplete(false);

        	    				d.setSecondaryDiscoveryComplete(true);
        	    				getLinkLayerDiscoveryEngine().postObject(d);
        	    			}
        	    		}
        	    	}
        	    	catch(Exception ex) {
        	    		Log.printError("error queuing objects to topo engine", ex);
        	    	} finally {
        	    		getLinkLayerDiscoveryEngine().start();
        	    	}
        	    }
        	   break;

        	   
        	// ARP goes after link layer if that is active, otherwise right after the classifier;
        	// its output is inspection if active, else attribute.
        	case DiscoveryEngine.ARP_DISCOVERY_ENGINE:
        		if (m_discoAgent.isNNM()) {
        			return;
        		}

        		Log.println("DominController()->Starting Arp Discovery");

        			// starting deep engines
        			start(DiscoveryEngine.DEVICE_INSPECTION_ENGINE);
        			start(DiscoveryEngine.DEVICE_CLASSIFIER_ENGINE);

        			// setting run state
        			getARPDiscoveryEngine().setRunState(1);

        			// setting output queue
        			if (getLinkLayerDiscoveryEngine().isActive()) 
        				getLinkLayerDiscoveryEngine().setOutputQueue(getARPDiscoveryEngine().getInputQueue());
        			else 
        				getDeviceClassifierEngine().setOutputQueue(getARPDiscoveryEngine().getInputQueue());
        			if (getDeviceInspectionEngine().isActive())
        				getARPDiscoveryEngine().setOutputQueue(getDeviceInspectionEngine().getInputQueue());
        			else 
        				getARPDiscoveryEngine().setOutputQueue(getDeviceAttributeEngine().getInputQueue());

        			getARPDiscoveryEngine().setProcessingQueue(getDeviceClassifierEngine().getInputQueue());
        			// queue all other existing devices.
        			Iterator<DeviceInfo> arpIter;
        			synchronized (m_devList) {
        				try{
        					arpIter = m_devList.iterator();
        					while (arpIter.hasNext()) {
        						DeviceInfo d = arpIter.next();
        						
        						// Type-1 records have the ARP flag cleared and secondary marked
        						// complete, then are queued on ARP.
        						if ((d.getDevType() == 1)){
        							d.setArpDiscoveryComplete(false);
        							d.setSecondaryDiscoveryComplete(true);
        							getARPDiscoveryEngine().postObject(d);      								
        						}
        					}
        				}      					
        				catch(Exception ex) {
        					Log.printError("error queuing objects to topo engine", ex);
        				} finally {
        					getARPDiscoveryEngine().start();
        				}
        			}
        			break;
        	
        	case DiscoveryEngine.PING_SWEEP_DISCOVERY_ENGINE:
			    if (m_discoAgent.isNNM())
	        				return;
			    Log.println("DominController()->Starting Ping Sweep Discovery");
			    
        	    // A sweep is skipped when the engine is not in state 2 and still has queued
        	    // subnets. Example: state 1 with three subnets still queued means the previous
        	    // sweep is running, so this call ends without requeueing.
        	    if(getPingSweepEngine().getRunState() != 2 && getPingSweepEngine().getInputQueue().size() > 0)
                {
                	Log.println("Looks like previous policy is running...Skip the schedule this time..");
                	break;
                }

        	    start(DiscoveryEngine.DEVICE_INSPECTION_ENGINE);
        	    start(DiscoveryEngine.DEVICE_CLASSIFIER_ENGINE);
        	    
        	    // The sweep's processing queue is the classifier's input.
        	    getPingSweepEngine().setProcessingQueue(getDeviceClassifierEngine().getInputQueue());
        	    getPingSweepEngine().setRunState(1);
                
        	    // Clear subnetlist
        	    getPingSweepEngine().clearSubnetList();
        	    // send the subnets to ping sweep engine
			    Iterator<SubnetData> it = m_subnets.iterator();
				while (it.hasNext()) {
					SubnetData sd = it.next();
        	    	Log.println("adding to Q ... " + sd.getSubnetIp()); 
        	    	getPingSweepEngine().postObject(sd);
        	    }
				getPingSweepEngine().start();
        	    break;
        		
            case DiscoveryEngine.DEVICE_CLASSIFIER_ENGINE:
            	
            	// Starting an already active classifier does nothing, which start(int) relies on
            	// when it calls this for the other engines.
            	if (!getDeviceClassifierEngine().isActive()){
            		Log.println("DominController()->Starting Device classifier Discovery");
            		getDeviceClassifierEngine().setRunState(1);
            		getDeviceClassifierEngine().start();
            	}
        	    break;
                    	   
               
            // When inactive: the nearest active upstream engine, ARP, else link layer, else the
            // classifier, is pointed at inspection, and inspection's own output goes to the
            // attribute engine. An already active inspection engine is left untouched.
            case DiscoveryEngine.DEVICE_INSPECTION_ENGINE:
            	if (!getDeviceInspectionEngine().isActive()){
            		
    			    Log.println("DominController()->Starting Device Inspection Discovery");
            	    // set run state
            	    getDeviceInspectionEngine().setRunState(1);
            		// set OUT Q (arp else linklayer else classify)
            	    queue = getDeviceInspectionEngine().getInputQueue();
        			if (getARPDiscoveryEngine().isActive()){
        				getARPDiscoveryEngine().setOutputQueue(queue);
        			}
        			else{
        				if (getLinkLayerDiscoveryEngine().isActive()){
        					getLinkLayerDiscoveryEngine().setOutputQueue(queue);
        				}
        				else{
        					getDeviceClassifierEngine().setOutputQueue(queue);
        				}
        			}
        			//set output Q - attr thread
            		getDeviceInspectionEngine().setOutputQueue(getDeviceAttributeEngine().getInputQueue());

            	    //start thread
            	    getDeviceInspectionEngine().start();
            	}

        	    break;
                    	   

            // Skipped while the previous run still has work: state not 2 and either the attribute
            // or the secondary input queue non-empty. Otherwise inspection is started, the four
            // attribute-side engines get run state 1, type-1 devices are requeued, and all five
            // engines are started.
            case DiscoveryEngine.DEVICE_ATTRIBUTE_ENGINE:
			    Log.println("DominController()->Starting Device Attribute Discovery");
			    if (getDeviceAttributeEngine().getRunState() != 2 && 
			    	    ((getDeviceAttributeEngine().getInputQueue().size() > 0) || (getSecondaryDiscoveryEngine().getInputQueue().size() > 0) ))
			        {
                	Log.println("Looks like previous policy is running...Skip the schedule this time..");
                	break;
                }
			    start(DiscoveryEngine.DEVICE_INSPECTION_ENGINE);
        	    getDeviceAttributeEngine().setRunState(1);
                
    	        getSecondaryDiscoveryEngine().setRunState(1);

	        	getVlanDiscoEngine().setRunState(1);

	        	getPortClassifierEngine().setRunState(1);

        	    Iterator<DeviceInfo> attrIter;
        	    //for each we need to queue all other existing devices.
        	    synchronized(m_devList){
        	    	//first reset the flags for all devices and queue them,
        	    	//then we start the threads.
        	    	try{
        	    		attrIter = m_devList.iterator();
        	    		while (attrIter.hasNext()){
        	    			DeviceInfo d = attrIter.next();
        	    			// Each type-1 record has its attribute, secondary, inspection and
        	    			// disco-cycle flags cleared and is queued on inspection, whose output
        	    			// leads into attribute discovery.
        	    			if ((d.getDevType() == 1) ){
        	    				d.setDeviceAttributeComplete(false);
        	    				d.setSecondaryDiscoveryComplete(false);
        	    				d.setDeviceInspectionComplete(false);
        	    				d.setDiscoCycle(false);
        	    				getDeviceInspectionEngine().postObject(d);
        	    			}
        	    		}
        	    	}
        	    	catch(Exception ex){
        	    		Log.printError("error queuing objects to topo engine", ex);
        	    	}
        	    	finally{
        	    		getDeviceInspectionEngine().start(); 
        	    		getDeviceAttributeEngine().start();
        	    		//start the secondary thread
        	    		getSecondaryDiscoveryEngine().start();
        	    		//start the vlan thread
        	    		getVlanDiscoEngine().start(); 
        	    		//start the port classification thread
        	    		getPortClassifierEngine().start();
        	    	}
        	    }
        	    
        	    break;

            // Any other id starts nothing.
            default:
        	    break;
    		    		
        	}        	
        }

 }
