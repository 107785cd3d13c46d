// Stand-in for the host platform: what the validators of an operation refused (the bills' ids).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<Object> errorPkIds = new ArrayList<>();

    public List<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
