// Stand-in for the framework's local event server; the agent only declares a (null) field of
// this type, so it has no members.
package com.hp.jcore.eventserver;

public class LocalEventServer {
}
