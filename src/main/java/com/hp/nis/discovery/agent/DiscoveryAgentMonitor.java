package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryThreadInfo;


/**
 * MXBean exposing the thread info of each engine of one DomainController. Every getter asks the
 * engine again on each call; nothing is cached.
 */
public class DiscoveryAgentMonitor implements DiscoveryAgentMonitorMXBean {



    DomainController discoController;

    /**
     * The controller must be non-null, and every engine it returns must be non-null, or the
     * getters fail.
     */
    public DiscoveryAgentMonitor(DomainController cont) {
        discoController = cont;
    }


    public DiscoveryThreadInfo getArpDiscovery() {

        DiscoveryThreadInfo dti = discoController.getARPDiscoveryEngine().getThreadInfo();
        return dti;
    }


    public DiscoveryThreadInfo getDevAttributeDiscovery() {
        DiscoveryThreadInfo dti = discoController.getDeviceAttributeEngine().getThreadInfo();
        return dti;
    }


    public DiscoveryThreadInfo getDevClassifierDiscovery() {
        DiscoveryThreadInfo dti = discoController.getDeviceClassifierEngine().getThreadInfo();
        return dti;
    }



    public DiscoveryThreadInfo getDevInspectorDiscovery() {
        DiscoveryThreadInfo dti = discoController.getDeviceInspectionEngine().getThreadInfo();
        return dti;
    }




    public DiscoveryThreadInfo getLinkLayerDiscovery() {
        DiscoveryThreadInfo dti = discoController.getLinkLayerDiscoveryEngine().getThreadInfo();
        return dti;
    }



    public DiscoveryThreadInfo getPingSweepDiscovery() {
        DiscoveryThreadInfo dti = discoController.getPingSweepEngine().getThreadInfo();
        return dti;
    }



    public DiscoveryThreadInfo getPortClassifierDiscovery() {
        DiscoveryThreadInfo dti = discoController.getPortClassifierEngine().getThreadInfo();
        return dti;
    }



    public DiscoveryThreadInfo getSecondaryDiscovery() {
        DiscoveryThreadInfo dti = discoController.getSecondaryDiscoveryEngine().getThreadInfo();
        return dti;
    }



    public DiscoveryThreadInfo getVlanDiscovery() {

        DiscoveryThreadInfo dti = discoController.getVlanDiscoEngine().getThreadInfo();
        return dti;
    }



}
