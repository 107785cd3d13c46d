// Stand-in for the host platform: the running print job; heartbeats are counted and journaled.
package kd.bos.print.core.execute;

import kd.bos.standin.Journal;

public class ExecuteLife {
    private static final ExecuteLife CURRENT = new ExecuteLife();

    public static ExecuteLife getOrCreate() { return CURRENT; }

    public void doHeartBeat() { Journal.add("print", "heartbeat"); }
}
