// Stand-in for the framework's component settings: typed getters with defaults over a settings
// file ("key=value" lines, "#" comments); a non-null section names a "[section]" of the file.
package com.hp.jcore.framework;

import com.hp.jcore.util.PropertyDB;

import java.io.File;
import java.io.IOException;

public class ComponentInfo {
    private final PropertyDB m_props;

    public ComponentInfo(File file) throws IOException {
        m_props = new PropertyDB(file);
    }

    public void setString(String section, String key, String value) {
        m_props.setString(section, key, value);
    }

    public String getString(String section, String key, String def) {
        return m_props.getString(section, key, def);
    }

    public boolean getBoolean(String section, String key, boolean def) {
        return m_props.getBoolean(section, key, def);
    }

    public int getInteger(String section, String key, int def) {
        return m_props.getInteger(section, key, def);
    }

    public long getLong(String section, String key, long def) {
        return m_props.getLong(section, key, def);
    }
}
