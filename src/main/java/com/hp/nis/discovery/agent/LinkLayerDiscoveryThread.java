/*
 * Worker that takes DeviceInfo objects off a shared priority queue and gathers their link layer
 * neighbors. Each device runs CDP or FDP discovery depending on DevMap capability flags, and its
 * neighbor map is rebuilt from the result. Neighbor addresses not yet in the agent's device map
 * are posted for further discovery. Every device taken off the queue is then passed to the
 * inspection engine, whether it was discovered, skipped or failed. The engine's
 * inc/enter/leave/dec calls bracket the thread's life and each device's processing.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.CdpInfo;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.InterruptedError;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DevMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

/**
Link layer discovery thread. Takes a DeviceInfo off of the queue:
<UL>
<LI>Obtain CDP or FDP neighbors
<LI>Fill in the device neighbor map
<LI>Post unknown neighbors for further discovery
<LI>Post the device to the inspection engine
</UL>
*/
public class LinkLayerDiscoveryThread extends Thread
{

    /**
     * The three queues can be shared by many threads; the setters swap the reference, and a swap
     * takes effect from the next take() or post.
     */
    private PriorityBlockingQueue<DeviceInfo> m_inputQueue;
    private PriorityBlockingQueue<DeviceInfo> m_outputQueue;
    private PriorityBlockingQueue<IpAddress> m_processingQueue;
    private static int m_maxCdpCalls   = 10;
    protected DomainController m_controller;
    public int m_cdpCalls;
    /**
    Constructor; uses the given queues.
     */
    public LinkLayerDiscoveryThread(
        DomainController             controller,
        PriorityBlockingQueue<DeviceInfo>          inputQueue,
        PriorityBlockingQueue<DeviceInfo>          outputQueue,
        PriorityBlockingQueue<IpAddress> processingQueue
        )
    {
        m_controller    = controller;

        m_inputQueue        = inputQueue;
        m_outputQueue       = outputQueue;
        m_processingQueue   = processingQueue;
    }


    /**
    Constructor; takes the queues from the controller's link layer discovery engine.
     */
    public LinkLayerDiscoveryThread( DomainController controller )
    {
        m_controller
            = controller;

        // The queues are read from the engine once, here, so later changes to the engine's queues
        // reach this thread only through its own setters.
        m_inputQueue        = m_controller.getLinkLayerDiscoveryEngine().getInputQueue();
        m_outputQueue       = m_controller.getLinkLayerDiscoveryEngine().getOutputQueue();
        m_processingQueue   = m_controller.getLinkLayerDiscoveryEngine().getProcessingQueue();
    }


    public PriorityBlockingQueue<DeviceInfo> getInputQueue()
    {
        return m_inputQueue;
    }


    public void setInputQueue( PriorityBlockingQueue<DeviceInfo> queue )
    {
        m_inputQueue = queue;
    }


    public PriorityBlockingQueue<DeviceInfo> getOutputQueue()
    {
        return m_outputQueue;
    }


    public void setOutputQueue( PriorityBlockingQueue<DeviceInfo> queue )
    {
        m_outputQueue = queue;
    }


    public PriorityBlockingQueue<IpAddress> getProcessingQueue()
    {
        return m_processingQueue;
    }


    public void setProcessingQueue( PriorityBlockingQueue<IpAddress> queue )
    {
        m_processingQueue = queue;
    }


    public DomainController getDomainController()
    {
        return m_controller;
    }


