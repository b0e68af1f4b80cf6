// Stand-in for the transport component: reads the agent and server addresses and the server ID
// from its settings (keys AgentAddr, ServerAddr, ServerID), keeps them in statics and creates
// one dispatcher for each of the two addresses.
package com.hp.nis.tornado.txport.agent;

import com.hp.jcore.framework.ComponentInfo;
import com.hp.nis.tornado.txport.DAddr;
import com.hp.nis.tornado.txport.Dispatcher;
import com.hp.nis.tornado.txport.DispatcherIF;

public class TornadoXportComponent implements TornadoXportComponentIF {
    public static final long DEFAULT_AGENT_ADDR = 2L;
    public static final long DEFAULT_SERVER_ADDR = 1L;
    public static final String DEFAULT_SERVER_ID = ".";

    private static long s_agentAddr = DEFAULT_AGENT_ADDR;
    private static long s_serverAddr = DEFAULT_SERVER_ADDR;
    private static String s_serverID = DEFAULT_SERVER_ID;

    private final Dispatcher m_dispatcher;
    private final Dispatcher m_serverDispatcher;

    public TornadoXportComponent(ComponentInfo info) {
        s_agentAddr = info.getLong(null, "AgentAddr", DEFAULT_AGENT_ADDR);
        s_serverAddr = info.getLong(null, "ServerAddr", DEFAULT_SERVER_ADDR);
        s_serverID = info.getString(null, "ServerID", DEFAULT_SERVER_ID);
        m_dispatcher = new Dispatcher(new DAddr(s_agentAddr));
        m_serverDispatcher = new Dispatcher(new DAddr(s_serverAddr));
    }

    public static long getAgentAddr() { return s_agentAddr; }
    public static long getServerAddr() { return s_serverAddr; }
    /** The folder under which config/DiscoveryAgent.scp is found. */
    public static String getServerID() { return s_serverID; }

    public DispatcherIF getDispatcherIF() { return m_dispatcher; }
    public DispatcherIF getServerDispatcher() { return m_serverDispatcher; }
}
