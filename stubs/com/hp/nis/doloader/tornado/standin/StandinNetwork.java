// Stand-in network behind the stand-in drivers: reads standin-network.txt from the classpath once
// and looks devices up by address. A device answers a DevID only when its address is in the file
// and the DevID's active SNMP version is one the device answers to, with the matching read
// community (v1/v2c) or v3 user (and auth password if the file gives one).
package com.hp.nis.doloader.tornado.standin;

import com.hp.nis.devmgr.common.TrapReceiver;
import com.hp.nis.doloader.DevID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandinNetwork {
    static final String FILE = "standin-network.txt";
    private static StandinNetwork s_instance;
    private final Map<String, Device> m_devices = new LinkedHashMap<>();

    private static synchronized StandinNetwork get() {
        if (s_instance == null) s_instance = new StandinNetwork();
        return s_instance;
    }

    private StandinNetwork() {
        for (Map.Entry<String, Map<String, List<String>>> e : readSections(FILE).entrySet())
            m_devices.put(e.getKey(), new Device(e.getKey(), e.getValue()));
    }

    /** The device answering devId, or null when the query would time out. */
    public static Device reach(DevID devId) {
        if (devId == null || devId.getIpAddress() == null) return null;
        Device d = get().m_devices.get(devId.getIpAddress());
        return d != null && d.answers(devId) ? d : null;
    }

    /**
     * Reads "[name]" sections of "key = value" lines ('#' starts a comment line); a key may
     * repeat, its values are kept in order.
     */
    static Map<String, Map<String, List<String>>> readSections(String resource) {
        Map<String, Map<String, List<String>>> sections = new LinkedHashMap<>();
        InputStream in = StandinNetwork.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException(resource + " is not on the classpath");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Map<String, List<String>> cur = null;
            int n = 0;
            for (String line; (line = r.readLine()) != null; ) {
                n++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]"))
                    cur = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
                else if (cur != null && eq > 0)
                    cur.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<>()).add(line.substring(eq + 1).trim());
                else
                    throw new IllegalStateException(resource + " line " + n + ": cannot read '" + line + "'");
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
        return sections;
    }

    /** Port list text "1-4,7" (or "-" for none) as ifIndexes. */
    public static int[] ports(String list) {
        if (list == null || list.equals("-") || list.isEmpty()) return new int[0];
        List<Integer> out = new ArrayList<>();
        for (String part : list.split(",")) {
            int dash = part.indexOf('-');
            int from = Integer.parseInt(dash < 0 ? part.trim() : part.substring(0, dash).trim());
            int to = dash < 0 ? from : Integer.parseInt(part.substring(dash + 1).trim());
            for (int i = from; i <= to; i++) out.add(i);
        }
        return out.stream().mapToInt(Integer::intValue).toArray();
    }

    /** One stand-in device: its values from the file, and the trap receivers set on it. */
    public static final class Device {
        private final String m_addr;
        private final Map<String, List<String>> m_values;
        private final List<TrapReceiver> m_trapReceivers = new ArrayList<>();

        Device(String addr, Map<String, List<String>> values) {
            m_addr = addr;
            m_values = values;
        }

        public String getAddress() { return m_addr; }

        /** The value of key, or null when the file does not give it ("-" also means none). */
        public String get(String key) {
            List<String> v = m_values.get(key);
            String s = v == null ? null : v.get(v.size() - 1);
            return s == null || s.equals("-") ? null : s;
        }

        public boolean is(String key) { return Boolean.parseBoolean(get(key)); }

        public int getInt(String key) {
            String v = get(key);
            return v == null ? 0 : Integer.parseInt(v);
        }

        /** The rows of a table key, each split into its blank-separated fields. */
        public List<String[]> rows(String key) {
            List<String[]> out = new ArrayList<>();
            for (String v : m_values.getOrDefault(key, new ArrayList<>())) out.add(v.split("\\s+"));
            return out;
        }

        boolean answers(DevID id) {
            int ver = id.getActiveSnmpVersion();
            if (!Arrays.asList(String.valueOf(get("snmp")).split("\\s*,\\s*")).contains(String.valueOf(ver)))
                return false;
            if (ver == 3)
                return get("v3user") != null && get("v3user").equals(id.getSnmpUsername())
                        && (get("v3auth") == null || get("v3auth").equals(id.getSnmpAuthPasswd()));
            return get("community") != null && get("community").equals(id.getSnmpReadCommunityName());
        }

        /** Records r; false if a receiver for the same host is already set. */
        public synchronized boolean addTrapReceiver(TrapReceiver r) {
            for (TrapReceiver t : m_trapReceivers)
                if (t.getHost() != null && t.getHost().equals(r.getHost())) return false;
            return m_trapReceivers.add(r);
        }
    }
}
