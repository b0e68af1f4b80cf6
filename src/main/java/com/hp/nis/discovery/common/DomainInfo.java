package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Information about the discovery domain an agent works in. It carries no data yet.
 */
public class DomainInfo implements Serializable {

    /**
     * Keep this UID when adding fields so that empty copies sent earlier still read.
     */
    private static final long serialVersionUID = 1L;

    public DomainInfo() {
    }
}
