// Stand-in for the host platform: ids handed out by the database service (counting up).
package kd.bos.servicehelper;

import kd.bos.standin.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    public static String genStringId() {
        return String.valueOf(DataStore.nextId());
    }
}
