// Stand-in for the device manager driver ("DeviceManager"): sets a trap receiver on a stand-in
// device, kept in memory on the device. The set needs the device to answer the DevID and, for
// v1/v2c, the device's write community; otherwise it fails as a timed-out request does.
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.devmgr.common.TrapReceiver;
import com.hp.nis.devmgr.common.VerifierException;
import com.hp.nis.devmgr.drivers.DeviceManagerDevIF;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.tornado.standin.StandinNetwork.Device;

import java.io.IOException;

public class DeviceManagerDriver implements DeviceManagerDevIF {
    public void setTrapReceiver(DevID devId, TrapReceiver receiver) throws VerifierException, IOException {
        Device d = StandinNetwork.reach(devId);
        if (d == null || (devId.getActiveSnmpVersion() != 3
                && !String.valueOf(d.get("writeCommunity")).equals(devId.getSnmpWriteCommunityName())))
            throw new IOException("SNMP set timed out: " + devId);
        if (!d.addTrapReceiver(receiver))
            throw new VerifierException("trap receiver " + receiver.getHost() + " already set on "
                    + d.getAddress(), VerifierException.DUPLICATE_ERROR);
    }
}
