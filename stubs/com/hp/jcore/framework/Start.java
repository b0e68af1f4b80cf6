// Stand-in for the framework host's start: creates the component manager with the transport, the
// event manager and the event gateway, reads the agent component's settings
// (<ServerID>/config/DiscoveryAgent.scp), starts the stand-in discovery server console, then
// creates and initializes the discovery agent component. main then feeds the console from stdin.
package com.hp.jcore.framework;

import com.hp.nis.discovery.agent.DiscoveryAgentComponent;
import com.hp.nis.discovery.server.DiscoveryServerConsole;
import com.hp.nis.eventmgr.agent.common.EventMgrAgent;
import com.hp.nis.tornado.jeg.JEGateway;
import com.hp.nis.tornado.txport.TornadoXportException;
import com.hp.nis.tornado.txport.agent.TornadoXportComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public final class Start {
    /** The folder holding config/DiscoveryAgent.scp, relative to the project folder. */
    public static final String DEFAULT_SERVER_ID = "src/main";
    /** The stand-in server's settings, relative to the project folder. */
    public static final String SERVER_SETTINGS = "stubs/DiscoveryServer.scp";

    private Start() {}

    /** Arguments: [serverID [server settings file]]. */
    public static void main(String[] args) throws Exception {
        PrintStream console = System.out;
        // the agent's own prints go to the log folder; the console keeps stdout
        File logs = new File(System.getProperty("log.dir", "logs"));
        logs.mkdirs();
        System.setOut(new PrintStream(new FileOutputStream(new File(logs, "stdout.log"), true), true));
        DiscoveryServerConsole server = boot(args.length > 0 ? args[0] : null,
                args.length > 1 ? new File(args[1]) : null, console);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (!server.execute(line))
                break;
        server.shutdown();
        System.exit(0);
    }

    /**
     * Boots the agent with its stand-in surroundings and returns the server console, which prints
     * to out. A null serverId means the system property ServerID, else DEFAULT_SERVER_ID; a null
     * serverSettings means the default server settings.
     */
    public static DiscoveryServerConsole boot(String serverId, File serverSettings, PrintStream out)
            throws IOException, TornadoXportException {
        if (serverId == null)
            serverId = System.getProperty("ServerID", DEFAULT_SERVER_ID);
        ComponentInfo info = new ComponentInfo(new File(serverId, "config" + File.separator + "DiscoveryAgent.scp"));
        if (info.getString(null, "ServerID", null) == null)
            info.setString(null, "ServerID", serverId);
        if (serverSettings == null)
            serverSettings = new File(SERVER_SETTINGS);

        ComponentMgr mgr = new ComponentMgr();
        TornadoXportComponent xport = new TornadoXportComponent(info);
        EventMgrAgent eventMgr = new EventMgrAgent();
        JEGateway gateway = new JEGateway();
        mgr.register("TornadoXportComponent", xport);
        mgr.register("EventMgrAgentComp", eventMgr);
        mgr.register("JCoreEventGateway", gateway);

        DiscoveryAgentComponent component = new DiscoveryAgentComponent();
        // the server listens before initialize, which posts the agent's hello
        DiscoveryServerConsole server = new DiscoveryServerConsole(xport, eventMgr, gateway, component,
                serverSettings, out);
        component.initialize(info, mgr);
        return server;
    }
}
