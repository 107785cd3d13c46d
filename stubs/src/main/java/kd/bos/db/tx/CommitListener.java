// Stand-in for the host platform: told when the transaction it was added to commits or rolls back.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onRollbacked() {
    }

    /** After either of the two. */
    default void onEnded(boolean rollbacked) {
    }
}
