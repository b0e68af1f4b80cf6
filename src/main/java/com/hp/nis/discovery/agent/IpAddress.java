/*
 * Carries one discovered IP address with its optional MAC, source code, owning device id and
 * client id, plus a priority that orders addresses when sorted.
 */
package com.hp.nis.discovery.agent;

import com.hp.nis.doloader.DevID;

public class IpAddress implements Comparable<IpAddress>
{
   /**
    * Lower values sort first in compareTo, so ARP-found addresses come before ping-sweep ones,
    * which come before link-layer ones.
    */
   public static final int PRIORITY_ARP = 1;
   public static final int PRIORITY_PING_SWEEP = 2;
   public static final int PRIORITY_LINK_LAYER = 3;

   private String m_ipAddress;
   private String m_macAddress;
   private int m_priority;
   private int m_source;
   private DevID m_devId;
   private long m_clientId;

   public IpAddress(String ip)
   {
      // Without an explicit priority an address gets PRIORITY_PING_SWEEP; source, MAC and ids stay
      // at 0 or null.
      m_ipAddress = ip;
      m_priority = PRIORITY_PING_SWEEP;
   }

   public IpAddress(String ip, int priority)
   {
      m_ipAddress = ip;
      m_priority = priority;
   }

   public IpAddress(String ip, int priority, int source)	{
      m_ipAddress = ip;
      m_priority = priority;
      m_source = source;
   }

   public IpAddress(String ip, String mac, int priority,int source) {
       m_ipAddress = ip;
       m_priority = priority;
       m_source = source;
       m_macAddress = mac;
   }

   public int compareTo(IpAddress o)
   {
      // Compares by priority only: ARP (1) against LINK_LAYER (3) gives -2. Two different IPs with
      // equal priority compare as 0, so a sorted set keeps just one of them.
      return getPriority() - o.getPriority();
   }

   public String getIpAddress()
   {
      return m_ipAddress;
   }

   public void setIpAddress(String address)
   {
    m_ipAddress = address;
   }

   public int getPriority()
   {
      return m_priority;
   }

   public void setPriority(int priority)
   {
    m_priority = priority;
   }

   public String toString()
   {
      // Falls back to Object.toString when no IP is set.
      String s = super.toString();
      if (m_ipAddress != null)
        	s = m_ipAddress;
      return s;
   }

   public int getSource()
   {
      return m_source;
   }

   public void setSource(int source)
   {
    m_source = source;
   }

   public String getMacAddress() {
       return m_macAddress;
   }

   public void setMacAddress(String  address) {
       m_macAddress = address;
   }

    //dev id of device which has this IP..
    public DevID getDevId() {
        return m_devId;
    }

    //dev id of device which has this IP..
    public void setDevId(DevID id) {
        m_devId = id;
    }

    /** client id of device which returned this IP */
   public long getClientId() {
      return m_clientId;
   }

    /** client id of device which returned this IP */
   public void setClientId(long id) {
      m_clientId = id;
   }

}
