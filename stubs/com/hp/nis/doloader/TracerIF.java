// Stand-in for the device object loader's tracer interface, through which device drivers log.
package com.hp.nis.doloader;

public interface TracerIF {
    void trace(int severity, String content);
}
