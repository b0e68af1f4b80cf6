package com.hp.nis.discovery.common;

/**
 * IPv4 helpers shared by the discovery agent and server; addresses are dotted-decimal strings.
 */
public class DiscoUtils {

    private DiscoUtils() {
    }

    /**
     * True when ipAddr lies in the subnet given by subnetAddr and mask, e.g. 10.1.2.3 is in
     * 10.1.0.0/255.255.0.0. False when any argument is missing or not a valid address.
     */
    public static boolean isIpAddrInSubnet(String ipAddr, String subnetAddr, String mask) {
        long ip = toLong(ipAddr);
        long subnet = toLong(subnetAddr);
        long m = toLong(mask);
        if (ip < 0 || subnet < 0 || m < 0) {
            return false;
        }
        return (ip & m) == (subnet & m);
    }

    /**
     * True when fromAddr &lt;= ipAddr &lt;= toAddr, both ends included. False when any argument
     * is missing or not a valid address.
     */
    public static boolean isIpAddrInRange(String ipAddr, String fromAddr, String toAddr) {
        long ip = toLong(ipAddr);
        long from = toLong(fromAddr);
        long to = toLong(toAddr);
        if (ip < 0 || from < 0 || to < 0) {
            return false;
        }
        // When from is above to, no address is in range.
        return from <= ip && ip <= to;
    }

    /**
     * Numeric value of a dotted-decimal IPv4 address, or -1 when it is not one.
     */
    static long toLong(String addr) {
        if (addr == null) {
            return -1;
        }
        // The -1 limit keeps trailing empty parts. "1.2.3.4." then gives 5 parts and is rejected
        // rather than being read as 1.2.3.4.
        String[] parts = addr.trim().split("\\.", -1);
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int octet;
            try {
                // parseInt accepts a leading + and leading zeros, so "010" reads as 10.
                octet = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ex) {
                return -1;
            }
            if (octet < 0 || octet > 255) {
                return -1;
            }
            value = (value << 8) | octet;
        }
        return value;
    }
}
