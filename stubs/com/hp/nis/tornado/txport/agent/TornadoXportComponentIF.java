// Stand-in for the transport component's interface: gives the agent-side dispatcher.
package com.hp.nis.tornado.txport.agent;

import com.hp.nis.tornado.txport.DispatcherIF;

public interface TornadoXportComponentIF {
    DispatcherIF getDispatcherIF();
}
