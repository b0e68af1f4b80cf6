/*
 * Static helpers the discovery agent uses to identify network devices, probe them over SNMP and
 * record what it learns on DeviceInfo objects. Drivers come from DevClass, keyed by sysOid. The
 * generic driver under the pattern .1.* is tried first, and where a sysOid is known or read from
 * the device, a sysOid-specific driver replaces it. Capability flags are read from DevMap by
 * sysOid and default to false. Wherever a DevID is missing, a default one is built from the IP
 * address. Almost every method catches its own exceptions and returns null, false, an empty value
 * or a default instead of throwing. The class also does dotted-decimal IPv4 arithmetic and posts
 * progress messages and events to the domain server and the event server.
 */
package com.hp.nis.discovery.agent;

import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.devmgr.common.TrapReceiver;
import com.hp.nis.devmgr.common.VerifierException;
import com.hp.nis.devmgr.drivers.DeviceManagerDevIF;
import com.hp.nis.discovery.common.DeviceAccessCredentials;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoStatusPayload;
import com.hp.nis.discovery.common.DomainInfo;
import com.hp.nis.discovery.common.InterfaceInfo;
import com.hp.nis.discovery.common.PortInfo;
import com.hp.nis.discovery.common.ProductInfo;
import com.hp.nis.discovery.common.SubnetData;
import com.hp.nis.discovery.common.SysInfo;
import com.hp.nis.discovery.common.TrafficCaps;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DevMap;
import com.hp.nis.doloader.tornado.DevClass;
import com.hp.nis.tornado.jeg.JEGateway;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Msg;
import com.hp.nis.util.MacFormatter;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

/**
 * Device Utility Class.
 */
public class DeviceUtil {

    // device type codes
    public static final int UNKNOWN_DEVICE_TYPE = 0;

    /**
     * getIcType returns only UNKNOWN_DEVICE_TYPE, DEVICE_TYPE_SWITCH or DEVICE_TYPE_OTHER.
     */
    public static final int DEVICE_TYPE_HUB = 1;

    public static final int DEVICE_TYPE_SWITCH = 2;

    public static final int DEVICE_TYPE_ROUTER = 3;

    public static final int DEVICE_TYPE_ROUTING_SWITCH = 4;

    public static final int DEVICE_TYPE_AP = 5;

    public static final int DEVICE_TYPE_OTHER = 6;

    public static final int DEVICE_TYPE_AM = 7;

    private static String s_deviceHelpUrlRedirect = "";

    public static boolean s_enableDnsLookup;

    /**
     * Cached local host address in dotted form. getSysLocalHost overwrites it on each successful
     * call, and addTrapReceiver reads it as the trap destination, calling getSysLocalHost first
     * only while it is still null.
     */
    private static String s_localHost = null;

    public static LocalEventServer s_evtSvr = null;

    /**
     * get the default DevID for an IP address.
     */
    public static DevID getDefaultDevID(String ipAddr) {

        // Stays null when the address cannot be resolved or the DevID cannot be built. Callers
        // that call a method on the result directly then fail inside their own catch blocks.
        DevID devId = null;

        try {
            devId =
                    new DevID(InetAddress.getByName(ipAddr),
                            null /* snmp version unknown */);
        } catch (Exception uhe) {
            Log.printError("DeviceUtil: getDefaultDevID failed: "
                    + uhe.getMessage());
        }

        return devId;
    }

    /**
     * get DevID based on ip address and read community.
     */
    public static DevID getDevID(String ipAddr, String readComm) {

        // The community is set only after the DevID has been built, so an unresolvable address
        // returns null with no community recorded.
        DevID devId = null;

        try {
            devId =
                    new DevID(InetAddress.getByName(ipAddr),
                            null /* snmp version unknown */);
            devId.setSnmpReadCommName(readComm);
        } catch (Exception uhe) {
            Log.printError("DeviceUtil: getDefaultDevID failed: "
                    + uhe.getMessage());
        }

        return devId;
    }

    /**
     * get standard driver for Device info object.
     *
     * @param dev DeviceInfo
     */
    static DiscoDeviceIF getStandardDriver(DeviceInfo dev) {
        // Starts from the generic driver, so a null device, a device without a sysOid, or a sysOid
        // with no specific registration still gets a driver.
        DiscoDeviceIF driver = getStandardDriver();
        if (dev == null) {
            return driver;
        }
        // No SNMP traffic here: the specific driver is chosen from the sysOid already stored on
        // the DeviceInfo, unlike getStandardDriver(String, DevID), which reads the sysOid from the
        // device.
        if (dev.getSysObjId() != null) {
            DiscoDeviceIF specificDriver =
                    (DiscoDeviceIF) DevClass.getDriver(dev.getSysObjId(),
                            DiscoDeviceIF.NAME);
            if (specificDriver != null) {
                driver = specificDriver;
            }
        }
        // The tracer is attached to whichever driver was chosen; only the early return for a null
        // device skips it.
        driver.setDiscoDeviceTracer(DiscoveryAgentComponent.getDevObjTracer());
        return driver;
    }

    /**
     * get the generic standard driver.
     */
    static DiscoDeviceIF getStandardDriver() {
        return (DiscoDeviceIF) DevClass.getDriver(".1.*", DiscoDeviceIF.NAME);
    }

    /**
     * get the generic standard driver.
     *
     * @param ipAddr IP Address
     */
    static DiscoDeviceIF getStandardDriver(String ipAddr) {

        // Does the same generic lookup as the no-argument form and attaches no tracer.
        return (DiscoDeviceIF) DevClass.getDriver(".1.*", DiscoDeviceIF.NAME);
    }

    /**
     * is this device SysOID OEMed by ProCurve only?
     *
     * @param device DeviceInfo
     */
    public static boolean isProCurveOnly(DeviceInfo device) {
        // All three flags default to false, so a sysOid unknown to DevMap is never ProCurve-only.
        // The result is true only when isProCurve is set and both isOHM and isSecurity are clear.
        String sysOid = device.getSysObjId();
        boolean isProCurveDevice = DevMap.getBooleanProperty(sysOid,
                "Capabilities.isProCurve", false);
        boolean isOhmDevice = DevMap.getBooleanProperty(sysOid,
                "Capabilities.isOHM", false);
        boolean isSecurity = DevMap.getBooleanProperty(sysOid,
                "Capabilities.isSecurity", false);
        return ((isProCurveDevice) && !(isOhmDevice)
                && !(isSecurity));
    }

    /**
     * is this device a ProCurve device.
     *
     * @param device DeviceInfo
     */
    public static boolean isProCurve(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        return DevMap.getBooleanProperty(sysOid,
                "Capabilities.isProCurve", false);
    }

    /**
     * is this device a ProCurve device.
     */
    public static boolean isProCurve(String sysOid) {
        // Unlike the DeviceInfo overload, a null sysOid is answered false here without consulting
        // DevMap.
        boolean isProCurveDevice = false;
        if (sysOid != null) {
            isProCurveDevice = DevMap.getBooleanProperty(sysOid,
                    "Capabilities.isProCurve", false);
        }
        return isProCurveDevice;
    }

    /**
     * is this device a ProCurve Access point.
     */
    public static boolean isProCurveAccessPoint(DeviceInfo device) {
        // Reads the same isAccessPoint flag that updateFirmwareInfo checks before it reads an
        // access point's product ID from the device.
        String sysOid = device.getSysObjId();
        return DevMap.getBooleanProperty(sysOid,
                "Capabilities.isAccessPoint", false);
    }

    /**
     * get this system local host.
     */
    public static String getSysLocalHost() {

        // On failure the previous cached value, possibly null, is returned, because s_localHost is
        // only overwritten on success.
        try {
            InetAddress inetAddr = JCoreFramework.getLocalHost();

            s_localHost = inetAddr.getHostAddress();
        } catch (Exception ex) {
            Log.printInfo("getLocaHost failed" + ex.getMessage());
        }

        return s_localHost;
    }

    /**
     * is this device an access control server.
     *
     * @param device DeviceInfo
     */
    public static boolean isAccessControlServer(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        if (DevMap.getBooleanProperty(sysOid,
                "Capabilities.isAccessControlServer", false)) {
            return true;
        }
        return false;
    }

