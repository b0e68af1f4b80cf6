// Stand-in for the framework's component manager: a registry of named component interfaces.
package com.hp.jcore.framework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentMgr {
    private final Map<String, Object> m_components = new ConcurrentHashMap<>();

    /** Registers o under name (a null o removes the name). */
    public void register(String name, Object o) {
        if (o == null)
            m_components.remove(name);
        else
            m_components.put(name, o);
    }

    /** The object registered under name, or null. */
    public Object getInterface(String name) {
        return m_components.get(name);
    }
}
