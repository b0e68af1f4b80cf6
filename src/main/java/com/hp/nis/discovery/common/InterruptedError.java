package com.hp.nis.discovery.common;

/**
 * Thrown inside a discovery worker when its engine is no longer active, to unwind the worker.
 */
public class InterruptedError extends Error {

    /**
     * An Error rather than an Exception, so catch (Exception) blocks in workers let it pass up.
     */
    private static final long serialVersionUID = 1L;

    public InterruptedError() {
        super("Discovery engine is not active");
    }
}