    @Override
    public void run()
    {
        try
        {
            DeviceInfo      dev;

            // Counted once per run() entry; the matching dec() is the last statement of run().
            m_controller.getLinkLayerDiscoveryEngine().inc();
            Log.println( " Started with Priority : " + Thread.currentThread().getPriority() );

            // take() blocks until a device arrives and never returns null, so the loop ends only
            // through an exception, such as an interrupt while waiting.
            while ( ( dev = m_inputQueue.take() ) != null )
            { // Take a device off of the queue
                try
                {
                    Log.println( "In LLDP " + dev.getPrimaryIpAddress() );
                    m_controller.getLinkLayerDiscoveryEngine().enter();
                    // The continue still runs the finally block, so a device already complete is
                    // posted to the inspection engine again.
                    if ( dev.isLinkLayerDiscovereyComplete() )
                    {
                        Log.println( "LLDP is complete for : " + dev.getPrimaryIpAddress() );
                        continue; // while (true)
                    }

                    // A device locked by another thread is skipped without waiting, and it too
                    // goes through the finally block and on to the inspection engine.
                    if ( !dev.tryLock() )
                    {
                        Log.println( "device is locked: " + dev.getPrimaryIpAddress() );
                        continue;
                    }
                    doDiscovery( dev );
                }
                catch ( Exception ex )
                {
                    Log.printError( "LinkLayerDiscovery Failed to process device ", ex );
                    continue; // while (true)
                }
                finally
                {
                    // The lock is held only if tryLock() succeeded; on the complete or
                    // already-locked paths it is not held, and unlocking then would fail.
                    if ( dev.getLock().isHeldByCurrentThread() )
                    {
                        dev.unlock();
                    }
                    Log.println( "posting to Inspection engine : " + dev.getPrimaryIpAddress() );

                    m_controller.getDeviceInspectionEngine().postObject( dev );
                    try
                    {
                        // An InterruptedError from leave() is rethrown, leaves the loop and
                        // reaches the InterruptedError handler below, which stops the thread.
                        m_controller.getLinkLayerDiscoveryEngine().leave();
                    }
                    catch ( InterruptedError iex )
                    {
                        throw iex;

                    }
                }
            }
        }
        catch ( InterruptedException ie )
        {
            // In run state 2, or with the engine stopped, the thread stops. While the engine runs,
            // run() is entered again on the same thread, which calls inc() once more. dec() then
            // runs once per level as each run() call returns.
            if ( m_controller.getLinkLayerDiscoveryEngine().getRunState()
                 == 2 || !m_controller.getLinkLayerDiscoveryEngine().isActive() )
            {
                Log.printError( Thread.currentThread().getName() + ": Interrupted!Stopping.", ie );
            }
            else
            {
                // The interrupt came while the engine is still meant to run, so processing resumes
                // by re-entering run() on this same thread.
                run();
            }
        }
        catch ( InterruptedError iex )
        {
            Log.printError( Thread.currentThread().getName() + ": Interrupted by error!Stopping." );
        }
        m_controller.getLinkLayerDiscoveryEngine().dec();
    }


    public void doDiscovery( DeviceInfo dev )
    {
        // Both flags default to false when DevMap has no such property, in which case neither
        // protocol runs and the device is only marked complete.
        boolean isCdpSupport = DevMap.getBooleanProperty( dev.getSysObjId(), "Capabilities.isCDP", false );
        boolean isFdpSupport = DevMap.getBooleanProperty( dev.getSysObjId(), "Capabilities.isFDP", false );

        Log.println( "Checked whether this support CDP or LLLD : " + isCdpSupport + " : " +  isFdpSupport );

        if ( isCdpSupport )
        {
            doCdpDiscovery( dev );
        }
        else
        {
            // CDP takes precedence: FDP is tried only when CDP is not supported.
            dev.setLinkLayerDiscovereyComplete( true );

            if ( isFdpSupport )
            {
                doFdpDiscovery( dev );
            }
        }

        // Marked complete in every case, including when the CDP or FDP step caught an exception,
        // so the device is not processed again by this thread.
        dev.setLinkLayerDiscovereyComplete( true );
    }


