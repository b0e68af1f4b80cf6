// Stand-in for the discovery server: listens on the server address (topic "disco"), prints each
// message the agent posts and each event posted to the gateway on one line, answers the agent's
// hello with DISCO_INIT built from a settings file, and turns typed commands into the agent's
// messages.
package com.hp.nis.discovery.server;

import com.hp.jcore.framework.ServerComponent;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.discovery.common.CdpInfo;
import com.hp.nis.discovery.common.DeviceAccessCredentials;
import com.hp.nis.discovery.common.DeviceInfo;
import com.hp.nis.discovery.common.DiscoDevicePackage;
import com.hp.nis.discovery.common.DiscoStatusPayload;
import com.hp.nis.discovery.common.DiscoveryAttribute;
import com.hp.nis.discovery.common.PortClassList;
import com.hp.nis.discovery.common.PortStatusTransferObject;
import com.hp.nis.discovery.common.ProcurveDeviceInfo;
import com.hp.nis.discovery.common.StatusInfo;
import com.hp.nis.discovery.common.SubnetData;
import com.hp.nis.discovery.common.UserDefinedDeviceInfo;
import com.hp.nis.discovery.common.VlanInfo;
import com.hp.nis.doloader.DevID;
import com.hp.nis.eventmgr.agent.common.EventMgrAgent;
import com.hp.nis.eventmgr.common.EventInfo;
import com.hp.nis.tornado.jeg.JEGateway;
import com.hp.nis.tornado.txport.AsyncMessageHandler;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.DispatcherIF;
import com.hp.nis.tornado.txport.Msg;
import com.hp.nis.tornado.txport.TornadoXportException;
import com.hp.nis.tornado.txport.agent.TornadoXportComponent;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DiscoveryServerConsole extends AsyncMessageHandler {
    public static final String TOPIC = "disco";
    static final String LINK_UP_OID = ".1.3.6.1.6.3.1.1.5.4";
    static final String LINK_DOWN_OID = ".1.3.6.1.6.3.1.1.5.3";
    private static final String IP = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}";

    private static final String[][] s_commands = {
        {"manual", "manual <ip> [community]", "manual discovery of one device (4)"},
        {"status", "status", "engine status, answered by a reply (7)"},
        {"pingsubnet", "pingsubnet <ip> <mask> [from,to[|from,to]]", "ping sweep a subnet (8)"},
        {"importsubnet", "importsubnet <ip> <mask> [from,to[|from,to]]", "import a subnet (9)"},
        {"clearsubnets", "clearsubnets", "clear the agent's subnet list (12)"},
        {"delsubnet", "delsubnet <ip> <mask>", "delete a managed subnet (13)"},
        {"stop", "stop all|<id,id...>", "stop all engines or those ids (10)"},
        {"start", "start all|<id,id...>", "start all engines or those ids (11)"},
        {"vlan", "vlan <ip>", "VLAN discovery of a reported device (3)"},
        {"secondary", "secondary <ip>", "secondary discovery of a reported device (5)"},
        {"delete", "delete <ip>", "delete a device (6)"},
        {"exclude", "exclude <ip,ip...>|none", "set the excluded addresses (14)"},
        {"properties", "properties [key=value ...]", "re-send the server settings, with overrides (15)"},
        {"devstatus", "devstatus", "device status message (16)"},
        {"credentials", "credentials <community> [version]", "new agent-wide credentials (17)"},
        {"passive", "passive <ip> <port>", "passive discovery of one port (20)"},
        {"security", "security <ip> [community]", "new access id for a known device (21)"},
        {"cleardevinfo", "cleardevinfo <ip>", "clear a device's secondary discovery info (22)"},
        {"slowdown", "slowdown on|off", "slow the agent down, or not (24)"},
        {"udd", "udd <ip>", "add a user-defined device (30)"},
        {"linkup", "linkup <ip> <port>", "inject a link up event"},
        {"linkdown", "linkdown <ip> <port>", "inject a link down event"},
        {"help", "help", "this list"},
        {"quit", "quit", "shut down"},
    };

    private final DispatcherIF m_dispatcher;
    private final DAddr m_agentAddr;
    private final EventMgrAgent m_eventMgr;
    private final ServerComponent m_component;
    private final File m_settings;
    private final PrintStream m_out;
    /** The last DeviceInfo the agent reported per address. */
    private final Map<String, DeviceInfo> m_devices = new ConcurrentHashMap<>();
    private long m_lastId;
    private volatile boolean m_shutDown;

    /**
     * Subscribes to "disco" at the server address and listens to the gateway; component is what
     * quit shuts down, settings the server settings file.
     */
    public DiscoveryServerConsole(TornadoXportComponent xport, EventMgrAgent eventMgr, JEGateway gateway,
            ServerComponent component, File settings, PrintStream out) throws TornadoXportException {
        super(xport.getServerDispatcher());
        m_dispatcher = xport.getServerDispatcher();
        m_agentAddr = new DAddr(TornadoXportComponent.getAgentAddr());
        m_eventMgr = eventMgr;
        m_component = component;
        m_settings = settings;
        m_out = out;
        gateway.setListener((e, server) -> print("event " + (server ? "server " : "") + e));
        subscribe(TOPIC);
    }

    private void print(String line) {
        synchronized (m_out) {
            m_out.println(line);
            m_out.flush();
        }
    }

    // ---- messages from the agent

    @Override
    protected void processMessage(Msg msg) {
        long type = msg.getDataLong();
        Object p = msg.getPayload();
        Object[] a = p instanceof Object[] ? (Object[]) p : new Object[] {p};
        Object first = a.length > 0 ? a[0] : null;
        String text;
        try {
            switch ((int) type) {
                case 1:
                    print("type 1 hello agent=" + msg.getSource().getAddr());
                    sendInit(msg);
                    return;
                case 2: text = "device " + device(keep((DeviceInfo) first)); break;
                case 3: text = vlan((VlanInfo) first); break;
                case 4: text = progress(keep((DeviceInfo) first), (DiscoStatusPayload) a[1]); break;
                case 5: text = "secondary " + device(keep((DeviceInfo) first)); break;
                case 7: text = a.length >= 2 && first instanceof Collection
                        ? "reply code=" + a[1] + " status" + statusList((Collection<?>) first)
                        : "status" + statusDb((PropertyDB) first);
                    break;
                case 16: text = "poll " + first; break;
                case 18: text = portClasses((PortClassList) first); break;
                case 19: text = portStatus((PortStatusTransferObject) first); break;
                case 23: text = "attributes " + device((DeviceInfo) first); break;
                default: text = Arrays.deepToString(a);
            }
        } catch (RuntimeException e) {
            text = "unreadable payload " + e;
        }
        print("type " + type + " " + text);
    }

    private DeviceInfo keep(DeviceInfo d) {
        if (d != null && d.getIpAddress() != null)
            m_devices.put(d.getIpAddress(), d);
        return d;
    }

    private static String device(DeviceInfo d) {
        if (d == null)
            return "null";
        return "ip=" + d.getIpAddress() + " class=" + d.getClass().getSimpleName() + " sysOid=" + d.getSysObjId()
                + " mac=" + d.getMacAddr() + " ports=" + (d.getPortList() == null ? 0 : d.getPortList().size())
                + " neighbours=" + neighbours(d) + " interfaces=" + d.getInterfaces().size()
                + " addresses=" + d.getIpAddresses();
    }

    /** "n [ip, ip]": the neighbour map's size and the neighbour addresses; the map is only read. */
    private static String neighbours(DeviceInfo d) {
        Map<Integer, ArrayList> map = d.getNeighborMap();
        if (map == null)
            return "0 []";
        for (int tries = 0; ; tries++) {
            try {
                TreeSet<String> ips = new TreeSet<>();
                for (ArrayList<?> list : new ArrayList<>(map.values()))
                    if (list != null)
                        for (Object o : list.toArray())
                            ips.add(o instanceof CdpInfo ? String.valueOf(((CdpInfo) o).cIpAddress) : String.valueOf(o));
                return map.size() + " " + ips;
            } catch (ConcurrentModificationException e) {
                if (tries == 3)
                    return "? (changing)";
            }
        }
    }

    private static String vlan(VlanInfo v) {
        return "vlan ip=" + v.getIpAddress() + " sysOid=" + v.getSysObjId() + " done=" + v.isVlanDiscoDone()
                + " static=" + Arrays.toString(v.getStaticVlans()) + " dynamic=" + Arrays.toString(v.getDynVlans());
    }

    private static String progress(DeviceInfo d, DiscoStatusPayload s) {
        return "progress ip=" + s.m_ipAddress + " percent=" + s.m_percComplete + " client=" + s.m_clientID
                + " device=" + (d == null ? "null" : d.getClass().getSimpleName()) + " text=" + s.m_status;
    }

    private static String statusList(Collection<?> list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : list.toArray()) {
            StatusInfo s = (StatusInfo) o;
            sb.append(' ').append(s == null ? "null" : s.getId() + ":" + s.getStatus());
        }
        return sb.toString();
    }

    /** The periodic status: one subkey per engine id, named after it. */
    private static String statusDb(PropertyDB pdb) {
        StringBuilder sb = new StringBuilder();
        for (int id = 0; id < 16; id++) {
            String status = pdb.getString(String.valueOf(id), "Status", null);
            if (status != null)
                sb.append(' ').append(id).append(':').append(status);
        }
        return sb.toString();
    }

    private static String portClasses(PortClassList l) {
        return "portclass ip=" + l.getDeviceIp() + " ports=" + l.size() + " " + l.getPorts();
    }

    private static String portStatus(PortStatusTransferObject s) {
        return "portstatus ip=" + s.getDeviceIp() + " port="
                + (s.getPortInfo() == null ? "null" : String.valueOf(s.getPortInfo().getPortNumber()))
                + " linkUp=" + s.isLinkUp() + " trigger=" + s.getTriggeredBy() + " info=" + s.getPortInfo();
    }

    /** DISCO_INIT's ten elements, from the server settings. */
    private void sendInit(Msg hello) {
        try {
            PropertyDB db = new PropertyDB(m_settings);
            Vector<SubnetData> subnets = new Vector<>();
            for (String s : db.getString(null, "Subnets", "").split(";"))
                if (!s.trim().isEmpty())
                    subnets.add(subnet(s.trim().split("/", 3)));
            Vector<String> excluded = list(db.getString(null, "ExcludedIps", ""));
            Object[] payload = {db, credentials(db, null, 0), new Vector<DeviceInfo>(),
                db.getInteger(null, "DomainId", 1), subnets, db.getInteger(null, "RegionId", 1), excluded,
                db.getBoolean(null, "NNM", false), db.getBoolean(null, "SlowDown", false), new PropertyDB("Status")};
            m_dispatcher.postMsg(hello.makeResponse(1, payload));
            print("sent 1 init seed=" + db.getString(null, "SeedIpAddress", "") + " subnets=" + subnets
                    + " excluded=" + excluded + " nnm=" + payload[7] + " slowdown=" + payload[8]);
        } catch (IOException | TornadoXportException | RuntimeException e) {
            print("error: no init sent: " + e);
        }
    }

    private static SubnetData subnet(String[] parts) {
        SubnetData sd = new SubnetData(parts[0]);
        sd.setSubnetMask(parts[1]);
        if (parts.length > 2) {
            sd.setRestrictedRange(true);
            sd.setIpAddressRangeStr(parts[2]);
        }
        return sd;
    }

    private static Vector<String> list(String commaList) {
        Vector<String> v = new Vector<>();
        for (String s : commaList.split(","))
            if (!s.trim().isEmpty())
                v.add(s.trim());
        return v;
    }

    /** The agent-wide credentials of the settings; community and version (when not 0) override. */
    private static DeviceAccessCredentials credentials(PropertyDB db, String community, int version) {
        DeviceAccessCredentials c = new DeviceAccessCredentials();
        c.setSnmpVersion(version != 0 ? version : db.getInteger(null, "SnmpVersion", 2));
        c.setSecondarySnmpVersion(db.getInteger(null, "SecondarySnmpVersion", 0));
        c.setSnmpReadCommunity(community != null ? community : db.getString(null, "ReadCommunity", "public"));
        c.setSnmpwriteCommunity(db.getString(null, "WriteCommunity", "private"));
        c.setSnmpTimeout(db.getInteger(null, "SnmpTimeout", 5000));
        c.setSnmpRetries(db.getInteger(null, "SnmpRetries", 1));
        c.setSnmpUserName(db.getString(null, "SnmpUser", ""));
        c.setSnmpAuthPasswd(db.getString(null, "SnmpAuthPasswd", ""));
        c.setSnmpAuthType(db.getInteger(null, "SnmpAuthType", 1));
        c.setCliTimeout(db.getInteger(null, "CliTimeout", 10));
        c.setCliRetries(db.getInteger(null, "CliRetries", 1));
        c.setCliSshPort(db.getInteger(null, "SshPort", 22));
        c.setCliSshVersion(db.getInteger(null, "SshVersion", 2));
        return c;
    }

    // ---- commands

    /** Runs one command line; false once the console has shut down (quit). */
    public boolean execute(String line) {
        String[] w = line.trim().split("\\s+");
        String cmd = w[0].toLowerCase();
        if (cmd.isEmpty())
            return !m_shutDown;
        try {
            if (!run(cmd, w))
                usage(cmd);
        } catch (IOException | TornadoXportException | RuntimeException e) {
            print("error: " + cmd + ": " + e);
        }
        return !m_shutDown;
    }

    private void usage(String cmd) {
        for (String[] c : s_commands)
            if (c[0].equals(cmd)) {
                print("usage: " + c[1]);
                return;
            }
        print("unknown command: " + cmd + " (help lists the commands)");
    }

    /** False when the arguments do not fit the command; nothing is sent then. */
    private boolean run(String cmd, String[] w) throws IOException, TornadoXportException {
        int n = w.length - 1;
        switch (cmd) {
            case "manual": {
                if ((n != 1 && n != 2) || !isIp(w[1]))
                    return false;
                PropertyDB db = new PropertyDB(m_settings);
                long id = ++m_lastId;
                ProcurveDeviceInfo dev = new ProcurveDeviceInfo(w[1]);
                dev.setEventId(id);
                dev.setFinishId(id);
                DiscoDevicePackage pkg = new DiscoDevicePackage();
                pkg.setClientID(id);
                pkg.setReadComm(n == 2 ? w[2] : db.getString(null, "ReadCommunity", "public"));
                pkg.setWriteComm(db.getString(null, "WriteCommunity", "private"));
                pkg.setDeviceAccessCredentials(credentials(db, pkg.getReadComm(), 0));
                pkg.setDevID(devId(w[1], pkg.getDeviceAccessCredentials()));
                pkg.setUseDefaults(true);
                pkg.setDiscoAttributes(DiscoveryAttribute.ALL_ATTRIBUTES);
                send(4, "manual " + w[1] + " client=" + id, dev, pkg);
                return true;
            }
            case "status":
                if (n != 0)
                    return false;
                send(7, "status", new PropertyDB(m_settings).getInteger(null, "DomainId", 1));
                return true;
            case "pingsubnet":
            case "importsubnet":
            case "delsubnet": {
                boolean del = cmd.equals("delsubnet");
                if (n < 2 || n > (del ? 2 : 3) || !isIp(w[1]) || !isIp(w[2]) || (n == 3 && !isRanges(w[3])))
                    return false;
                SubnetData sd = subnet(Arrays.copyOfRange(w, 1, w.length));
                send(del ? 13 : cmd.equals("pingsubnet") ? 8 : 9, cmd + " " + sd, sd);
                return true;
            }
            case "clearsubnets":
                if (n != 0)
                    return false;
                send(12, cmd, (Object) null);
                return true;
            case "stop":
            case "start": {
                if (n != 1 || !(w[1].equals("all") || w[1].matches("\\d+(,\\d+)*")))
                    return false;
                boolean all = w[1].equals("all");
                PropertyDB ids = new PropertyDB("Engines");
                ids.setString(null, "Ids", all ? "" : w[1]);
                send(cmd.equals("stop") ? 10 : 11, cmd + " " + w[1], all, ids);
                return true;
            }
            case "vlan":
            case "secondary": {
                if (n != 1 || !isIp(w[1]))
                    return false;
                DeviceInfo d = m_devices.get(w[1]);
                if (d == null) {
                    print("error: " + cmd + ": no device " + w[1] + " reported by the agent yet");
                    return true;
                }
                if (cmd.equals("secondary")) {
                    send(5, "secondary " + w[1], d);
                    return true;
                }
                VlanInfo v = new VlanInfo(w[1]);
                v.setSysOid(d.getSysObjId());
                v.setDevID(d.getDevID());
                v.setUniqueId(d.getUniqueId());
                send(3, "vlan " + w[1], v);
                return true;
            }
            case "delete":
            case "cleardevinfo":
                if (n != 1 || !isIp(w[1]))
                    return false;
                send(cmd.equals("delete") ? 6 : 22, cmd + " " + w[1], w[1]);
                return true;
            case "exclude": {
                if (n != 1)
                    return false;
                Vector<String> ips = w[1].equals("none") ? new Vector<>() : list(w[1]);
                for (String ip : ips)
                    if (!isIp(ip))
                        return false;
                send(14, "exclude " + ips, ips);
                return true;
            }
            case "properties": {
                PropertyDB db = new PropertyDB(m_settings);
                for (int i = 1; i <= n; i++) {
                    int eq = w[i].indexOf('=');
                    if (eq <= 0)
                        return false;
                    db.setString(null, w[i].substring(0, eq), w[i].substring(eq + 1));
                }
                send(15, ("properties seed=" + db.getString(null, "SeedIpAddress", "") + " "
                        + String.join(" ", Arrays.copyOfRange(w, 1, w.length))).trim(), db);
                return true;
            }
            case "devstatus":
                if (n != 0)
                    return false;
                send(16, cmd, (Object) null);
                return true;
            case "credentials": {
                if ((n != 1 && n != 2) || (n == 2 && !w[2].matches("[123]")))
                    return false;
                int version = n == 2 ? Integer.parseInt(w[2]) : 0;
                DeviceAccessCredentials c = credentials(new PropertyDB(m_settings), w[1], version);
                send(17, "credentials community=" + w[1] + " version=" + c.getSnmpVersion(), c);
                return true;
            }
            case "passive":
                if (n != 2 || !isIp(w[1]) || !w[2].matches("\\d{1,9}"))
                    return false;
                send(20, "passive " + w[1] + " port=" + w[2], w[1], Integer.valueOf(w[2]));
                return true;
            case "security": {
                if ((n != 1 && n != 2) || !isIp(w[1]))
                    return false;
                PropertyDB db = new PropertyDB(m_settings);
                DeviceAccessCredentials c = credentials(db, n == 2 ? w[2] : null, 0);
                ProcurveDeviceInfo dev = new ProcurveDeviceInfo(w[1]);
                dev.setDevID(devId(w[1], c));
                send(21, "security " + w[1] + " community=" + c.getSnmpReadCommunity(), dev);
                return true;
            }
            case "slowdown":
                if (n != 1 || !(w[1].equals("on") || w[1].equals("off")))
                    return false;
                send(24, "slowdown " + w[1], w[1].equals("on"));
                return true;
            case "udd":
                if (n != 1 || !isIp(w[1]))
                    return false;
                send(30, "udd " + w[1], new UserDefinedDeviceInfo(w[1]));
                return true;
            case "linkup":
            case "linkdown": {
                if (n != 2 || !isIp(w[1]) || !w[2].matches("\\d{1,9}"))
                    return false;
                boolean up = cmd.equals("linkup");
                EventInfo e = new EventInfo(w[1], up ? LINK_UP_OID : LINK_DOWN_OID,
                        "link " + (up ? "up" : "down") + " on port " + w[2]);
                e.setSecuritySourcePort(w[2]);
                int listeners = m_eventMgr.fireNetworkEvent(e);
                print("sent event " + cmd + " " + w[1] + " port=" + w[2] + " listeners=" + listeners);
                return true;
            }
            case "help":
                for (String[] c : s_commands)
                    print(String.format("  %-46s %s", c[1], c[2]));
                return true;
            case "quit":
                shutdown();
                return true;
            default:
                return false;
        }
    }

    /** An access id for ip with the SNMP version, communities, timeout and retries of c. */
    private static DevID devId(String ip, DeviceAccessCredentials c) throws IOException {
        DevID id = new DevID(InetAddress.getByName(ip), c.getSnmpVersion());
        id.setSnmpParameters(c.getSnmpReadCommunity(), c.getSnmpwriteCommunity(), c.getSnmpTimeout(),
                c.getSnmpRetries());
        return id;
    }

    private static boolean isIp(String s) {
        return s.matches(IP);
    }

    private static boolean isRanges(String s) {
        return s.matches(IP + "," + IP + "(\\|" + IP + "," + IP + ")*");
    }

    private void send(int type, String what, Object... payload) throws TornadoXportException {
        m_dispatcher.postMsg(new Msg(m_dispatcher.getLocalAddr(), m_agentAddr, TOPIC, type, payload));
        print("sent " + type + " " + what);
    }

    /** Shuts the agent component down and stops listening; only the first call acts. */
    public synchronized void shutdown() {
        if (m_shutDown)
            return;
        m_shutDown = true;
        try {
            m_component.shutdown();
        } catch (RuntimeException e) {
            print("error: shutdown: " + e);
        }
        destroy();
        print("shutdown");
    }
}
