/*
 * Management interface for the monitor; because its name ends in MXBean, JMX treats it as an
 * MXBean, so DiscoveryThreadInfo must map to open types for each attribute to be read.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.DiscoveryThreadInfo;

public interface DiscoveryAgentMonitorMXBean
{
    public DiscoveryThreadInfo getArpDiscovery();
    public DiscoveryThreadInfo getDevAttributeDiscovery();
    public DiscoveryThreadInfo getDevClassifierDiscovery();
    public DiscoveryThreadInfo getDevInspectorDiscovery();
    public DiscoveryThreadInfo getLinkLayerDiscovery();
    public DiscoveryThreadInfo getPingSweepDiscovery();
    public DiscoveryThreadInfo getPortClassifierDiscovery();
    public DiscoveryThreadInfo getSecondaryDiscovery();
    public DiscoveryThreadInfo getVlanDiscovery();
 }
