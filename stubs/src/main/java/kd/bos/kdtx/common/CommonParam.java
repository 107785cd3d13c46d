// Stand-in for the host platform: the parameters handed to a distributed-transaction service (a map).
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends Param {
}
