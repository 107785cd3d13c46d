// Stand-in for the host platform: new global ids, counted up.
package kd.bos.servicehelper;

import kd.bos.standin.DataStore;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}
