package com.hp.nis.discovery.agent;

import com.hp.nis.discovery.common.ProductInfo;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;

//This makes a contract that any of the drivers implementing this will define these funtions
public interface DiscoDevInfoIF {
    
    /**
     * Name under which drivers implementing this contract are looked up.
     */
    public static final String NAME="DiscoDevInfo";
    
    /**
     * Identifier that distinguishes one device from another.
     */
    public String getUniqueId(DevID devID)throws IOException;
    
    public SysInfo getSysInfo(DevID devID)throws IOException;
    
    public ProductInfo getProductInfo(DevID devID)throws IOException;
    
    /**
     * Points the device at the given management server.
     */
    public void setMgmtServerURL(DevID devID,String serverURL)throws IOException;
    
    public void setTracer(TracerIF tracer);
    
    public  String getProductID(DevID devID)throws IOException; 

}