    /**
     * does this device support bridge topology.
     *
     * @param device DeviceInfo
     */
    public static boolean isBridgeTopo(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        if (DevMap.getBooleanProperty(sysOid, "Capabilities.isBridgeTopo",
                false)) {
            return true;
        }
        return false;
    }

    /**
     * is this device a Wireless Controller.
     *
     * @param device DeviceInfo
     */
    public static boolean isWLController(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        if (DevMap.getBooleanProperty(sysOid, "Capabilities.isWLControllor",
                false)) {
            return true;
        }
        return false;
    }

    /**
     * is this device knows SNMPV3.
     *
     * @param device DeviceInfo
     */
    public static boolean isSnmpV3supported(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        if (DevMap.getBooleanProperty(sysOid, "Capabilities.isSNMPV3", false)) {
            return true;
        }
        return false;
    }

    /**
     * is this device supports SFLOW.
     *
     * @param device DeviceInfo
     */
    public static boolean isSflowSupported(DeviceInfo device) {
        String sysOid = device.getSysObjId();
        if (DevMap.getBooleanProperty(sysOid, "Capabilities.isSFLOW", false)) {
            return true;
        }
        return false;
    }

    /**
     * is this device a bridge or Switch.
     *
     * @param sysOid String
     */
    public static boolean isSwitch(String sysOid) {
        // Reads only DevMap. getIcType checks it first and falls back to a live bridge MIB probe
        // when it is false.
        return DevMap.getBooleanProperty(sysOid, "Capabilities.isSwitch",
                false);
    }

    /**
     * get device system oid.
     *
     * @param ipAddr String
     * @param readComm String
     * @param devId Device ID
     */
    public static String getDeviceSysOid(String ipAddr, String readComm,
            DevID devId) {
        // With a devId, getStandardDriver(ipAddr, devId) already reads the sysOid with the generic
        // driver to choose a specific one, and the chosen driver then reads it again, so two SNMP
        // requests are sent; without a devId only the generic driver is used.
        try {
            DiscoDeviceIF stdDriver = null;
            if (devId != null) {
                stdDriver = getStandardDriver(ipAddr, devId);
            } else {
                stdDriver = getStandardDriver(ipAddr);
            }
            // A null devId is replaced by a default one carrying the given read community. If the
            // address cannot be resolved, the resulting NullPointerException falls to the catch
            // and null is returned.
            if (devId == null) {
                devId = getDefaultDevID(ipAddr);
                devId.setSnmpReadCommName(readComm);
            }
            String sysOid = null;
            if (stdDriver != null) {
                sysOid = stdDriver.getSysOid(devId);
            }
            return sysOid;

        } catch (Exception ex) {
            // Every failure, including an SNMP timeout, becomes null, which getDeviceSnmpVersion
            // treats as the current version not answering.
            return null;
        }
    }

    /**
     * get device system oid.
     *
     * @param ipAddr String
     * @param readComm String
     */
    public static String getDeviceSysOid(String ipAddr, String readComm) {
        // getDevID may return null, which sends the call down the branch that builds a default
        // DevID and uses the generic driver.
        DevID devId = getDevID(ipAddr, readComm);
        return getDeviceSysOid(ipAddr, readComm, devId);
    }

    /**
     * Read the complete ipinterface data from a device using getIpInterfaces.
     * This method retrieves ip address table information and Interfaces table
     * descriptions.
     *
     * @param info domain information
     * @param dev the DeviceInfo object of device to whom you need to read the
     *            Complete IPInterfaces
     */
    public static ArrayList<InterfaceInfo> getCompleteIpInterfaces(
            DomainInfo info, DeviceInfo dev) throws Exception {
    	
    	// Interfaces are returned exactly as the driver reports them: loopback and zero addresses
    	// are not filtered, and nothing is added to dev, unlike the (DeviceInfo, DiscoDeviceIF)
    	// overload.
    	DiscoDeviceIF driver = getStandardDriver(dev);
        DevID id = dev.getDevID();
        if (id == null) {
            id = getDefaultDevID(dev.getPrimaryIpAddress());
        }

        return driver.getIpInterfaces(id);
    }

    /**
     * Get Subnet information for this Device.
     */
    public static SubnetData getSubnet(DeviceInfo dev, DevID devId)
            throws Exception {
        SubnetData subdata = null;
        // DevID precedence is the one stored on dev, then the argument, then a default built from
        // dev.getIpAddress().
        DiscoDeviceIF driver = getStandardDriver(dev);
        DevID id = dev.getDevID();
        if (id == null) {
            id = (devId != null) ? devId : getDefaultDevID(dev.getIpAddress());
        }
        // A null mask means no SubnetData is built and the caller receives null. Driver exceptions
        // propagate to the caller.
        String sMask = driver.getSubnetMask(id);
        if (sMask != null) {
            String sub = (DeviceUtil.getSubnetAddr(dev.getIpAddress(), sMask));
            Log.println("Subnet IP is : " + sub);
            subdata = new SubnetData(sub);
            subdata.setSubnetMask(sMask);
        }
        return subdata;
    }

    /**
     * get Disco Device Info Driver.
     *
     * @param ipAddr IP Address
     * @param sysOid Sys OID
     */
    public static DiscoDevInfoIF getDiscoDevInfoDriver(String ipAddr,
            String sysOid) {
        DiscoDevInfoIF discoDevInfoDrv = null;
        try {
            // The lookup is by sysOid only; the address appears only in the log lines. A missing
            // registration and a lookup exception both return null, and getDeviceUniqueId and
            // updateFirmwareInfo switch to their fallbacks on null.
            discoDevInfoDrv = (DiscoDevInfoIF) DevClass.getDriver(sysOid,
                    DiscoDevInfoIF.NAME);

            if (discoDevInfoDrv == null) {
                StringBuffer strb = new StringBuffer();

                strb.append("DeviceUtil.getDiscoDeviceInfoDriver: driver ");
                strb.append("DiscoDevInfo");
                strb.append(" does not exist for ");
                strb.append(ipAddr);
                strb.append(", ");
                strb.append(sysOid);

                Log.println(strb.toString());
            }
        } catch (Exception ex) {
            StringBuffer strb = new StringBuffer();

            strb.append("DeviceUtil.getDiscoDeviceInfoDriver: get driver  ");
            strb.append("DiscoDevInfo");
            strb.append(" failed for ");
            strb.append(ipAddr);
            strb.append(": ");
            strb.append(ex.getMessage());

            Log.println(strb.toString());
        }

        return discoDevInfoDrv;
    }

    /**
     * get standard driver for IP Address.
     *
     * @param ipAddress IP Address
     * @param devId Device ID
     */
    static DiscoDeviceIF getStandardDriver(String ipAddress, DevID devId) {
        // The generic driver doubles as the fallback. It is returned for a null address, when no
        // specific driver is registered for the sysOid it reads, and when reading the sysOid
        // throws.
        DiscoDeviceIF driver = getStandardDriver();
        if (ipAddress == null) {
            return driver;
        }
        try {
            // An SNMP read against the device with devId, so the driver choice depends on live
            // credentials and reachability rather than on a stored sysOid.
            String sysOid = driver.getSysOid(devId);
            DiscoDeviceIF specificDriver =
                    (DiscoDeviceIF) DevClass.getDriver(sysOid,
                            DiscoDeviceIF.NAME);

            if (specificDriver == null) {
                driver.setDiscoDeviceTracer(DiscoveryAgentComponent
                        .getDevObjTracer());
                return driver;
            }
            specificDriver.setDiscoDeviceTracer(DiscoveryAgentComponent
                    .getDevObjTracer());
            return specificDriver;

        } catch (Exception ex) {

            // The fallback returned from this catch has no tracer attached, unlike the two normal
            // return paths.
            return driver;
        }

    }

    /**
     * get Sub net mask.
     *
     * @param ipAddr IP Address
     * @param readComm readcommunity string
     */
    public static String getSubnetMask(String ipAddr, String readComm)
            throws Exception {
        // Despite the throws clause, failures are logged and null is returned. A fresh DevID is
        // built from the address and community on each call.
        String mask = null;
        try {
            DiscoDeviceIF stdDriver = getStandardDriver(ipAddr);
            DevID devId = getDevID(ipAddr, readComm);
            mask = stdDriver.getSubnetMask(devId);
        } catch (Exception ex) {
            Log.printError("Failed reading subnet mask for" + ipAddr, ex);
        }
        return mask;
    }

