package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Thread figures of one discovery engine, exposed through the agent monitor MXBean: number of
 * worker threads, their total CPU time in nanoseconds and that time as a percentage of process
 * CPU time.
 */
public class DiscoveryThreadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int m_instances;
    private double m_totalCPUTimeNanos;
    private double m_totalCPUPercent;

    /**
     * No setters, so the values are fixed here. An MXBean view reads them through the three
     * getters, and renaming a getter renames the exposed item.
     */
    public DiscoveryThreadInfo(int instances, double totalCPUTimeNanos, double totalCPUPercent) {
        m_instances = instances;
        m_totalCPUTimeNanos = totalCPUTimeNanos;
        m_totalCPUPercent = totalCPUPercent;
    }

    public int getInstances() {
        return m_instances;
    }

    public double getTotalCPUTimeNanos() {
        return m_totalCPUTimeNanos;
    }

    public double getTotalCPUPercent() {
        return m_totalCPUPercent;
    }
}
