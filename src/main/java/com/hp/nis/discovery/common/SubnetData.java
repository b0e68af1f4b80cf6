package com.hp.nis.discovery.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A subnet managed by discovery: subnet IP and mask, and optionally restricted to address ranges
 * given as "from,to|from,to" (e.g. "10.0.0.5,10.0.0.9|10.0.0.20,10.0.0.30"). Two subnets are
 * equal when their subnet IPs are equal; they are ordered by subnet IP.
 */
public class SubnetData implements Serializable, Comparable<SubnetData> {

    private static final long serialVersionUID = 1L;

    private String m_subnetIp;
    private String m_subnetMask;
    private boolean m_restrictedRange;
    private String m_ipAddressRangeStr;

    public SubnetData(String subnetIp) {
        m_subnetIp = subnetIp;
    }

    public String getSubnetIp() {
        return m_subnetIp;
    }

    public String getSubnetMask() {
        return m_subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        m_subnetMask = subnetMask;
    }

    /**
     * True when only the address ranges of getIpAddressRangeStr are managed, not the whole
     * subnet.
     */
    public boolean getRestrictedRange() {
        return m_restrictedRange;
    }

    public void setRestrictedRange(boolean restrictedRange) {
        m_restrictedRange = restrictedRange;
    }

    /**
     * The ranges as "from,to" pairs separated by '|'.
     */
    public String getIpAddressRangeStr() {
        return m_ipAddressRangeStr;
    }

    public void setIpAddressRangeStr(String ipAddressRangeStr) {
        m_ipAddressRangeStr = ipAddressRangeStr;
    }

    /**
     * Start of the first range, or null when there is no well-formed range.
     */
    public String getStartIpAddr() {
        String[] ranges = getRanges();
        return ranges == null ? null : ranges[0].split(",")[0].trim();
    }

    /**
     * End of the last range, or null when there is no well-formed range.
     */
    public String getEndIpAddr() {
        String[] ranges = getRanges();
        return ranges == null ? null : ranges[ranges.length - 1].split(",")[1].trim();
    }

    /**
     * The non-empty "from,to" tokens of the range string, or null when there are none or one of
     * them lacks a start or an end.
     */
    private String[] getRanges() {
        if (m_ipAddressRangeStr == null) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        // split takes a regex, so the bar must be escaped. Blank tokens, as in "a,b||c,d" or " ",
        // are skipped.
        for (String token : m_ipAddressRangeStr.split("\\|")) {
            if (token.trim().length() == 0) {
                continue;
            }
            String[] ends = token.split(",");
            if (ends.length != 2 || ends[0].trim().length() == 0 || ends[1].trim().length() == 0) {
                return null;
            }
            // The token is kept untrimmed, so callers trim each end after splitting.
            list.add(token);
        }
        return list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }

    public int compareTo(SubnetData o) {
        // The order is decided first by DiscoUtils.toLong of the subnet IP. Only on a tie do nulls
        // and string order decide, so compareTo returns 0 only when equals is true.
        int c = Long.compare(DiscoUtils.toLong(m_subnetIp), DiscoUtils.toLong(o.m_subnetIp));
        if (c != 0) {
            return c;
        }
        if (m_subnetIp == null || o.m_subnetIp == null) {
            // A null IP sorts before any non-null one, and two nulls compare equal.
            return m_subnetIp == null ? (o.m_subnetIp == null ? 0 : -1) : 1;
        }
        return m_subnetIp.compareTo(o.m_subnetIp);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SubnetData)) {
            return false;
        }
        String other = ((SubnetData) obj).m_subnetIp;
        // Mask and ranges play no part, so a set holds one SubnetData per subnet IP whatever its
        // mask. hashCode follows the same rule.
        return m_subnetIp == null ? other == null : m_subnetIp.equals(other);
    }

    public int hashCode() {
        return m_subnetIp == null ? 0 : m_subnetIp.hashCode();
    }

    public String toString() {
        return m_subnetIp + "/" + m_subnetMask
                + (m_restrictedRange ? " ranges " + m_ipAddressRangeStr : "");
    }
}
