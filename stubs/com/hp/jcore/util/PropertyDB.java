// Stand-in for the framework's property database: a named set of string settings with typed
// getters, nested named subkeys (a non-null section names a subkey), loadable from a
// "key=value" file ("#" comments, optional "[section]" headers).
package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyDB implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String m_name;
    private final Map<String, String> m_values = new LinkedHashMap<>();
    private final List<PropertyDB> m_subkeys = new ArrayList<>();

    public PropertyDB(String name) {
        m_name = name;
    }

    /** Loads the file; the database is named after it. */
    public PropertyDB(File file) throws IOException {
        m_name = file.getName();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String section = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                    continue;
                }
                int eq = line.indexOf('=');
                if (eq > 0)
                    setString(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    private synchronized PropertyDB find(String section, boolean create) {
        if (section == null)
            return this;
        for (PropertyDB sub : m_subkeys)
            if (section.equals(sub.m_name))
                return sub;
        if (!create)
            return null;
        PropertyDB sub = new PropertyDB(section);
        m_subkeys.add(sub);
        return sub;
    }

    public void setString(String section, String key, String value) {
        PropertyDB db = find(section, true);
        synchronized (db) {
            if (value == null)
                db.m_values.remove(key);
            else
                db.m_values.put(key, value);
        }
    }

    public synchronized void addSubkey(PropertyDB sub) {
        m_subkeys.add(sub);
    }

    public String getString(String section, String key, String def) {
        PropertyDB db = find(section, false);
        if (db == null)
            return def;
        synchronized (db) {
            String v = db.m_values.get(key);
            return v == null ? def : v;
        }
    }

    public boolean getBoolean(String section, String key, boolean def) {
        String v = getString(section, key, null);
        if (v == null)
            return def;
        switch (v.trim().toLowerCase()) {
            case "true": case "yes": case "on": case "1": return true;
            case "false": case "no": case "off": case "0": return false;
            default: return def;
        }
    }

    public int getInteger(String section, String key, int def) {
        try {
            String v = getString(section, key, null);
            return v == null ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String section, String key, long def) {
        try {
            String v = getString(section, key, null);
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder(m_name).append(m_values);
        if (!m_subkeys.isEmpty())
            sb.append(" subkeys=").append(m_subkeys);
        return sb.toString();
    }
}
