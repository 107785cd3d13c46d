// Stand-in for the host platform: the parameter an eventual-consistency branch service receives (named values).
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class Param extends LinkedHashMap<String, Object> {
}
