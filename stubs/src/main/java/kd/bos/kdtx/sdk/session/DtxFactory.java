// Stand-in for the host platform: makes eventual-consistency sessions.
package kd.bos.kdtx.sdk.session;

import kd.bos.kdtx.sdk.session.ec.ECSession;

public class DtxFactory {
    public static ECSession createEC(String business) {
        return new ECSession(business);
    }
}
