// Stand-in for the device object loader's device map: answers device-family properties for a
// sysObjectID from the stand-in family file (standin-families.txt on the classpath).
package com.hp.nis.doloader;

import com.hp.nis.doloader.tornado.standin.StandinFamilies;

public class DevMap {
    private DevMap() { }

    /** The family property for sysOid (longest matching pattern that sets it), or null. */
    public static String getProperty(String sysOid, String key) {
        return StandinFamilies.get().getProperty(sysOid, key);
    }

    public static boolean getBooleanProperty(String sysOid, String key, boolean def) {
        String v = getProperty(sysOid, key);
        return v == null ? def : Boolean.parseBoolean(v.trim());
    }
}