    private void doCdpDiscovery( DeviceInfo dev )
    {
        try
        {
            String          ipAddr      = dev.getPrimaryIpAddress();

            Log.println( "In doCdpDiscovery " + ipAddr );
            // Obtain the CDP neighbors.
            ArrayList<CdpInfo>  cdpNeighbors    = getCdpInfo( ipAddr, dev );
            // The copy is made before getCdpSamePortList() removes entries from cdpNeighbors, so
            // the neighbor posting below still sees every entry returned by the driver, duplicates
            // included.
            ArrayList<CdpInfo> cdpInfoList = new ArrayList<CdpInfo>( cdpNeighbors );
            ArrayList           sameList        = null;

            AbstractMap<Integer, ArrayList> neighborMap = dev.getNeighborMap();
            if ( neighborMap != null )
            {
                neighborMap.clear();
            }

            // Cleared first so that, when no same-port group is found, the device keeps no group
            // from an earlier run.
            dev.setCdpNeighborsSamleList( sameList );

            // Each call removes one same-port group from cdpNeighbors and returns it; a returned
            // group always has at least two entries. Every group replaces the previous one, so the
            // device ends with the last group found.
            while ( ( sameList = getCdpSamePortList( cdpNeighbors ) ) != null )
            {
                if ( sameList.size() > 0 )
                {
                    dev.setCdpNeighborsSamleList( sameList );

                }
            }

            Iterator<CdpInfo> cdpIter = cdpNeighbors.iterator();
            Log.println( "LLDP Disco:  cdpNeighbors.size()" + cdpNeighbors.size() );

            // Entries left after grouping go into the neighbor map as one-element lists keyed by
            // local ifIndex; a later entry with the same ifIndex replaces an earlier one.
            while ( cdpIter.hasNext() )
            {
                CdpInfo       info  = cdpIter.next();
                ArrayList<CdpInfo>       list  = new ArrayList<CdpInfo>( 1 );
                list.add( info );

                Log.println( "CDP Disco: Ading the neighbor LIST " );
                neighborMap.put( info.ifIndex, list );
            }

            Iterator<CdpInfo> cdpIter1 = cdpInfoList.iterator();
            Log.println( "CDP Disco:  cdpInfoList.size()" + cdpInfoList.size() );

            while ( cdpIter1.hasNext() )
            {
                CdpInfo info = cdpIter1.next();

                // Only neighbors the agent has not yet seen are posted, so already-known devices
                // are not classified again.
                if ( DiscoveryAgent.getDevMap().get( info.cIpAddress ) == null )
                {
                    Log.println( "CDP Disco:  Post to device classfier " + info.cIpAddress );
                    m_controller.getDeviceClassifierEngine().postObject(
                        new IpAddress(
                            info.cIpAddress,
                            IpAddress.PRIORITY_LINK_LAYER,
                            2
                            )
                        );
                }
            }
            dev.setLinkLayerDiscovereyComplete( true );
        }
        catch ( Exception ex )
        {
            Log.println( "Exception ***********************" );
            Log.printError(
                "LinkLayerDiscoveryThread: getCdpInfo failed for  " + dev.getPrimaryIpAddress(),
                ex
                );
        }
    }


    void sleep( int millis )
    {
        // An interrupt here is swallowed: the sleep just ends early and the interrupt status is
        // not restored.
        try { Thread.sleep( millis ); } catch ( InterruptedException ie )
        {
        }

    }


    ArrayList getCdpSamePortList( ArrayList<CdpInfo> aList )
    {
        int     jdx         = 0;
        ArrayList<CdpInfo>   sameList    = new ArrayList<CdpInfo>( 5 );

        boolean bFound      = false;

        // Finds the first entry that has later entries on the same ifIndex with different IP
        // addresses. Example: A (ifIndex 3, IP x), B (ifIndex 3, IP y), C (ifIndex 5). With idx 0,
        // B matches, so B is moved to sameList and the list becomes [A, C]. C does not match, so A
        // is added and removed, and the call returns [B, A], leaving [C]. The next call finds
        // nothing and returns null.
        for ( int idx = 0; idx < aList.size(); idx++ )
        {
            CdpInfo cdpInfo     = aList.get( idx );
            int     ifIndex     = cdpInfo.ifIndex;

            for ( jdx = idx + 1; jdx < aList.size(); )
            {
                CdpInfo cdpInfo2    = aList.get( jdx );
                int     ifIndex2    = cdpInfo2.ifIndex;

                // Later entries whose remote port starts with "Mesh" are never grouped or removed;
                // only the compared entry is checked, not the one at idx.
                if ( cdpInfo2.cDevicePort.startsWith( "Mesh" ) )
                {
                    jdx++;
                    continue;
                }

                // jdx is not advanced after a remove because the next entry shifts into position
                // jdx.
                if ( ifIndex2 == ifIndex )
                {
                    if ( cdpInfo2.cIpAddress.equals( cdpInfo.cIpAddress ) )
                    {
                        // Keep the other entry's port name if it starts
                        // with a letter.
                        String  portName    = cdpInfo2.cDevicePort;

                        // Merging a duplicate keeps the entry at idx and may take the duplicate's
                        // port name. These removals persist in the caller's list even when this
                        // call later returns null.
                        if (
                            portName != null && portName.length() != 0 &&
                            Character.isLetter( portName.charAt( 0 ) )
                            )
                        {
                            cdpInfo.cDevicePort = cdpInfo2.cDevicePort;
                        }

                        // Drop the duplicate entry with the same IP address.
                        aList.remove( jdx );
                    }
                    else
                    {
                        bFound = true;
                        sameList.add( aList.get( jdx ) );
                        aList.remove( jdx );
                        Log.println( "REMOVED SameIP for NeList " + cdpInfo.cIpAddress );
                    }
                }
                else
                {
                    jdx++;
                }
            }

            // bFound can only become true in the pass that returns, so it never carries over to
            // the next idx.
            if ( bFound )
            {
                sameList.add( aList.get( idx ) );
                aList.remove( idx );

                return sameList;
            }
        }

        return null;
    }


