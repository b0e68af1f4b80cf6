// Stand-in for the device manager driver interface: configures a trap receiver on a device.
package com.hp.nis.devmgr.drivers;

import com.hp.nis.devmgr.common.TrapReceiver;
import com.hp.nis.devmgr.common.VerifierException;
import com.hp.nis.doloader.DevID;

import java.io.IOException;

public interface DeviceManagerDevIF {
    /** Adds receiver to the device; VerifierException.DUPLICATE_ERROR if it is already there. */
    void setTrapReceiver(DevID devId, TrapReceiver receiver) throws VerifierException, IOException;
}
