// Stand-in for the framework's server component base: the component's name and interfaces, and
// the initialize and shutdown that a component extends; the base itself keeps nothing.
package com.hp.jcore.framework;

import java.rmi.Remote;

public abstract class ServerComponent {
    public abstract String getName();

    public abstract Remote getServerInterface();

    public abstract Object getInterface();

    public void initialize(ComponentInfo info, ComponentMgr mgr) {
    }

    public void shutdown() {
    }
}
