// Stand-in for the transport's checked exception: thrown when a message cannot be routed or a
// subscription cannot be made.
package com.hp.nis.tornado.txport;

public class TornadoXportException extends Exception {
    public TornadoXportException(String msg) {
        super(msg);
    }
}
