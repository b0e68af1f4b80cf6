/*
 * Hosts the discovery agent inside the component framework and keeps its configuration in static
 * fields that other discovery classes read through static getters. initialize sets up tracing
 * first. It then creates the DiscoveryAgent over the transport dispatcher, subscribes it and pings
 * it. Next it reads the settings, optionally creates the passive-discovery listener, and finally
 * looks up the event gateway. loadProperties can re-read most settings later from a per-server
 * DiscoveryAgent.scp file, and shutdown tears the agent down before the framework's own shutdown.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.tornado.jeg.JEGateway;
import com.hp.nis.tornado.txport.DispatcherIF;
import com.hp.nis.tornado.txport.agent.TornadoXportComponent;
import com.hp.nis.tornado.txport.agent.TornadoXportComponentIF;
import com.hp.nis.util.common.eventmgr.EventCategoriesEnum;

import java.io.File;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DiscoveryAgentComponent extends ServerComponent {

    public static final String NAME = "DiscoveryAgentComponent";
    public static final String TRACER_NAME = "Discovery";

    public String getName()
    {
        return NAME;
    }

    public Remote getServerInterface()
    {
        return null;
    }

    public Object getInterface()
    {
        return null;
    }



    /**
     * The order matters: the tracer and Log are set before anything logs. initProperties must run
     * before isPassiveDiscoEnabled is checked, because s_passiveDiscoEnabled stays false until a
     * property read sets it, and the property default is true.
     */
    public void initialize(ComponentInfo info, ComponentMgr mgr)
    {
        super.initialize( info, mgr );
        s_newline=System.getProperty("line.separator");
        LocalLoggerService lls = LocalLoggerService.getLocalLoggerService(mgr);
	   	// s_tracer is static, so a repeated initialize keeps the first tracer instead of fetching
	   	// a new one.
	   	if( s_tracer == null )
	   		s_tracer = lls.getTracer("Discovery","Discovery", "Discovery");

        // set Tracer for static functions in Log class
        Log.s_tracer = s_tracer;

        m_mgr = mgr;
	    m_info = info;


        //logger for DeviceObjects
        m_devObjTracer = new DiscoveryTracer( lls );

	// This lookup sits outside the try block, so a ClassCastException or NullPointerException here
	// escapes initialize and nothing after it runs.
	DispatcherIF dispatcher =
	    ((TornadoXportComponentIF)mgr.getInterface(
		"TornadoXportComponent")).getDispatcherIF();

	// Failures while creating, subscribing or pinging the agent are printed and swallowed so
	// initialization continues. If the constructor throws, m_dmAgent is not assigned and keeps its
	// earlier value, which is null on first start.
	try {
	    m_dmAgent = new DiscoveryAgent(dispatcher);
	    DiscoveryAgent.setDispatcher(dispatcher);
	    m_dmAgent.subscribe("disco");
	    m_dmAgent.ping();
	}
	catch (Exception e) {
	    e.printStackTrace();
	}

        //init properties before using them
        initProperties(info);


        //register with EventMgr, if passive discovery is enabled...
        if(isPassiveDiscoEnabled()) {
            Log.println("[PASSIVE-DISCO] Registering Event Listener...");
            //listener for Network Activity Events
            LinkStatusEventListener eventListener = new LinkStatusEventListener(EventCategoriesEnum.NETWORK_ACTIVITY.getIndex());
            Log.println("[PASSIVE-DISCO]...for event category  = "+eventListener.getIDMask());
        }
        else
            Log.println("[PASSIVE-DISCO] Passive Discovery is DISABLED; no registeration with EventMgr..");


        //connect with eventMgr
        initializeEventServer(mgr);

    }


    //init properties..
    public static void initProperties(ComponentInfo    info)
    {
     // Reads each setting from the component configuration with a fallback default, written
     // straight into the static fields behind the getters. For example, a missing
     // PASSIVE_DISCO_MAX_THREADS gives 10 and a missing PASSIVE_DISCO_THROTTLEWINDOW gives 60000.
     Log.println("In initProperties................");
    	s_passiveDiscoEnabled=         info.getBoolean(null, "PASSIVE_DISCO_ENABLE",true);
        s_maxPassiveDiscoThreads=      info.getInteger(null, "PASSIVE_DISCO_MAX_THREADS",10);
        s_passiveDiscoThrottleWindow = info.getLong(null, "PASSIVE_DISCO_THROTTLEWINDOW",60000L);
        s_numberSecondaryThreads = info.getInteger(null, "SECONDARY_THREADS",3);
        s_secondaryThreadPriority = info.getInteger(null, "SECONDARY_THREADS_PRIORITY",Thread.NORM_PRIORITY);
        s_enableJavaPing = info.getBoolean(null, "JAVAPING", false);
        s_secondaryThreadSleepInterval = info.getInteger( null, "SECONDARY_THREAD_SLEEP_INTER", 500);

        // VMWare (ESX) special case ..
        readKnownMacs ( info );
    }


    // known VMWare(ESX) macs.
    // set property VMWARE_MACS=macs-sep-by-comma
    static void readKnownMacs ( ComponentInfo info ) {
        // A missing or empty VMWARE_MACS returns before the list is created, so s_knownMacList
        // stays null rather than empty and getKnownMacList returns null.
        String knownMacString = info.getString(null, "VMWARE_MACS", null);
         if (knownMacString == null || knownMacString.length() == 0) {
            return;
        }

        // A fresh list on each call, so a re-read replaces earlier MACs instead of adding to them.
        s_knownMacList = new ArrayList();

        // Splits on commas only and does not trim, so in "a, b" the second token handed to
        // DeviceUtil keeps its leading space.
        StringTokenizer tokenizer = new StringTokenizer(knownMacString,",");
        while(tokenizer.hasMoreTokens()) {
            String strMac = tokenizer.nextToken();
            if(strMac == null || strMac.length() == 0)
                continue;
            long lMac = DeviceUtil.getMacAddressAsLong(strMac);
            // Only conversions above zero are kept; a result of zero or below is dropped without a
            // log.
            if(lMac > 0) {
                s_knownMacList.add(new Long(lMac));
            }
        }
    }

    /**
     * Re-reads the same settings as initProperties, except VMWARE_MACS, from
     * <serverID>/config/DiscoveryAgent.scp; server ID srv1 on Unix gives
     * srv1/config/DiscoveryAgent.scp. Any exception is logged, fields assigned before the failure
     * keep their new values, and the rest keep their old ones.
     */
    public static void loadProperties()
    {
        try {
            File file = new File(TornadoXportComponent.getServerID() + File.separatorChar + "config" + File.separatorChar + "DiscoveryAgent.scp");
            PropertyDB pdb = new PropertyDB(file);
            Log.println("DiscoveryAgent.scp : "+pdb);

             //now load the ones needed..
            s_passiveDiscoEnabled=         pdb.getBoolean(null, "PASSIVE_DISCO_ENABLE",true);
            s_maxPassiveDiscoThreads=      pdb.getInteger(null, "PASSIVE_DISCO_MAX_THREADS",10);
            s_passiveDiscoThrottleWindow = pdb.getLong(null, "PASSIVE_DISCO_THROTTLEWINDOW",60000L);
            s_numberSecondaryThreads = pdb.getInteger(null, "SECONDARY_THREADS",3);
            s_secondaryThreadPriority = pdb.getInteger(null, "SECONDARY_THREADS_PRIORITY", Thread.NORM_PRIORITY);
            s_enableJavaPing = pdb.getBoolean(null, "JAVAPING", false);
            s_secondaryThreadSleepInterval = pdb.getInteger(null, "SECONDARY_THREAD_SLEEP_INTER", 500);

        }catch (Exception ex) {
                Log.printError("could not read DiscoveryAgent.scp file", ex);
            }

    }



    //methods to access  passive discovery properties....
    public static boolean isPassiveDiscoEnabled() {
        return s_passiveDiscoEnabled;
    }

    public static int getMaxPassiveDiscoThreads() {
        return s_maxPassiveDiscoThreads;
    }

   public static long getPassiveDiscoThrottleWindow()
   {
       return s_passiveDiscoThrottleWindow;
   }

    // secondary discovery thread settings
    public static int getSecondaryThreadPriority() {
        return s_secondaryThreadPriority;
    }

    public static int getNumberSecondaryThreads() {
        return s_numberSecondaryThreads;
    }

    public static int getSecondaryThreadSleepInterval() {
        return s_secondaryThreadSleepInterval;
    }

    public static boolean GetEnableJavaPing() {
        return s_enableJavaPing;
    }

    /**
     * Returns the stored list itself, not a copy, or null when no known MACs were configured.
     */
    public static ArrayList getKnownMacList(){
        return s_knownMacList;
    }

    public static ComponentMgr getCompMgr() {
        return m_mgr;
    }
    public static ComponentInfo getCompInfo() {
        return m_info;
    }
    public static Tracer getTracer() {
        return s_tracer;
    }
    public static String getNewline() {
        return s_newline;
    }
    public static DiscoveryAgent getDiscoveryAgent() {
        return m_dmAgent;
    }

