package com.hp.nis.discovery.common;

/**
 * Who started a passive discovery: the agent itself (trap) or the server.
 */
public enum DiscoveryTrigger {
    /**
     * Enums serialize by constant name, so renaming a constant changes what is sent.
     */
    AGENT,
    SERVER
}
