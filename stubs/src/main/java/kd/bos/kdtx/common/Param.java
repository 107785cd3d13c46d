// Stand-in for the host platform: the parameter an eventual-consistency branch service receives.
package kd.bos.kdtx.common;

public class Param {
}