/**
 * Adapts a framework Tracer named DiscoveryDevice in the Loggers group to TracerIF, forwarding
 * severity, message and throwable unchanged; initialize stores one for getDevObjTracer.
 */
private class DiscoveryTracer implements TracerIF
{

    private Tracer m_tracer;
    public DiscoveryTracer( LocalLoggerService lls )
    {
        m_tracer = lls.getTracer("Loggers","DiscoveryDevice", "DiscoveryDevice");
    }

    public void trace(int severity,String content)
    {
        m_tracer.trace(severity, content );
    }

    public void stackTrace(int severity,String msg, Throwable t)
    {
        m_tracer.stackTrace(severity,msg,t);
    }

}

    /**
     * The agent is shut down only when it was created; super.shutdown is always called. destroy
     * runs before shutdown.
     */
    public void shutdown()
    {
    	if( m_dmAgent != null )
    	{
            m_dmAgent.destroy();
            m_dmAgent.shutdown();
	    }
    	super.shutdown();
    }


    /**
     * An exception from the lookup or cast is logged and leaves s_eventGateway unchanged, and a
     * null result only logs a warning, so getEventServer callers must cope with null.
     */
    public static void initializeEventServer(ComponentMgr mgr) {

        try{
           s_eventGateway = ((JEGateway)mgr.getInterface("JCoreEventGateway"));
          }catch(Exception ex){
            Log.println("Error getting Event Gateway:"+ex.toString());
          }
          if(s_eventGateway == null)
              Log.println("WARNING! event server not initialized..");
          else
              Log.println("Got eventGateway...:" + s_eventGateway);
      }


      public static JEGateway getEventServer(){
        return s_eventGateway;

      }


    /**
     * All component state is static and shared across instances.
     */
    private static DiscoveryAgent m_dmAgent = null;
    private static Tracer s_tracer = null;
    private static DiscoveryTracer m_devObjTracer;
    private static ComponentMgr m_mgr;
    private static ComponentInfo    m_info;
    private static String s_newline=null;

    public static TracerIF getDevObjTracer() {
        return m_devObjTracer;
    }

    /**
     * Defaults before any property read; passive discovery starts off here although its property
     * default is on.
     */
    private static boolean s_passiveDiscoEnabled = false;
    private static boolean s_enableJavaPing = false;
    private static int s_maxPassiveDiscoThreads = 10;
    private static int s_secondaryThreadSleepInterval = 500;
    /**
     * No initializer, so this is 0 until initProperties or loadProperties runs; EventThrottler
     * reads it once when its class initializes.
     */
    private static long s_passiveDiscoThrottleWindow ;
    private static int s_numberSecondaryThreads = 3 ;
    private static int s_secondaryThreadPriority = Thread.NORM_PRIORITY ;


   private static ArrayList s_knownMacList = null;

   private static JEGateway s_eventGateway;




}
