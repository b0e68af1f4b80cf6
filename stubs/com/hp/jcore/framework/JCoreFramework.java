// Stand-in for the framework's static helpers: the address of the local host.
package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class JCoreFramework {
    private JCoreFramework() {}

    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