    /**
     * get device Subnet Mask .
     *
     * @param ipAddr IP Address
     * @param devId Device ID
     */
    public static String getDeviceSubnetMask(String ipAddr, DevID devId)
            throws Exception {
        // Unlike getSubnetMask, there is no catch here: driver exceptions reach the caller, and
        // devId is passed to the driver as given.
        DiscoDeviceIF stdDriver = getStandardDriver(ipAddr);
        return stdDriver.getSubnetMask(devId);
    }

    /**
     * get IP address MAC address mapping.
     *
     * @param ipAddr IP Address
     * @param devId Device ID
     */
    public static String getMacAddress(String ipAddr, DevID devId) {

        try {
            DiscoDeviceIF stdDriver = getStandardDriver(ipAddr);
            // The sysOid is read from the device with the generic driver to decide which of the
            // three read paths below to use.
            String sysOid = stdDriver.getSysOid(devId);

            if (isColubris(sysOid)) {
                // Colubris devices are read through the sysOid-specific driver, which
                // getStandardDriver(ipAddr, devId) selects after a second sysOid read. Voyager
                // devices use the generic driver with the boolean flag set, and all others use the
                // generic driver's plain call.
                DiscoDeviceIF colubrisDriver =
                        getStandardDriver(ipAddr, devId);

                return colubrisDriver.getMacAddress(devId);
            } else if (isVoyager(sysOid)) {
                return stdDriver.getMacAddress(devId, true);
            }

            return stdDriver.getMacAddress(devId);
        } catch (Exception ex) {
            Log.printError("getMacAddress failed for " + ipAddr, ex);
        }

        // Reached only after an exception; a null returned by the driver itself is passed through
        // by the returns above.
        return null;
    }

    /**
     * get DNS Naem associated with IP Address.
     */
    public static String getDnsName(String ipAddr) {
        // getHostName does a reverse lookup and, well known, returns the textual address when no
        // name is found, so only a failure of getByName reaches the fallback below.
        try {
            InetAddress inetAddr = InetAddress.getByName(ipAddr);
            return inetAddr.getHostName();
        } catch (Exception ex) {
            Log.println("getDnsName failed for " + ipAddr);
        }

        /*
         * Return a host name that can be converted back to the IP address.
         */
        return ipAddr;
    }

    /**
     * get Host IP Address.
     */
    public static String getHostAddress(String ipAddr) {
        try {
            // A host name is resolved to dotted form and a literal address is returned in the form
            // InetAddress prints it; unresolvable input is handed back unchanged.
            InetAddress inetAddr = InetAddress.getByName(ipAddr);
            return inetAddr.getHostAddress();
        } catch (Exception ex) {
            Log.println("getHostAddress failed for " + ipAddr);
        }

        /*
         * Return a host name that can be converted back to the IP address.
         */
        return ipAddr;
    }

    /**
     * is this valid IP Address?
     *
     * @param ipAddr IP Address
     */
    public static boolean isValidIpAddr(String ipAddr) {
        // Delegates to isValidAddress; any runtime exception it raises is logged and counted as
        // invalid instead of propagating.
        if (ipAddr == null) {
            return false;
        }
        try {
            if (isValidAddress(ipAddr)) {
                return true;
            } // of if valid ip address
            else {
                return false;
            } // of else invalid ip address

        } // of try
        catch (Exception ex) {
            Log.println("DeviceUtil.isValidIpAddr failed for " + ipAddr);
            return false;
        } // end of catch
    } // of isValidIpAddr

    /**
     * is this valid IP Address?
     *
     * @param ipAddr IP Address
     */
    public static boolean isValidAddress(String ipAddr) {
        if (ipAddr == null) {
            return false;
        }
        if (ipAddr.charAt(0) == '0') {
            return false;
        }
        // StringTokenizer drops empty tokens between dots, so the count checked after the loop is
        // the number of numeric fields, and exactly four are required.
        StringTokenizer st = new StringTokenizer(ipAddr, ".");
        int count = 0;
        while (st.hasMoreTokens()) {
            String tokVal = st.nextToken();
            try {
                int val = Integer.parseInt(tokVal);
                if (val < 0 || val > 255) {
                    return false;
                }
                if (count == 0) {
                    // reject first octets 224 and above (multicast/reserved)
                    char first3bits = (char) (val >>> 5);
                    if (first3bits == 7) {
                        return false;
                    }
                }

            } catch (NumberFormatException nfe) {

                return false;
            }
            count++;
        }
        if (count != 4) {
            return false;
        }

        return true;
    } // of isValidAddress

    /**
     * get unique device identifier, if it can not be determined based on
     * standard devices.
     */
    public static String getUnknownDeviceUniqueId(String ipAddr) {
        String uniqueId = null;
        String dnsName = getDnsName(ipAddr);

        if (dnsName != null) {
            uniqueId = ipAddr + ":" + dnsName;
        } else {
            uniqueId = ipAddr + ":" + ipAddr;
        }
        return uniqueId;
    }

    /**
     * get unique device identifier.
     */
    public static String getDeviceUniqueId(String ipAddr, String sysOid,
            String mac, DevID devId) {
        String uniqId = null;
        String macAddr = null;
        try {
            // Three sources are tried in order: the unique ID from the sysOid-specific
            // DiscoDevInfo driver, then the caller's MAC, then a MAC read from the device. If none
            // gives an ID, or anything throws, null is returned.
            DiscoDevInfoIF discoDevInfo = getDiscoDevInfoDriver(ipAddr, sysOid);
            if (devId == null) {
                // Without a supplied DevID, the default one uses the community public.
                devId = getDefaultDevID(ipAddr);
                devId.setSnmpReadCommName("public");
            }

            if (discoDevInfo != null) {
                uniqId = discoDevInfo.getUniqueId(devId);
                if (DomainController.addRegionId()) {
                    // With region IDs on, the driver ID is joined to the region with a hyphen,
                    // while both MAC forms below append the region directly after the MAC with no
                    // separator.
                    return uniqId + "-" + DomainController.getRegionId();
                }

                return uniqId;
            } else if ((mac != null) && (mac.length() > 10)) {
                if (DomainController.addRegionId()) {
                    return sysOid + "-" + mac + DomainController.getRegionId();
                }

                return (sysOid + "-" + mac);
            } else {

                // Follows getMacAddress's Voyager handling, but Colubris devices get no separate
                // path here.
                DiscoDeviceIF stdDriver = getStandardDriver(ipAddr, devId);
                if (DeviceUtil.isVoyager(sysOid)) {
                    macAddr = stdDriver.getMacAddress(devId, true);
                } else {
                    macAddr = stdDriver.getMacAddress(devId);
                }

                if ((macAddr != null) && (macAddr.length() > 10)) {
                    if (DomainController.addRegionId()) {
                        return sysOid + "-" + macAddr
                                + DomainController.getRegionId();
                    }

                    return (sysOid + "-" + macAddr);
                }
            }
        } catch (Exception ex) {
            Log.println("DeviceUtil.getDeviceUniqueId failed for " + ipAddr
                    + ": " + ex.getMessage());
        }

        return null;
    } // of method getDeviceUniqueId

    /**
     * is this Voyager device?
     *
     * @param sysOid
     */
    public static boolean isVoyager(String sysOid) {

        // Selects the getMacAddress(devId, true) variant in getMacAddress and getDeviceUniqueId.
        if (DevMap.getBooleanProperty(sysOid, "Capabilities.isVoyager", false)) {
            return true;
        }
        return false;
    }

    /**
     * is this Colubris device?
     */
    public static boolean isColubris(String sysOid) {

        // Sends getMacAddress through the sysOid-specific driver.
        if (DevMap
                .getBooleanProperty(sysOid, "Capabilities.isColubris", false)) {
            return true;
        }
        return false;
    }

