// Stand-in device-family table behind DevMap and DevClass: reads standin-families.txt from the
// classpath once. Each [pattern] section (".1.3.6.1.4.1.NNN.*" style: a trailing * matches any
// sysObjectID starting with the rest, else the sysObjectID must be equal) holds key = value
// properties; a lookup takes the value from the longest matching pattern that sets the key.
package com.hp.nis.doloader.tornado.standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StandinFamilies {
    static final String FILE = "standin-families.txt";
    private static StandinFamilies s_instance;
    private final Map<String, Map<String, List<String>>> m_families;

    public static synchronized StandinFamilies get() {
        if (s_instance == null) s_instance = new StandinFamilies();
        return s_instance;
    }

    private StandinFamilies() {
        m_families = StandinNetwork.readSections(FILE);
    }

    static boolean matches(String pattern, String sysOid) {
        if (pattern.endsWith("*")) return sysOid.startsWith(pattern.substring(0, pattern.length() - 1));
        return sysOid.equals(pattern);
    }

    /** The value of key for sysOid, or null if no matching family sets it; a null sysOid is ".1.*". */
    public String getProperty(String sysOid, String key) {
        String oid = sysOid == null ? ".1.*" : sysOid.trim();
        if (!oid.startsWith(".")) oid = "." + oid;
        String best = null;
        int bestLen = -1;
        for (Map.Entry<String, Map<String, List<String>>> e : m_families.entrySet()) {
            List<String> v = e.getValue().get(key);
            String p = e.getKey();
            // an exact pattern outranks a wildcard one of the same length
            int len = p.endsWith("*") ? p.length() - 1 : p.length() + 1;
            if (v != null && len > bestLen && matches(p, oid)) {
                best = v.get(v.size() - 1);
                bestLen = len;
            }
        }
        return best;
    }

    /** Whether the family of sysOid lists driverName in its "drivers" property. */
    public boolean hasDriver(String sysOid, String driverName) {
        String drivers = getProperty(sysOid, "drivers");
        return drivers != null && Arrays.asList(drivers.split("\\s*,\\s*")).contains(driverName);
    }
}
