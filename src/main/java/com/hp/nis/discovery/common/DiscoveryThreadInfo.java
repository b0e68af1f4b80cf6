package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Thread figures of one discovery engine, exposed through the agent monitor MXBean: number of
 * worker threads, their total CPU time in nanoseconds and that time as a percentage of process
 * CPU time. The no-arg constructor and the setters make it reconstructible from open data.
 */
public class DiscoveryThreadInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int m_instances;
    private double m_totalCPUTimeNanos;
    private double m_totalCPUPercent;

    public DiscoveryThreadInfo() {
    }

    public DiscoveryThreadInfo(int instances, double totalCPUTimeNanos, double totalCPUPercent) {
        m_instances = instances;
        m_totalCPUTimeNanos = totalCPUTimeNanos;
        m_totalCPUPercent = totalCPUPercent;
    }

    public int getInstances() {
        return m_instances;
    }

    public void setInstances(int instances) {
        m_instances = instances;
    }

    public double getTotalCPUTimeNanos() {
        return m_totalCPUTimeNanos;
    }

    public void setTotalCPUTimeNanos(double totalCPUTimeNanos) {
        m_totalCPUTimeNanos = totalCPUTimeNanos;
    }

    public double getTotalCPUPercent() {
        return m_totalCPUPercent;
    }

    public void setTotalCPUPercent(double totalCPUPercent) {
        m_totalCPUPercent = totalCPUPercent;
    }

    public String toString() {
        return "threads=" + m_instances + ", cpuNanos=" + m_totalCPUTimeNanos
                + ", cpuPercent=" + m_totalCPUPercent;
    }
}
