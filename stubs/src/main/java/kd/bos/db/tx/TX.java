// Stand-in for the host platform: transaction scopes per thread over H2 connections; SQL in a scope commits or rolls back with it, and so do DataStore saves and deletes.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.standin.DataStore;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static final class Tx {
        Connection conn;
        boolean rollback;
        String writtenRouteKey;
        final List<Runnable> undo = new ArrayList<>();
        final List<CommitListener> listeners = new ArrayList<>();
    }

    private TX() {
    }

    private static TXHandle push(TXHandle h) {
        STACK.get().push(h);
        return h;
    }

    private static Tx current() {
        TXHandle top = STACK.get().peek();
        return top == null ? null : top.tx;
    }

    public static TXHandle required() {
        Tx cur = current();
        return push(cur != null ? new TXHandle(cur, false) : new TXHandle(new Tx(), true));
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return push(new TXHandle(new Tx(), true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, false));
    }

    public static boolean inTX() {
        return current() != null;
    }

    /** Route key of the last write in the current transaction, null when none. */
    public static String getWrittenRouteKey() {
        Tx cur = current();
        return cur == null ? null : cur.writtenRouteKey;
    }

    /** Stand-in machinery: the identity of the current transaction, null outside one. */
    public static Object currentTransaction() {
        return current();
    }

    /** Stand-in machinery: the connection of the current transaction (opened on first use), or null outside one. */
    public static Connection connection() {
        Tx cur = current();
        if (cur == null) {
            return null;
        }
        if (cur.conn == null) {
            try {
                cur.conn = DataStore.openConnection();
                cur.conn.setAutoCommit(false);
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return cur.conn;
    }

    /** The listener hears whether the current transaction commits or rolls back (nothing outside one). */
    public static void addCommitListener(CommitListener listener) {
        Tx cur = current();
        if (cur != null) {
            cur.listeners.add(listener);
        }
    }

    /** Stand-in machinery: notes a write on a route; undo runs if the transaction rolls back. */
    public static void written(String routeKey, Runnable undo) {
        Tx cur = current();
        if (cur != null) {
            cur.writtenRouteKey = routeKey == null ? "sys" : routeKey;
            if (undo != null) {
                cur.undo.add(undo);
            }
        }
    }

    static void pop(TXHandle h) {
        STACK.get().remove(h);
        if (!h.owner || h.tx == null) {
            return;
        }
        Tx tx = h.tx;
        try {
            if (tx.conn != null) {
                if (tx.rollback) {
                    tx.conn.rollback();
                } else {
                    tx.conn.commit();
                }
                tx.conn.close();
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            if (tx.rollback) {
                for (int i = tx.undo.size() - 1; i >= 0; i--) {
                    tx.undo.get(i).run();
                }
            }
        }
        for (CommitListener l : tx.listeners) {
            if (tx.rollback) l.onRollbacked(); else l.onCommitted();
            l.onEnded(tx.rollback);
        }
    }
}
