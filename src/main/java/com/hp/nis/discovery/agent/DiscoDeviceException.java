package com.hp.nis.discovery.agent;

/**
 * This is the dicovery exception for the standard device.
 */
public class DiscoDeviceException extends Exception {
    /**
     * Constructs a DiscoDeviceException with no detail message.
     */
    public DiscoDeviceException() {
        super();
    }
    /**
     * Construct a DiscoDeviceException with the specified detail message.
     * @param message the detail message.
     */
    public DiscoDeviceException(String message) {
        super(message);
    }

    /**
     * Wraps another exception as the cause.
     */
    public DiscoDeviceException(Exception ex) {
        super(ex);
        
    }
} // end of class