    /**
    Utility method to get neighbor info from CDP.
    Compiles IfIndex, IpAdress, MacAddress, Port, and Device.
    @param netDev The DeviceInfo object for this particular device
    @return A List of Cdp Neighbors (as relevant CDP fields:
    <UL>
    <LI>local ifIndex, stored in "ifIndex"
    <LI>neighbor IpAddress, stored in "cIpAddress"
    <LI>MAC address, stored in "cMacAddress"
    <LI>remote (device) port name, "cDevicePort"
    <LI>remote device ID, "cDeviceId"
    </UL>
     */
    ArrayList getCdpInfo( String ipAddr, DeviceInfo netDev ) throws Exception
    {
        // A null device yields an empty list rather than an exception, so the caller simply finds
        // no neighbors.
        if ( netDev == null )
        {
            Log.println( "LinkLayerDiscoveryThread: getCdpInfo failed for " + ipAddr + ", DeviceInfo == null" );
            return new ArrayList<CdpInfo>( 0 );
        }

        Log.println( "LinkLayerDiscoveryThread: getCdpInfo for "
                          + ipAddr
            );

        ArrayList       cdpNeighbors    = null;
        DiscoDeviceIF   stdDriver        = DeviceUtil.getStandardDriver( netDev );
        DevID           devId           = netDev.getDevID();

        // Without a DevID, a default one is built from the IP address, given the controller's
        // global access credentials and stored on the device so later calls reuse it.
        if ( devId == null )
        {
            devId = DeviceUtil.getDefaultDevID( ipAddr );
            m_controller.setGlobalDeviceAccessCredentials(devId);
            netDev.setDevID( devId );
        }

        // The standard driver for the device performs the actual CDP query; any exception it
        // throws reaches doCdpDiscovery(), which logs it.
        cdpNeighbors = stdDriver.getCdpInfo( devId );

        for ( int i = 0; i < cdpNeighbors.size(); i++ )
        {
            CdpInfo cdp = (CdpInfo) cdpNeighbors.get( i );

            Log.println(
                "   " + cdp.ifIndex + ","
                + cdp.cIpAddress + ","
                + cdp.cMacAddress + ","
                + cdp.cDevicePort + ","
                + cdp.cDeviceId
                );
        }

        return cdpNeighbors;
    }


    private void doFdpDiscovery( DeviceInfo dev )
    {
        try
        {
            String          ipAddr      = dev.getPrimaryIpAddress();
            ArrayList<CdpInfo>  fdpNeighbors    = getFdpInfo( ipAddr, dev );
            ArrayList<CdpInfo> fdpInfoList = new ArrayList<CdpInfo>( fdpNeighbors );
            ArrayList sameList = null;

            AbstractMap<Integer,ArrayList> neighborMap = dev.getNeighborMap();
            // Groups are stored directly in the neighbor map here, unlike CDP, where they go to a
            // separate same-list.
            neighborMap.clear();

            // Each group is keyed by the ifIndex of its first element, which all of its entries
            // share.
            while ( ( sameList = getFdpSamePortList( fdpNeighbors ) ) != null )
            {
                if ( sameList.size() > 0 )
                {
                    CdpInfo info = (CdpInfo) sameList.get( 0 );
                    neighborMap.put( info.ifIndex, sameList );
                }
            }

            Iterator<CdpInfo> fdpIter = fdpNeighbors.iterator();

            while ( fdpIter.hasNext() )
            {
                CdpInfo info = fdpIter.next();

                if ( neighborMap.get( info.ifIndex ) != null )
                {
                    Log.println(
                        "FDP Disco:  Found duplicate for " + info.ifIndex
                        );
                }
                ArrayList<CdpInfo>       list = new ArrayList<CdpInfo>( 1 );
                list.add( info );
                neighborMap.put( info.ifIndex, list );
            }

            fdpIter = fdpInfoList.iterator();

            while ( fdpIter.hasNext() )
            {
                CdpInfo info = fdpIter.next();

                // FDP neighbors go to the processing queue, whereas CDP neighbors go to the
                // classifier engine. Both use link layer priority and the same extra argument.
                if ( DiscoveryAgent.getDevMap().get( info.cIpAddress ) == null )
                {
                    m_processingQueue.add(
                        new IpAddress(
                            info.cIpAddress,
                            IpAddress.PRIORITY_LINK_LAYER,
                            2
                            )
                        );
                }
            }

            dev.setLinkLayerDiscovereyComplete( true );
        }
        catch ( Exception ex )
        {
            Log.printError(
                "LinkLayerDiscoveryThread: getCdpInfo failed for  " + dev.getPrimaryIpAddress(),
                ex
                );
        }
    }


