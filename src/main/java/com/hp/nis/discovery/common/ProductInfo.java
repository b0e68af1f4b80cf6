package com.hp.nis.discovery.common;

import java.io.Serializable;

/**
 * Product data of a device: firmware and ROM versions, serial number and product number.
 */
public class ProductInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are public fields with no accessors. Each stays null until a reader assigns it.
     */
    public String m_firmwareVersion;
    public String m_romVersion;
    public String m_serialNumber;
    public String m_productNumber;

    public ProductInfo() {
    }
}
