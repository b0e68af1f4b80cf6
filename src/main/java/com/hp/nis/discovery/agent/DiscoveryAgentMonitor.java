/*
 * Exposes the state of each discovery engine for JMX monitoring: every getter asks the
 * DomainController given at construction for one engine and returns that engine's
 * DiscoveryThreadInfo. Nothing is cached, so each read reflects the engine's current state.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryThreadInfo;


public class DiscoveryAgentMonitor implements DiscoveryAgentMonitorMXBean {



    /**
     * A null controller, or a controller returning null for an engine, makes the matching getter
     * throw NullPointerException.
     */
    DomainController discoController;

    public DiscoveryAgentMonitor(DomainController controller) {
        discoController = controller;
    }


    public DiscoveryThreadInfo getArpDiscovery() {

        return discoController.getARPDiscoveryEngine().getThreadInfo();
    }


    public DiscoveryThreadInfo getDevAttributeDiscovery() {
        return discoController.getDeviceAttributeEngine().getThreadInfo();
    }


    public DiscoveryThreadInfo getDevClassifierDiscovery() {
        return discoController.getDeviceClassifierEngine().getThreadInfo();
    }



    public DiscoveryThreadInfo getDevInspectorDiscovery() {
        return discoController.getDeviceInspectionEngine().getThreadInfo();
    }




    public DiscoveryThreadInfo getLinkLayerDiscovery() {
        return discoController.getLinkLayerDiscoveryEngine().getThreadInfo();
    }



    public DiscoveryThreadInfo getPingSweepDiscovery() {
        return discoController.getPingSweepEngine().getThreadInfo();
    }



    public DiscoveryThreadInfo getPortClassifierDiscovery() {
        return discoController.getPortClassifierEngine().getThreadInfo();
    }



    public DiscoveryThreadInfo getSecondaryDiscovery() {
        return discoController.getSecondaryDiscoveryEngine().getThreadInfo();
    }



    public DiscoveryThreadInfo getVlanDiscovery() {

        return discoController.getVlanDiscoEngine().getThreadInfo();
    }



}
