/*
 * Gathers reservation messages in the order they are added, keeping duplicates.
 */
package kd.bos.ext.scmc.reservation.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages a reservation check gathered.
 */
public class ReserveValidateResult {

    private final List<ReserveOperateErrorInfo> errorInfos = new ArrayList<>();

    public void addErrorInfo(ReserveOperateErrorInfo errorInfo) {
        errorInfos.add(errorInfo);
    }

    /**
     * Returns the internal list itself, so changes made through it alter this result.
     */
    public List<ReserveOperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
