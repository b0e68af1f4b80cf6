package com.hp.nis.discovery.common;

/**
 * A discovery engine whose worker threads can be monitored (thread count and CPU use).
 */
public interface MonitoredEntity {

    /**
     * Current figures for the worker threads of this engine.
     */
    public DiscoveryThreadInfo getThreadInfo();
}
