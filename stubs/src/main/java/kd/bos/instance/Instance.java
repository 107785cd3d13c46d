// Stand-in for the host platform: this node's instance id.
package kd.bos.instance;

public class Instance {

    public static String getInstanceId() {
        return "standin-1";
    }
}
