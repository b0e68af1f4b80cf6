/*
 * Receives network events from the event manager agent and keeps only those whose event ID matches
 * the linkUp or linkDown trap OID. For each match it passes the reporting device and port to the
 * shared PassiveDiscoverer. The constructor registers the new listener itself, so building an
 * instance is enough to start receiving events. The port comes from the security source port or,
 * failing that, the last word of the base text. The discoverer is marked as agent-triggered and
 * then started with the link direction.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryTrigger;
import com.hp.nis.eventmgr.agent.common.EventMgrAgentIF;
import com.hp.nis.eventmgr.agent.msnmp.SnmpOid;
import com.hp.nis.eventmgr.common.AbstractEventInfoListener;
import com.hp.nis.eventmgr.common.EventInfo;

/**
 * receives and processes; linkUP and linkDOWN events.
 */
public class LinkStatusEventListener extends AbstractEventInfoListener<EventInfo> {
    /**
     * Sentinel returned by extractPortNumber when the port text does not parse as an integer;
     * processEventInfo drops events that carry it.
     */
    static final int INVALID_PORT_NUMBER = -1;
    static SnmpOid LINK_DOWN_OID = new SnmpOid(".1.3.6.1.6.3.1.1.5.3");
    static SnmpOid LINK_UP_OID = new SnmpOid(".1.3.6.1.6.3.1.1.5.4");

    public LinkStatusEventListener(int catBitmask) {
        super(catBitmask);

        // register with EventMgr
        EventMgrAgentIF eventMgrAgentIF =
                (EventMgrAgentIF)DiscoveryAgentComponent.getCompMgr()
                .getInterface("EventMgrAgentComp");
        // Registration happens inside the constructor, so events can be delivered as soon as an
        // instance exists.
        eventMgrAgentIF.addNetworkEventListener(this);
        Log.println("[PASSIVE] registered with EventMgrAgentComponent.....for NETWORK_EVENT types..");
    }


    /**
     * parses and processes the input EventInfos
     * check is they are 'linkStatusChange' events and hand them over to PassiveDiscovery
     */
    @Override
    public void processEventInfo(EventInfo event) {
        String deviceIp = "";
        String eventID = null;
        boolean linkStatusChanged = false;

        // If reading the source or the ID throws, eventID stays null and the event is dropped
        // below as having no ID, while deviceIp keeps the empty string.
        try {
            deviceIp = event.getSource();
            eventID = event.getEventId();
        } catch(Throwable eXX) {
            Log.error("Error during parsing event", eXX);
        }


        linkStatusChanged = eventID != null && isLinkStatusChangeEvent(eventID);

        if (eventID != null) {
            // Engage Passive Discovery

            if (linkStatusChanged) {
                // Only link status events reach port extraction; others are logged and ignored
                // without touching the discoverer.
                int port = extractPortNumber(event);

                if (port == INVALID_PORT_NUMBER) {
                    Log.println("\t unable to extract port number from the event. Skipping!");
                    return;
                }
                PassiveDiscoverer pDisco = PassiveDiscoverer.getInstance();

                // The trigger is stored on the shared discoverer instance rather than passed with
                // this request.
                pDisco.setInvokedBy(DiscoveryTrigger.AGENT);

                // The string ID decides the direction: the linkUp OID gives true and the linkDown
                // OID gives false.
                pDisco.start(deviceIp, port, isLinkUp(eventID));

            }
            else {
                Log.println("Not a link status change event., ignoring event");
            }
        }
        else {
            Log.println(" eventID is null!!!..");
        }
    }

    boolean isPassiveDiscoEnabled() {

        return DiscoveryAgentComponent.isPassiveDiscoEnabled();
    }

    /**
     * return true for LinkUP and linkDown event OIDs else false
     */
    boolean isLinkStatusChangeEvent(SnmpOid oid) {
        if ((oid.compareTo(LINK_UP_OID) == 0) ||
                (oid.compareTo(LINK_DOWN_OID) == 0)) {
            return true;
        }
        return false;
    }

    boolean isLinkStatusChangeEvent(String oid) {
        // Compares against the text form of the constants, so the event ID string must equal that
        // text exactly.
        if ((oid.compareTo(LINK_UP_OID.toString()) == 0) ||
                (oid.compareTo(LINK_DOWN_OID.toString()) == 0)) {
            return true;
        }
        return false;
    }

    /**
     * returns true if this is "LINK UP" event
     */
    boolean isLinkUp(Object oid) {

        // Dispatches on runtime type: an SnmpOid goes to the OID comparison, and anything else is
        // cast to String, so a value of another type throws ClassCastException.
        if (oid instanceof SnmpOid) {
            return isLinkUp((SnmpOid)oid);
        } else
            return isLinkUp((String)oid);

    }

    boolean isLinkUp(SnmpOid oid) {
        if (oid.compareTo(LINK_UP_OID) == 0)
            return true;

        return false;
    }

    boolean isLinkUp(String oid) {
        if (oid.compareTo(LINK_UP_OID.toString()) == 0)
            return true;

        return false;
    }

    int extractPortNumber(EventInfo event) {
        String port = event.getSecuritySourcePort();

        // The security source port is preferred; the base text is only consulted when it is
        // absent.
        if (port == null) {
            Log.println("WARN::FALLBACK: trying to extract from BASETEXT..");
            port = event.getBaseText();
            // split drops trailing empty strings, so a base text such as "link down on 12 " still
            // yields "12" as its last element.
            String [] splitString = port.split("\\s+");

            if (splitString != null) {
                port = splitString[splitString.length-1];
            }
            Log.println("Port number from BASETEXT == " + port);
        }
        // Starts at the sentinel so a failed parse returns -1; for example, the base text "link
        // down" leaves "down", which throws and keeps -1.
        int  p = INVALID_PORT_NUMBER;
        try {
            p = Integer.parseInt(port);
        } catch(NumberFormatException nfe) {
            Log.println(" Error extracting port." + nfe.toString());
        }
        return p;
    }

}
