// Stand-in for the device object loader's driver classes: hands out the stand-in driver for a
// driver name when the device family matched by the sysObjectID (standin-families.txt, "drivers")
// lists that name, else null.
package com.hp.nis.doloader.tornado;

import com.hp.nis.doloader.tornado.standin.DevInfoDriver;
import com.hp.nis.doloader.tornado.standin.DeviceManagerDriver;
import com.hp.nis.doloader.tornado.standin.StandardMibsDriver;
import com.hp.nis.doloader.tornado.standin.StandinFamilies;
import com.hp.nis.doloader.tornado.standin.TrafficDriver;
import com.hp.nis.doloader.tornado.standin.VlanDriver;

public class DevClass {
    private DevClass() { }

    public static Object getDriver(String sysOid, String name) {
        if (name == null || !StandinFamilies.get().hasDriver(sysOid, name)) return null;
        switch (name) {
            case "DiscoStandardMibs": return new StandardMibsDriver();
            case "DiscoDevInfo": return new DevInfoDriver();
            case "HpVlanDevice": return new VlanDriver();
            case "TrafficDriver": return new TrafficDriver();
            case "DeviceManager": return new DeviceManagerDriver();
            default: return null;
        }
    }
}
