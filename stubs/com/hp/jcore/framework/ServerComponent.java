// Stand-in for the framework's server component base: keeps the settings and the component
// manager given at initialize, and releases them at shutdown.
package com.hp.jcore.framework;

import java.rmi.Remote;

public abstract class ServerComponent {
    protected ComponentInfo m_componentInfo;
    protected ComponentMgr m_componentMgr;

    public abstract String getName();

    public abstract Remote getServerInterface();

    public abstract Object getInterface();

    public void initialize(ComponentInfo info, ComponentMgr mgr) {
        m_componentInfo = info;
        m_componentMgr = mgr;
    }

    public void shutdown() {
        m_componentInfo = null;
        m_componentMgr = null;
    }
}