    /**
     * is this Cisco device?
     *
     * @param devSysOid
     */
    public static boolean isCiscoDevice(String devSysOid) {

        // Compares a case-insensitive prefix of devSysOid, of the reference string's length,
        // against that string. The sysOid must be strictly longer than the reference, and a null
        // sysOid throws inside the try and returns false.
        try {
            String oid = "";
            int oidLen = oid.length();
            if (devSysOid.length() <= oidLen) {
                return false;
            }
            // prefix SysOID substring out for matching check
            String oidPrefix = devSysOid.substring(0, oidLen);
            if (!oidPrefix.equalsIgnoreCase(oid)) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This api pings the ip address using InetAddress.isReachable.
     *
     * @param ipAddr
     * @param timeout
     * @return true If device respond via ping
     */
    public static synchronized boolean isReachable(String ipAddr, int timeout) {

        // Synchronized on the class, so concurrent callers probe one at a time. isReachable(null,
        // 0, timeout) lets the platform choose the interface and use its default hop limit, with
        // the timeout in milliseconds. Errors as well as exceptions are caught, so a failed probe
        // just returns false.
        try {
            InetAddress inetAddr = InetAddress.getByName(ipAddr);
            return inetAddr.isReachable(null, 0, timeout);
        } catch (Exception ex) {
            Log.println("JavaPing failed for " + ipAddr + ": "
                    + ex.getMessage());
        } catch (java.lang.Error err) {
            Log.println("JavaPing failed for " + ipAddr + ": "
                    + err.getMessage());
        }
        return false;
    }

    /**
     * Chooses the driver from the stored sysOid and defaults the DevID from the primary address.
     * Returns the driver's SysInfo, or null after logging on any failure.
     */
    static SysInfo updateSysContactInfo(DeviceInfo dev, DevID devId) {
        try {
            DiscoDeviceIF stdDriver = getStandardDriver(dev);
            if (devId == null) {
                devId = getDefaultDevID(dev.getPrimaryIpAddress());
            }

            return stdDriver.getSystemInfo(devId);
        } catch (Exception ex) {
            Log.println("*** get SysContact failed for "
                    + dev.getPrimaryIpAddress());
        }
        return null;
    }

    static ProductInfo updateFirmwareInfo(String ipAddr, String sysOid,
            DevID devId) {
        // Starts as an empty ProductInfo, so a missing DiscoDevInfo driver still yields a non-null
        // result.
        ProductInfo prodInfo = new ProductInfo();

        DiscoDevInfoIF discoDevInfoDrv = getDiscoDevInfoDriver(ipAddr, sysOid);
        if (discoDevInfoDrv == null) {
            return prodInfo;
        }

        try {
            if (devId == null) {
                devId = getDefaultDevID(ipAddr);

            }

            // The driver's result replaces the empty object, so a null from getProductInfo is
            // returned as null.
            prodInfo = discoDevInfoDrv.getProductInfo(devId);

            if (prodInfo != null) {
                // only get Access Point's ProductID from the device
                boolean isAP = DevMap.getBooleanProperty(sysOid,
                        "Capabilities.isAccessPoint", false);
                String productNum = "";
                if (isAP) {
                    productNum = discoDevInfoDrv.getProductID(devId);
                    Log.println("For AccessPoint " + ipAddr
                            + ", productNum : " + productNum
                            + " read from the device ");
                    prodInfo.m_productNumber = productNum;
                }
            }
            return prodInfo;
        } catch (Exception ex) {
            Log.println("updateFirmwareInfo.getProductInfo failed: "
                    + ex.getMessage());
        }
        // If getProductInfo threw, the empty object is returned; if only getProductID threw, the
        // filled ProductInfo is returned without the product number override.
        return prodInfo;
    }

    /**
     * Read the complete IP interfaces information of a device.
     *
     * @param dev The DeviceInfo object of Device to read the IP Interfaces
     *            information
     * @param driver Device driver ip address table readable interface
     * @return List of IP interfaces read from the device
     */
    public static ArrayList<InterfaceInfo> getCompleteIpInterfaces(
            DeviceInfo dev, DiscoDeviceIF driver) throws Exception {

        // The full driver list is returned, including entries filtered out below; only the kept
        // entries are added to dev. On failure, the error is logged and the list read so far, or
        // null, is returned, and entries already added to dev remain.
        ArrayList<InterfaceInfo> list = null;
        try {
            DevID id = dev.getDevID();
            if (id == null) {
                id = getDefaultDevID(dev.getPrimaryIpAddress());
            }

            list = driver.getIpInterfaces(id);
            if (list != null) {
                Iterator<InterfaceInfo> iter = list.iterator();
                while (iter.hasNext()) {
                    InterfaceInfo info = iter.next();
                    if ((info.ipAddr != null)
                            && info.ipAddr.indexOf("127.0.0") == -1
                            && !info.ipAddr.equals("0.0.0.0")) {

                        dev.addInterface(info);
                        Log.println("getCompleteIpInterfaces :: " + info.ipAddr
                                + " : " + info.subnetMask + " : "
                                + info.ifIndex);
                    }
                }
            }

        } catch (Exception ex) {
            Log.printError("Error getting the device interfaces", ex);
        }
        return list;
    } // end of getCompleteIpInterfaces

    /**
     * get device snmp version. Reads the system OID with each candidate snmp
     * version until one answers; the active snmp version of devId is left at
     * that version, or -1 if no system OID was read.
     */
    public static String getDeviceSnmpVersion(DevID devId, boolean doSNMPv1,
            int secVer) {

        // sysOid doubles as the success flag: each later stage runs only while it is still null,
        // and the final null check resets the active version.
        String sysOid = null;

        try {
            String ipAddr = devId.getIpAddress();
            Log.println("Getting SNMP version.. : " + ipAddr
                    + devId.getActiveSnmpVersion());

            // The caller's active version is tried first only when it is 1 or 2; any other value
            // skips to the v3 stage.
            if ((devId.getActiveSnmpVersion() == 1)
                    || (devId.getActiveSnmpVersion() == 2)) {

                Log.println(ipAddr + ":" + devId.getActiveSnmpVersion());

                // reduce timeout and retry for SNMPv1/v2 device
                int timeout = (devId.getSnmpTimeout() - 2000);
                if (timeout < 2000) {
                    timeout = 1000;
                }
                devId.setSnmpTimeout(timeout);

                int retries = devId.getSnmpRetry() - 2;
                if (retries < 1) {
                    retries = 1;
                }
                devId.setSnmpRetry(retries);

                // With a non-null devId, getDeviceSysOid picks the driver through a live sysOid
                // read, so this stage sends two requests when the device answers.
                sysOid = DeviceUtil.getDeviceSysOid(ipAddr,
                        devId.getSnmpReadCommunityName(), devId);
            }

            if (sysOid != null) {
                Log.println(ipAddr + ":" + devId.getActiveSnmpVersion());
                return sysOid;
            }

            Log.println("" + ipAddr + ":"
                    + "Failed, Now try V3, if V3 :"
                    + devId.getActiveSnmpVersion());

            // Now try Version3 if not known
            if ((devId.getActiveSnmpVersion() == 3) || (secVer == 3)) {
                Log.println(ipAddr + "");
                devId.setActiveSnmpVersion(3);
                sysOid = getDeviceSysOid(ipAddr, devId
                        .getSnmpReadCommunityName(),devId);

                if (sysOid != null) {
                    Log.println("V3: Get SYSOID for " + ipAddr
                            + ":" + devId.getActiveSnmpVersion());
                    return sysOid;
                }
            }

            // The secondary v2 stage trims timeout and retries again. If the first stage already
            // trimmed them, 6000 ms becomes 4000 and then 2000, and 5 retries become 3 and then 1.
            if (secVer == 2) {
                // Now try Version2
                Log.println("Secondary version is V2: Geting sysOid for "
                        + ipAddr);
                devId.setActiveSnmpVersion(2);
                int timeout = (devId.getSnmpTimeout() - 2000);
                if (timeout < 2000) {
                    timeout = 1000;
                }
                devId.setSnmpTimeout(timeout);

                int retries = devId.getSnmpRetry() - 2;
                if (retries < 1) {
                    retries = 1;
                }
                devId.setSnmpRetry(retries);

                sysOid = DeviceUtil.getDeviceSysOid(ipAddr,
                        devId.getSnmpReadCommunityName(), devId);

                if (sysOid != null) {
                    Log.println(ipAddr + ":" + devId.getActiveSnmpVersion());
                    return sysOid;
                }
            }

            // Now try Version1
            if (doSNMPv1) {
                Log.println("ALL Failed! " + ipAddr + "");
                devId.setActiveSnmpVersion(1);
                sysOid = getDeviceSysOid(ipAddr, devId
                        .getSnmpReadCommunityName(),devId);

                if (sysOid != null) {
                    Log.println(ipAddr + ":" + devId.getActiveSnmpVersion());
                    return sysOid;
                }
            }

            Log.println(ipAddr + ": unknown version" + "");
        } catch (Exception ex) {
            Log.printError("DeviceUtil.getDeviceSnmpVersion failed for "
                    + devId.getIpAddress() + ": " + ex.getMessage(), ex);
        } catch (java.lang.Error err) {
            Log.printError("DeviceUtil.getDeviceSnmpVersion failed for "
                    + devId.getIpAddress() + ": " + err.getMessage());
        }
        // Reached after all stages fail or after an exception or Error; -1 marks the device as
        // having no working SNMP version.
        if (sysOid == null) {
            devId.setActiveSnmpVersion(-1);
        }
        return sysOid;

    } // of method getDeviceSnmpVersion

    /**
     * Returns DEVICE_TYPE depending on whether it is a Switch or ProCurve other
     * device.
     */
    public static int getIcType(String ipAddr, String sysOid,
            String readComm, DevID devId) {
        try {
            // The order matters: the DevMap switch flag is checked first with no network traffic,
            // then a live bridge MIB probe, then the ProCurve-other prefix test. A sysOid matching
            // none of these, or any exception, yields UNKNOWN_DEVICE_TYPE.
            if (isSwitch(sysOid)) {
                return DEVICE_TYPE_SWITCH;
            }

            if (isBridgeMibSupported(ipAddr, readComm,devId)) {
                /*
                 * Bridge MIB support means it is a bridge or switch.
                 */
                return DEVICE_TYPE_SWITCH;
            }

            if (isProCurveOther(sysOid)) {
                /*
                 * ProcurveOther device support no BridgeMIB.
                 */
                return DEVICE_TYPE_OTHER;
            }
        } catch (Exception ex) {
            Log.println("DeviceUtil.getIcType failed for " + ipAddr + ": "
                    + ex.getMessage());
        }

        return UNKNOWN_DEVICE_TYPE;
    } // of method getIcType

    /**
     * check if this device supports Bridge MIB.
     */
    public static boolean isBridgeMibSupported(String ipAddr, String readComm,
            DevID devId) {
        try {
            // The generic driver is used, and a null devId is replaced by one carrying readComm.
            // Any failure, including an unresolvable address, reads as not supported.
            DiscoDeviceIF stdDriver = getStandardDriver(ipAddr);
            if (devId == null) {
                devId = getDefaultDevID(ipAddr);
                devId.setSnmpReadCommName(readComm);
            }

            return stdDriver.isBridgeMibSupported(devId);
        } catch (Exception ex) {
            return false;
        }
    } // of isBridgeMibSupported

    /**
     * is this ProCurve Other device?
     *
     * @param devSysOid
     */
    public static boolean isProCurveOther(String devSysOid) {

        // Two reference prefixes are tested in turn, case-insensitively. The first is skipped when
        // the sysOid is not longer than it, and the second must match with the sysOid strictly
        // longer. A null sysOid throws and gives false.
        try {
            String procurveOid = "";
            int hpOidLen = procurveOid.length();
            if (devSysOid.length() > hpOidLen) {
                // prefix SysOID substring out for matching check
                String oidPrefix = devSysOid.substring(0, hpOidLen);
                if (oidPrefix.equalsIgnoreCase(procurveOid)) {
                    return true;
                }
            }

            String procurve2oid = "";
            int pc2oidLen = procurve2oid.length();
            if (devSysOid.length() <= pc2oidLen) {
                return false;
            }

            // prefix SysOID substring out for matching check
            String oidPrefix = devSysOid.substring(0, pc2oidLen);
            if (!oidPrefix.equalsIgnoreCase(procurve2oid)) {
                return false;
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * get host unique ID (sysOid + IP address of the host).
     */
    public static String getHostUniqueId(String ipAddr, String sysOid) {
        return (sysOid + "-" + ipAddr);
    }

    /**
     * Retrieve the subnet address from a known an IP address and Subnet Mask
     * address. This method used the bitwise AND operation between ip addresses
     * to obtain the subnet address information.
     *
     * @param ipAddr IP Address
     * @param subnetMask Subnet Mask
     */
    public static String getSubnetAddr(String ipAddr, String subnetMask) {

        // Both strings must be dotted-decimal with four fields, or toIpAddrChars throws
        // NumberFormatException, which is not caught here.
        char[] ipChars = toIpAddrChars(ipAddr);
        char[] mask = toIpAddrChars(subnetMask);
        char[] subnet = new char[4];

        int i = 0;
        for (i = 0; i < 4; i++) {
            if (mask[i] != 255) { // 255 -> 11111111
                char ch = (char) (mask[i] & ipChars[i]);
                subnet[i] = ch;
                break;
            } else {
                subnet[i] = ipChars[i];
            }
        }

        try {
            // toIpAddrStr throws only for a length other than four, and this array is always four
            // long.
            return (toIpAddrStr(subnet));
        } catch (Exception ex) {
            return null;
        }

    } // of getSubnetAddr

    /**
     * Translate an IP address string (dotted-decimal) to an IP address char
     * array form, NumberFormatException is thrown if the IP address is not of
     * correct foramt.
     */
    public static char[] toIpAddrChars(String ddIpAddr)
            throws NumberFormatException {
        // The token count is checked before parsing, so 1.2.3 or 1.2.3.4.5 throws at once. Each
        // field is parsed with Integer.parseInt and stored as a char, so a non-numeric field also
        // throws NumberFormatException; field values are not range-checked here.
        char[] charsIp = new char[4];
        StringTokenizer st = new StringTokenizer(ddIpAddr, ".");
        int ntokens = st.countTokens();

        if (ntokens == 4) {
            int i = 0;

            while (st.hasMoreTokens()) {
                charsIp[i++] = (char) Integer.parseInt(st.nextToken());
            } // of while
        } else {
            throw new NumberFormatException("Incorrect IP address: " + ddIpAddr);
        } // of else not dotted-decimal format

        return charsIp;
    }

    /**
     * Translate an IP address in char array to dot-decimal string.
     */
    public static String toIpAddrStr(char[] ipAddrChars)
            throws NumberFormatException {
        if (ipAddrChars.length != 4) {
            throw new NumberFormatException("Incorrect ipAddr format.");
        }
        // Appends each char's numeric value, with a dot after each of the first three, so {10, 1,
        // 0, 0} becomes 10.1.0.0.
        StringBuffer ipStr = new StringBuffer();
        int val = 0;
        for (int i = 0; i < ipAddrChars.length; i++) {
            val = ipAddrChars[i];
            if (i <= 2) {
                ipStr.append(val);
                ipStr.append(".");
            } else {
                ipStr.append(val);
            }
        } // of for ipAddrChars
        return ipStr.toString();
    }

    /**
     * Update the DevID CLI parameters from DeviceAccessCredentials object.
     *
     * @param devId Device ID object to be initialized
     * @param ac Device Access Credentials
     */
    public static void updateCliParameters(DevID devId,
            DeviceAccessCredentials ac) {

        boolean ssh = false;

        // CLI mode 2 is SSH
        if (ac.getCliMode() == 2) {
            ssh = true;
        }

        // Every other CLI mode passes false for the ssh argument; the user names, passwords, key
        // and SSH auth setting are copied into devId as given.
        devId.setCliParameters(ac.getCliManagerUserName(), ac
                .getCliManagerPassword(), ac.getCliOperatorUserName(), ac
                .getCliOperatorPassword(), ac.getCliSSHKey(), ssh, ac
                .getCliSshAuth());
    }

    /**
     * post progress of the agent scanning a device to the domain server.
     *
     * @param devInfo
     * @param clientId Client ID
     * @param evtId Event ID, -1 means nothing is posted
     * @param ipAddr Ip Address
     * @param percentComplete Percentage completion
     * @param statusMesg Message
     */
    static void postDiscoverDeviceProgress(DeviceInfo devInfo, long clientId,
            long evtId, String ipAddr, int percentComplete, String statusMesg) {

        // An event ID of -1 suppresses both the message and the log line; any other value is used
        // only for this check.
        if (evtId == -1) {
            return;
        }

        DiscoStatusPayload payload =
                new DiscoStatusPayload();
        payload.m_clientID = clientId;
        payload.m_ipAddress = ipAddr;
        payload.m_percComplete = percentComplete;
        payload.m_status = statusMesg;
        // Reaching 100 percent marks manual discovery done on devInfo before the message is built,
        // so the flag is set even if the post then fails.
        if (percentComplete == 100) {
            Log.println("Set to 100 % ...");
            if (devInfo != null)
                devInfo.setManualDiscoDone(true);
        }
        // The payload pairs the device with its status and is sent from this agent's domain
        // address to the domain server address with type disco.
        Object[] payload1 = new Object[] { devInfo, payload };
        try {

            Msg msg1 = new Msg(new DAddr(DomainController.getDomainId()),
                    DomainController.getSerAddr(), "disco",
                    4L, payload1);

            DiscoveryAgent.getDispatcher().postMsg(msg1);
        } catch (Exception ex) {
            Log.println("postDiscoverDeviceProgress Failed: :" + ipAddr);
        }

        // The log line is written whether or not the post succeeded.
        StringBuffer strBuf = new StringBuffer(
                "Discovery: posted ManuDiscoverDeviceProgress event for ");

        strBuf.append("clientId: ");
        strBuf.append(clientId);
        strBuf.append(", ipAddr: ");
        strBuf.append(ipAddr);
        strBuf.append(", completed: ");
        strBuf.append(percentComplete);
        strBuf.append(", info ");
        strBuf.append(statusMesg);

        Log.println(strBuf.toString());
    }

    /**
     * Get the SNMP V3 EngineID of the devIP.
     */
    public static String getSnmpEngineID(DeviceInfo devInfo, DevID devId,
            DiscoDeviceIF stdDriver) {
        // The engine ID comes from the supplied driver and devId; any failure gives null after
        // logging.
        try {
            devInfo.getIpAddress();
            String engineId = stdDriver.getSnmpEngineID(devId);
            Log.println("getSnmpEngineID: for IP " + devId.getIpAddress() + ""
                    + engineId);

            return engineId;
        } catch (Exception ex) {
            Log.println("getSnmpEngineID failed for " + devInfo.getIpAddress()
                    + ex.getMessage());
            return null;
        }
    }

    /**
     * add trap receiver.
     *
     * @param devInfo Device Information
     */
    static void addTrapReceiver(DeviceInfo devInfo) {
        DeviceManagerDevIF trapRecvIF = null;
        String err;

        // Resolves the local host only once, so later calls reuse the cached address. If
        // resolution fails, s_localHost stays null and is passed on unchanged.
        if (s_localHost == null) {
            getSysLocalHost();
        }

        try {

            new Target(devInfo.getIpAddress(), devInfo
                    .getDeviceAccessCredentials().getSnmpwriteCommunity(),
                    devInfo.getSysObjId());

            // The DeviceManager driver is looked up by the stored sysOid. A null driver or a
            // lookup failure logs and returns without contacting the device.
            trapRecvIF =
                    (DeviceManagerDevIF) DevClass.getDriver(devInfo
                            .getSysObjId(),
                            "DeviceManager");
            if (trapRecvIF == null) {
                Log.printError("Get TrapReceiver driver failed (trapRecvIF == null) for "
                        + devInfo.getIpAddress()
                        + ","
                        + "DeviceManager"
                        + ","
                        + devInfo.getSysObjId());
                return;
            }
        } catch (Exception ex) {
            Log.printError("Get TrapReceiver driver failed for "
                    + devInfo.getIpAddress() + ","
                    + "DeviceManager" + ","
                    + devInfo.getSysObjId());
            return;
        }

        try {
            // The receiver is set through the DevID stored on devInfo, with no filter. Verifier,
            // IO and other exceptions are each logged and swallowed, so the caller sees no
            // failure.
            trapRecvIF.setTrapReceiver(devInfo.getDevID(), new TrapReceiver(
                    s_localHost, TrapReceiver.FILTER_NONE));
            Log.println("trap receiver added successfully for "
                    + devInfo.getIpAddress());

        } catch (VerifierException vex) {
            err = "add trap receiver failed for " + devInfo.getIpAddress();
            Log
                    .printError("DeviceUtil: " + err + ", " + vex.getMessage(),
                            vex);

            if (vex.getErrorCode() != VerifierException.DUPLICATE_ERROR) {
            }
        } catch (IOException ioe) {
            err = "add trap receiver failed for " + devInfo.getIpAddress();
            Log.println("DeviceUtil: " + err + ", " + ioe.getMessage());
        } catch (Exception ex) {
            err = "add trap receiver failed for " + devInfo.getIpAddress();
            Log.println("DeviceUtil: " + err + ", " + ex.getMessage());
        }
    }

    /**
     * update traffic properties.
     *
     * @param devInfo
     * @param devId
     */
    static void updateTrafficProps(DeviceInfo devInfo, DevID devId) {

        Log.println("DeviceUtil.updateTrafficProps for "
                + devInfo.getIpAddress());
        TrafficDriverIF trafficDrv = null;
        try {
            // Without a traffic driver for the sysOid, the method returns early and devInfo's
            // traffic caps are left as they were.
            trafficDrv =
                    (TrafficDriverIF) DevClass.getDriver(devInfo
                            .getSysObjId(),
                            TrafficDriverIF.NAME);
            if (trafficDrv == null) {
                Log.println("updateTrafficProps: Get driver (NULL) failed for "
                        + devInfo.getIpAddress() + ","
                        + devInfo.getSysObjId() + ","
                        + "driver " + "TrafficDriver");

                return;
            }

        } catch (Exception ex) {
            Log.printError("updateTrafficProps: Get driver (NULL) failed for "
                    + devInfo.getIpAddress() + "," + devInfo.getSysObjId()
                    + "," + "driver "
                    + "TrafficDriver", ex);
            return;
        }

        try {
            if (devId == null) {
                devId = getDefaultDevID(devInfo.getIpAddress());
            }

            // Capabilities are read first; the RMON and extended RMON maps are then fetched only
            // when the caps report support for them.
            TrafficCaps caps = trafficDrv.getCaps(devId);
            Log.println("TrafficPropsInfo: " + caps.toString());

            if (caps.isRmonSupported()) {
                // Each map read has its own try, so a failing map is logged and the caps are still
                // stored without it.
                try {
                    LinkedHashMap rmonStatsMap =
                            trafficDrv.getRmonIndexMap(devId);

                    Log.println("traffic-RmonIndexMap: "
                            + rmonStatsMap.toString());

                    caps.setRmonStatsMap(rmonStatsMap);
                } catch (Exception msge) {
                    Log.println("trafficDriver: unable to get RMON stats map for "
                            + devInfo.getIpAddress() + ": "
                            + msge.getMessage());
                }
            }

            if (caps.isXRmonSupported()) {

                try {
                    LinkedHashMap xRmonStatsMap =
                            trafficDrv.getXRmonSamplerMap(devId);

                    Log.println(" traffic-xRmonIndexMap: "
                            + xRmonStatsMap.toString());

                    caps.setxRmonStatsMap(xRmonStatsMap);

                } catch (Exception msge) {
                    Log.println("trafficDriver: unable to get X-RMON sampler map for "
                            + devInfo.getIpAddress() + ": "
                            + msge.getMessage());

                }
            }

            // Caps are stored only when getCaps and the log line succeed; any other exception or
            // Error skips this step.
            devInfo.setTrafficCaps(caps);
        } catch (Exception ex) {
            Log.printError("updateTrafficProps failed for " + devInfo.getIpAddress()
                    + ": " + ex.getMessage(), ex);
        } catch (java.lang.Error err) {
            Log.printError("updateTrafficProps failed for " + devInfo.getIpAddress()
                    + ": " + err.getMessage());
        }
        // destroy is called on the driver once the try completes or a failure has been caught; the
        // early returns above leave before this point.
        trafficDrv.destroy();
    } // end of updateTrafficProps

    /**
     * update port friendly names (ifAlias set by user) if any.
     *
     * @param devInfo Device information
     * @param devId Device ID
     * @param portsList List of ports
     * @param drv driver used to read the friendly names
     */
    public static void updatePortFriendlyNames(DeviceInfo devInfo,
            DevID devId, ArrayList<PortInfo> portsList, DiscoDeviceIF drv) {

        try {
        	
            Log.println("updatePortFriendlyNames for "
                    + devInfo.getIpAddress());
            // The DevID defaults from the primary address, while the log lines and the fallback
            // driver use getIpAddress.
            if(devId == null) {
            	devId = getDefaultDevID(devInfo.getPrimaryIpAddress());
            }
            
            // Without a supplied driver, the sysOid-specific one is chosen through a live sysOid
            // read and marked opened before use.
            if (drv == null) {
                Log.println("updatePortFriendlyNames: IfAliasInterface driver does not exist for "
                        + devInfo.getIpAddress());
                drv = getStandardDriver(devInfo.getIpAddress(), devId);
                drv.setOpened(true);
            }

            Iterator it = portsList.iterator();
            while (it.hasNext()) {
                PortInfo portInfo = (PortInfo) it.next();
                // Every port gets an entry in the index-to-description map and one in the
                // friendly-name map, an empty string when the device has no name, so both maps
                // cover the same ifIndex values. A failure mid-list stops the loop, and ports
                // already handled stay recorded.
                devInfo.addElementToPortIndexDescMap(portInfo.getIfIndex(),
                        portInfo.getPortName());

                String friendlyName =
                        drv.getFriendlyPortName(devId, portInfo.getIfIndex());
                if (friendlyName != null && friendlyName.length() > 0) {
                    portInfo.setFriendlyName(friendlyName);
                    devInfo.addElementToPortIndexFmMap(portInfo.getIfIndex(),
                            friendlyName);
                } else {
                    friendlyName = "";
                    devInfo.addElementToPortIndexFmMap(portInfo.getIfIndex(),
                            friendlyName);
                }
            }
            devInfo.printPortIndexDecMap();

        } catch (Exception ex) {
            Log
                    .println("DiscoMgr.updatePortFriendlyNames failed for "
                            + devInfo.getIpAddress() + ": " + ex.getMessage());
        }
    }

    /**
     * ping by IP Address.
     *
     * @param ipAddr
     */
    public static boolean pingByAddr(String ipAddr, DeviceAccessCredentials dc,
            int retries, int timeout) {

        try {
            // The default DevID is populated from the credentials with both the v1/v2 communities
            // and the v3 user data, so whichever version is made active has its parameters.
            DevID devId = getDefaultDevID(ipAddr);
            if (dc != null) {
                devId.setSnmpParameters(dc.getSnmpReadCommunity(), dc
                        .getSnmpwriteCommunity(), dc.getSnmpTimeout(), dc
                        .getSnmpRetries());

                devId.setSnmpParameters(dc.getSnmpUserName(), dc
                        .getSnmpAuthPasswd(), dc.getSnmpPrivPasswd(), dc
                        .getSnmpAuthType(), dc.getSnmpPrivType(), dc
                        .getSnmpTimeout(), dc.getSnmpRetries());

                // map the credentials auth type to the DevID auth hash
                if (dc.getSnmpAuthType() == 2) {
                    // Credential auth types 1, 2 and 3 become hash values 0, 1 and 2 across these
                    // branches; any other type leaves the DevID's hash as it was.
                    devId.setSnmpAuthHash(1);
                } else if (dc.getSnmpAuthType() == 3) {
                    devId.setSnmpAuthHash(2);
                } else if (dc.getSnmpAuthType() == 1) {
                    devId.setSnmpAuthHash(0);
                }

                devId.setActiveSnmpVersion(dc.getSnmpVersion());

                // The ssh argument is passed as false here, whatever the CLI mode, while the port
                // and SSH version are set just below.
                devId.setCliParameters(dc.getCliManagerUserName(),
                        dc.getCliManagerPassword(),
                        dc.getCliOperatorUserName(), dc
                                .getCliOperatorPassword(), dc.getCliSSHKey(),
                        false, dc.getCliSshAuth());

                devId.setCliRetry(dc.getCliRetries());
                devId.setSSHPort(dc.getCliSshPort());
                devId.setSSHVersion(dc.getCliSshVersion());
            }

            // The timeout and retry arguments replace the values just copied from the credentials.
            devId.setSnmpTimeout(timeout);
            devId.setSnmpRetry(retries);

            String sysOid = null;
            try {
                DiscoDeviceIF stdDriver = getStandardDriver();
                sysOid = stdDriver.getSysOid(devId);
            } catch (Exception oex) {
            }

            // When the primary version gives no sysOid, the secondary version, if greater than 0,
            // is made active and the read repeated. With null credentials this dereference throws,
            // and the outer catch returns false.
            if (sysOid == null) {
                /*
                 * First version failed, now try secondary snmp version if there
                 * is any.
                 */
                if (dc.getSecondarySnmpVersion() > 0) {
                    devId.setActiveSnmpVersion(dc.getSecondarySnmpVersion());
                    Log.println("Now try the secondary SNMP version : "
                            + dc.getSecondarySnmpVersion());
                    try {
                        DiscoDeviceIF stdDriver2 = getStandardDriver();
                        sysOid = stdDriver2.getSysOid(devId);
                    } catch (Exception oex) {
                    }

                    if (sysOid == null) {
                        return false;
                    }

                } else {
                    return false;
                }
            }

            Log.println("SnmpPing.pingByAddr: " + ipAddr + ", version "
                    + devId.getActiveSnmpVersion() + "");

            // True means the device answered a sysOid read, so reachability here is judged by
            // SNMP, not ICMP.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * is IP Forwarding Enabled.
     *
     * @param devInfo
     */
    public static boolean isIpForwardingEnabled(DeviceInfo devInfo,
            DevID devId, DiscoDeviceIF stdDriver) {
        boolean ipForwardingEnabled = false;
        try {
            devInfo.getIpAddress();
            // Returns false when the driver call fails, so false covers both a disabled and an
            // unreadable setting.
            ipForwardingEnabled = stdDriver.isIpForwardingEnabled(devId);

            Log.println("isIpForwardingEnabled for " + devInfo.getIpAddress()
                    + " : " + ipForwardingEnabled);

            return ipForwardingEnabled;
        } catch (Exception ex) {
            Log.println("isIpForwardingEnabled failed for "
                    + devInfo.getIpAddress() + ex.getMessage());
            return ipForwardingEnabled;
        }
    }

    /**
     * disco Proto Status .
     */
    public static long discoProtoStatus(DeviceInfo dev,
            DiscoDeviceIF stdDriver) {
        // discovery protocol running status
        long status = 0;
        try {
            // The support flags come from DevMap. Only supported protocols are queried on the
            // device; each sets its supported bit, and also its enabled bit when the protocol is
            // running.
            boolean isCdpSupport = DevMap.getBooleanProperty(dev
                    .getSysObjId(), "Capabilities.isCDP", false);
            boolean isLldpSupport = DevMap.getBooleanProperty(dev
                    .getSysObjId(), "Capabilities.isLLDP", false);
            boolean isFdpSupport = DevMap.getBooleanProperty(dev
                    .getSysObjId(), "Capabilities.isFDP", false);

            DevID devId = dev.getDevID();
            // status bits: CDP enabled 1, supported 8; LLDP enabled 2,
            // supported 0x10; FDP enabled 4, supported 0x20
            if (isCdpSupport) {
                if (stdDriver.getCdpStatus(devId)) {
                    status |= 1L | 8L;
                } else {
                    status |= 8L;
                }
                Log.println("isCdpSupport:For mapping tool tip: disProtoStatus ::: "
                        + status);
            }
            if (isFdpSupport) {
                if (stdDriver.getFdpStatus(devId)) {
                    status |= 4L | 0x20L;
                } else {
                    status |= 0x20L;
                }
                Log.println("isFdpSupport:For mapping tool tip: disProtoStatus ::: "
                        + status);
            }
            // LLDP has its own catch, so an LLDP read failure keeps the CDP and FDP bits, while a
            // CDP or FDP failure goes to the outer catch, which returns the bits set so far.
            // Example: CDP running and LLDP supported but off gives 1 | 8 | 0x10 = 0x19.
            try {
                if (isLldpSupport) {
                    if (stdDriver.getLldpStatus(devId)) {
                        status |= 2L | 0x10L;
                    } else {
                        status |= 0x10L;
                    }
                    Log.println("isLldpSupport:For mapping tool tip: disProtoStatus ::: "
                            + status);
                }
            } catch (Exception ex1) {
            }
            return status;
        } catch (Exception ex) {
            Log.printError("DeviceUtil.discoProtoStatus failed for "
                    + dev.getIpAddress());
        }
        return status;
    }

    /**
     * get Default Gateway for TOPO map.
     */
    public static String getDefaultGateway(DeviceInfo dev, DiscoDeviceIF stdDriver) {
        String defGateway = "";
        try {
            DevID devId = dev.getDevID();

            // Returns the driver's value as is, or an empty string after logging when the call
            // throws.
            defGateway = stdDriver.getDefaultGateway(devId);
            Log.println(" defGateway for " + dev.getIpAddress() + ""
                    + defGateway);

            return defGateway;

        } catch (Exception ex) {
            Log.printError("Topo.setSubnetDefaultGateway() Failed for "
                    + dev.getIpAddress());
        }
        return defGateway;
    }

    /**
     * would return true, if the STP is enabled on the ProCurve only device.
     *
     * @param dev
     */
    public static boolean isDeviceStpEnabled(DeviceInfo dev, DiscoDeviceIF stdDriver) {
        try {
            // Only ProCurve-only devices are queried; all others answer false without any SNMP
            // traffic, and so do failures.
            if (!isProCurveOnly(dev)) {
                return false;
            }
            DevID devId = dev.getDevID();

            return stdDriver.isDeviceStpEnabled(devId);
        } catch (Exception ex) {
            Log.println("DeviceUtil.isDeviceStpEnabled failed for "
                    + dev.getIpAddress() + ": " + ex.getMessage());
        }
        return false;
    }

    /**
     * Check loopback supported for certain device class.
     */
    public static boolean isLoopBackSupported(String sysOid) {
        String devClass = null;
        // The class comes from DevMap. A sysOid with no class property returns false; otherwise
        // the class must equal one of the listed names.
        devClass = DevMap.getProperty(sysOid, "class");
        if ((devClass != null)
                && ((devClass.equals("ProCurve 2900"))
                        || (devClass.equals(""))
                        || (devClass.equals("")) || (devClass.equals("")))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * check if this IP is a loop back address.
     *
     * @param devId
     */
    public static boolean isThisIpLoopback(DevID devId) throws Exception {
        try {
            // The mask is read through the sysOid-specific driver. The address counts as loopback
            // only when a non-null mask equals the reference string, and read failures give false.
            DiscoDeviceIF stdDriver = getStandardDriver(devId
                    .getIpAddress(),devId);
            String sMask = stdDriver.getSubnetMask(devId);
            Log.println("Subnet Mask for interface : " + devId.getIpAddress()
                    + "" + sMask);

            if (sMask != null) {
                if (sMask.equals("")) {
                    Log
                            .println("IP is loopback, ignore device.....");
                    return true;
                }
            }

        } catch (Exception ex) {
            Log.printError("getSubnetMask Failed !", ex);
        }
        return false;
    }

    /**
     * Post a warning message to the event server.
     *
     * @param msg
     */
    public static void PostEventToServer(String msg) {
        // Posts through postServerEvent with source Discovery2, unlike PostDeviceDiscoveredEvent,
        // which uses postEvent. Without a gateway the message is only logged.
        JEGateway eventServer = DiscoveryAgentComponent.getEventServer();
        if (eventServer != null) {
            SEvent se =
                    new SEvent("Discovery2",
                            2L, msg);
            eventServer.postServerEvent(se);

            Log.println("Post Warning MGS to server :" + msg);
        } else {
            Log.println("Cannot post MSG -- event server unavailable");
        }

    }

    /**
     * Posts device discovered event to the event server.
     *
     * @param ipAddress device IP address
     */
    public static void PostDeviceDiscoveredEvent(String ipAddress) {
        JEGateway eventServer = DiscoveryAgentComponent.getEventServer();
        if (eventServer != null) {
            SEvent se =
                    new SEvent("Discovery",
                            4194320L, ipAddress);
            eventServer.postEvent(se);

            Log.println("Post PostDeviceDiscoveredEvent in agent :" + ipAddress);
        } else {
            Log.println("Cannot post MSG -- event server unavailable");
        }

    }

    /**
     * convert a MAC address long value to a hex string.
     *
     * @param macAddressAsLong
     */
    public static String getMacAddressAsString(long macAddressAsLong) {
        try {
            // Formatter failures are logged and give null.
            return MacFormatter.convert2hex(macAddressAsLong,
                    2);

        } catch (Exception ex) {
            Log.printError("getMacAddressAsString failed:", ex);
            return null;
        }

    }

    /**
     * get macaddress string to long value.
     *
     * @param macAddress String
     */
    public static long getMacAddressAsLong(String macAddress) {
        try {

            // -1 signals a failed conversion; isVMwareMac treats any value not above 0 as
            // unusable.
            return MacFormatter.convert2long(macAddress);
        } catch (Exception ex) {

            return -1;
        }

    }

    /**
     * Check for Vmware Macs from Computer MAC list.
     *
     * @param targetMac String
     */
    public static boolean isVMwareMac(String targetMac) {

        boolean isVmwareMac = false;
        // The known MAC list comes from DiscoveryAgentComponent; a null or empty list means no MAC
        // counts as VMware.
        ArrayList vmwareMacList = DiscoveryAgentComponent.getKnownMacList();

        try {
            if ((vmwareMacList == null) || (vmwareMacList.size() == 0)) {
                return isVmwareMac;
            }

            // Only the first 8 characters are compared, the width of a colon-separated three-byte
            // prefix such as aa:bb:cc. A shorter or null string throws, and the catch logs it and
            // gives false.
            String strVmwareMac = targetMac.substring(0, 8);

            if (strVmwareMac != null) {
                strVmwareMac = strVmwareMac + "";
                long lMac = getMacAddressAsLong(strVmwareMac);

                if (lMac > 0) {
                    // The list is searched with a Long, so only entries stored as Long values
                    // equal to the converted prefix match.
                    isVmwareMac = vmwareMacList.contains(new Long(lMac));
                }
            }

        } catch (Exception ex) {
            Log.printError("isVMwareMac failed:", ex);
        }
        return isVmwareMac;
    }

    /**
     * check here to check if all are VMWare Mac Addresses.
     *
     * @param macList
     */
    public static boolean checkIfAllAreVmwareMacs(ArrayList<String> macList) {
        // A null or empty list gives false rather than true, so at least one MAC must be present
        // and every one must match.
        if ((macList == null) || (macList.size() == 0)) {
            return false;
        }
        for (String mac : macList) {
            if (!isVMwareMac(mac)) {
                // means we get non-vmware mac
                Log.println(mac + " is not a VMWare MAC address");
                return false;
            }
        }
        return true;
    }

    /**
     * checks if any Vmware Macs on host.
     *
     * @param macList
     */
    public static boolean checkIfAnyVmwareMacs(ArrayList<String> macList) {
        // Stops at the first VMware MAC; a null or empty list gives false.
        if ((macList == null) || (macList.size() == 0)) {
            return false;
        }
        for (String mac : macList) {
            if (isVMwareMac(mac)) {
                // means we get one vmware mac
                Log.println(mac + " is a VMWare MAC address");
                return true;
            }
        }
        return false;
    }

    /**
     * get Stacking info name for device.
     */
    public static String getStackingInfo(String ipAddr, DevID devId,
            String sysOid) {
        try {
            getStandardDriver(ipAddr);

            // Only the sysOids named in this test are asked, through their sysOid-specific driver
            // chosen by a live sysOid read. All other sysOids, and any failure, get Not
            // Applicable.
            if (sysOid.equals("")
                    || (sysOid.equals(""))) {
                DiscoDeviceIF colubrisDriver =
                        getStandardDriver(ipAddr, devId);

                return colubrisDriver.getStackingInfo(devId);
            }
        } catch (Exception ex) {
            Log.printError("Error occurred to getStackingInfo for "
                    + ipAddr, ex);
        }

        return new String("Not Applicable");
    }

} // of class
