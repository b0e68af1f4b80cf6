// Stand-in for the MAC address formatter: converts between a long and hex MAC text.
package com.hp.nis.util;

public final class MacFormatter {
    private MacFormatter() {}

    /**
     * mac as hex text of (at least) 12 digits, split by ':' into groups of digitsPerGroup hex
     * digits from the left, e.g. (0x005056c00008L, 2) gives "00:50:56:c0:00:08".
     */
    public static String convert2hex(long mac, int digitsPerGroup) {
        if (digitsPerGroup < 1)
            throw new IllegalArgumentException("digits per group must be positive: " + digitsPerGroup);
        String hex = Long.toHexString(mac);
        StringBuilder digits = new StringBuilder();
        for (int i = hex.length(); i < 12; i++)
            digits.append('0');
        digits.append(hex);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i += digitsPerGroup) {
            if (i > 0)
                sb.append(':');
            sb.append(digits, i, Math.min(i + digitsPerGroup, digits.length()));
        }
        return sb.toString();
    }

    /**
     * The value of hex MAC text, separated by ':', '-', '.' or spaces, or not separated; a
     * one-digit group counts as one byte. A prefix such as "00:50:56" gives its own value.
     */
    public static long convert2long(String mac) {
        String[] groups = mac.trim().split("[:\\-. ]");
        StringBuilder digits = new StringBuilder();
        for (String g : groups) {
            if (g.length() == 1 && groups.length > 1)
                digits.append('0');
            digits.append(g);
        }
        if (digits.length() == 0 || digits.length() > 16 || !digits.toString().matches("[0-9a-fA-F]+"))
            throw new NumberFormatException("not a MAC address: '" + mac + "'");
        return Long.parseUnsignedLong(digits.toString(), 16);
    }
}