    ArrayList getFdpSamePortList( ArrayList aList )
    {
        int     jdx         = 0;
        ArrayList   sameList    = new ArrayList( 5 );

        boolean bFound      = false;

        for ( int idx = 0; idx < aList.size(); idx++ )
        {
            CdpInfo fdpInfo     = (CdpInfo) aList.get( idx );
            int     ifIndex     = fdpInfo.ifIndex;

            // Unlike the CDP version, any entries on the same ifIndex are grouped, whatever their
            // IP address or port name. Example: [A(ifIndex 2), B(ifIndex 2), C(ifIndex 2)] returns
            // [B, C, A] and leaves the list empty.
            for ( jdx = idx + 1; jdx < aList.size(); )
            {
                CdpInfo fdpInfo2    = (CdpInfo) aList.get( jdx );
                int     ifIndex2    = fdpInfo2.ifIndex;

                if ( ifIndex2 == ifIndex )
                {
                    bFound = true;
                    sameList.add( aList.get( jdx ) );
                    aList.remove( jdx );
                }
                else
                {
                    jdx++;
                }
            }

            // Every later entry with that ifIndex has been removed, and earlier ones would have
            // formed a group at an earlier idx. Each group is therefore complete, and no remaining
            // entry shares its ifIndex.
            if ( bFound )
            {
                sameList.add( aList.get( idx ) );
                aList.remove( idx );

                return sameList;
            }
        }

        return null;
    }


    /**
    Utility method to get neighbor info from FDP.
    Compiles IfIndex, IpAdress, MacAddress, Port, and Device.
    @param netDev The DeviceInfo object for this particular device
    @return A List of Fdp Neighbors (as CdpInfo objects):
    <UL>
    <LI>local ifIndex, stored in "ifIndex"
    <LI>neighbor IpAddress, stored in "cIpAddress"
    <LI>MAC address, stored in "cMacAddress"
    <LI>remote (device) port name, "cDevicePort"
    <LI>remote device ID, "cDeviceId"
    </UL>
     */
    ArrayList getFdpInfo( String ipAddr, DeviceInfo netDev ) throws Exception
    {
        // Same contract as getCdpInfo(): a null device gives an empty list, and a missing DevID is
        // created, credentialed and stored before the FDP query.
        if ( netDev == null )
        {
            Log.println( "LinkLayerDiscoveryThread: getFdpInfo failed for " + ipAddr + ", DeviceInfo == null" );
            return new ArrayList<CdpInfo>( 0 );
        }

        Log.println( "LinkLayerDiscoveryThread: getFdpInfo for "
                          + ipAddr
            );

        ArrayList       fdpNeighbors    = null;
        DiscoDeviceIF   stdDriver        = DeviceUtil.getStandardDriver( netDev );
        DevID           devId           = netDev.getDevID();

        // As on the CDP path, the default DevID built here is given the global credentials.
        if ( devId == null )
        {
            devId = DeviceUtil.getDefaultDevID( ipAddr );
            m_controller.setGlobalDeviceAccessCredentials( devId );
            netDev.setDevID( devId );
        }

        fdpNeighbors = stdDriver.getFdpInfo( devId );

        for ( int i = 0; i < fdpNeighbors.size(); i++ )
        {
            CdpInfo fdp = (CdpInfo) fdpNeighbors.get( i );

            Log.println(
                "   " + fdp.ifIndex + ","
                + fdp.cIpAddress + ","
                + fdp.cMacAddress + ","
                + fdp.cDevicePort + ","
                + fdp.cDeviceId
                );
        }

        return fdpNeighbors;
    }
}
