// Stand-in for the host platform: the privacy center; no field is marked for privacy encryption here.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {
    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }
}
